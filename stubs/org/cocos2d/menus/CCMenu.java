// Plain stand-in for the cocos2d-android CCMenu: a layer of menu items that takes touches while it is in the running scene.
package org.cocos2d.menus;

import android.view.MotionEvent;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.protocols.CCTouchDelegateProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CCMenu extends CCLayer {
    private static final int MENU_PRIORITY = -128;

    private CCMenuItem pressed_;
    private final CCTouchDelegateProtocol touch_ = new CCTouchDelegateProtocol() {
        public boolean ccTouchesBegan(MotionEvent event) {
            CCMenuItem item = active() ? itemAt(event) : null;
            if (item == null)
                return false;
            pressed_ = item;
            item.selected(true);
            return true;
        }

        public boolean ccTouchesMoved(MotionEvent event) {
            if (pressed_ != null)
                pressed_.selected(active() && itemAt(event) == pressed_);
            return false;
        }

        public boolean ccTouchesEnded(MotionEvent event) {
            CCMenuItem item = pressed_;
            pressed_ = null;
            if (item == null)
                return false;
            item.selected(false);
            if (active() && itemAt(event) == item)
                item.activate();
            return false;
        }

        public boolean ccTouchesCancelled(MotionEvent event) {
            if (pressed_ != null)
                pressed_.selected(false);
            pressed_ = null;
            return false;
        }
    };

    private CCMenu() {
    }

    /**
     * The menu keeps its default position and anchor here, whereas the library's menu places
     * itself at the centre of the window.
     */
    public static CCMenu menu(CCMenuItem... items) {
        CCMenu m = new CCMenu();
        if (items != null)
            for (CCMenuItem item : items)
                if (item != null)
                    m.addChild(item);
        return m;
    }

    // Called by the engine when the menu enters or leaves the running scene.
    private void register(boolean on) {
        if (on) {
            CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(touch_, MENU_PRIORITY, true);
        } else {
            CCTouchDispatcher.sharedDispatcher().removeDelegate(touch_);
            if (pressed_ != null)
                pressed_.selected(false);
            pressed_ = null;
        }
    }

    private boolean active() {
        if (!isTouchEnabled())
            return false;
        for (CCNode n = this; n != null; n = n.getParent())
            if (!n.getVisible())
                return false;
        return true;
    }

    // The first visible item, in child order, whose box holds the touch.
    private CCMenuItem itemAt(MotionEvent event) {
        CGPoint p = convertTouchToNodeSpaceAR(event);
        CGSize s = getContentSize();
        p.x += anchorPoint_.x * s.width;
        p.y += anchorPoint_.y * s.height;
        for (CCNode c : getChildren())
            if (c instanceof CCMenuItem && c.getVisible() && CGRect.containsPoint(c.getBoundingBox(), p))
                return (CCMenuItem) c;
        return null;
    }
}
