/*
 * Fetches one URL with an HTTP GET on a background thread and hands the body, or an error text, to
 * listeners through a local broadcast. doInBackground uses only the first address passed to
 * execute. It keeps the body only for status 200 with an entity, and otherwise puts a message from
 * the context's string resources or a fixed connection text in its place. onPostExecute then runs
 * on the UI thread and sends an Intent whose action is the constructor's intent key, with the text
 * under the result key, so a receiver must be registered for that action to see it.
 */
package com.prironix.micra;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncTaskGET extends AsyncTask<String, Void, String> {

    private String intentKey;
    private String resultKey;
    private Context context = null;

    public AsyncTaskGET(Context context, String intent, String result) {
        this.context = context;
        intentKey = intent;
        resultKey = result;
    }

    protected String doInBackground(String... address) {
        String result = "", error = null;
        HttpClient httpclient = new DefaultHttpClient();
        InputStream is = null;
        HttpGet httpget = new HttpGet(address[0]);

        try {

            HttpResponse response = httpclient.execute(httpget);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();


                if (entity != null) {
                    // A Simple JSON Response Read
                    is = entity.getContent();
                    InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                    int ch;
                    StringBuilder sb = new StringBuilder();
                    // read returns one UTF-16 unit at a time, so casting each to char rebuilds the
                    // text, surrogate pairs included; -1 marks the end of the stream.
                    while ((ch = reader.read()) != -1) {
                        sb.append((char) ch);
                    }
                    result = sb.toString();
                } else
                    error = context.getString(R.string.error_httpentity_is_empty);
            } else
                error = context.getString(R.string.error_status_code_is_not_ok);

        } catch (IOException e) {
            // Any IOException, from the request or while reading the body, lands here, so the
            // caller gets this same text whatever the cause.
            error = "error: Connection refused!";
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A new client is made for each call, and shutting its manager down releases the
            // connection once the body has been read.
            httpclient.getConnectionManager().shutdown();
        }
        if (error != null)
            result = error;

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        Intent intent = new Intent(intentKey);
        intent.putExtra(resultKey, result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
