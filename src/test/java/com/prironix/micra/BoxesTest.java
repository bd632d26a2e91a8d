/*
 * Robolectric tests for the inbox and outbox lists, built on the four sample pushes that startMain
 * stores. They check that the inbox lists only received rows, newest first, and that a tap opens
 * the right screen for each kind with string extras. They also check that a long press deletes
 * after confirmation, and that the outbox lists sent rows and opens their parent read-only.
 */
package com.prironix.micra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BoxesTest extends AppTest {

    @Test
    public void inboxListsReceivedNewestFirstAndTapOpensEachKind() throws Exception {
        MainActivity main = startMain().get();
        // A sent reply of type 13 with parent 1 is added, yet the inbox still counts four, so sent
        // rows stay out of it.
        new DatabaseHandler(main).addItems(new DBItems(101, 13, "See you there", 1765530000, 1, "", "", ""));
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ListView list = (ListView) inbox.findViewById(R.id.listViewInbox);
        assertEquals(4, list.getCount());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Message", text(row, R.id.rowTitle));
        // The expected time is formatted in the local zone with the same pattern, so the check
        // holds in any time zone.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(1765785600000L)), text(row, R.id.rowTime));
        assertEquals("This week's news: the club house gets a new terrace, the summer camp is open for booking, and...", text(row, R.id.rowText));
        assertEquals("Poll", text(list.getAdapter().getView(1, null, list), R.id.rowTitle));

        // The rows run from rid 104 down to 101: message, poll, meet, message.
        Class<?>[] screens = {MessageActivity.class, VoteActivity.class, MeetActivity.class, MessageActivity.class};
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent opened = shadowOf(inbox).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // The extras are strings: row i carries rid 104 - i and row id 4 - i, so row 1 gives
            // "103" and "3".
            assertEquals(String.valueOf(104 - i), opened.getStringExtra("rid"));
            assertEquals(String.valueOf(4 - i), opened.getStringExtra("id"));
        }
    }

    @Test
    public void longPressAsksThenDeletesAndKeepsTheOrder() throws Exception {
        MainActivity main = startMain().get();
        // newest row, with the oldest time
        new DatabaseHandler(main).addItems(new DBItems(105, 3, "Late news", 1000, 0, "", "", ""));
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ListView list = (ListView) inbox.findViewById(R.id.listViewInbox);

        // Deleting row 1 (rid 104, row id 4) leaves 105 first and moves 103 up, so the list is
        // ordered by row, not by time.
        assertTrue(deleteRow(list, 1));
        assertEquals(4, list.getCount());
        assertEquals(105, rid(list, 0));
        assertEquals(103, rid(list, 1));
        assertEquals(4, new DatabaseHandler(main).getItemCount());
        // The deleted row is gone from the database, not just from the list.
        assertNull(new DatabaseHandler(main).getItem(4));
    }

    @Test
    public void emptyInboxIsToasted() {
        // Without startMain the database is empty, so opening the inbox toasts the empty-list
        // string.
        Activity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        assertEquals(inbox.getString(R.string.list_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outboxListsSentRowsOpensThemReadOnlyAndDeletes() throws Exception {
        MainActivity main = startMain().get();
        DatabaseHandler db = new DatabaseHandler(main);
        // These are three sent rows, one of each answer type, answering rows 1, 2 and 3.
        db.addItems(new DBItems(101, 13, "See you there", 1765530000, 1, "", "", ""));
        db.addItems(new DBItems(102, 11, "I will come", 1765620000, 2, "", "", ""));
        db.addItems(new DBItems(103, 12, "Which day?<br />Friday", 1765700000, 3, "", "", ""));
        OutboxActivity outbox = Robolectric.buildActivity(OutboxActivity.class).setup().get();
        ListView list = (ListView) outbox.findViewById(R.id.listViewOutbox);
        assertEquals(3, list.getCount());

        // Newest first: the vote answer opens the poll screen, the meet answer the meet screen,
        // and the reply the message screen.
        Class<?>[] screens = {VoteActivity.class, MeetActivity.class, MessageActivity.class};
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent opened = shadowOf(outbox).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // pid carries the parent row id, 3 - i, as a string.
            assertEquals(String.valueOf(3 - i), opened.getStringExtra("pid"));
        }
        Activity reply = Robolectric.buildActivity(MessageActivity.class, intentOf(list, 2)).setup().get();
        // Opened from the outbox, the message screen hides Send and shows the parent push's text.
        assertEquals(View.GONE, reply.findViewById(R.id.ButtonSend).getVisibility());
        assertEquals("Welcome to the club! Don't miss the opening night on Friday.", text(reply.getWindow().getDecorView(), R.id.textMessage));

        assertTrue(deleteRow(list, 0));
        assertEquals(2, list.getCount());
        // Four pushes plus three sent rows, minus the one deleted, leave six.
        assertEquals(6, db.getItemCount());
    }

    private static Intent intentOf(ListView list, int position) {
        Activity screen = (Activity) list.getContext();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Long-presses the row and confirms the delete; returns whether the press was consumed. */
    private static boolean deleteRow(ListView list, int position) {
        // The listener is called directly with a null view, so it has to work from the position
        // alone.
        boolean consumed = list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the confirm queued on the main looper before the caller checks the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    private static int rid(ListView list, int position) throws JSONException {
        // Reads the db_rid key from the row's object in the adapter's data array.
        return ((ListAdapter) list.getAdapter()).data.getJSONObject(position).getInt("db_rid");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
