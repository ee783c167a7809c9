// Plain stand-in for the cocos2d-android CCMenuItemSprite: a menu item showing a normal, selected or disabled image node.
package org.cocos2d.menus;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class CCMenuItemSprite extends CCMenuItem {
    private final CCNode normal_, selected_, disabled_;

    protected CCMenuItemSprite(CCNode normal, CCNode selected, CCNode disabled, CCNode target, String selector) {
        super(target, selector);
        normal_ = normal;
        selected_ = selected;
        disabled_ = disabled;
        for (CCNode image : new CCNode[] {normal, selected, disabled})
            if (image != null) {
                image.setAnchorPoint(CGPoint.zero());
                image.setPosition(0, 0);
                image.setVisible(image == normal);
                addChild(image);
            }
        if (normal != null)
            setContentSize(normal.getContentSize());
    }

    public void setOpacity(int opacity) {
        for (CCNode image : new CCNode[] {normal_, selected_, disabled_})
            if (image instanceof CCSprite)
                ((CCSprite) image).setOpacity(opacity);
    }

    /**
     * The disabled image is never shown here; the library's item shows it instead of the others
     * while disabled.
     */
    @Override
    void selected(boolean on) {
        if (selected_ == null || normal_ == null)
            return;
        normal_.setVisible(!on);
        selected_.setVisible(on);
    }
}
