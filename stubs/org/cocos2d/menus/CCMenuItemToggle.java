// Plain stand-in for the cocos2d-android CCMenuItemToggle: shows one of its sub-items and steps to the next when activated.
package org.cocos2d.menus;

import java.util.ArrayList;
import java.util.List;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGRect;

/**
 * Pressing never swaps the shown sub-item's images, since selected is not overridden; the
 * library's toggle passes it on to that sub-item.
 */
public class CCMenuItemToggle extends CCMenuItem {
    private final List<CCMenuItem> items_ = new ArrayList<CCMenuItem>();
    private int selectedIndex_ = -1;

    protected CCMenuItemToggle(CCNode target, String selector, CCMenuItem... items) {
        super(target, selector);
        if (items != null)
            for (CCMenuItem item : items)
                if (item != null)
                    items_.add(item);
        if (!items_.isEmpty())
            setSelectedIndex(0);
    }

    public int selectedIndex() {
        return selectedIndex_;
    }

    public void setSelectedIndex(int index) {
        if (index == selectedIndex_)
            return;
        if (selectedIndex_ >= 0)
            items_.get(selectedIndex_).removeFromParentAndCleanup(false);
        selectedIndex_ = index;
        CCMenuItem item = items_.get(index);
        setContentSize(item.getContentSize());
        item.setPosition(0, 0);
        CGRect box = item.getBoundingBox();
        item.setPosition(-box.origin.x, -box.origin.y);
        addChild(item);
    }

    @Override
    void activate() {
        setSelectedIndex((selectedIndex_ + 1) % items_.size());
        super.activate();
    }
}
