/*
 * Holds the app's shared constants and small helpers: preference keys, server endpoints, and
 * functions to read a URL and to read and write string preferences. Every endpoint is built by
 * string concatenation from one server base, read from the system property server.url when the
 * class is first loaded, so later changes to that property do not reach them. Callers append an id
 * or token to the endpoints that end in '=' and post form data to the others. writeData and
 * readSavedData use the same preferences file named by PREFS_NAME.
 */
package com.prironix.micra;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public final class CommonUtilities {

    static final String DISPLAY_MESSAGE_ACTION =
            "com.androidhive.pushnotifications.DISPLAY_MESSAGE";

    static final String EXTRA_MESSAGE = "message";
    // Google project id
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Context.sendBroadcast goes through the system, unlike the tasks' local broadcasts, so
        // any receiver registered for this action can get the message.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    /**
     * Static fields initialize in textual order, so appName must stay above the names built from
     * it.
     */
    private static String appName = "micra";
    public static String appID = "53";
    public static String DATABASE_NAME = "database_" + appName;
    public static String FILE_CACHE = "cache_" + appName;
    public static String PREFS_NAME = "settings";
    public static String PREFS_ITEM_TOKEN = "token";
    public static String PREFS_ITEM_CLUBCARD = "clubcard";
    public static String PREFS_ITEM_EXPIRE = "expire";


    // The system property "server.url" points the app at another server, such as a local one.
    private static String serverURL = System.getProperty("server.url", "http://appserver.example/");
    /**
     * Built once from serverURL when the class loads; every API constant below starts with this
     * query prefix.
     */
    private static final String jsonURL = serverURL + "modules/api/newapi.php?";
    public static final String imageURL = serverURL + "images/message/";
    public static final String API_MESSAGE = jsonURL + "cmd=MESSAGE&id=";

    public static final String API_ANSWER = jsonURL + "cmd=ANSWER";
    /**
     * Ends with token=, so the caller appends the raw token; the activity uses the full string
     * both as image URL and as the file-cache key.
     */
    public static final String API_GENERATE_CLUBCARD = jsonURL + "cmd=GENERATE_CLUBCARD&token=";
    public static final String API_CLUBCARD_EXPIRE = jsonURL + "cmd=CLUBCARD_EXPIRE";
    public static final String API_CLUBCARD_USER = jsonURL + "cmd=CLUBCARD_USER";
    public static final String API_GCM_REG = jsonURL + "cmd=REG_ANDROID&app=" + appID;
    public static final String API_GCM_UNREG = jsonURL + "cmd=UNREG_ANDROID&app=" + appID;
    public static final String API_LASTPUSH = jsonURL + "cmd=LASTPUSH&app=" + appID + "&id=";
    public static final String API_CLUBCARD_REG = jsonURL + "cmd=CLUBCARD_REG";

    /**
     * Reads the whole response at address on the calling thread, decoded with the platform default
     * charset. Lines are joined without their line breaks, so "a\nb" becomes "ab". On a malformed
     * URL or I/O error the trace is printed and whatever was read so far, possibly an empty
     * string, is returned.
     */
    static String readData(String address) {
        String result = "";
        URL json = null;
        BufferedReader in = null;
        try {
            json = new URL(address);
            in = new BufferedReader(
                    new InputStreamReader(
                            json.openStream()));

            String inputLine;

            while ((inputLine = in.readLine()) != null)
                result = result + inputLine;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Stores a string under item; apply writes to disk in the background, while the new value is
     * visible to readers of these preferences at once.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    static void writeData(Context context, String item, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(item, value);
        editor.apply();
    }

    /**
     * Returns the string saved under item, or an empty string when nothing is stored.
     */
    static String readSavedData(Context context, String item) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(item, "");
    }
}
