// Plain stand-in for the cocos2d-android CCTexture2D: an image's pixel size, and a simple text measure.
package org.cocos2d.opengl;

import org.cocos2d.types.CGSize;

public class CCTexture2D {
    private int width_, height_;
    private String path_;

    public CCTexture2D() {
    }

    /**
     * This is the PNG's own width; the library may pad a texture to a power of two, which makes
     * pixelsWide larger.
     */
    public int pixelsWide() {
        return width_;
    }

    // An estimate from the font size: every character is 0.55 em wide and a line is 1.2 em high.
    public static CGSize measureText(String text, String font, float size) {
        // The font argument is ignored, so every typeface measures the same; the library measures
        // with the named font.
        String[] lines = (text == null ? "" : text).split("\n", -1);
        int longest = 0;
        for (String l : lines)
            longest = Math.max(longest, l.length());
        return CGSize.make((float) Math.ceil(longest * charWidth(size)), lines.length * lineHeight(size));
    }

    public static CGSize measureText(String text, String font, float size, float width) {
        float cw = charWidth(size);
        int perLine = Math.max(1, (int) Math.floor(width / cw));
        int lines = 0, longest = 0;
        for (String para : (text == null ? "" : text).split("\n", -1)) {
            int len = 0;
            for (String word : para.split(" ", -1)) {
                int w = word.length();
                if (len > 0 && len + 1 + w <= perLine) {
                    len += 1 + w;
                    continue;
                }
                if (len > 0) {
                    lines++;
                    longest = Math.max(longest, len);
                }
                while (w > perLine) {
                    lines++;
                    longest = perLine;
                    w -= perLine;
                }
                len = w;
            }
            lines++;
            longest = Math.max(longest, len);
        }
        return CGSize.make(Math.min(width, (float) Math.ceil(longest * cw)), lines * lineHeight(size));
    }

    private static float charWidth(float size) {
        return size * 0.55f;
    }

    private static float lineHeight(float size) {
        return (float) Math.ceil(size * 1.2f);
    }
}
