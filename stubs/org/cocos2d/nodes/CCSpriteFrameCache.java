// Plain stand-in for the cocos2d-android CCSpriteFrameCache: frame names and sizes read from the sheet plists.
package org.cocos2d.nodes;

import java.util.HashMap;
import java.util.Map;

import org.cocos2d.utils.PlistParser;

public class CCSpriteFrameCache {
    private static CCSpriteFrameCache shared_;
    private final Map<String, CCSpriteFrame> frames_ = new HashMap<String, CCSpriteFrame>();

    private CCSpriteFrameCache() {
    }

    public static CCSpriteFrameCache sharedSpriteFrameCache() {
        if (shared_ == null)
            shared_ = new CCSpriteFrameCache();
        return shared_;
    }

    public void addSpriteFrames(String plist) {
        Map<String, Object> root = PlistParser.parse(plist);
        Object frames = root.get("frames");
        if (!(frames instanceof Map))
            throw new IllegalArgumentException(plist + ": no frames dict");
        String texture = plist.endsWith(".plist") ? plist.substring(0, plist.length() - 6) + ".png" : plist;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) frames).entrySet()) {
            // Reads only each frame's width and height keys; the library also handles formats that
            // store the frame as a rectangle string.
            Map<?, ?> f = (Map<?, ?>) e.getValue();
            String name = (String) e.getKey();
            frames_.put(name, new CCSpriteFrame(name, ((Number) f.get("width")).floatValue(),
                    ((Number) f.get("height")).floatValue(), texture));
        }
    }

    public CCSpriteFrame spriteFrameByName(String name) {
        return frames_.get(name);
    }
}
