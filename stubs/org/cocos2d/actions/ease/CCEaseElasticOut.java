// Plain stand-in for the cocos2d-android CCEaseElasticOut: runs an inner action on an elastic-out time curve.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseElasticOut extends CCIntervalAction {
    private CCEaseElasticOut(CCIntervalAction inner) {
        super(0, inner);
    }

    public static CCEaseElasticOut action(CCIntervalAction inner) {
        return new CCEaseElasticOut(inner);
    }
}
