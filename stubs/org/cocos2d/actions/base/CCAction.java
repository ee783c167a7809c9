// Plain stand-in for the cocos2d-android CCAction: the base of all actions; it also steps every running action over time.
package org.cocos2d.actions.base;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2d.actions.ease.CCEaseElasticOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.instant.CCHide;
import org.cocos2d.actions.instant.CCShow;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.types.CGPoint;

public class CCAction {
    private final float duration_;
    private final Object[] args_;
    private CCNode target_;
    private float elapsed_;
    private int index_;
    private float startX_, startY_;

    protected CCAction(float duration, Object... args) {
        duration_ = duration;
        args_ = args;
    }

    private float duration() {
        if (this instanceof CCSequence) {
            float d = 0;
            for (Object a : args_)
                d += ((CCAction) a).duration();
            return d;
        }
        if (this instanceof CCEaseElasticOut)
            return inner().duration();
        return duration_;
    }

    private CCAction inner() {
        return (CCAction) args_[0];
    }

    private float arg(int i) {
        return ((Number) args_[i]).floatValue();
    }

    // Captures the start state; called on every (re)start, so one instance can run again.
    private void start(CCNode target) {
        target_ = target;
        elapsed_ = 0;
        index_ = -1;
        if (this instanceof CCSequence) {
            index_ = 0;
            if (args_.length > 0)
                ((CCAction) args_[0]).start(target);
        } else if (this instanceof CCRepeatForever || this instanceof CCEaseElasticOut) {
            inner().start(target);
        } else if (this instanceof CCMoveTo || this instanceof CCMoveBy) {
            CGPoint p = target.getPosition();
            startX_ = p.x;
            startY_ = p.y;
        } else if (this instanceof CCScaleTo) {
            startX_ = getField(target, "scaleX_");
            startY_ = getField(target, "scaleY_");
        } else if (this instanceof CCRotateBy) {
            startX_ = getField(target, "rotation_");
        }
    }

    // Advances by dt; returns the time left over once the action has finished, or -1 while it runs.
    private float step(float dt) {
        if (this instanceof CCSequence) {
            while (index_ < args_.length) {
                float left = ((CCAction) args_[index_]).step(dt);
                if (left < 0 || stopped())
                    return -1;
                if (++index_ >= args_.length)
                    return left;
                ((CCAction) args_[index_]).start(target_);
                dt = left;
            }
            return dt;
        }
        if (this instanceof CCRepeatForever) {
            CCAction in = inner();
            float left = in.step(dt);
            for (int guard = 0; left >= 0 && !stopped(); guard++) {
                in.start(target_);
                if (left <= 0 || in.duration() <= 0 || guard > 100)
                    break;
                left = in.step(left);
            }
            return -1;
        }
        // Instant actions act only on their first step here, so one run on its own takes effect at
        // the next director tick. Cocos2d-android runs a call, hide or show as soon as the action
        // starts.
        if (this instanceof CCCallFunc || this instanceof CCHide || this instanceof CCShow) {
            fire();
            return dt;
        }
        elapsed_ += dt;
        float d = duration();
        update(d <= 0 ? 1 : Math.min(1, elapsed_ / d));
        return elapsed_ >= d ? elapsed_ - d : -1;
    }

    private void update(float t) {
        CCNode n = target_;
        if (this instanceof CCEaseElasticOut) {
            float e = t;
            if (t > 0 && t < 1)
                e = (float) (Math.pow(2, -10 * t) * Math.sin((t - 0.075) * 2 * Math.PI / 0.3) + 1);
            inner().update(e);
        } else if (this instanceof CCMoveTo) {
            n.setPosition(startX_ + (arg(0) - startX_) * t, startY_ + (arg(1) - startY_) * t);
        } else if (this instanceof CCMoveBy) {
            n.setPosition(startX_ + arg(0) * t, startY_ + arg(1) * t);
        } else if (this instanceof CCScaleTo) {
            n.setScaleX(startX_ + (arg(0) - startX_) * t);
            n.setScaleY(startY_ + (arg(0) - startY_) * t);
        } else if (this instanceof CCRotateBy) {
            setField(n, "rotation_", startX_ + arg(0) * t);
        } else if (this instanceof CCFadeIn) {
            opacity(n, Math.round(255 * t));
        } else if (this instanceof CCFadeOut) {
            opacity(n, Math.round(255 * (1 - t)));
        } else if (this instanceof CCAnimate) {
            List<CCSpriteFrame> frames = ((CCAnimation) args_[0]).frames();
            int i = Math.min(frames.size() - 1, (int) (t * frames.size()));
            if (i >= 0 && i != index_ && n instanceof CCSprite) {
                index_ = i;
                ((CCSprite) n).setDisplayFrame(frames.get(i));
            }
        }
    }

    private void fire() {
        if (this instanceof CCHide || this instanceof CCShow) {
            target_.setVisible(this instanceof CCShow);
            return;
        }
        try {
            if (this instanceof CCCallFuncN)
                ((Method) args_[1]).invoke(args_[0], target_);
            else
                ((Method) args_[1]).invoke(args_[0]);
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

    private static void opacity(CCNode n, int o) {
        if (n instanceof CCMenuItemSprite)
            ((CCMenuItemSprite) n).setOpacity(o);
        else if (n instanceof CCSprite)
            ((CCSprite) n).setOpacity(o);
    }

    private static final Map<String, Field> fields_ = new HashMap<String, Field>();

    private static Field field(String name) {
        Field f = fields_.get(name);
        if (f == null) {
            try {
                f = CCNode.class.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
            f.setAccessible(true);
            fields_.put(name, f);
        }
        return f;
    }

    private static float getField(CCNode n, String name) {
        try {
            return field(name).getFloat(n);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void setField(CCNode n, String name, float v) {
        try {
            field(name).setFloat(n, v);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // The running actions: one record per runAction, stepped by the director once a frame.
    private static final class Running {
        final CCAction action;
        final CCNode node;
        boolean paused, removed;

        Running(CCAction a, CCNode n) {
            action = a;
            node = n;
        }
    }

    private static final List<Running> running_ = new ArrayList<Running>();
    private static Running current_;

    private static boolean stopped() {
        return current_ != null && current_.removed;
    }

    private static void run(CCAction action, CCNode node) {
        action.start(node);
        running_.add(new Running(action, node));
    }

    private static void stopAll(CCNode node) {
        for (Running r : running_.toArray(new Running[0]))
            if (r.node == node) {
                r.removed = true;
                running_.remove(r);
            }
    }

    private static void pauseTarget(CCNode node, boolean paused) {
        for (Running r : running_)
            if (r.node == node)
                r.paused = paused;
    }

    private static void tickAll(float dt) {
        Field live = field("running_");
        for (Running r : running_.toArray(new Running[0])) {
            try {
                if (r.removed || r.paused || !live.getBoolean(r.node))
                    continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            Running prev = current_;
            current_ = r;
            float left;
            try {
                left = r.action.step(dt);
            } finally {
                current_ = prev;
            }
            if (left >= 0 && !r.removed) {
                r.removed = true;
                running_.remove(r);
            }
        }
    }
}
