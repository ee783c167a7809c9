// Plain stand-in for the cocos2d-android CCNode: a scene-graph node with a transform, children, actions and schedules; it draws nothing.
package org.cocos2d.nodes;

import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CCNode {
    protected CGPoint anchorPoint_ = CGPoint.zero();
    private final List<CCNode> children_ = new ArrayList<CCNode>();
    private CCNode parent_;
    private CGPoint position_ = CGPoint.zero();
    private CGSize contentSize_ = CGSize.zero();
    private boolean visible_ = true;
    private float scaleX_ = 1, scaleY_ = 1, rotation_;
    private int zOrder_;
    private boolean running_;

    public CCNode() {
    }

    public void addChild(CCNode child) {
        addChild(child, 0);
    }

    public void addChild(CCNode child, int z) {
        if (child.parent_ != null)
            throw new IllegalStateException("child already has a parent");
        child.zOrder_ = z;
        insertChild(child);
        child.parent_ = this;
        if (running_)
            child.enterTree();
    }

    private void insertChild(CCNode child) {
        int i = children_.size();
        while (i > 0 && children_.get(i - 1).zOrder_ > child.zOrder_)
            i--;
        children_.add(i, child);
    }

    public void reorderChild(CCNode child, int z) {
        if (children_.remove(child)) {
            child.zOrder_ = z;
            insertChild(child);
        }
    }

    public void removeFromParentAndCleanup(boolean cleanup) {
        if (parent_ == null)
            return;
        parent_.children_.remove(this);
        parent_ = null;
        if (running_)
            exitTree();
        if (cleanup)
            cleanupTree();
    }

    public CCNode getParent() {
        return parent_;
    }

    public List<CCNode> getChildren() {
        return children_;
    }

    public void setPosition(CGPoint p) {
        position_ = CGPoint.make(p.x, p.y);
    }

    public void setPosition(float x, float y) {
        position_ = CGPoint.make(x, y);
    }

    public CGPoint getPosition() {
        return CGPoint.make(position_.x, position_.y);
    }

    public void setAnchorPoint(CGPoint p) {
        anchorPoint_ = CGPoint.make(p.x, p.y);
    }

    public void setContentSize(CGSize s) {
        contentSize_ = CGSize.make(s.width, s.height);
    }

    public void setContentSize(float w, float h) {
        contentSize_ = CGSize.make(w, h);
    }

    public CGSize getContentSize() {
        return CGSize.make(contentSize_.width, contentSize_.height);
    }

    public CGRect getBoundingBox() {
        double[] m = nodeToParent();
        float w = contentSize_.width, h = contentSize_.height;
        float[] xs = new float[4], ys = new float[4];
        float[][] corners = {{0, 0}, {w, 0}, {0, h}, {w, h}};
        for (int i = 0; i < 4; i++) {
            xs[i] = (float) (m[0] * corners[i][0] + m[2] * corners[i][1] + m[4]);
            ys[i] = (float) (m[1] * corners[i][0] + m[3] * corners[i][1] + m[5]);
        }
        float x0 = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
        float x1 = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
        float y0 = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
        float y1 = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
        return CGRect.make(x0, y0, x1 - x0, y1 - y0);
    }

    public void setScale(float s) {
        scaleX_ = s;
        scaleY_ = s;
    }

    public void setScaleX(float s) {
        scaleX_ = s;
    }

    public void setScaleY(float s) {
        scaleY_ = s;
    }

    public void setVisible(boolean v) {
        visible_ = v;
    }

    public boolean getVisible() {
        return visible_;
    }

    public CCAction runAction(CCAction action) {
        call(CCAction.class, null, "run", action, this);
        return action;
    }

    public void stopAllActions() {
        call(CCAction.class, null, "stopAll", this);
    }

    public void schedule(String selector) {
        CCScheduler.sharedScheduler().schedule(selector, this, 0, false);
    }

    public void pauseSchedulerAndActions() {
        CCScheduler.sharedScheduler().pause(this);
        call(CCAction.class, null, "pauseTarget", this, true);
    }

    public void resumeSchedulerAndActions() {
        CCScheduler.sharedScheduler().resume(this);
        call(CCAction.class, null, "pauseTarget", this, false);
    }

    /**
     * An empty hook that exitTree calls before it visits the children; in the library onExit
     * itself passes on to the children and pauses the node's schedules and actions, and leaving
     * the scene here pauses nothing.
     */
    public void onExit() {
    }

    public CGPoint convertTouchToNodeSpaceAR(MotionEvent event) {
        return convertTouchToNodeSpaceAR(event.getX(), event.getY());
    }

    public CGPoint convertTouchToNodeSpaceAR(float x, float y) {
        double gx = x, gy = CCDirector.sharedDirector().winSize().height - y;
        double[] m = worldTransform();
        double det = m[0] * m[3] - m[1] * m[2];
        double dx = gx - m[4], dy = gy - m[5];
        double lx = (m[3] * dx - m[2] * dy) / det;
        double ly = (m[0] * dy - m[1] * dx) / det;
        return CGPoint.ccp((float) (lx - anchorPoint_.x * contentSize_.width),
                (float) (ly - anchorPoint_.y * contentSize_.height));
    }

    // Engine side: entering and leaving the running scene, driven from outside the overridable onExit.
    void enterTree() {
        running_ = true;
        if (this instanceof CCMenu)
            call(CCMenu.class, this, "register", true);
        for (CCNode c : new ArrayList<CCNode>(children_))
            if (c.parent_ == this && !c.running_)
                c.enterTree();
    }

    void exitTree() {
        onExit();
        if (this instanceof CCMenu)
            call(CCMenu.class, this, "register", false);
        for (CCNode c : new ArrayList<CCNode>(children_))
            if (c.running_)
                c.exitTree();
        running_ = false;
    }

    void cleanupTree() {
        call(CCAction.class, null, "stopAll", this);
        CCScheduler.sharedScheduler().unscheduleAllSelectors(this);
        for (CCNode c : new ArrayList<CCNode>(children_))
            c.cleanupTree();
    }

    // Affine transform {a, b, c, d, tx, ty}: x' = a*x + c*y + tx, y' = b*x + d*y + ty.
    private double[] nodeToParent() {
        double r = Math.toRadians(rotation_), cos = Math.cos(r), sin = Math.sin(r);
        double a = cos * scaleX_, b = -sin * scaleX_, c = sin * scaleY_, d = cos * scaleY_;
        double ax = anchorPoint_.x * contentSize_.width, ay = anchorPoint_.y * contentSize_.height;
        return new double[] {a, b, c, d, position_.x - (a * ax + c * ay), position_.y - (b * ax + d * ay)};
    }

    private double[] worldTransform() {
        double[] m = nodeToParent();
        for (CCNode p = parent_; p != null; p = p.parent_) {
            double[] q = p.nodeToParent();
            m = new double[] {q[0] * m[0] + q[2] * m[1], q[1] * m[0] + q[3] * m[1],
                    q[0] * m[2] + q[2] * m[3], q[1] * m[2] + q[3] * m[3],
                    q[0] * m[4] + q[2] * m[5] + q[4], q[1] * m[4] + q[3] * m[5] + q[5]};
        }
        return m;
    }

    private static final Map<String, Method> methods_ = new HashMap<String, Method>();

    // Calls an engine-internal method of another engine package by name.
    static Object call(Class<?> cls, Object target, String name, Object... args) {
        String key = cls.getName() + "#" + name;
        Method m = methods_.get(key);
        if (m == null) {
            for (Method d : cls.getDeclaredMethods())
                if (d.getName().equals(name) && d.getParameterTypes().length == args.length)
                    m = d;
            if (m == null)
                throw new NoSuchMethodError(key);
            m.setAccessible(true);
            methods_.put(key, m);
        }
        try {
            return m.invoke(target, args);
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
