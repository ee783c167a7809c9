// Plain stand-in for the cocos2d-android CCSpriteFrame: a named frame of a sprite sheet with its size.
package org.cocos2d.nodes;

public class CCSpriteFrame {
    final String name_;
    final float width_, height_;
    final String texturePath_;

    CCSpriteFrame(String name, float width, float height, String texturePath) {
        name_ = name;
        width_ = width;
        height_ = height;
        texturePath_ = texturePath;
    }
}
