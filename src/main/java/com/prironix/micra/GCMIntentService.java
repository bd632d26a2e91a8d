package com.prironix.micra;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Called by the push library: posts the registration id to the app's server and hands pushed
 * messages to the screen.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * The system creates the service with no arguments, so the sender id is fixed here.
     */
    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // GCMBaseIntentService runs these callbacks on its worker thread, which ServerUtilities
        // needs for its blocking post.
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        ServerUtilities.unregister(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // A push without the extra passes null on.
        CommonUtilities.displayMessage(context, intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e("GCMIntentService", "push error: " + errorId);
    }
}
