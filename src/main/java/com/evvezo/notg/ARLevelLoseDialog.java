/*
 * Lose-level dialog: a background sprite with a menu of "Main menu" and "Restart level" buttons
 * that fade in over one second. Menu touch stays off until the main-menu fade ends, when
 * enableMenuTouch turns it on. initWithFile builds the dialog and returns null if either button or
 * the menu cannot be made, and the button callbacks forward to the shared game controller.
 */
package com.evvezo.notg;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class ARLevelLoseDialog extends CCSprite {

	/**
	 * Button positions in dialog coordinates; they apply because the menu is placed at the
	 * dialog's origin.
	 */
	static CGPoint btnMainMenuPoint = CGPoint.make(166.0f, 115.0f);
	static CGPoint btnRestartLevelPoint = CGPoint.make(304.0f, 115.0f);
	
	private CCMenu menu;
	

	public CCMenu getMenu() {
		return menu;
	}

	public void setMenu(CCMenu menu) {
		this.menu = menu;
	}
	
	/**
	 * The background is anchored at its lower-left corner, so it starts at the dialog's origin.
	 */
	private ARLevelLoseDialog(String fileName) {
		
		CCSprite bg = new CCSprite(fileName);
		bg.setAnchorPoint(CGPoint.zero());
		addChild(bg);
	}
	
	public static ARLevelLoseDialog initWithFile(String fileName) {
		
		ARLevelLoseDialog levelLoseDialog = new ARLevelLoseDialog(fileName);
		boolean status = false;
		do {
			
			ARMenuButton btnMainMenu = ARMenuButton.bigButtonWithLightTitle("Main menu", levelLoseDialog, "buttonMainMenuPressed");
			if (btnMainMenu == null) break;
			
			ARMenuButton btnRestartLevel = ARMenuButton.bigButtonWithLightTitle("Restart level", levelLoseDialog, "buttonRestartLevelPressed");
			if (btnRestartLevel == null) break;
			
			btnRestartLevel.setPosition(CGPoint.ccp(btnMainMenu.getContentSize().width + (btnRestartLevel.getContentSize().width)/2.0f, 50.0f));
			
			levelLoseDialog.setMenu(CCMenu.menu(btnMainMenu, btnRestartLevel));
			
			if (levelLoseDialog.getMenu() == null) break;
			
			levelLoseDialog.getMenu().setPosition(CGPoint.zero());
			btnMainMenu.setPosition(ARLevelLoseDialog.btnMainMenuPoint);
			btnRestartLevel.setPosition(ARLevelLoseDialog.btnRestartLevelPoint);
			// Touch is off so the buttons cannot be pressed while still fading in.
			levelLoseDialog.getMenu().setIsTouchEnabled(false);		
			
			
			
			btnMainMenu.setOpacity(0);
			btnRestartLevel.setOpacity(0);
			
			CCFadeIn fade = CCFadeIn.action(1.0f);
			// The callback is found by method name, so enableMenuTouch must keep that name and
			// stay public.
			CCCallFunc fn = CCCallFunc.action(levelLoseDialog, "enableMenuTouch");
			CCSequence seq = CCSequence.actions(fade, fn);
			btnMainMenu.runAction(seq);
			// Only the main-menu fade triggers enabling; both fades last 1.0 s, so they finish
			// together.
			btnRestartLevel.runAction(CCFadeIn.action(1.0f));
			
			levelLoseDialog.addChild(levelLoseDialog.menu);
			
			// The dialog is positioned at half its own content size in each direction.
			levelLoseDialog.setPosition(CGPoint.ccp((levelLoseDialog.getContentSize().width)/2.0f, ((levelLoseDialog.getContentSize().height)/2.0f)));
			
			status = true;
			
		} while(false);
		
		if (!status) levelLoseDialog = null;
		
		return levelLoseDialog;
	}
	
	public void enableMenuTouch() {
		menu.setIsTouchEnabled(true);
	}
	
	/**
	 * Called by name from the button built with "buttonMainMenuPressed", so renaming breaks the
	 * link.
	 */
	public void buttonMainMenuPressed(Object sender) {
		ARGameController.gameController().requestGoToMainMenu();
	}
	
	/**
	 * Called by name from the button built with "buttonRestartLevelPressed".
	 */
	public void buttonRestartLevelPressed(Object sender) {
		ARGameController.gameController().requestRestartLevel();
	}
}
