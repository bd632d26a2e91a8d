/*
 * Shows an invitation text with one reply button, posts an empty answer for the item when it is
 * pressed, and records that reply in the local database. onCreate reads the intent extras and asks
 * the local store whether the item was already answered, which decides if the button is wired or
 * hidden. It also builds the HTML text shown. A press hands a POST to AsyncTaskPOST under
 * INTENT_KEY, and mMessageReceiver, registered under that same key only between onResume and
 * onPause, handles the reply.
 */
package com.prironix.micra;

import static com.prironix.micra.CommonUtilities.API_ANSWER;
import static com.prironix.micra.CommonUtilities.PREFS_ITEM_TOKEN;
import static com.prironix.micra.CommonUtilities.readSavedData;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MeetActivity extends Activity{
	/**
	 * Broadcast action used both by the POST request and by the receiver's filter, so changing one
	 * side alone leaves replies unhandled.
	 */
	private static final String INTENT_KEY = "meet_post";
	private static final String RESULT_KEY = "data";
	private static final String ERROR_KEY = "error:";
	private String rid;
	private String _id;
	private String btnText;
	
	/**
	 * Replies starting with ERROR_KEY are shown verbatim, an empty reply gets a fixed warning, and
	 * any other reply counts as success and is written to the local database.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String content = intent.getStringExtra(RESULT_KEY);
    		if (!content.startsWith(ERROR_KEY))
    		{
    			if (content.equals(""))
				{
    				Toast.makeText(context, R.string.error_result_is_empty, Toast.LENGTH_LONG).show();
				}
				else
				{   			
					Toast.makeText(getApplicationContext(), R.string.message_send, Toast.LENGTH_SHORT).show();

					DatabaseHandler db = new DatabaseHandler(MeetActivity.this);
					// Milliseconds are cut to whole Unix seconds, e.g. 12345 ms becomes 12.
					long unixTime = System.currentTimeMillis() / 1000L;
					// Type 11 is the code OutboxActivity maps back to this screen, and the stored
					// text is the button label. rid and _id must hold decimal integers for
					// Integer.valueOf.
					db.addItems(new DBItems(Integer.valueOf(rid), 11, btnText, unixTime, Integer.valueOf(_id), "", "", ""));
				  	db.close();
				}  			
    		}
    		else
    		{
    			Toast.makeText(context, content, Toast.LENGTH_LONG).show();
    		}
    	}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while in the foreground, so a reply that arrives while paused is not
		// handled here.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				(mMessageReceiver),
				new IntentFilter(INTENT_KEY)
				);
	}
    @Override
    protected void onPause() {
    	super.onPause();
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meet);
		
		String message = getIntent().getExtras().getString("message");
		rid = getIntent().getExtras().getString("rid");
		_id = getIntent().getExtras().getString("id");
		String pid = getIntent().getExtras().getString("pid");
		btnText = getIntent().getExtras().getString("btn");

		final ImageView topMenu = (ImageView) findViewById(R.id.ivTopMenuMeet);
		topMenu.setOnClickListener(new OnClickListener() {						
			public void onClick(View v) {
				Intent myIntent = new Intent(v.getContext(), MenuActivity.class);
                startActivity(myIntent);
			}
		});
		
		DatabaseHandler db = new DatabaseHandler(this);
		Boolean sended = db.isSend(_id);
	  	db.close();
		
	  	Button btn = (Button) findViewById(R.id.ButtonMeet);
	  	// An empty label falls back to the default string; the extra must be present, since a null
	  	// would fail on length().
	  	if (btnText.length() == 0)
	  		btnText = getString(R.string.button_meet);
	  	btn.setText(btnText);
	  	
	  	if (!sended)
	  	{
	  		btn.setOnClickListener(new OnClickListener() {
	  			@Override
	  			public void onClick(View v) {
	  				// The saved token and rid identify the reply, and answer is empty because
	  				// pressing the button is itself the answer.
	  				String token = readSavedData(MeetActivity.this, PREFS_ITEM_TOKEN);
	  				List<NameValuePair> postparams = new ArrayList<NameValuePair>(2);
	  				postparams.add(new BasicNameValuePair("token", token));
	  				postparams.add(new BasicNameValuePair("message", rid));
	  				postparams.add(new BasicNameValuePair("answer", ""));

	  				new AsyncTaskPOST(MeetActivity.this, INTENT_KEY, RESULT_KEY, postparams).execute(API_ANSWER);
	  			}
	  		});
	  	}
	  	else
	  	{
	  		btn.setVisibility(View.GONE);
	  		
	  		// Appends a bold note with the label, so an answered item shows which reply was sent.
	  		message = message + "<br /><b>"+getResources().getString(R.string.button_meet_sended)+" " + btnText + "</b>";
	  	}	  	
	  		

		// A pid other than "0" marks an outbox entry: the button is hidden and the text becomes
		// the parent row's message under a bold heading.
		if (!pid.equals("0"))
		{
			btn.setVisibility(View.GONE);
			
			List<DBItems> temp = db.getWhereItems("id="+pid);
			if (temp.size() > 0)
			{
				DBItems elem = temp.get(0);
    	
    			message = elem.getMessage() + "<p><b>" + getResources().getString(R.string.button_meet) + "</b></p>";
			}
			db.close();
		}

		TextView  text = (TextView) findViewById(R.id.textMeet);
		// Parsed as HTML so the <br />, <b> and <p> tags added above render.
		text.setText(Html.fromHtml(message));
			
		LinearLayout btnBack = (LinearLayout) findViewById(R.id.ButtonBack);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
