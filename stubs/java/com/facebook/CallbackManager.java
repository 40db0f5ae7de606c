// Stand-in for the Facebook SDK's CallbackManager: it turns the result of the sign-in screen,
// started by LoginButton, into a call of the callback registered through that button.
// The sign-in screen answers RESULT_OK with the extras "user_id" and "token", or RESULT_CANCELED.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 0x1f1;

    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void register(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // register keeps only the last callback and only LOGIN_REQUEST_CODE is answered, whereas
        // the SDK's manager keeps a callback for each request code.
        if (requestCode != LOGIN_REQUEST_CODE || callback == null) {
            return false;
        }
        String userId = data == null ? null : data.getStringExtra("user_id");
        if (resultCode == Activity.RESULT_OK && userId != null) {
            callback.onSuccess(new LoginResult(new AccessToken(userId, data.getStringExtra("token"))));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Sign-in failed with result " + resultCode));
        }
        return true;
    }
}
