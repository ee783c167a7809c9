// Plain stand-in for the cocos2d-android CCIntervalAction: an action lasting a duration; on its own it just waits.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;

public class CCIntervalAction extends CCFiniteTimeAction {
    protected CCIntervalAction(float duration, Object... args) {
        super(duration, args);
    }

    public static CCIntervalAction action(float duration) {
        return new CCIntervalAction(duration);
    }
}
