// Plain stand-in for the cocos2d-android CCGLSurfaceView: a plain View that hands its touches to the touch dispatcher; it draws nothing.
package org.cocos2d.opengl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.cocos2d.events.CCTouchDispatcher;

public class CCGLSurfaceView extends View {
    private static Method dispatch_;

    public CCGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (dispatch_ == null) {
                dispatch_ = CCTouchDispatcher.class.getDeclaredMethod("dispatch", MotionEvent.class);
                dispatch_.setAccessible(true);
            }
            // The touch is dispatched at once on the thread that received it; the library queues
            // it for the GL thread instead.
            dispatch_.invoke(CCTouchDispatcher.sharedDispatcher(), event);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new RuntimeException(t);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return true;
    }
}
