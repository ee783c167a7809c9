// Plain stand-in for the cocos2d-android CCCallFunc: calls target.selector() by name when reached.
package org.cocos2d.actions.instant;

import java.lang.reflect.Method;

import org.cocos2d.actions.base.CCFiniteTimeAction;

public class CCCallFunc extends CCFiniteTimeAction {
    CCCallFunc(Object target, Method method) {
        super(0, target, method);
        method.setAccessible(true);
    }

    public static CCCallFunc action(Object target, String selector) {
        try {
            return new CCCallFunc(target, target.getClass().getMethod(selector));
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("no public " + selector + "() on " + target.getClass().getName());
        }
    }
}
