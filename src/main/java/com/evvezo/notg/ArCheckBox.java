package com.evvezo.notg;

import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemToggle;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class ArCheckBox extends CCMenuItemToggle {

	/* is the checkbox checked	 
	 */
	public boolean isChecked() {
		return (this.selectedIndex() == 0);
	}
	
	/**
	 * set the checkbox is checked
	 */
	public void setChecked(boolean isChecked) {
		int newIndex;
		
		newIndex = (isChecked) ? 0 : 1;
		// Skips the call when the index is already the requested one, so an unchanged state
		// triggers no toggle update.
		if (this.selectedIndex() != newIndex)
			this.setSelectedIndex(newIndex);
	}

	/**
	 * checkbox constructor
	 * @param target
	 * @param selector
	 * @param checked
	 * @param unChecked
	 */
	private ArCheckBox(CCNode target, String selector, CCMenuItem checked, CCMenuItem unChecked) {
		super(target, selector, checked, unChecked);
        setSelectedIndex(1);
	}
	
	/**
	 * init a check box
	 * @param target
	 * @param selector
	 * @param checkedIconPath
	 * @param unCheckedIconPath
	 * @param boxText
	 * @return checked instance of the check box
	 */
	public static ArCheckBox initCheckBox(Object target, 
										  String selector, 
										  String checkedIconPath, 
										  String unCheckedIconPath,
										  String boxText) {
		CCMenuItem checked, unChecked;
		
		checked = initMenuItem(checkedIconPath, boxText);
		unChecked = initMenuItem(unCheckedIconPath, boxText);
		
		// target must be a CCNode, or this cast throws ClassCastException.
		return new ArCheckBox((CCNode)target, selector, checked, unChecked);
	}
	
	/**
	 * create check box menu item
	 * @param iconPath
	 * @param text
	 * @return the menu item
	 */
	private static CCMenuItem initMenuItem(String iconPath, String text) {
		float w, h;
		CCLabel lbl;
		CCSprite icon;
		CCMenuItem item;
		CGPoint pos;
		float offset, spareHeight;
		
		w = h = 0;
		lbl = null;
		icon = null;
		
		// create menu item w.o callback
		item = CCMenuItem.item(null, null);
		
		// add text label
		if (text != null && text.length() != 0) {
			lbl = CCLabel.makeLabel(text, "resources/Fonts/FEASFBRG.TTF", 18);
			lbl.setAnchorPoint(CGPoint.ccp(0, 0));
			item.addChild(lbl);
			lbl.setPosition(w, 0);
			w = w + lbl.getContentSize().width;
			h = Math.max(h , lbl.getContentSize().height);
		}
		
		// add icon
		if (iconPath != null) {
			icon = CCSprite.sprite(iconPath);
			icon.setAnchorPoint(CGPoint.ccp(0, 0));
			item.addChild(icon);
			// The gap is added only when a label was already placed.
			if (w != 0)
				w = w + 5;
			icon.setPosition(w, 0);
			w = w + icon.getContentSize().width;
			h = Math.max(h , icon.getContentSize().height);
		}
		
		// Set menu item content size	
		item.setContentSize(Math.max(w, 40), Math.max(h, 20));
		
		// Set Label Position (middle)		
		offset = (int)((Math.max(w, 40) - w)/2);
		h = Math.max(h, 20);
		if (lbl != null) {
			pos = lbl.getPosition();
			pos.y = (int)((h - lbl.getContentSize().height)/2);
			lbl.setPosition(pos);
		}
		
		// Set Icon Position (middle)		
		if (icon != null) {
			pos = icon.getPosition();
			spareHeight = (h - icon.getContentSize().height);
			offset = (int)(spareHeight/2);
			pos.y = offset;
			icon.setPosition(pos);
		}
		
		return item;
	}
	
}
