// Plain stand-in for the old Facebook Android SDK's request runner: no server is reached; a feed post is
// kept here and answered with its id on the main thread.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class AsyncFacebookRunner {
    static final List<Bundle> posts = new ArrayList<Bundle>();
    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(String graphPath, Bundle parameters, String httpMethod, final RequestListener listener,
            final Object state) {
        posts.add(parameters);
        final String response = "{\"id\":\"" + posts.size() + "\"}";
        Log.i("Facebook", httpMethod + " " + graphPath + " " + parameters.getString("message") + " -> " + response);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onComplete(response, state);
            }
        });
    }

    /**
     * The SDK's logout signs the session out through the Facebook object on a worker thread. This
     * one leaves that object untouched and always answers "true".
     */
    public void logout(Context context, final RequestListener listener) {
        Log.i("Facebook", "logout");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onComplete("true", null);
            }
        });
    }

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
