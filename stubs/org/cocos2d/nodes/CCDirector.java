// Plain stand-in for the cocos2d-android CCDirector: runs the scenes and a frame loop on the main looper; it renders nothing.
package org.cocos2d.nodes;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.layers.CCScene;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.types.CGSize;

public class CCDirector {
    private static CCDirector shared_;

    private CCScene runningScene_;
    private CCGLSurfaceView view_;
    private Context context_;
    private boolean landscape_ = true;
    private boolean displayFPS_;
    private double animationInterval_ = 1 / 60.0;
    private Handler handler_;
    private boolean looping_;
    private long lastFrame_;
    private final Runnable frame_ = new Runnable() {
        public void run() {
            frame();
        }
    };

    private CCDirector() {
    }

    public static CCDirector sharedDirector() {
        if (shared_ == null)
            shared_ = new CCDirector();
        return shared_;
    }

    public void attachInView(CCGLSurfaceView view) {
        view_ = view;
        startLoop();
    }

    public void setLandscape(boolean landscape) {
        landscape_ = landscape;
    }

    /**
     * The flag is only stored here; the library's director draws a frame-rate counter when it is
     * set.
     */
    public void setDisplayFPS(boolean show) {
        displayFPS_ = show;
    }

    public void setAnimationInterval(double interval) {
        animationInterval_ = interval;
    }

    public void setContext(Context context) {
        context_ = context;
    }

    public Context getContext() {
        return context_;
    }

    public Activity getActivity() {
        return (Activity) context_;
    }

    public CGSize winSize() {
        int w = 0, h = 0;
        if (view_ != null) {
            w = view_.getWidth();
            h = view_.getHeight();
        }
        if (w <= 0 || h <= 0) {
            Context c = view_ != null ? view_.getContext() : context_;
            if (c != null) {
                DisplayMetrics dm = c.getResources().getDisplayMetrics();
                w = dm.widthPixels;
                h = dm.heightPixels;
            }
        }
        if (w <= 0 || h <= 0) {
            w = 480;
            h = 320;
        }
        if (landscape_)
            return CGSize.make(Math.max(w, h), Math.min(w, h));
        return CGSize.make(w, h);
    }

    public float getContentScaleFactor() {
        return 1;
    }

    public void runWithScene(CCScene scene) {
        replaceScene(scene);
        startLoop();
    }

    public void replaceScene(CCScene scene) {
        CCScene old = runningScene_;
        if (old == scene)
            return;
        runningScene_ = scene;
        if (old != null) {
            ((CCNode) old).exitTree();
            ((CCNode) old).cleanupTree();
        }
        if (scene != null)
            ((CCNode) scene).enterTree();
    }

    public void onPause() {
        stopLoop();
    }

    public void onResume() {
        startLoop();
    }

    public void end() {
        stopLoop();
        replaceScene(null);
    }

    /**
     * Frames come from a main-looper Handler, not from the GL surface's render thread as in the
     * library, so scheduled callbacks and actions run on the UI thread.
     */
    private void startLoop() {
        if (handler_ == null || handler_.getLooper() != Looper.getMainLooper())
            handler_ = new Handler(Looper.getMainLooper());
        else if (looping_ && handler_.hasCallbacks(frame_))
            return;
        handler_.removeCallbacks(frame_);
        looping_ = true;
        lastFrame_ = SystemClock.uptimeMillis();
        handler_.postDelayed(frame_, frameDelay());
    }

    private void stopLoop() {
        looping_ = false;
        if (handler_ != null)
            handler_.removeCallbacks(frame_);
    }

    private long frameDelay() {
        return Math.max(1, Math.round(animationInterval_ * 1000));
    }

    // One frame: the scheduler, then the actions; GL tasks run inline when they are handed over.
    private void frame() {
        if (!looping_)
            return;
        long now = SystemClock.uptimeMillis();
        float dt = (now - lastFrame_) / 1000f;
        lastFrame_ = now;
        handler_.postDelayed(frame_, frameDelay());
        CCNode.call(CCScheduler.class, CCScheduler.sharedScheduler(), "tick", dt);
        CCNode.call(CCAction.class, null, "tickAll", dt);
    }
}
