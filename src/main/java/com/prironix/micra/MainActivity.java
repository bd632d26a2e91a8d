/*
 * Entry screen: it makes sure the messages table exists, sends taps to the inbox and sets up push
 * registration. On first registration it asks the server for items newer than the last stored
 * push. mMessageReceiver stores the list carried by local broadcasts with action INTENT_KEY, the
 * key also handed to AsyncTaskGET. That receiver is registered only between onResume and onPause,
 * and a second receiver shows each DISPLAY_MESSAGE_ACTION broadcast as a toast.
 */
package com.prironix.micra;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	
	private static final String RESULT_KEY = "data";
	private static final String ERROR_KEY = "error:";
	private static final String INTENT_KEY = "main_post";
	/**
	 * Set while a server registration runs and cleared when it finishes.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	String regId = "";
	/**
	 * onDestroy unregisters mHandleMessageReceiver only when this is true, since
	 * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered.
	 */
	private boolean isRegisteredReceiver = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        DatabaseHandler db = new DatabaseHandler(this);
    	// Calling onCreate directly on an existing database is harmless only because the CREATE
    	// statement uses IF NOT EXISTS.
    	db.onCreate(db.getWritableDatabase());
    	db.close();
        
    	//start button event
        RelativeLayout WelcomeLayout = (RelativeLayout) findViewById(R.id.WelcomeLayout);
        WelcomeLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Intent myIntent = new Intent(arg0.getContext(), InboxActivity.class);
                startActivity(myIntent);
            }
        });
        
        //registering push service
        registeringGCM();
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        // GCM destroy sequence
        if (isRegisteredReceiver) unregisterReceiver(mHandleMessageReceiver);
        if (GCMRegistrar.isRegistered(this)) GCMRegistrar.onDestroy(getApplicationContext());
    }
    
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getExtras() is read without a null check, so the broadcast must carry extras that
            // include EXTRA_MESSAGE.
            String newMessage = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
            // The wake lock is held only while the toast is queued.
            WakeLocker.acquire(getApplicationContext());
            Toast.makeText(
	    		getApplicationContext(),
	    		newMessage, 
	    		Toast.LENGTH_SHORT
    			).show();
            WakeLocker.release();
        }
    };
    
    private void registeringGCM(){
    	//GCM init
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        
        //check networkconnection
        if (!cd.isConnectingToInternet()) {
        	//alert display fullscreen
    		AlertDialogManager alert = new AlertDialogManager();
            alert.showAlertDialog(MainActivity.this,
                    getString(R.string.alert_network),
                    getString(R.string.alert_network_up), false);
        }
        //start GCM else
        else {
	        try {
	        	// Make sure the device has the proper dependencies.
	            GCMRegistrar.checkDevice(this);
	
	            // Make sure the manifest was properly set
	            GCMRegistrar.checkManifest(this);
	
	            // Set only after both checks pass; if checkDevice or checkManifest throws, the
	            // receiver is never registered and a catch block shows a toast.
	            isRegisteredReceiver = true;
	            registerReceiver(mHandleMessageReceiver, new IntentFilter(
	                            CommonUtilities.DISPLAY_MESSAGE_ACTION));
	
	            // Get GCM registration id
	            regId = GCMRegistrar.getRegistrationId(this);
	
	            // Check if regid already presents
	            if (regId.equals("")) {
	            	
	            	//query the last message from server
	            	DatabaseHandler last_db = new DatabaseHandler(this);
	            	// lastPush returns 0 when no push is stored, so the request URL then ends in
	            	// "0".
	            	int lp = last_db.lastPush();
	            	last_db.close();
	            	new AsyncTaskGET(this, INTENT_KEY, RESULT_KEY).execute(CommonUtilities.API_LASTPUSH + String.valueOf(lp));
	            	
	            	// Register with GCM
	            	GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
	            	
	            } else {
	                // Device is already registered on GCM Server
	                if (GCMRegistrar.isRegisteredOnServer(this)) {
	                    Log.i("TAG", "is registered on server");
	                    // The registration id is stored under PREFS_ITEM_TOKEN only in this
	                    // branch.
	                    CommonUtilities.writeData(this, CommonUtilities.PREFS_ITEM_TOKEN, regId);
	                }
	                else {
	                    // Try to register again, but not in the UI thread.
	                    final Context context = this;
	                    mRegisterTask = new AsyncTask<Void, Void, Void>() {
	                        @Override
	                        protected Void doInBackground(Void... params) {
	                            // Register on our server
	                            ServerUtilities.register(context, regId);
	                            return null;
	                        }
	
	                        @Override
	                        protected void onPostExecute(Void result) {
	                            mRegisterTask = null;
	                        }
	                    };
	                    mRegisterTask.execute(null, null, null);
	                }
	            }
	        } catch (UnsupportedOperationException e) {
	        	Toast.makeText(
					getApplicationContext(), 
					R.string.gcm_unsupported, 
					Toast.LENGTH_SHORT
				).show();
	        } catch (IllegalStateException e) {
	        	Toast.makeText(
					getApplicationContext(), 
					R.string.gcm_improperly, 
					Toast.LENGTH_SHORT
				).show();
	        }
        }
    }
    
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra(RESULT_KEY);
			
			// A result starting with "error:" is shown as a toast as it is, and an empty result
			// gets its own message. Anything else must parse as an object holding a data array.
			if(!result.startsWith(ERROR_KEY)) {
				if(result.equals("")) {
					Toast.makeText(
							context,
							R.string.error_result_is_empty, 
							Toast.LENGTH_SHORT
							).show();
				}
				else {
					try {
						JSONObject answer = new JSONObject(result);
						JSONArray arr = answer.getJSONArray("data"); 
						// Each element needs tp, msg, rid, img, fb, btn and time. A missing key
						// throws and stops the loop, but items already stored stay stored.
						for (int i = 0; i < arr.length(); i++){
							JSONObject data = arr.getJSONObject(i);
							String p_type = data.getString("tp");
							// addItems binds values through ContentValues, so the text is stored
							// as received.
							String p_message = data.getString("msg");
							String p_rid = data.getString("rid");
							String p_img = data.getString("img");
							String p_fb = data.getString("fb");
							String p_btn = data.getString("btn");
							long p_time = data.getLong("time");
							
							DatabaseHandler push_db = new DatabaseHandler(MainActivity.this);
						    // Parent is 0 for these rows, and rid and tp arrive as text and are
						    // parsed to ints. A new helper per item opens and closes the database
						    // once for each row.
						    push_db.addItems(new DBItems(
							    Integer.valueOf(p_rid),
							    Integer.valueOf(p_type),
							    p_message,
							    p_time,
							    0,
							    p_img,
							    p_fb,
							    p_btn)
							    );
						    push_db.close();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else {
				Toast.makeText(
					context,
					result, 
					Toast.LENGTH_SHORT
					).show();
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so results are stored only while this screen is
		// in front.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(INTENT_KEY));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
}
