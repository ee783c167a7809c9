// Plain stand-in for the cocos2d-android CCAnimation: an ordered list of sprite frames.
package org.cocos2d.nodes;

import java.util.ArrayList;

public class CCAnimation {
    private final String name_;
    private final ArrayList<CCSpriteFrame> frames_ = new ArrayList<CCSpriteFrame>();

    private CCAnimation(String name) {
        name_ = name;
    }

    public static CCAnimation animation(String name) {
        return new CCAnimation(name);
    }

    public void addFrame(CCSpriteFrame frame) {
        frames_.add(frame);
    }

    public ArrayList<CCSpriteFrame> frames() {
        return frames_;
    }
}
