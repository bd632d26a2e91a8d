package com.prironix.micra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: launches MainActivity under Robolectric against the server stand-in with the
 * sample data, prints what the screen shows, then taps it and prints the inbox. Run by README's
 * start command, not by the test command.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in at " + server.url());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> new DatabaseHandler(main).getItemCount() > 0 || ShadowToast.getLatestToast() != null);
        print("MainActivity", main);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        main.findViewById(R.id.WelcomeLayout).performClick();
        Activity inbox = Robolectric.buildActivity(InboxActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        print("InboxActivity", inbox);
    }

    private static void print(String screen, Activity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("== " + screen);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                print(list.getAdapter().getView(i, null, list));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
