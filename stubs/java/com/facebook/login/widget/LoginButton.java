// Stand-in for the Facebook SDK's login button: a click starts the sign-in screen for a result,
// which the activity hands to its CallbackManager.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private static final String ACTION_SIGN_IN = "com.facebook.login.SIGN_IN";

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(callback);
        // Clicks do nothing until registerCallback, and then only start a plain SIGN_IN intent;
        // the SDK's button runs its own login flow.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).startActivityForResult(new Intent(ACTION_SIGN_IN), CallbackManager.LOGIN_REQUEST_CODE);
            }
        });
    }
}
