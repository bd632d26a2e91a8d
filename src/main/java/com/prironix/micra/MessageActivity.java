/*
 * Shows a received message with an optional image, lets the user type and POST a free-text answer,
 * and can share a link. onCreate reads the intent extras, fills the image, text and input, and
 * wires the buttons. A send hands the answer to AsyncTaskPOST under INTENT_KEY. mMessageReceiver
 * is registered under that key only between onResume and onPause; it stores the sent text locally
 * and clears the input. When pid is not "0", the screen is read-only and shows a stored parent
 * message instead.
 */
package com.prironix.micra;

import static com.prironix.micra.CommonUtilities.API_ANSWER;
import static com.prironix.micra.CommonUtilities.PREFS_ITEM_TOKEN;
import static com.prironix.micra.CommonUtilities.imageURL;
import static com.prironix.micra.CommonUtilities.readSavedData;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MessageActivity extends Activity{
	private static final String INTENT_KEY = "message_post";
	private static final String RESULT_KEY = "data";
	private static final String ERROR_KEY = "error:";
	private String rid;
	private String _id;
	private EditText edit;
	/**
	 * Created in onCreate with the application context and used to load the message image from its
	 * URL.
	 */
	public ImageLoader imageLoader;
		
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// An ERROR_KEY prefix is shown as is, an empty reply warns, and anything else counts
    		// as success.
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

					DatabaseHandler db = new DatabaseHandler(MessageActivity.this);
					long unixTime = System.currentTimeMillis() / 1000L;
					// Stored as type 13, which OutboxActivity routes back here. Newlines become
					// <br /> because the stored text is later shown through Html.fromHtml, so
					// "1\n2" is saved as "1<br />2".
					db.addItems(new DBItems(Integer.valueOf(rid), 13, edit.getText().toString().replace("\n", "<br />"), unixTime, Integer.valueOf(_id), "", "", ""));
				  	db.close();
				  	
				  	// Cleared only after the text was read for the row above, so the saved copy
				  	// matches what was sent.
				  	edit.setText("");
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
   
    @SuppressLint("DefaultLocale") 
    private void shareAppLinkViaFacebook(String url) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, url);
		boolean facebookAppFound = false;
		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(shareIntent, 0);
		for (ResolveInfo info : matches) {
		    if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
		        shareIntent.setPackage(info.activityInfo.packageName);
		        facebookAppFound = true;
		        break;
		    }
		}
		// Fall back to the web sharer when the Facebook app is not installed
		if (!facebookAppFound) {
		    // The link is encoded, so a URL with its own query string reaches the sharer whole.
		    String sharerUrl = "https://m.facebook.com/sharer.php?u="+Uri.encode(url);
		    // The view intent replaces the send intent entirely, so the page receives the link
		    // only through its query string.
		    shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
		}
		startActivity(shareIntent);
    }

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		imageLoader=new ImageLoader(getBaseContext().getApplicationContext());
		
		String message = getIntent().getExtras().getString("message");
		rid = getIntent().getExtras().getString("rid");
		_id = getIntent().getExtras().getString("id");
		String pid = getIntent().getExtras().getString("pid");
		String image = getIntent().getExtras().getString("img");
		final String fblink = getIntent().getExtras().getString("fb");

		final ImageView topMenu = (ImageView) findViewById(R.id.ivTopMenuMessage);
		topMenu.setOnClickListener(new OnClickListener() {						
			public void onClick(View v) {
				Intent myIntent = new Intent(v.getContext(), MenuActivity.class);
                startActivity(myIntent);
			}
		});

		ImageView messageImage = (ImageView) findViewById(R.id.imageViewMessage);
		// Only a non-empty image name is fetched, as imageURL + name + ".jpg"; for the name "a1"
		// the URL ends in "a1.jpg". Otherwise the view is removed from the layout.
		if (image.length() > 0)
		{	
			String URL1 = imageURL + image + ".jpg";			
		    imageLoader.DisplayImage(URL1, messageImage);
			messageImage.setAdjustViewBounds(true);
			messageImage.setVisibility(View.VISIBLE);
		}
		else
		{
			messageImage.setVisibility(View.GONE);
		}
		        
		edit = (EditText) findViewById(R.id.editTextMessage);
		// An id of "0" clears the input hint.
		if (_id.equals("0"))
			edit.setHint("");
	  	
	  	Button btn = (Button) findViewById(R.id.ButtonSend);
	  	btn.setOnClickListener(new OnClickListener() {
	  		@Override
	  		public void onClick(View v) {
	  			// Blank input is only logged, and no request is sent.
	  			if (edit.getText().toString().length()>0)
	  			{
	  				String token = readSavedData(MessageActivity.this, PREFS_ITEM_TOKEN);
	  				List<NameValuePair> postparams = new ArrayList<NameValuePair>(2);
	  				postparams.add(new BasicNameValuePair("token", token));
	  				postparams.add(new BasicNameValuePair("message", rid));
	  				// The answer is posted as raw text, unlike the stored copy, which has its
	  				// newlines turned into <br /> tags.
	  				postparams.add(new BasicNameValuePair("answer", edit.getText().toString()));

	  				new AsyncTaskPOST(MessageActivity.this, INTENT_KEY, RESULT_KEY, postparams).execute(API_ANSWER);
	  			}
	  			else
	  			{
	  				Log.w("TAG","string length = 0");
	  			}
	  		}
	  	});	  	
	  	
	  	Button btnFB = (Button) findViewById(R.id.ButtonFacebook);
	  	btnFB.setOnClickListener(new OnClickListener() {
	  		@Override
	  		public void onClick(View v) {
	  			shareAppLinkViaFacebook(fblink);
	  		}
	  	});
	  	
	  	// Made visible only when a link was supplied, though its click listener is set either way.
	  	if (fblink.length() > 0)
	  	{
	  		btnFB.setVisibility(View.VISIBLE);
	  	}
		TextView  text = (TextView) findViewById(R.id.textMessage);
		// A non-zero pid means an answer that was already sent. The input and the send button are
		// hidden, and the text comes from the row with that id. The extra is kept when no row
		// matches.
		if (!pid.equals("0"))
		{
			edit.setVisibility(View.GONE);
			btn.setVisibility(View.GONE);
									
			DatabaseHandler db = new DatabaseHandler(this);
			List<DBItems> temp = db.getWhereItems("id="+pid);
			if (temp.size() > 0)
			{
				DBItems elem = temp.get(0);
    	
    			message = elem.getMessage();    			
			}
			db.close();
		}

		text.setText(Html.fromHtml(message));
			
		LinearLayout btnBack = (LinearLayout) findViewById(R.id.ButtonBack);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
