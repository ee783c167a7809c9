// Plain stand-in for the cocos2d-android ccColor3B: an RGB colour, 0..255 per channel.
package org.cocos2d.types;

public class ccColor3B {
    public static final ccColor3B ccWHITE = new ccColor3B(255, 255, 255);

    final int r, g, b;

    private ccColor3B(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public static ccColor3B ccc3(int r, int g, int b) {
        return new ccColor3B(r, g, b);
    }
}
