// Plain stand-in for the cocos2d-android CCSequence: runs finite actions one after another.
package org.cocos2d.actions.interval;

import java.util.ArrayList;
import java.util.List;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.base.CCFiniteTimeAction;

public class CCSequence extends CCIntervalAction {
    private CCSequence(CCFiniteTimeAction[] actions) {
        // Passes 0 as the duration, unlike cocos2d, whose sequence lasts as long as its actions'
        // durations added together.
        super(0, (Object[]) actions);
    }

    public static CCSequence actions(CCAction first, CCAction... rest) {
        List<CCFiniteTimeAction> list = new ArrayList<CCFiniteTimeAction>();
        add(list, first);
        if (rest != null)
            for (CCAction a : rest)
                add(list, a);
        return new CCSequence(list.toArray(new CCFiniteTimeAction[0]));
    }

    public static CCSequence actionOne(CCFiniteTimeAction one, CCFiniteTimeAction two) {
        return actions(one, two);
    }

    private static void add(List<CCFiniteTimeAction> list, CCAction a) {
        if (a == null)
            return;
        if (!(a instanceof CCFiniteTimeAction))
            throw new IllegalArgumentException("a sequence takes finite-time actions, not " + a.getClass().getName());
        list.add((CCFiniteTimeAction) a);
    }
}
