package com.prironix.micra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void startScreenMakesTableAndTapOpensInbox() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        SQLiteDatabase db = new DatabaseHandler(main).getReadableDatabase();
        assertEquals(1, db.rawQuery("select name from sqlite_master where name='messages'", null).getCount());
        db.close();
        main.findViewById(R.id.WelcomeLayout).performClick();
        assertEquals(InboxActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuIconOpensMenuWhoseEntriesOpenTheirScreens() {
        OutboxActivity outbox = Robolectric.buildActivity(OutboxActivity.class).setup().get();
        outbox.findViewById(R.id.ivTopMenuOutbox).performClick();
        Intent menuIntent = shadowOf(outbox).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menuIntent.getComponent().getClassName());

        Activity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        int[] buttons = {R.id.ButtonInbox, R.id.ButtonOutbox, R.id.ButtonClubcard};
        Class<?>[] screens = {InboxActivity.class, OutboxActivity.class, ClubcardActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(((Button) menu.findViewById(buttons[i])).performClick());
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
