// Plain stand-in for the cocos2d-android CCCallFuncN: calls target.selector(node) by name when reached.
package org.cocos2d.actions.instant;

import java.lang.reflect.Method;

import org.cocos2d.nodes.CCNode;

public class CCCallFuncN extends CCCallFunc {
    private CCCallFuncN(Object target, Method method) {
        super(target, method);
    }

    public static CCCallFuncN action(Object target, String selector) {
        for (Method m : target.getClass().getMethods())
            if (m.getName().equals(selector) && m.getParameterTypes().length == 1
                    && m.getParameterTypes()[0].isAssignableFrom(CCNode.class))
                return new CCCallFuncN(target, m);
        throw new IllegalArgumentException("no public " + selector + "(node) on " + target.getClass().getName());
    }
}
