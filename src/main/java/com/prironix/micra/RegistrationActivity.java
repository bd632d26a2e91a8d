/*
 * Collects sign-up details, POSTs them to the registration endpoint and reports the numeric result
 * code in a dialog. The register button hands the fields to AsyncTaskPOST under REG_INTENT_KEY.
 * mMessageReceiver is registered under that key only between onResume and onPause, and it reads
 * the reply. Codes 0 and 4 mean success and close the screen once the dialog is acknowledged.
 * Codes 2 and 3, and any other number, show an error and leave the form open for another try.
 */
package com.prironix.micra;

import static com.prironix.micra.CommonUtilities.API_CLUBCARD_REG;
import static com.prironix.micra.CommonUtilities.appID;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegistrationActivity extends Activity {
	/**
	 * Replies starting with this prefix are shown verbatim as a toast instead of being parsed.
	 */
	private static final String ERROR_KEY = "error:";
	/**
	 * Broadcast action shared by the POST request and the receiver's filter.
	 */
	static final String REG_INTENT_KEY = "reg_post";
	static final String RESULT_KEY = "data";
	
	EditText etFullName;
	EditText etUsername;
	EditText etPassword;
	EditText etEmail;
	EditText etCity;
	

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String content = intent.getStringExtra(RESULT_KEY);
    		// Logs every reply, whether it succeeded or not, under the error tag.
    		Log.w("error", "error: "+content);
    		if (!content.startsWith(ERROR_KEY))
    		{
    			if (content.equals(""))
				{
    				Toast.makeText(context, R.string.error_result_is_empty, Toast.LENGTH_LONG).show();
				}
				else
				{   			
					AlertDialog.Builder builder = new AlertDialog.Builder( RegistrationActivity.this );
					// The reply must be a decimal integer. For example, "3" picks the reg_result_3
					// text, while "7" falls to the default and shows reg_result_1.
					switch (Integer.valueOf(content))
					{
						case 0:
							builder.setTitle(R.string.reg_ok);
							builder.setMessage(R.string.reg_result_0);
							builder.setIcon(R.drawable.success);
							builder.setPositiveButton(context.getString(R.string.BTN_DIALOG_OK), new DialogInterface.OnClickListener() {
								@Override
			    		    	    public void onClick(DialogInterface dialog, int which) {
							  		// finish runs only when OK is tapped, so the user reads the
							  		// success text first.
							  		finish();
			    		    	    }
							});
							builder.create().show();
							break;
						case 2:	
							builder.setTitle(R.string.reg_error);
							builder.setMessage(R.string.reg_result_2);
							builder.setIcon(R.drawable.failure);
							// Empty handler: the dialog closes and the form keeps its input.
							builder.setPositiveButton(context.getString(R.string.BTN_DIALOG_OK), new DialogInterface.OnClickListener() {
								@Override
			    		    	    public void onClick(DialogInterface dialog, int which) {
			    		    	    }
							});
							builder.create().show();
							break;
						case 3:	
							builder.setTitle(R.string.reg_error);
							builder.setMessage(R.string.reg_result_3);
							builder.setIcon(R.drawable.failure);
							builder.setPositiveButton(context.getString(R.string.BTN_DIALOG_OK), new DialogInterface.OnClickListener() {
								@Override
			    		    	    public void onClick(DialogInterface dialog, int which) {
			    		    	    }
							});
							builder.create().show();
							break;
						case 4:
							builder.setTitle(R.string.reg_ok);
							builder.setMessage(R.string.reg_result_4);
							builder.setIcon(R.drawable.success);
							builder.setPositiveButton(context.getString(R.string.BTN_DIALOG_OK), new DialogInterface.OnClickListener() {
								@Override
			    		    	    public void onClick(DialogInterface dialog, int which) {
							  		finish();
			    		    	    }
							});
							builder.create().show();
							break;
						// Any code not listed above, including 1, uses the generic error text.
						default:	
							builder.setTitle(R.string.reg_error);
							builder.setMessage(R.string.reg_result_1);
							builder.setIcon(R.drawable.failure);
							builder.setPositiveButton(context.getString(R.string.BTN_DIALOG_OK), new DialogInterface.OnClickListener() {
								@Override
		    		    	    public void onClick(DialogInterface dialog, int which) {
		    		    	    }
							});
							builder.create().show();
							break;
					}

				}  			
    		}
    		else
    		{
    			Toast.makeText(context, content, Toast.LENGTH_LONG).show();
    		}
    	}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        
        etFullName = (EditText) findViewById(R.id.edit_fullname);
        etUsername = (EditText) findViewById(R.id.edit_username);
        etPassword = (EditText) findViewById(R.id.edit_password);
        etEmail = (EditText) findViewById(R.id.edit_email);
        etCity = (EditText) findViewById(R.id.edit_city);
        
        LinearLayout btnBack = (LinearLayout) findViewById(R.id.ButtonBack);
    	btnBack.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
    	});
    	
        Button btnReg = (Button) findViewById(R.id.button_reg);
        btnReg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
  				// Capacity 2 is only an initial size; the list grows to hold the six fields added.
  				List<NameValuePair> postparams = new ArrayList<NameValuePair>(2);
  				postparams.add(new BasicNameValuePair("app", appID));
  				// Username and password are sent as typed. The three free-text fields below are
  				// first percent-encoded by Uri.encode, so a space becomes %20.
  				postparams.add(new BasicNameValuePair("user", etUsername.getText().toString()));
  				postparams.add(new BasicNameValuePair("pass", etPassword.getText().toString()));
  				postparams.add(new BasicNameValuePair("fname", Uri.encode(etFullName.getText().toString())));
  				postparams.add(new BasicNameValuePair("email", Uri.encode(etEmail.getText().toString())));
  				postparams.add(new BasicNameValuePair("city", Uri.encode(etCity.getText().toString())));

  				new AsyncTaskPOST(RegistrationActivity.this, REG_INTENT_KEY, RESULT_KEY, postparams).execute(API_CLUBCARD_REG);
  			}
		});
	}
    @Override
    protected void onResume() {
    	super.onResume();
    	// Registered only while visible, so a reply arriving after onPause is not handled by this
    	// screen.
    	LocalBroadcastManager.getInstance(this).registerReceiver(
    			(mMessageReceiver),
    			new IntentFilter(REG_INTENT_KEY)
    			);
    	
    }
    @Override
    protected void onPause() {
    	super.onPause();
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
	
}
