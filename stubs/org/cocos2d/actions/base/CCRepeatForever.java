// Plain stand-in for the cocos2d-android CCRepeatForever: restarts its inner action whenever it ends.
package org.cocos2d.actions.base;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCRepeatForever extends CCAction {
    private CCRepeatForever(CCIntervalAction action) {
        super(0, action);
    }

    public static CCRepeatForever action(CCIntervalAction action) {
        return new CCRepeatForever(action);
    }
}
