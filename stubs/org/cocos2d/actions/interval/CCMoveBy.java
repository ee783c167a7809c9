// Plain stand-in for the cocos2d-android CCMoveBy: moves the target linearly by a delta.
package org.cocos2d.actions.interval;

import org.cocos2d.types.CGPoint;

public class CCMoveBy extends CCIntervalAction {
    private CCMoveBy(float duration, CGPoint delta) {
        super(duration, delta.x, delta.y);
    }

    public static CCMoveBy action(float duration, CGPoint delta) {
        return new CCMoveBy(duration, delta);
    }
}
