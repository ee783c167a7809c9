// Plain stand-in for the cocos2d-android CCScaleTo: scales the target (both axes) to a value.
package org.cocos2d.actions.interval;

public class CCScaleTo extends CCIntervalAction {
    private CCScaleTo(float duration, float scale) {
        super(duration, scale);
    }

    public static CCScaleTo action(float duration, float scale) {
        return new CCScaleTo(duration, scale);
    }
}
