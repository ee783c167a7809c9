// Plain stand-in for the cocos2d-android CCTouchDispatcher: hands the view's touches to standard and targeted delegates.
package org.cocos2d.events;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2d.protocols.CCTouchDelegateProtocol;

/**
 * Nothing outside this stub can feed it touches, since dispatch is private, unlike cocos2d, whose
 * dispatcher takes touch events through public calls from its GL view.
 */
public class CCTouchDispatcher {
    private static final class Entry {
        final CCTouchDelegateProtocol delegate;
        final int priority;
        final boolean targeted, swallows;

        Entry(CCTouchDelegateProtocol d, int p, boolean t, boolean s) {
            delegate = d;
            priority = p;
            targeted = t;
            swallows = s;
        }
    }

    private static CCTouchDispatcher shared_;
    private final List<Entry> entries_ = new ArrayList<Entry>();
    private final Map<Integer, Set<CCTouchDelegateProtocol>> claims_ = new HashMap<Integer, Set<CCTouchDelegateProtocol>>();

    private CCTouchDispatcher() {
    }

    public static CCTouchDispatcher sharedDispatcher() {
        if (shared_ == null)
            shared_ = new CCTouchDispatcher();
        return shared_;
    }

    public void addDelegate(CCTouchDelegateProtocol delegate, int priority) {
        add(new Entry(delegate, priority, false, false));
    }

    public void addTargetedDelegate(CCTouchDelegateProtocol delegate, int priority, boolean swallows) {
        add(new Entry(delegate, priority, true, swallows));
    }

    public void removeDelegate(CCTouchDelegateProtocol delegate) {
        Entry e = find(delegate);
        if (e != null)
            entries_.remove(e);
        for (Set<CCTouchDelegateProtocol> s : claims_.values())
            s.remove(delegate);
    }

    private void add(Entry e) {
        if (e.delegate == null || find(e.delegate) != null)
            return;
        int i = entries_.size();
        while (i > 0 && entries_.get(i - 1).priority > e.priority)
            i--;
        entries_.add(i, e);
    }

    private Entry find(CCTouchDelegateProtocol d) {
        for (Entry e : entries_)
            if (e.delegate == d)
                return e;
        return null;
    }

    private static final int BEGAN = 0, MOVED = 1, ENDED = 2, CANCELLED = 3;

    // Delegates registered while an event is dispatched don't get that event; removed ones stop getting it.
    private boolean dispatch(MotionEvent ev) {
        int action = ev.getActionMasked(), phase;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
            phase = BEGAN;
        else if (action == MotionEvent.ACTION_MOVE)
            phase = MOVED;
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
            phase = ENDED;
        else if (action == MotionEvent.ACTION_CANCEL)
            phase = CANCELLED;
        else
            return false;
        if (action == MotionEvent.ACTION_DOWN)
            claims_.clear();
        List<Integer> ids = new ArrayList<Integer>();
        if (phase == MOVED || phase == CANCELLED)
            for (int i = 0; i < ev.getPointerCount(); i++)
                ids.add(ev.getPointerId(i));
        else
            ids.add(ev.getPointerId(ev.getActionIndex()));
        Entry[] snapshot = entries_.toArray(new Entry[0]);
        boolean swallowed = false;
        for (Entry e : snapshot) {
            if (!e.targeted || !entries_.contains(e))
                continue;
            if (phase == BEGAN) {
                if (e.delegate.ccTouchesBegan(ev)) {
                    Set<CCTouchDelegateProtocol> s = claims_.get(ids.get(0));
                    if (s == null)
                        claims_.put(ids.get(0), s = new HashSet<CCTouchDelegateProtocol>());
                    s.add(e.delegate);
                    if (e.swallows) {
                        swallowed = true;
                        break;
                    }
                }
            } else if (claimed(ids, e.delegate)) {
                deliver(e.delegate, phase, ev);
                swallowed |= e.swallows;
            }
        }
        if (!swallowed)
            for (Entry e : snapshot)
                if (!e.targeted && entries_.contains(e))
                    deliver(e.delegate, phase, ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            claims_.clear();
        else if (phase == ENDED)
            claims_.remove(ids.get(0));
        return true;
    }

    private boolean claimed(List<Integer> ids, CCTouchDelegateProtocol d) {
        for (Integer id : ids) {
            Set<CCTouchDelegateProtocol> s = claims_.get(id);
            if (s != null && s.contains(d))
                return true;
        }
        return false;
    }

    private static void deliver(CCTouchDelegateProtocol d, int phase, MotionEvent ev) {
        if (phase == BEGAN)
            d.ccTouchesBegan(ev);
        else if (phase == MOVED)
            d.ccTouchesMoved(ev);
        else if (phase == ENDED)
            d.ccTouchesEnded(ev);
        else
            d.ccTouchesCancelled(ev);
    }
}
