/*
 * Shows a stored club card image or, when none is stored, a login form, and keeps the card token
 * and its expiry in shared preferences. onCreate reads both values and picks the screen: an
 * expired card is cleared and the screen restarted, a valid card is shown in landscape while the
 * server checks its expiry, and no card brings up the portrait login form. Login and expiry checks
 * run as POST tasks whose results come back as local broadcasts to two receivers, registered in
 * onResume and removed in onPause. Each receiver parses the server's JSON, updates the stored
 * values, and restarts the activity with its own intent when the screen must change.
 */
package com.prironix.micra;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubcardActivity extends Activity {
    /**
     * Broadcast action for login results; mMessageReceiver listens for it.
     */
    static final String LOGIN_INTENT_KEY = "login_post";
    /**
     * Broadcast action for expiry-check results, handled by mExpireReceiver.
     */
    static final String EXPIRE_INTENT_KEY = "expire_get";
    /**
     * Extra name under which both tasks put the response text.
     */
    static final String RESULT_KEY = "data";
    /**
     * Prefix that marks a task result as an error text rather than a server body; the tasks' fixed
     * connection message starts with it and is shown as a toast unchanged.
     */
    private static final String ERROR_KEY = "error:";
    ImageView imgClubCard;
    public ImageLoader imageLoader;
    private FileCache fileCache;
    /**
     * Card expiry in seconds since the epoch, compared with System.currentTimeMillis() / 1000; 0
     * means the card has no expiry and is never treated as expired.
     */
    private Long ccExpire;
    /**
     * Card token from preferences; an empty string means no card is stored, and the token is
     * appended to the card-generation URL to fetch and cache the card image.
     */
    private String ccToken;
    /**
     * Progress bar for the login request; it is assigned only on the login-form path of onCreate.
     */
    ProgressBar pb;
    /**
     * Handles login results: an error text is shown as is, an empty body gets its own message, and
     * a JSON body holding a data object is checked for error codes before the token is stored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        public void onReceive(Context context, Intent intent) {
            pb.setVisibility(View.GONE);
            String content = intent.getStringExtra(RESULT_KEY);
            if (!content.startsWith(ERROR_KEY)) {
                if (content.equals("")) {
                    Toast.makeText(context, R.string.error_result_is_empty, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONObject json = new JSONObject(content);
                        JSONObject msg = json.getJSONObject("data");
                        // Codes 1 and 2 both mean a failed login; any other value, including 0, is
                        // treated as success, and a missing error field throws JSONException and
                        // ends in the login-error toast below.
                        if (msg.getInt("error") == 1) {
                            Toast.makeText(ClubcardActivity.this, R.string.login_error, Toast.LENGTH_LONG).show();
                        } else if (msg.getInt("error") == 2) {
                            Toast.makeText(ClubcardActivity.this, R.string.login_error, Toast.LENGTH_LONG).show();
                        } else {
                            // expire arrives as a string of seconds; for example expire 1700 with
                            // now 1800 counts as expired, expire 1900 does not, and equal values
                            // count as expired.
                            Long expire = Long.valueOf(msg.getString("expire"));
                            Long now = System.currentTimeMillis() / 1000;
                            if (expire != 0 && expire <= now) {
                                ccToken = "";
                                ccExpire = Long.valueOf(0);
                                Toast.makeText(ClubcardActivity.this, R.string.expire_clubcard, Toast.LENGTH_LONG).show();
                            } else {
                                ccToken = msg.getString("token");
                                ccExpire = expire;
                            }
                            // The token, or an empty string for an expired card, is saved before
                            // the restart so that onCreate picks the matching screen.
                            SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString(CommonUtilities.PREFS_ITEM_CLUBCARD, ccToken);
                            editor.putLong(CommonUtilities.PREFS_ITEM_EXPIRE, ccExpire);
                            editor.apply();
                            // Finishing and then starting the same intent reruns onCreate, which
                            // rereads preferences and shows either the card or the login form.
                            Intent menuintent = getIntent();
                            finish();
                            startActivity(menuintent);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ClubcardActivity.this, R.string.login_error, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            } else {
                Toast.makeText(context, content, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Handles the expiry check for a card already on screen; unlike the login receiver it touches
     * no progress bar, since that path never assigns one.
     */
    private BroadcastReceiver mExpireReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        public void onReceive(Context context, Intent intent) {
            String content = intent.getStringExtra(RESULT_KEY);
            if (!content.startsWith(ERROR_KEY)) {
                if (content.equals("")) {
                    Toast.makeText(context, R.string.error_result_is_empty, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONObject json = new JSONObject(content);
                        JSONObject msg = json.getJSONObject("data");
                        // Codes 1 and 2 mean the server no longer accepts the card, so the token
                        // and expiry are cleared and the screen restarts into the login form.
                        if (msg.getInt("error") == 1) {
                            Toast.makeText(ClubcardActivity.this, R.string.invalid_clubcard, Toast.LENGTH_LONG).show();
                            ccToken = "";
                            ccExpire = Long.valueOf(0);
                            SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString(CommonUtilities.PREFS_ITEM_CLUBCARD, ccToken);
                            editor.putLong(CommonUtilities.PREFS_ITEM_EXPIRE, ccExpire);
                            editor.apply();
                            Intent menuintent = getIntent();
                            finish();
                            startActivity(menuintent);
                        } else if (msg.getInt("error") == 2) {
                            Toast.makeText(ClubcardActivity.this, R.string.invalid_clubcard, Toast.LENGTH_LONG).show();
                            ccToken = "";
                            ccExpire = Long.valueOf(0);
                            SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString(CommonUtilities.PREFS_ITEM_CLUBCARD, ccToken);
                            editor.putLong(CommonUtilities.PREFS_ITEM_EXPIRE, ccExpire);
                            editor.apply();
                            Intent menuintent = getIntent();
                            finish();
                            startActivity(menuintent);
                        } else {
                            Long expire = Long.valueOf(msg.getString("expire"));
                            Long now = System.currentTimeMillis() / 1000;
                            // Same local rule as at login: a nonzero expiry at or before now
                            // clears the card and restarts the screen.
                            if (expire != 0 && expire <= now) {
                                ccToken = "";
                                ccExpire = Long.valueOf(0);
                                Toast.makeText(ClubcardActivity.this, R.string.expire_clubcard, Toast.LENGTH_LONG).show();
                                SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString(CommonUtilities.PREFS_ITEM_CLUBCARD, ccToken);
                                editor.putLong(CommonUtilities.PREFS_ITEM_EXPIRE, ccExpire);
                                editor.apply();
                                Intent menuintent = getIntent();
                                finish();
                                startActivity(menuintent);
                            } else {
                                // A card that is still valid keeps its token; only the new expiry
                                // is saved, and the screen stays as it is.
                                ccExpire = expire;
                                SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putLong(CommonUtilities.PREFS_ITEM_EXPIRE, ccExpire);
                                editor.apply();
                            }
                        }
                    } catch (JSONException e) {
                        // A body that is not the expected JSON shows the invalid-card toast but
                        // leaves the stored card untouched.
                        Toast.makeText(ClubcardActivity.this, R.string.invalid_clubcard, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            } else {
                Toast.makeText(context, content, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers exist only while the activity is resumed; a result broadcast while it is
        // paused has no receiver and is dropped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(LOGIN_INTENT_KEY));
        LocalBroadcastManager.getInstance(this).registerReceiver(mExpireReceiver,
                new IntentFilter(EXPIRE_INTENT_KEY));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mExpireReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clubcard);
        // Missing keys read as an empty token and an expiry of 0, which leads to the login form.
        SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, Context.MODE_PRIVATE);
        ccToken = settings.getString(CommonUtilities.PREFS_ITEM_CLUBCARD, "");
        ccExpire = settings.getLong(CommonUtilities.PREFS_ITEM_EXPIRE, 0);
        LinearLayout layoutLogin = (LinearLayout) this.findViewById(R.id.layoutLogin);
        final LinearLayout layoutMenu = (LinearLayout) this.findViewById(R.id.ccMenu);

        imgClubCard = (ImageView) findViewById(R.id.imageClubCard);
        imageLoader = new ImageLoader(getBaseContext().getApplicationContext());
        Button btnBack2 = (Button) findViewById(R.id.ButtonBack2);
        btnBack2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The delete dialog looks up the cached card image in this cache by the card URL.
        fileCache = new FileCache(getBaseContext().getApplicationContext());
        Button btnDelete = (Button) findViewById(R.id.ButtonDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ClubcardActivity.this);
                alertDialogBuilder.setTitle(getString(R.string.delete_title));
                alertDialogBuilder
                        .setMessage(getString(R.string.delete_text) + "\n" + getString(R.string.clubcard_info));
                alertDialogBuilder.setIcon(R.drawable.failure);
                alertDialogBuilder.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
                    public void onClick(DialogInterface dialog, int id) {
                        // The card URL, built from the current token, is the cache key, so it must
                        // be computed before the token is cleared below.
                        String URL1 = CommonUtilities.API_GENERATE_CLUBCARD + ccToken;
                        File f = fileCache.getFile(URL1);
                        // A failed delete, as when no cached file exists, is only logged and the
                        // card is still cleared.
                        if (!f.delete()) {
                            Log.i("FILE", "delete");
                        }

                        SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(CommonUtilities.PREFS_ITEM_CLUBCARD, "");
                        editor.putLong(CommonUtilities.PREFS_ITEM_EXPIRE, 0);
                        editor.apply();
                        ccToken = "";
                        ccExpire = Long.valueOf(0);
                        // Finishes without a restart, so the login form appears the next time this
                        // activity is opened.
                        finish();
                    }
                });
                alertDialogBuilder.setNegativeButton(getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        // A stored token means a card exists; its expiry is checked locally before anything is
        // shown, for example ccExpire 500 with now 600 clears the card.
        if (ccToken.length() > 0) {
            String URL1 = CommonUtilities.API_GENERATE_CLUBCARD + ccToken;
            Long now = System.currentTimeMillis() / 1000;
            if (ccExpire != 0 && ccExpire <= now) {
                ccToken = "";
                ccExpire = Long.valueOf(0);
                // clear the stored card so the restarted screen shows the login form
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(CommonUtilities.PREFS_ITEM_CLUBCARD, ccToken);
                editor.putLong(CommonUtilities.PREFS_ITEM_EXPIRE, ccExpire);
                editor.apply();
                Toast.makeText(ClubcardActivity.this, R.string.expire_clubcard, Toast.LENGTH_LONG).show();
                Intent menuintent = getIntent();
                finish();
                startActivity(menuintent);
            } else {
                // The card is shown in landscape, and tapping the image reveals the menu layout.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                imageLoader.DisplayImage(URL1, imgClubCard);
                layoutLogin.setVisibility(View.GONE);
                imgClubCard.setVisibility(View.VISIBLE);
                imgClubCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutMenu.setVisibility(View.VISIBLE);
                    }
                });

                // Reads the token saved under the clubcard key, the same value ccToken holds here,
                // and posts it with the app id to the expiry endpoint.
                String token = CommonUtilities.readSavedData(ClubcardActivity.this, CommonUtilities.PREFS_ITEM_CLUBCARD);
                List<NameValuePair> postparams = new ArrayList<>(2);
                postparams.add(new BasicNameValuePair("app", CommonUtilities.appID));
                postparams.add(new BasicNameValuePair("token", token));
                new AsyncTaskPOST(ClubcardActivity.this, EXPIRE_INTENT_KEY, RESULT_KEY, postparams)
                        .execute(CommonUtilities.API_CLUBCARD_EXPIRE);
            }
        } else {
            // No card: the login form is shown in portrait and the card's back button is hidden.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            layoutLogin.setVisibility(View.VISIBLE);
            imgClubCard.setVisibility(View.GONE);
            btnBack2.setVisibility(View.GONE);

            ImageView topMenu = (ImageView) findViewById(R.id.ivTopMenuLogin);
            topMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // open the menu screen
                    Intent myIntent = new Intent(v.getContext(), MenuActivity.class);
                    startActivity(myIntent);
                }
            });

            final EditText edit_username = (EditText) findViewById(R.id.editTextUsername);

            final EditText edit_password = (EditText) findViewById(R.id.editTexPassword);

            pb = (ProgressBar)findViewById(R.id.progressBar1);

            Button btn = (Button) findViewById(R.id.ButtonLogin);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Both fields are percent-encoded with Uri.encode before the emptiness check;
                    // if either is empty, no request is sent and the progress bar stays hidden.
                    String username = Uri.encode(edit_username.getText().toString());
                    String password = Uri.encode(edit_password.getText().toString());
                    if (username.length() > 0 && password.length() > 0) {
                        pb.setVisibility(View.VISIBLE);
                        // Login sends the value saved under the token key, not the club card
                        // token.
                        String token = CommonUtilities.readSavedData(ClubcardActivity.this, CommonUtilities.PREFS_ITEM_TOKEN);
                        List<NameValuePair> postparams = new ArrayList<>(2);
                        postparams.add(new BasicNameValuePair("app", CommonUtilities.appID));
                        postparams.add(new BasicNameValuePair("user", username));
                        postparams.add(new BasicNameValuePair("pass", password));
                        postparams.add(new BasicNameValuePair("token", token));
                        new AsyncTaskPOST(ClubcardActivity.this, LOGIN_INTENT_KEY, RESULT_KEY, postparams)
                                .execute(CommonUtilities.API_CLUBCARD_USER);
                    } else {
                        pb.setVisibility(View.GONE);
                    }
                }
            });

            Button btnReg = (Button) findViewById(R.id.ButtonReg);
            btnReg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent myIntent = new Intent(ClubcardActivity.this, RegistrationActivity.class);
                    startActivity(myIntent);
                }
            });


            LinearLayout btnBack = (LinearLayout) findViewById(R.id.ButtonBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }


}
