// Plain stand-in for the cocos2d-android CCLabel: a text node whose size is the measured or given text box; it draws nothing.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGSize;

public class CCLabel extends CCSprite {
    /**
     * LEFT is missing here; the library's alignment also has it.
     */
    public enum TextAlignment {
        CENTER, RIGHT
    }

    private String string_;
    private final String font_;
    private final float fontSize_;
    private final CGSize dimensions_;
    private final TextAlignment alignment_;

    private CCLabel(String text, CGSize dimensions, TextAlignment alignment, String font, float size) {
        font_ = font;
        fontSize_ = size;
        dimensions_ = dimensions == null ? null : CGSize.make(dimensions.width, dimensions.height);
        alignment_ = alignment;
        if (dimensions_ != null)
            setContentSize(dimensions_);
        setString(text);
    }

    public static CCLabel makeLabel(String text, String font, float size) {
        return new CCLabel(text, null, TextAlignment.CENTER, font, size);
    }

    public static CCLabel makeLabel(String text, CGSize dimensions, TextAlignment alignment, String font, float size) {
        return new CCLabel(text, dimensions, alignment, font, size);
    }

    /**
     * Only the size follows the text; the library also redraws the texture.
     */
    public void setString(String text) {
        string_ = text == null ? "" : text;
        if (dimensions_ == null)
            setContentSize(CCTexture2D.measureText(string_, font_, fontSize_));
    }
}
