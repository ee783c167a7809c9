// Plain stand-in for the cocos2d-android CCShow: shows the target when reached.
package org.cocos2d.actions.instant;

import org.cocos2d.actions.base.CCFiniteTimeAction;

public class CCShow extends CCFiniteTimeAction {
    private CCShow() {
        super(0);
    }

    public static CCShow action() {
        return new CCShow();
    }
}
