// Plain stand-in for the cocos2d-android CCScheduler: calls target.selector(float dt) by name at an interval, ticked by the director.
package org.cocos2d.actions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.cocos2d.nodes.CCNode;

public class CCScheduler {
    private static final class Entry {
        Object target;
        String selector;
        Method method;
        float interval, elapsed;
        boolean paused, removed;
    }

    private static CCScheduler shared_;
    private static Field running_;
    private final List<Entry> entries_ = new ArrayList<Entry>();

    private CCScheduler() {
    }

    public static CCScheduler sharedScheduler() {
        if (shared_ == null)
            shared_ = new CCScheduler();
        return shared_;
    }

    public void schedule(String selector, Object target, float interval, boolean paused) {
        Entry e = find(selector, target);
        if (e == null) {
            e = new Entry();
            e.target = target;
            e.selector = selector;
            try {
                e.method = target.getClass().getMethod(selector, float.class);
                e.method.setAccessible(true);
            } catch (NoSuchMethodException x) {
                throw new IllegalArgumentException("no public " + selector + "(float) on " + target.getClass().getName());
            }
            entries_.add(e);
        }
        e.interval = interval;
        e.paused = paused;
    }

    public void unschedule(String selector, Object target) {
        Entry e = find(selector, target);
        if (e != null) {
            e.removed = true;
            entries_.remove(e);
        }
    }

    public void unscheduleAllSelectors(Object target) {
        for (Entry e : entries_.toArray(new Entry[0]))
            if (e.target == target) {
                e.removed = true;
                entries_.remove(e);
            }
    }

    public void pause(Object target) {
        for (Entry e : entries_)
            if (e.target == target)
                e.paused = true;
    }

    public void resume(Object target) {
        for (Entry e : entries_)
            if (e.target == target)
                e.paused = false;
    }

    private Entry find(String selector, Object target) {
        for (Entry e : entries_)
            if (e.target == target && e.selector.equals(selector))
                return e;
        return null;
    }

    // Called by the director once a frame; a node's entries wait while the node is off the running scene.
    private void tick(float dt) {
        for (Entry e : entries_.toArray(new Entry[0])) {
            if (e.removed || e.paused || !live(e.target))
                continue;
            e.elapsed += dt;
            if (e.interval > 0 && e.elapsed + 1e-4f < e.interval)
                continue;
            float elapsed = e.elapsed;
            e.elapsed = 0;
            try {
                e.method.invoke(e.target, elapsed);
            } catch (InvocationTargetException x) {
                Throwable t = x.getCause();
                if (t instanceof RuntimeException)
                    throw (RuntimeException) t;
                if (t instanceof Error)
                    throw (Error) t;
                throw new RuntimeException(t);
            } catch (IllegalAccessException x) {
                throw new RuntimeException(x);
            }
        }
    }

    /**
     * The real scheduler does not check whether a node is running and leaves that to pausing the
     * target. Here any target that is not a node counts as live, and a node counts only while
     * CCNode's running_ flag is set.
     */
    private static boolean live(Object target) {
        if (!(target instanceof CCNode))
            return true;
        try {
            if (running_ == null) {
                running_ = CCNode.class.getDeclaredField("running_");
                running_.setAccessible(true);
            }
            return running_.getBoolean(target);
        } catch (ReflectiveOperationException x) {
            throw new RuntimeException(x);
        }
    }
}
