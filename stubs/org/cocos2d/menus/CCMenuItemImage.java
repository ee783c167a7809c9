// Plain stand-in for the cocos2d-android CCMenuItemImage: a menu item built from image asset paths.
package org.cocos2d.menus;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;

public class CCMenuItemImage extends CCMenuItemSprite {
    private CCMenuItemImage(CCNode normal, CCNode selected, CCNode target, String selector) {
        super(normal, selected, null, target, selector);
    }

    public static CCMenuItemImage item(String normal, String selected, CCNode target, String selector) {
        return new CCMenuItemImage(CCSprite.sprite(normal), selected == null ? null : CCSprite.sprite(selected),
                target, selector);
    }
}
