/*
 * Checks the sign-in screen under Robolectric: its launch views, key-hash logging, connectivity
 * warning, handling of sign-in results and the hand-off to the chat room. The sign-in flow runs
 * through the Facebook classes: a click on login_button starts an activity for a result, and
 * signIn answers that request with a chosen result code and extras. The "mypref" file is the
 * shared state, because a saved fb_id and profile_name decide whether launch or sign-in shows the
 * name dialog or starts PSD_InsertDataActivity. assertChatRoomStarted checks that hand-off.
 */
package com.garrirex.indianlovechatroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PSD_MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);

    /**
     * Two signatures are set, so launch logs one key hash for each, which the launch test counts.
     */
    @Before
    public void signPackage() {
        // Robolectric installs the package unsigned; a device's installer would sign it
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("0a1b2c"), new Signature("3d4e5f")};
    }

    private PSD_MainActivity launch() {
        // Uses the manifest's launcher entry and asserts it names PSD_MainActivity, so the test
        // fails if the launcher points at another screen.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(PSD_MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(PSD_MainActivity.class, launcher).setup().get();
    }

    /** Clicks the login button and answers its request as the sign-in screen would. */
    private void signIn(PSD_MainActivity activity, int resultCode, Intent data) {
        activity.findViewById(R.id.login_button).performClick();
        // Pops the pending request, so a second sign-in in the same test answers its own fresh
        // request; receiveResult passes the request's code back, which CallbackManager matches.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    private void assertChatRoomStarted(PSD_MainActivity activity) {
        // Pops the next started activity; the flags must be exactly NEW_TASK and CLEAR_TOP, and
        // the sign-in screen must finish itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PSD_InsertDataActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchShowsSignInScreenAndLogsKeyHashes() {
        PSD_MainActivity activity = launch();
        assertTrue(activity.findViewById(R.id.login_button) instanceof LoginButton);
        assertNotNull(activity.findViewById(R.id.iv_profile));
        assertNotNull(activity.findViewById(R.id.info));
        assertNotNull(activity.findViewById(R.id.adView));
        // One log entry per signature set in signPackage.
        assertEquals(2, ShadowLog.getLogsForTag("KeyHash:").size());
        // No warning toast while a network is active, unlike launchWithoutDataConnectionWarns.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void backFinishesTheScreen() {
        PSD_MainActivity activity = launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithoutDataConnectionWarns() {
        // A null active network is what makes launch show the warning toast checked below, word
        // for word.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertEquals("Check yout data connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInSavesUserThenAsksForNameOrOpensChatRoom() {
        PSD_MainActivity activity = launch();
        // CallbackManager reads these two extras into the access token.
        Intent user = new Intent().putExtra("user_id", "1001").putExtra("token", "tok-9");
        signIn(activity, Activity.RESULT_OK, user);
        // Runs work that the sign-in posted to the main looper before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PSD_User ID:  1001\nAuth Token: tok-9", ((TextView) activity.findViewById(R.id.info)).getText().toString());
        assertEquals("1001", pref.getString("fb_id", ""));
        // A non-null tag on the image view is taken as the sign that the photo load was started.
        assertNotNull("photo load asked of Glide", activity.findViewById(R.id.iv_profile).getTag());
        // No profile_name is saved yet, so the name dialog opens and the screen stays.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        // With a name saved, a second sign-in skips the dialog and opens the chat room.
        pref.edit().putString("profile_name", "Asha").commit();
        signIn(activity, Activity.RESULT_OK, user);
        assertChatRoomStarted(activity);
    }

    @Test
    public void signInCancelledOrFailedSaysSo() {
        PSD_MainActivity activity = launch();
        TextView info = activity.findViewById(R.id.info);
        // RESULT_CANCELED leads to onCancel, while RESULT_FIRST_USER is neither OK nor CANCELED
        // and so leads to onError; neither saves an fb_id.
        signIn(activity, Activity.RESULT_CANCELED, null);
        assertEquals("Login attempt cancelled.", info.getText().toString());
        signIn(activity, Activity.RESULT_FIRST_USER, null);
        assertEquals("Login attempt failed.", info.getText().toString());
        assertEquals("", pref.getString("fb_id", ""));
    }

    @Test
    public void returningUserWithoutNameMustEnterOneInDialog() {
        // A saved fb_id without a name makes launch open the name dialog at once.
        pref.edit().putString("fb_id", "1001").commit();
        PSD_MainActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty name is refused with a toast, and the dialog stays open.
        dialog.findViewById(R.id.yes).performClick();
        assertEquals("Please Enter Profile Name...", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edt_profile)).setText("Asha");
        dialog.findViewById(R.id.yes).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Asha", pref.getString("profile_name", ""));
        assertChatRoomStarted(activity);
    }

    @Test
    public void returningUserWithNameGoesStraightToChatRoom() {
        // With both values saved, launch needs no sign-in or dialog.
        pref.edit().putString("fb_id", "1001").putString("profile_name", "Asha").commit();
        assertChatRoomStarted(launch());
    }
}
