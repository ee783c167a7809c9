// Plain stand-in for the cocos2d-android CCFiniteTimeAction: an action with an end.
package org.cocos2d.actions.base;

public class CCFiniteTimeAction extends CCAction {
    protected CCFiniteTimeAction(float duration, Object... args) {
        super(duration, args);
    }
}
