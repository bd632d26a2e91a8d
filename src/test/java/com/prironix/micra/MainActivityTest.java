package com.prironix.micra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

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

    @Test
    public void firstStartStoresThePushesAsReceived() throws Exception {
        MainActivity main = startMain().get();

        List<DBItems> rows = new DatabaseHandler(main).getAllItems();
        assertEquals(101, rows.get(0).getRID());
        assertEquals(3, rows.get(0).getType());
        assertEquals("Welcome to the club! Don't miss the <b>opening night</b> on Friday.", rows.get(0).getMessage());
        assertEquals("sample", rows.get(0).getImg());
        assertEquals("I will come", rows.get(1).getButton());
        assertEquals("Members' meeting on Monday at 18:00 in the club's café.", rows.get(1).getMessage());
        assertEquals(104, rows.get(3).getRID());
    }

    @Test
    public void nextStartFetchesOnlyNewerPushesAlsoAfterAReply() throws Exception {
        final DatabaseHandler db = new DatabaseHandler(startMain().pause().stop().get());
        DBItems last = db.getAllItems().get(3);
        db.deleteItem(last);
        // a reply to the first push carries that push's older rid
        db.addItems(new DBItems(101, 13, "See you there", 1765530000, 1, "", "", ""));

        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> db.getItemCount() != 4);
        List<DBItems> rows = db.getAllItems();
        assertEquals(5, rows.size());
        assertEquals(104, rows.get(4).getRID());
    }

    @Test
    public void unreachableServerIsToastedAndNothingStored() throws Exception {
        withServerDown(() -> {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals("error: Connection refused!", ShadowToast.getTextOfLatestToast());
            assertEquals(0, new DatabaseHandler(main).getItemCount());
            return null;
        });
    }

    @Test
    public void deliveredIdIsPostedToServerAndSavedAsTokenOnNextStart() throws Exception {
        startMain().pause().stop();
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());

        deliver(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "device-1"));
        assertTrue(server.devices.contains("device-1"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("device-1", CommonUtilities.readSavedData(app, CommonUtilities.PREFS_ITEM_TOKEN));

        deliver(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("unregistered", "true"));
        assertFalse(server.devices.contains("device-1"));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void idNotYetOnServerIsPostedAgainByTheNextStart() throws Exception {
        withServerDown(() -> deliver(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "device-2")));
        assertTrue(GCMRegistrar.isRegistered(app));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));

        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> GCMRegistrar.isRegisteredOnServer(app));
        assertTrue(server.devices.contains("device-2"));
    }

    @Test
    public void pushedMessageIsToastedOnStartScreenUnderWakeLock() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", "Training moves to 19:00"));
        await(() -> "Training moves to 19:00".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void offlineStartAlertsAndSendsNothing() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.alert_network), alert.getTitle());
        assertEquals(main.getString(R.string.alert_network_up), alert.getMessage());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static Object deliver(Intent intent) {
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        return null;
    }
}
