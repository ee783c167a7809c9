// Plain stand-in for the cocos2d-android CCAnimate: shows an animation's frames in turn on the target sprite.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCAnimation;

public class CCAnimate extends CCIntervalAction {
    private final boolean restoreOriginalFrame_;

    private CCAnimate(float duration, CCAnimation animation, boolean restoreOriginalFrame) {
        super(duration, animation);
        restoreOriginalFrame_ = restoreOriginalFrame;
    }

    public static CCAnimate action(float duration, CCAnimation animation, boolean restoreOriginalFrame) {
        return new CCAnimate(duration, animation, restoreOriginalFrame);
    }
}
