// Plain stand-in for the cocos2d-android GLResourceHelper: runs a "GL thread" task at once on the calling (only) thread.
package org.cocos2d.opengl;

import javax.microedition.khronos.opengles.GL10;

public class GLResourceHelper {
    public interface GLResorceTask {
        void perform(GL10 gl);
    }

    private static GLResourceHelper shared_;

    private GLResourceHelper() {
    }

    public static GLResourceHelper sharedHelper() {
        if (shared_ == null)
            shared_ = new GLResourceHelper();
        return shared_;
    }

    public void perform(GLResorceTask task) {
        task.perform(null);
    }
}
