// Plain stand-in for the cocos2d-android CCRotateBy: turns the target clockwise by some degrees.
package org.cocos2d.actions.interval;

public class CCRotateBy extends CCIntervalAction {
    private CCRotateBy(float duration, float degrees) {
        super(duration, degrees);
    }

    public static CCRotateBy action(float duration, float degrees) {
        return new CCRotateBy(duration, degrees);
    }
}
