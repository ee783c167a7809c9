// Plain stand-in for the cocos2d-android CCTextureCache: textures that know their PNG asset's pixel size.
package org.cocos2d.nodes;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.opengl.CCTexture2D;

public class CCTextureCache {
    private static CCTextureCache shared_;
    private final Map<String, CCTexture2D> textures_ = new HashMap<String, CCTexture2D>();

    private CCTextureCache() {
    }

    public static CCTextureCache sharedTextureCache() {
        if (shared_ == null)
            shared_ = new CCTextureCache();
        return shared_;
    }

    public CCTexture2D addImage(String path) {
        CCTexture2D t = textures_.get(path);
        if (t != null)
            return t;
        int[] size = CCSprite.imageSize(path);
        if (size == null)
            return null;
        // Holds only the PNG's pixel size and path, and no OpenGL texture is made, unlike cocos2d,
        // which uploads the image.
        t = new CCTexture2D();
        try {
            set(t, "width_", size[0]);
            set(t, "height_", size[1]);
            set(t, "path_", path);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        textures_.put(path, t);
        return t;
    }

    private static void set(CCTexture2D t, String name, Object value) throws ReflectiveOperationException {
        Field f = CCTexture2D.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(t, value);
    }
}
