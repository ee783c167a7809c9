// Plain stand-in for the old Facebook Android SDK session: no sign-in service is reached; a sign-in
// completes after a second (the time a person takes to confirm it), answered on the main thread.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Facebook {
    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        Log.i("Facebook", "authorize " + appId);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                listener.onComplete(new Bundle());
            }
        }, 1000);
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
