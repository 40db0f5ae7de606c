/*
 * Runs the chat room screen. A child listener on the shared chat node adds one row per message to
 * a scrolling list, and the send button or the keyboard's Send action pushes the typed text as a
 * new message. Sending first makes a Volley GET on the node's JSON URL. Only when that succeeds
 * does it push a PSD_User built from the fb_id and profile_name that PSD_MainActivity saved in
 * "mypref". The send path adds no row itself: the user's own message comes back through the same
 * listener like everyone else's. onDestroy detaches the listener and stops the request queue.
 */
package com.garrirex.indianlovechatroom;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Map;

public class PSD_InsertDataActivity extends AppCompatActivity {
    Button btn_add;
    SharedPreferences.Editor edit;
    EditText edt_text;
    ChildEventListener listener;
    LinearLayout ll_scroll;
    InterstitialAd mInterstitialAd;
    SharedPreferences pref;
    RequestQueue rQueue;
    Firebase ref1;
    Firebase reference;
    ScrollView scrollView;
    String url;
    private LayoutInflater mInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN moves the window up so the focused input stays above the keyboard, instead of
        // resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.psd_activity_insert_data);
        // The interstitial is loaded here in the background, so onBackPressed can show it later if
        // loading has finished.
        this.mInterstitialAd = new InterstitialAd(this);
        this.mInterstitialAd.setAdUnitId(getString(R.string.full_ad_unit_id));
        this.mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // This is the same "mypref" file PSD_MainActivity writes; it must already hold fb_id and
        // profile_name, or the defaults at send time are used.
        this.pref = getSharedPreferences("mypref", MODE_PRIVATE);
        this.edit = this.pref.edit();
        this.scrollView = (ScrollView) findViewById(R.id.scrollView);
        this.ll_scroll = (LinearLayout) findViewById(R.id.ll_scroll);
        this.mInflater = LayoutInflater.from(this);
        this.edt_text = (EditText) findViewById(R.id.edt_text);
        this.btn_add = (Button) findViewById(R.id.btn_add);
        // The legacy Firebase client needs the Android context set before the references below are
        // created.
        Firebase.setAndroidContext(this);
        // url is the REST JSON form of the same chat node that reference and ref1 point to, and it
        // is used only for the pre-send GET.
        this.url = getString(R.string.firebase_url) + "/chat/chat.json";
        this.rQueue = Volley.newRequestQueue(this);
        this.reference = new Firebase(getString(R.string.firebase_url) + "/chat/chat");
        this.btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PSD_InsertDataActivity.this.add_data_firebase();
            }
        });
        this.edt_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEND) {
                    return false;
                }
                PSD_InsertDataActivity.this.add_data_firebase();
                return true;
            }
        });
        // ref1 is kept apart from reference so that onDestroy can remove the listener from the
        // exact object it was added to.
        this.ref1 = new Firebase(getString(R.string.firebase_url) + "/chat/chat");
        // onChildAdded fires once for every existing message when attached, then once for each new
        // one, so the list fills with history and then with live messages.
        this.listener = this.ref1.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChild) {
                // Each child must carry name, message and fb_id, the fields PSD_User writes; they
                // are read by key from a Map rather than mapped back onto PSD_User.
                Map map = snapshot.getValue(Map.class);
                String userName = map.get("name").toString();
                String msg = map.get("message").toString();
                String fb_id = map.get("fb_id").toString();
                PSD_InsertDataActivity.this.add_message(fb_id, userName, msg);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChild) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChild) {
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
        // This runs once, 3500 ms after creation, on the main thread, to reach the bottom after
        // the history rows have had time to arrive; later rows scroll in add_message.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PSD_InsertDataActivity.this.scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 3500L);
    }

    /**
     * Inflates one row with no parent, fills the avatar, name and text, and appends it to
     * ll_scroll. The avatar is the Graph API picture for fb_id, scaled to 100x100 and disk-cached
     * by Glide.
     */
    public void add_message(String fb_id, String names, String msg) {
        View view = this.mInflater.inflate(R.layout.psd_item_message, null);
        ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        TextView tv_message = (TextView) view.findViewById(R.id.tv_messages);
        String photoUrl = "https://graph.facebook.com/" + fb_id + "/picture?height=500";
        try {
            // Glide loads the image asynchronously; the catch only covers exceptions thrown while
            // the request is being built.
            Glide.with(this).load(photoUrl).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).override(100, 100).into(iv_icon);
        } catch (Exception e) {
        }
        tv_name.setText(names);
        tv_message.setText(msg);
        this.ll_scroll.addView(view);
        this.scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * The text is read inside the response callback, so it is whatever the field holds when the
     * GET returns, not at tap time. Blank or whitespace-only text is dropped, but other text is
     * sent untrimmed.
     */
    public void add_data_firebase() {
        // The message is pushed only after the chat URL answers successfully
        StringRequest request = new StringRequest(Request.Method.GET, this.url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!PSD_InsertDataActivity.this.edt_text.getText().toString().trim().isEmpty()) {
                    // push().getKey() creates a unique key on the client. Writing under that key
                    // triggers onChildAdded on ref1, which is how the sender sees their own
                    // message.
                    String str_id = PSD_InsertDataActivity.this.reference.push().getKey();
                    // Argument order is fb_id, name, message. Missing prefs give fb_id "" and the
                    // name "UnKnown".
                    PSD_User user = new PSD_User(PSD_InsertDataActivity.this.pref.getString("fb_id", ""), PSD_InsertDataActivity.this.pref.getString("profile_name", "UnKnown"), PSD_InsertDataActivity.this.edt_text.getText().toString());
                    PSD_InsertDataActivity.this.reference.child(str_id).setValue(user);
                    // The keyboard is hidden and the field cleared right after setValue is issued;
                    // the write itself is not awaited.
                    PSD_InsertDataActivity.this.edt_text.requestFocus();
                    InputMethodManager imm = (InputMethodManager) PSD_InsertDataActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(PSD_InsertDataActivity.this.edt_text.getWindowToken(), 0);
                    PSD_InsertDataActivity.this.edt_text.setText("");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed GET is only printed; the text stays in the field, so sending again
                // retries it.
                System.out.println(error);
            }
        });
        rQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops Firebase from calling add_message on views that belong to a destroyed
        // activity; stop() halts the queue's dispatchers.
        this.ref1.removeEventListener(this.listener);
        this.rQueue.stop();
    }

    @Override
    public void onBackPressed() {
        // The screen closes either way; the ad appears only if the load started in onCreate has
        // finished.
        finish();
        if (this.mInterstitialAd.isLoaded()) {
            this.mInterstitialAd.show();
        }
    }
}
