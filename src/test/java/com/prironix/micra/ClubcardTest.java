/*
 * Robolectric tests of the club card flows against the test server's accounts: registering,
 * logging in, and how the card screen treats the token and expiry kept in the app's shared
 * preferences. A login stores both and reopens the card screen, which downloads the card image
 * into the FileCache. A stored card is either kept or cleared with a toast, depending on its token
 * and expiry. withCard seeds the preferences before a screen is built, and logIn and register fill
 * in the forms and wait for the result.
 */
package com.prironix.micra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ClubcardTest extends AppTest {

    /**
     * These are card tokens the sample data knows: ANNA is accepted, while BELA is reported
     * expired.
     */
    private static final String ANNA = "a1b2c3d4e5f60718293a4b5c6d7e8f90";
    private static final String BELA = "9f8e7d6c5b4a39281706f5e4d3c2b1a0";
    /**
     * This is the preferences file the app reads, so the tests can seed and check the stored card
     * here.
     */
    private final SharedPreferences settings = RuntimeEnvironment.getApplication()
            .getSharedPreferences(CommonUtilities.PREFS_NAME, Context.MODE_PRIVATE);

    @Test
    public void registeredUserLogsInAndSeesTheCard() throws Exception {
        Activity login = Robolectric.buildActivity(ClubcardActivity.class).setup().get();
        login.findViewById(R.id.ButtonReg).performClick();
        // The registration form is built from the intent the button started.
        Activity form = Robolectric.buildActivity(RegistrationActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The password holds an ampersand and a space, and the later login with it only works if
        // it reached the server intact.
        AlertDialog done = register(form, "Dora Nagy", "dora", "p&ss word", "dora@club.example", "Győr");
        assertEquals(form.getString(R.string.reg_result_0), shadowOf(done).getMessage());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the success dialog closes the form.
        assertTrue(form.isFinishing());

        final Activity card = logIn(login, "dora", "p&ss word");
        // The stored expiry is in seconds and must lie after now.
        assertTrue(settings.getLong(CommonUtilities.PREFS_ITEM_EXPIRE, 0) > System.currentTimeMillis() / 1000);
        assertEquals(View.GONE, card.findViewById(R.id.layoutLogin).getVisibility());
        final ImageView image = (ImageView) card.findViewById(R.id.imageClubCard);
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        String token = settings.getString(CommonUtilities.PREFS_ITEM_CLUBCARD, "");
        // The cache key is the card endpoint followed by the stored token.
        assertTrue(new FileCache(card).getFile(CommonUtilities.API_GENERATE_CLUBCARD + token).exists());
    }

    @Test
    public void registrationErrorsShowTheirDialogAndKeepTheForm() throws Exception {
        Activity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // A taken username, a taken email and empty fields each give their own message.
        String[][] cases = {{"anna", "new@club.example"}, {"newname", "anna@club.example"}, {"", ""}};
        int[] messages = {R.string.reg_result_2, R.string.reg_result_3, R.string.reg_result_1};
        for (int i = 0; i < cases.length; i++) {
            AlertDialog dialog = register(form, "New Member", cases[i][0], "pw", cases[i][1], "Pecs");
            assertEquals(form.getString(R.string.reg_error), shadowOf(dialog).getTitle());
            assertEquals(form.getString(messages[i]), shadowOf(dialog).getMessage());
        }
        assertFalse(form.isFinishing());
    }

    @Test
    public void loginErrorsAreToastedAndNoCardIsKept() throws Exception {
        final Activity login = Robolectric.buildActivity(ClubcardActivity.class).setup().get();
        type(login, R.id.editTextUsername, "anna");
        login.findViewById(R.id.ButtonLogin).performClick();
        // With the password still empty, the progress bar never shows.
        assertEquals(View.GONE, login.findViewById(R.id.progressBar1).getVisibility());

        type(login, R.id.editTexPassword, "wrong");
        login.findViewById(R.id.ButtonLogin).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        // A wrong password ends in the login error toast.
        assertEquals(login.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());

        // This account logs in, but its card is reported expired and no token is kept.
        logIn(login, "bela", "oldpass");
        assertEquals(login.getString(R.string.expire_clubcard), ShadowToast.getTextOfLatestToast());
        assertEquals("", settings.getString(CommonUtilities.PREFS_ITEM_CLUBCARD, ""));
    }

    @Test
    public void validCardKeepsTheServersExpiry() throws Exception {
        // A stored expiry one minute ahead is replaced by the expiry the server answers.
        withCard(ANNA, System.currentTimeMillis() / 1000 + 60);
        await(() -> settings.getLong(CommonUtilities.PREFS_ITEM_EXPIRE, 0) == 4102444800L);
        assertEquals(ANNA, settings.getString(CommonUtilities.PREFS_ITEM_CLUBCARD, ""));
    }

    @Test
    public void expiredOrUnknownCardIsClearedWithItsReason() throws Exception {
        String[] tokens = {ANNA, "unknown", BELA};
        // Each case ends with a toast giving the reason, an emptied token and a new login screen:
        // ANNA by its past expiry, the unknown token as invalid, BELA as expired.
        long[] expires = {1000, 0, 0};
        int[] reasons = {R.string.expire_clubcard, R.string.invalid_clubcard, R.string.expire_clubcard};
        for (int i = 0; i < tokens.length; i++) {
            ShadowToast.reset();
            Activity card = withCard(tokens[i], expires[i]);
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(card.getString(reasons[i]), ShadowToast.getTextOfLatestToast());
            // The default "x" tells a stored empty token apart from a missing one.
            assertEquals("", settings.getString(CommonUtilities.PREFS_ITEM_CLUBCARD, "x"));
            assertEquals(ClubcardActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void deleteAsksThenRemovesTheCachedCardAndTheCard() throws Exception {
        // With expiry 0 this token's card is shown, unlike with the past expiry 1000 above.
        final Activity card = withCard(ANNA, 0);
        final File cached = new FileCache(card).getFile(CommonUtilities.API_GENERATE_CLUBCARD + ANNA);
        // Waits for both the cached file and the shown image, so the delete below has a file to
        // remove.
        await(() -> cached.exists() && ((ImageView) card.findViewById(R.id.imageClubCard)).getDrawable() instanceof BitmapDrawable);
        // Tapping the card shows the menu that holds Delete.
        card.findViewById(R.id.imageClubCard).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.ccMenu).getVisibility());
        card.findViewById(R.id.ButtonDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming removes the cached image and the token, and closes the screen.
        assertFalse(cached.exists());
        assertEquals("", settings.getString(CommonUtilities.PREFS_ITEM_CLUBCARD, "x"));
        assertTrue(card.isFinishing());
    }

    private Activity withCard(String token, long expire) {
        // commit writes at once, so the screen built next reads these values.
        settings.edit().putString(CommonUtilities.PREFS_ITEM_CLUBCARD, token).putLong(CommonUtilities.PREFS_ITEM_EXPIRE, expire).commit();
        return Robolectric.buildActivity(ClubcardActivity.class).setup().get();
    }

    /** Logs in on the login screen and returns the screen that it reopens. */
    private static Activity logIn(Activity login, String user, String password) throws Exception {
        type(login, R.id.editTextUsername, user);
        type(login, R.id.editTexPassword, password);
        login.findViewById(R.id.ButtonLogin).performClick();
        // The bar shows right after the click, while the login is under way.
        assertEquals(View.VISIBLE, login.findViewById(R.id.progressBar1).getVisibility());
        // A successful login finishes this screen and starts a new card screen, whose intent
        // builds the activity returned.
        await(() -> login.isFinishing());
        Intent reopened = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(ClubcardActivity.class, reopened).setup().get();
    }

    private static AlertDialog register(Activity form, String name, String user, String password, String email, String city) throws Exception {
        // Clearing earlier dialogs makes the wait below see only this registration's answer.
        ShadowAlertDialog.reset();
        type(form, R.id.edit_fullname, name);
        type(form, R.id.edit_username, user);
        type(form, R.id.edit_password, password);
        type(form, R.id.edit_email, email);
        type(form, R.id.edit_city, city);
        form.findViewById(R.id.button_reg).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
