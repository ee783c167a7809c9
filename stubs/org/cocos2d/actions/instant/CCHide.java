// Plain stand-in for the cocos2d-android CCHide: hides the target when reached.
package org.cocos2d.actions.instant;

import org.cocos2d.actions.base.CCFiniteTimeAction;

public class CCHide extends CCFiniteTimeAction {
    private CCHide() {
        super(0);
    }

    public static CCHide action() {
        return new CCHide();
    }
}
