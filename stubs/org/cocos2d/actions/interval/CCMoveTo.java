// Plain stand-in for the cocos2d-android CCMoveTo: moves the target linearly to a position.
package org.cocos2d.actions.interval;

import org.cocos2d.types.CGPoint;

public class CCMoveTo extends CCIntervalAction {
    private CCMoveTo(float duration, CGPoint p) {
        super(duration, p.x, p.y);
    }

    public static CCMoveTo action(float duration, CGPoint position) {
        return new CCMoveTo(duration, position);
    }
}
