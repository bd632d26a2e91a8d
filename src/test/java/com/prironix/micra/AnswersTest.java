/*
 * Robolectric tests for the message, meet and vote screens, opened the way a tap on the inbox
 * opens them after a first start. They check what each screen shows, and that an answer reaches
 * the test server once and is stored as a fifth row. They also check that a reopened screen is
 * locked after answering, and that an error or empty reply is toasted with nothing stored.
 */
package com.prironix.micra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AnswersTest extends AppTest {

    @Test
    public void messageShowsTextAndImageAndStoresTheSentReply() throws Exception {
        // Inbox row 3 is the oldest push, rid 101 with row id 1, and it opens the message screen.
        final Activity message = Robolectric.buildActivity(MessageActivity.class, fromInbox(3)).setup().get();
        // The token is stored after setup but before sending, and it becomes the first field of
        // the answer.
        CommonUtilities.writeData(message, CommonUtilities.PREFS_ITEM_TOKEN, "token-8");
        assertEquals("Welcome to the club! Don't miss the opening night on Friday.", text(message, R.id.textMessage));
        final ImageView image = (ImageView) message.findViewById(R.id.imageViewMessage);
        // The image loads on ImageLoader's own thread, so the test spins the looper until it is
        // set.
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        assertTrue(new FileCache(message).getFile(CommonUtilities.imageURL + "sample.jpg").exists());

        final int answers = server.answers.size();
        // Sending while the text is still empty posts nothing, as the answer count checked below
        // shows.
        message.findViewById(R.id.ButtonSend).performClick();
        ((EditText) message.findViewById(R.id.editTextMessage)).setText("See you\nthere, Lőrinc");
        message.findViewById(R.id.ButtonSend).performClick();
        await(() -> new DatabaseHandler(message).getItemCount() == 5);
        assertEquals(answers + 1, server.answers.size());
        // The answer fields are token, rid and text, and the newline reaches the server as typed.
        assertEquals("token-8 101 See you\nthere, Lőrinc", String.join(" ", server.answers.get(answers)));
        DBItems reply = new DatabaseHandler(message).getAllItems().get(4);
        // Type 13 marks a message reply, and its parent is the inbox row id it answers.
        assertEquals(13, reply.getType());
        assertEquals(1, reply.getParent());
        // In the stored copy each newline has become an HTML line break.
        assertEquals("See you<br />there, Lőrinc", reply.getMessage());

        Activity outbox = Robolectric.buildActivity(OutboxActivity.class).setup().get();
        // The one outbox row is the reply just stored.
        assertEquals(1, ((ListView) outbox.findViewById(R.id.listViewOutbox)).getCount());
    }

    @Test
    public void shareOpensTheSharerWithTheLinkEncoded() throws Exception {
        Activity message = Robolectric.buildActivity(MessageActivity.class, fromInbox(3)).setup().get();
        Button share = (Button) message.findViewById(R.id.ButtonFacebook);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // The whole link goes percent-encoded into the u parameter, so its :, /, ? and = come out
        // as %3A, %2F, %3F and %3D.
        assertEquals(Uri.parse("https://m.facebook.com/sharer.php?u=http%3A%2F%2Fclub.example%2Fnews%3Fid%3D101"),
                shadowOf(message).getNextStartedActivity().getData());

        // Row 0, rid 104, opens a message whose share button and image are both hidden.
        Activity plain = Robolectric.buildActivity(MessageActivity.class, fromInbox(0)).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.ButtonFacebook).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.imageViewMessage).getVisibility());
    }

    @Test
    public void meetSendsTheButtonAndLocksWhenReopened() throws Exception {
        // Row 2 is rid 102 and opens the meet screen; the same intent is reused below to reopen
        // it.
        Intent intent = fromInbox(2);
        final Activity meet = Robolectric.buildActivity(MeetActivity.class, intent).setup().get();
        Button button = (Button) meet.findViewById(R.id.ButtonMeet);
        assertEquals("I will come", button.getText().toString());
        button.performClick();
        await(() -> new DatabaseHandler(meet).getItemCount() == 5);
        DBItems sent = new DatabaseHandler(meet).getAllItems().get(4);
        // Type 11 marks a meet answer, stored with the button label as its text.
        assertEquals(11, sent.getType());
        assertEquals("I will come", sent.getMessage());
        // The second answer field is the rid being answered.
        assertEquals("102", server.answers.get(server.answers.size() - 1)[1]);

        Activity again = Robolectric.buildActivity(MeetActivity.class, intent).setup().get();
        // After an answer, reopening hides the button and shows the stored answer at the end of
        // the text.
        assertEquals(View.GONE, again.findViewById(R.id.ButtonMeet).getVisibility());
        assertTrue(text(again, R.id.textMeet).endsWith("Answered: I will come"));
    }

    @Test
    public void voteSendsThePickedIndexAndLocksWhenReopened() throws Exception {
        // Row 1 is rid 103, the poll.
        Intent intent = fromInbox(1);
        final Activity vote = Robolectric.buildActivity(VoteActivity.class, intent).setup().get();
        assertEquals("Which day suits you for the next tournament?", text(vote, R.id.textPoll));
        ListView answers = (ListView) vote.findViewById(R.id.listViewPoll);
        assertEquals(3, answers.getCount());
        // Position 1 picks the second of the three answers.
        answers.performItemClick(null, 1, 1);
        vote.findViewById(R.id.buttonSendVote).performClick();
        await(() -> new DatabaseHandler(vote).getItemCount() == 5);
        DBItems sent = new DatabaseHandler(vote).getAllItems().get(4);
        assertEquals(12, sent.getType());
        // The stored text is the question, a line break, then the picked answer.
        assertEquals("Which day suits you for the next tournament?<br />Saturday", sent.getMessage());
        // The third answer field is the picked position, counted from zero.
        assertEquals("1", server.answers.get(server.answers.size() - 1)[2]);

        Activity again = Robolectric.buildActivity(VoteActivity.class, intent).setup().get();
        assertEquals(vote.getString(R.string.poll_info_sended), text(again, R.id.pollInfo));
        assertEquals(View.GONE, again.findViewById(R.id.buttonSendVote).getVisibility());
    }

    @Test
    public void errorOrEmptyReplyIsShownAndNothingStored() throws Exception {
        Intent intent = fromInbox(1);
        Class<?>[] screens = {MessageActivity.class, MeetActivity.class, VoteActivity.class};
        // Each screen takes its server reply as a local broadcast with this action and the reply
        // text in the data extra.
        String[] replies = {"message_post", "meet_post", "vote_post"};
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], intent).setup().get();
            for (String reply : new String[] {"error: unknown message 103", ""}) {
                LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(replies[i]).putExtra("data", reply));
                await(() -> ShadowToast.getLatestToast() != null);
                // An error text is toasted as given, and an empty reply shows the empty-result
                // string instead.
                assertEquals(reply.isEmpty() ? screen.getString(R.string.error_result_is_empty) : reply, ShadowToast.getTextOfLatestToast());
                // Clearing the toast makes the next await wait for a new one.
                ShadowToast.reset();
            }
            // Neither reply added a row, so the count stays at the four sample pushes.
            assertEquals(4, new DatabaseHandler(screen).getItemCount());
        }
    }

    /** Taps the inbox row at the position, as filled by a first start, and returns what it opens. */
    private static Intent fromInbox(int position) throws Exception {
        // startMain waits until the four sample pushes are stored, so rows 0 to 3 exist.
        startMain();
        Activity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ListView list = (ListView) inbox.findViewById(R.id.listViewInbox);
        // The click needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent opened = shadowOf(inbox).getNextStartedActivity();
        assertNotNull(opened);
        return opened;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
