/*
 * register and unregister each post the id as the form field regId to their own endpoint. They set
 * the push library's registered-on-server flag only when the server answers 200. Any other status,
 * or an I/O error, leaves that flag as it was, and errors are only logged.
 */
package com.prironix.micra;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Tells the app's server about the device's push registration id. Runs on the caller's thread,
 * which must not be the main one.
 */
public final class ServerUtilities {

    static void register(Context context, String regId) {
        if (post(CommonUtilities.API_GCM_REG, regId)) {
            GCMRegistrar.setRegisteredOnServer(context, true);
        }
    }

    static void unregister(Context context, String regId) {
        if (post(CommonUtilities.API_GCM_UNREG, regId)) {
            GCMRegistrar.setRegisteredOnServer(context, false);
        }
    }

    private static boolean post(String address, String regId) {
        List<NameValuePair> postparams = new ArrayList<NameValuePair>(1);
        postparams.add(new BasicNameValuePair("regId", regId));
        HttpPost httppost = new HttpPost(address);
        try {
            // Building the form entity can throw UnsupportedEncodingException, an IOException, so
            // the same catch handles it.
            httppost.setEntity(new UrlEncodedFormEntity(postparams));
            HttpResponse response = new DefaultHttpClient().execute(httppost);
            // Reading the body to its end releases the connection; the body itself is never used.
            EntityUtils.consume(response.getEntity());
            // Only 200 counts as success, so a 201 or a redirect counts as failure.
            return response.getStatusLine().getStatusCode() == 200;
        } catch (IOException e) {
            Log.e("ServerUtilities", address + ": " + e);
            return false;
        }
    }
}
