// Plain stand-in for the cocos2d-android CCSprite: a node showing an image or a sprite frame, sized from the PNG header; it draws nothing.
package org.cocos2d.nodes;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.types.ccColor3B;

public class CCSprite extends CCNode {
    private static final Map<String, int[]> sizes_ = new HashMap<String, int[]>();

    private String imagePath_;
    private CCSpriteFrame displayFrame_;
    private int opacity_ = 255;
    private ccColor3B color_ = ccColor3B.ccWHITE;
    private boolean flipX_;
    private ccBlendFunc blendFunc_;

    public CCSprite() {
        anchorPoint_ = CGPoint.ccp(0.5f, 0.5f);
    }

    public CCSprite(String path) {
        this();
        imagePath_ = path;
        int[] size = imageSize(path);
        if (size != null)
            setContentSize(size[0], size[1]);
    }

    public static CCSprite sprite(String path) {
        return imageSize(path) == null ? null : new CCSprite(path);
    }

    /**
     * The texture argument is ignored and only the rectangle's size is kept; the library builds
     * the sprite from that texture and rectangle.
     */
    public static CCSprite sprite(CCTexture2D texture, CGRect rect) {
        CCSprite s = new CCSprite();
        s.setContentSize(rect.size);
        return s;
    }

    /**
     * Only the frame's size is taken; the library also switches the sprite to the frame's texture
     * and rectangle.
     */
    public void setDisplayFrame(CCSpriteFrame frame) {
        displayFrame_ = frame;
        setContentSize(frame.width_, frame.height_);
    }

    public void setFlipX(boolean flip) {
        flipX_ = flip;
    }

    public void setColor(ccColor3B color) {
        color_ = color;
    }

    public void setOpacity(int opacity) {
        opacity_ = opacity;
    }

    public void setBlendFunc(ccBlendFunc blend) {
        blendFunc_ = blend;
    }

    // Width and height of a PNG asset from its IHDR chunk, or null when the asset can't be opened.
    static int[] imageSize(String path) {
        if (path == null)
            return null;
        if (sizes_.containsKey(path))
            return sizes_.get(path);
        Context c = CCDirector.sharedDirector().getContext();
        if (c == null)
            return null;
        int[] size;
        try {
            InputStream in = c.getAssets().open(path);
            try {
                byte[] b = new byte[24];
                int n = 0;
                while (n < 24) {
                    int r = in.read(b, n, 24 - n);
                    if (r < 0)
                        break;
                    n += r;
                }
                boolean png = n == 24 && (b[0] & 255) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'
                        && b[12] == 'I' && b[13] == 'H' && b[14] == 'D' && b[15] == 'R';
                size = png ? new int[] {readInt(b, 16), readInt(b, 20)} : new int[] {0, 0};
            } finally {
                in.close();
            }
        } catch (IOException e) {
            size = null;
        }
        sizes_.put(path, size);
        return size;
    }

    private static int readInt(byte[] b, int o) {
        return ((b[o] & 255) << 24) | ((b[o + 1] & 255) << 16) | ((b[o + 2] & 255) << 8) | (b[o + 3] & 255);
    }
}
