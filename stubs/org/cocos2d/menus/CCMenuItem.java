// Plain stand-in for the cocos2d-android CCMenuItem: a node that calls target.selector(item) by name when activated.
package org.cocos2d.menus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMenuItem extends CCNode {
    private final Object target_;
    private final String selector_;

    CCMenuItem(Object target, String selector) {
        anchorPoint_ = CGPoint.ccp(0.5f, 0.5f);
        target_ = target;
        selector_ = selector;
    }

    public static CCMenuItem item(CCNode target, String selector) {
        return new CCMenuItem(target, selector);
    }

    /**
     * Selection state is not recorded here, unlike the library's item, which keeps it.
     */
    void selected(boolean on) {
    }

    /**
     * There is no enabled flag here; the library's item skips the call while disabled.
     */
    void activate() {
        if (target_ == null || selector_ == null)
            return;
        Method method = null;
        for (Method m : target_.getClass().getMethods())
            if (m.getName().equals(selector_) && m.getParameterTypes().length == 1
                    && m.getParameterTypes()[0].isInstance(this))
                method = m;
        if (method == null)
            throw new IllegalStateException("no public " + selector_ + "(item) on " + target_.getClass().getName());
        try {
            method.setAccessible(true);
            method.invoke(target_, this);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new RuntimeException(t);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
