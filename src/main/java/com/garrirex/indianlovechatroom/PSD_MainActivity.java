/*
 * Runs the entry screen, which signs the user in with Facebook Login and controls entry to the
 * chat room. It saves the Facebook user id as fb_id and a typed profile_name in "mypref"; once
 * both exist it opens PSD_InsertDataActivity and finishes. On a later launch with both saved it
 * goes straight to the chat; with only fb_id saved it shows the name dialog. The login result
 * reaches the registered callback only because onActivityResult passes every result on to
 * callbackManager.
 */
package com.garrirex.indianlovechatroom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PSD_MainActivity extends Activity {
    private CallbackManager callbackManager;
    private DatabaseReference databaseReference;
    SharedPreferences.Editor edit;
    private FirebaseAuth firebaseAuth;
    private TextView info;
    ImageView iv_profile;
    private LoginButton loginButton;
    InterstitialAd mInterstitialAd;
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pref = getSharedPreferences("mypref", MODE_PRIVATE);
        this.edit = this.pref.edit();
        // The SDK must be initialised before setContentView inflates the LoginButton, and
        // callbackManager must exist before registerCallback uses it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        this.callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.psd_activity_main);
        this.mInterstitialAd = new InterstitialAd(this);
        this.mInterstitialAd.setAdUnitId(getString(R.string.full_ad_unit_id));
        this.mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // The banner loads at once; the interstitial above is kept for after a successful login.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());
        this.firebaseAuth = FirebaseAuth.getInstance();
        this.databaseReference = FirebaseDatabase.getInstance().getReference();
        this.iv_profile = (ImageView) findViewById(R.id.iv_profile);
        // The connectivity check only warns; the rest of the flow runs either way.
        if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), "Check yout data connection.", Toast.LENGTH_SHORT).show();
        }
        // Routing at startup: with fb_id empty the login screen stays; with fb_id set and
        // profile_name empty the name dialog opens; with both set the chat opens. finish() does
        // not return, so the rest of onCreate still runs.
        if (!this.pref.getString("fb_id", "").isEmpty()) {
            if (this.pref.getString("profile_name", "").isEmpty()) {
                add_profile_name();
            } else {
                Intent i = new Intent(getApplicationContext(), PSD_InsertDataActivity.class);
                // Because this activity finishes right after, pressing back in the chat does not
                // return to the login screen.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        }
        // Log the SHA hash of each signing certificate
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo("com.garrirex.indianlovechatroom", PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                // A new digest is made for each signature, so every logged hash covers only its
                // own certificate; Base64.DEFAULT adds a trailing newline.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        this.info = (TextView) findViewById(R.id.info);
        this.loginButton = (LoginButton) findViewById(R.id.login_button);
        this.loginButton.registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                PSD_MainActivity.this.info.setText("PSD_User ID:  " + loginResult.getAccessToken().getUserId() + "\nAuth Token: " + loginResult.getAccessToken().getToken());
                // The picture URL is built from the new user id and loaded into the header at
                // 500x500.
                String photoUrl = "https://graph.facebook.com/" + loginResult.getAccessToken().getUserId() + "/picture?height=500";
                // commit() writes synchronously, so fb_id is on disk before the chat screen reads
                // it through its own preferences object.
                PSD_MainActivity.this.edit.putString("fb_id", loginResult.getAccessToken().getUserId());
                PSD_MainActivity.this.edit.commit();
                try {
                    Glide.with(PSD_MainActivity.this).load(photoUrl).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).override(500, 500).into(PSD_MainActivity.this.iv_profile);
                } catch (Exception e) {
                }
                // This is the same branch as at startup: ask for a name if none is saved,
                // otherwise go to the chat.
                if (PSD_MainActivity.this.pref.getString("profile_name", "").isEmpty()) {
                    PSD_MainActivity.this.add_profile_name();
                } else {
                    Intent i = new Intent(PSD_MainActivity.this.getApplicationContext(), PSD_InsertDataActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PSD_MainActivity.this.startActivity(i);
                    PSD_MainActivity.this.finish();
                }
                // The ad is shown after the chat has been started, and only if it has finished
                // loading.
                if (PSD_MainActivity.this.mInterstitialAd.isLoaded()) {
                    PSD_MainActivity.this.mInterstitialAd.show();
                }
            }

            @Override
            public void onCancel() {
                PSD_MainActivity.this.info.setText("Login attempt cancelled.");
            }

            @Override
            public void onError(FacebookException error) {
                PSD_MainActivity.this.info.setText("Login attempt failed.");
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false both when there is no active network and when one exists but is not yet
     * connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Opens a dialog that cannot be cancelled, showing the saved fb_id's avatar at 600x600 and a
     * name field. The only way out is Yes with a non-empty name, which saves profile_name and
     * opens the chat. Both callers run only after fb_id is saved, so the avatar URL always has an
     * id.
     */
    public void add_profile_name() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.psd_cust_alert_dialog);
        dialog.setCancelable(false);
        dialog.setTitle("Pick Background Image");
        ImageView iv_profile = (ImageView) dialog.findViewById(R.id.iv_profile);
        try {
            String photoUrl = "https://graph.facebook.com/" + this.pref.getString("fb_id", "") + "/picture?height=500";
            Glide.with(this).load(photoUrl).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).override(600, 600).into(iv_profile);
        } catch (Exception e) {
        }
        Button yes = (Button) dialog.findViewById(R.id.yes);
        final EditText edt_profile = (EditText) dialog.findViewById(R.id.edt_profile);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check does not trim, so a name made only of spaces is accepted.
                if (edt_profile.getText().toString().isEmpty()) {
                    Toast.makeText(PSD_MainActivity.this.getApplicationContext(), "Please Enter Profile Name...", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                // This is committed synchronously before the chat starts, because
                // PSD_InsertDataActivity reads profile_name when it sends.
                PSD_MainActivity.this.edit.putString("profile_name", edt_profile.getText().toString());
                PSD_MainActivity.this.edit.commit();
                Intent i = new Intent(PSD_MainActivity.this.getApplicationContext(), PSD_InsertDataActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PSD_MainActivity.this.startActivity(i);
                PSD_MainActivity.this.finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
