// Plain stand-in for the cocos2d-android ccBlendFunc: a pair of GL blend factors.
package org.cocos2d.types;

public class ccBlendFunc {
    final int src, dst;

    public ccBlendFunc(int src, int dst) {
        this.src = src;
        this.dst = dst;
    }
}
