/*
 * Drives the chat-room activity under Robolectric while another client seeds and reads the chat
 * node over HTTP. The @Before step replaces the node with two messages, saves a sender profile in
 * "mypref", builds the activity and waits until the ll_scroll list shows both rows. Network
 * callbacks only reach the views when waitFor idles the main looper, so every check made after a
 * network change goes through it. row turns one child of the list into a "name: message" string,
 * so each row can be compared as a single value.
 */
package com.garrirex.indianlovechatroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.android.volley.NetworkDispatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** Runs against the Firebase stand-in of stubs/firebase-server on localhost:9000. */
@RunWith(RobolectricTestRunner.class)
public class PSD_InsertDataActivityTest {
    /**
     * Same preferences file whose fb_id and profile_name the tests expect to see in sent messages;
     * clearing it makes a send go out as "UnKnown" with an empty fb_id.
     */
    private final SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE);
    /**
     * Kept so a test can recreate the activity, as on a configuration change.
     */
    private ActivityController<PSD_InsertDataActivity> controller;
    private PSD_InsertDataActivity activity;
    /**
     * Reassigned after a recreate, so waitFor lambdas read this field rather than a captured local
     * and always see the current screen's list.
     */
    private LinearLayout list;

    /** A REST call on the chat node, as another client would make it. */
    private static String rest(String method, String path, String json) throws IOException {
        // Firebase REST form: an empty path addresses the whole chat node and "/m3" addresses one
        // child; PUT replaces the value at that path.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:9000/chat/chat" + path + ".json").openConnection();
        c.setRequestMethod(method);
        // A null body, as for GET, leaves the request without output.
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes());
            }
        }
        // getInputStream throws an IOException on an error status, so a failed call fails the test
        // instead of returning text.
        return new String(c.getInputStream().readAllBytes());
    }

    /** Lets the main looper run for at most ten seconds, until done. */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, ten seconds in all; each round idles the main looper so
        // callbacks posted from background threads run on the test thread. The result is the last
        // check, so a negative wait lasts the full ten seconds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    private static long volleyThreads() {
        // Counts live Volley NetworkDispatcher threads, so the send test can check that no extra
        // ones remain after it.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private String row(int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText() + ": "
                + ((TextView) list.getChildAt(i).findViewById(R.id.tv_messages)).getText();
    }

    @Before
    public void openWithTwoMessages() throws Exception {
        // An empty path replaces the whole node, so messages added by earlier tests are gone and
        // every test starts with exactly m1 and m2.
        rest("PUT", "", "{\"m1\": {\"fb_id\": \"11\", \"name\": \"Ravi\", \"message\": \"Namaste\"},"
                + " \"m2\": {\"fb_id\": \"12\", \"name\": \"Meera\", \"message\": \"Hello all\"}}");
        // commit writes synchronously, so the profile is in place before the activity starts.
        pref.edit().putString("fb_id", "21").putString("profile_name", "Asha").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PSD_InsertDataActivity.class);
        controller = Robolectric.buildActivity(PSD_InsertDataActivity.class, intent).setup();
        activity = controller.get();
        list = (LinearLayout) activity.findViewById(R.id.ll_scroll);
        // setup runs create, start and resume, but the rows arrive asynchronously, hence the wait.
        assertTrue(waitFor(() -> list.getChildCount() == 2));
    }

    @Test
    public void listsEveryMessageAndLaterOnesLiveOnlyInTheLiveScreen() throws Exception {
        assertEquals("Ravi: Namaste", row(0));
        assertEquals("Meera: Hello all", row(1));

        // The old activity's list, kept to show that it stops receiving messages after the
        // recreate.
        LinearLayout rotated = list;
        list = (LinearLayout) controller.recreate().get().findViewById(R.id.ll_scroll);
        // Added by another client: the new screen must show it as the third row while the old list
        // stays at two.
        rest("PUT", "/m3", "{\"fb_id\": \"13\", \"name\": \"Kiran\", \"message\": \"Anyone here?\"}");
        assertTrue(waitFor(() -> list.getChildCount() == 3));
        assertEquals("Kiran: Anyone here?", row(2));
        assertEquals(2, rotated.getChildCount());
    }

    @Test
    public void backFinishesTheChatRoom() {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendingPushesTextWithSavedProfileButNoBlank() throws Exception {
        // Dispatcher count before any send, compared at the end.
        long threads = volleyThreads();
        EditText text = (EditText) activity.findViewById(R.id.edt_text);
        text.setText("Good morning");
        activity.findViewById(R.id.btn_add).performClick();
        assertTrue(waitFor(() -> list.getChildCount() == 3));
        assertEquals("Asha: Good morning", row(2));
        assertEquals("", text.getText().toString());
        // The stored message must carry the saved fb_id 21 and name Asha, in this key order.
        assertTrue(rest("GET", "", null).contains("{\"fb_id\":\"21\",\"message\":\"Good morning\",\"name\":\"Asha\"}"));

        // With no saved profile, the next send goes out with an empty fb_id and the name
        // "UnKnown".
        pref.edit().clear().commit();
        text.setText("By keyboard");
        // The keyboard's send action must send just as the button does.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(waitFor(() -> list.getChildCount() == 4));
        assertTrue(rest("GET", "", null).contains("{\"fb_id\":\"\",\"message\":\"By keyboard\",\"name\":\"UnKnown\"}"));

        // Snapshot of the node, so the blank send can be shown to change nothing on the server.
        String before = rest("GET", "", null);
        text.setText("   ");
        activity.findViewById(R.id.btn_add).performClick();
        // A text of only spaces must add no row; this wait runs its full ten seconds before
        // returning false.
        assertFalse(waitFor(() -> list.getChildCount() > 4));
        assertEquals(before, rest("GET", "", null));
        assertTrue(volleyThreads() <= threads);
    }
}
