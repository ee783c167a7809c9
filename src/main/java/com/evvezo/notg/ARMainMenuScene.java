/*
 * Main menu scene: an animated title, a house foreground and a settings/play button row, all on a
 * holder layer scaled from design coordinates to the window, plus looping menu music. The settings
 * button adds an options dialog and hides and disables the menu until optionsDlgClosedWithStatus
 * restores it. The play button disables the menu, asks the game controller to start the game and
 * switches the music. Button and dialog callbacks are named by selector strings, so renaming these
 * methods means changing those strings too.
 */
package com.evvezo.notg;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.ease.CCEaseElasticOut;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCMultiplexLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class ARMainMenuScene extends CCScene
{

	private CCLayer holderLayer;
	private CCLayer mainMenuLayer;
	/**
	 * Wraps mainMenuLayer and is the only child added to holderLayer.
	 */
	CCMultiplexLayer multiplexLayer;
	private CCLayer optionsDialog;
	private CCMenu mainMenu;

	public CCLayer getHolderLayer() {
		return holderLayer;
	}

	public ARMainMenuScene() {
		init();
	}

	/**
	 * Returns this, but the constructor ignores the result.
	 */
	private  ARMainMenuScene init()
	{	
		{
			// layout is designed for 480x320 and scaled to the actual screen
			holderLayer = CCLayer.node();
			holderLayer.setPosition(CGPoint.zero());
			holderLayer.setAnchorPoint(CGPoint.zero());
			holderLayer.setContentSize(CGSize.make(Types.SCREEN_SIZE_WIDTH, Types.SCREEN_SIZE_HEIGHT));
			CGSize scrSize = CCDirector.sharedDirector().winSize();
			holderLayer.setScaleX(scrSize.width/Types.SCREEN_SIZE_WIDTH);
			holderLayer.setScaleY(scrSize.height/Types.SCREEN_SIZE_HEIGHT);
			addChild(holderLayer);

			// set background
			CGSize viewSize = CGSize.make(Types.SCREEN_SIZE_WIDTH, Types.SCREEN_SIZE_HEIGHT);
			// Background, house and title are all centered on this design-space point.
			CGPoint centerView = CGPoint.ccp(viewSize.width/2.0f, viewSize.height/2.0f);
			
			//add BG
			CCSprite background = CCSprite.sprite("resources/main_menu/mainmenu_bg.png"); 
			background.setPosition(centerView);

			
			//add FG (house)
			CCSprite house = CCSprite.sprite("resources/main_menu/mainmenu_fg.png");
			house.setPosition(centerView);	

			CCSprite title = CCSprite.sprite("resources/main_menu/mainmenu_title.png");
			title.setPosition(centerView);

			//magic elastic effect from the top
			elasticEffectFromTop(title);

			// The light sprites are anchored at their lower-left corner and added to the title, so
			// their positions are in the title's local space and they ride its drop-in animation.
			ARObjectSkin skin = ARObjectSkin.initWithFile("Skins/skin_light.plist", "resources/");
			CCSprite spr = skin.spriteForState("Light+Title+Left");
			spr.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));		 
			spr.setPosition(CGPoint.ccp(64, 191));
			title.addChild(spr);

			spr = skin.spriteForState("Light+Title+Right");
			spr.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));		 
			spr.setPosition(CGPoint.ccp(261, 200));
			title.addChild(spr);

			// 2 menu items
			// 1st menu item - OPTIONS
			// 2nd menu item - PLAY
			// menubar is our background itself

			CCMenuItem btnBar = CCMenuItemImage.item("resources/main_menu/mainmenu_btn_bar.png",
					"resources/main_menu/mainmenu_btn_bar.png", null, null);
			// The bar is centered on the menu origin horizontally with its bottom at the origin.
			btnBar.setPosition(CGPoint.ccp(0.0f, btnBar.getContentSize().height/2.0f));

			ARMenuButton btnSettings = ARMenuButton.smallButtonWithLightLogoPath(
					"resources/main_menu/mainmenu_logo_settings.png",
					this, "menuOptionsDialog");

			// Bar left edge plus 5 plus half the settings width; e.g. bar width 400 and settings
			// width 60 give -200 + 5 + 30 = -165.
			float x = 5+btnSettings.getContentSize().width/2.0f + btnBar.getPosition().x - btnBar.getContentSize().width/2.0f;
			float y = btnBar.getContentSize().height/2.0f;
			btnSettings.setPosition(CGPoint.ccp(x, y));


			ARMenuButton btnPlay = ARMenuButton.bigButtonWithLightTitle("Play", this, "menuCallback");
			// Placed 5 units right of the settings button and truncated to whole units; continuing
			// the example with play width 200: -165 + 30 + 100 + 5 = -30.
			x = btnSettings.getPosition().x + btnSettings.getContentSize().width/2 + btnPlay.getContentSize().width/2 + 5;
			btnPlay.setPosition(CGPoint.ccp((int)x, (int)y));

			mainMenu = CCMenu.menu(btnSettings, btnPlay, btnBar);
			// The whole menu sits centered horizontally, 150 units below the design center.
			mainMenu.setPosition(CGPoint.ccp(viewSize.width/2.0f, viewSize.height/2.0f-150));

			//magic elastic effect from the bottom
			elasticEffectFromBottom(btnBar);
			elasticEffectFromBottom(btnPlay);
			elasticEffectFromBottom(btnSettings);

			mainMenuLayer = CCLayer.node();
			// House and menu share z-order 2, so both draw over the title at 1 and the background
			// at 0.
			mainMenuLayer.addChild(background, 0);
			mainMenuLayer.addChild(title, 1);
			mainMenuLayer.addChild(house, 2);
			mainMenuLayer.addChild(mainMenu, 2);

			multiplexLayer = CCMultiplexLayer.node(mainMenuLayer, null);

			holderLayer.addChild(multiplexLayer, 0);

			//background music
			ARSimpleAudioEngine.sharedEngine().stopSound(); 
			ARSimpleAudioEngine.sharedEngine().playSound("resources/Music/mainMenu_bgMusic.mp3", true);
		}

		return this;
	}

	// On Screen Menu Callbacks
	public void disableUI()
	{
		// Turns touch off for the whole menu, both buttons at once.
		mainMenu.setIsTouchEnabled(false);
	}

	public void enableUI()
	{
		mainMenu.setIsTouchEnabled(true);
	}

	public void menuOptionsDialog(Object sender)
	{
		ARSimpleAudioEngine.sharedEngine().playEffect("resources/SoundFX/button_tap.wav");
		// The dialog is added to holderLayer so it gets the same scaling, and it calls back
		// through the named selector when closed.
		ARGameOptionsDialogue optDlg = ARGameOptionsDialogue.initOptionsInGame(false, this, "optionsDlgClosedWithStatus");
		holderLayer.addChild(optDlg);
		mainMenu.setVisible(false);
		disableUI();
	}

	public void optionsDlgClosedWithStatus(String status)
	{
		// The status string is not used; closing always restores the menu.
		mainMenu.setVisible(true);
		enableUI();
	}

	public void menuCallback(Object sender)
	{
		// Play button pressed
		disableUI();

		// Disabling first stops a second tap from requesting the game twice.
		showGamePlayScene();
	}

	public  void showGamePlayScene()
	{
		ARGameController.gameController().requestStartGameFromMainMenu();

		// Replaces the menu music with the looping in-game track.
		ARSimpleAudioEngine.sharedEngine().stopSound();
		ARSimpleAudioEngine.sharedEngine().playSound("resources/Music/game_idle.mp3", true);
	}

	// Private Helpers
	private void elasticEffectFromTop(CCNode node)
	{
		CGSize viewSize = CCDirector.sharedDirector().winSize();

		CGPoint dstPoint = node.getPosition();
		// The offset comes from the actual window height, not the design height; a 320-high window
		// gives 80 units, moved back down over 4 seconds.
		int offset = (int)viewSize.height / 4;
		node.setPosition(CGPoint.ccp(dstPoint.x, dstPoint.y + offset));

		CCMoveBy actionInt = CCMoveBy.action(4.0f, CGPoint.ccp(0.0f, -offset));
		CCAction action = CCEaseElasticOut.action(actionInt);

		node.runAction(action);
	}

	private void elasticEffectFromBottom(CCNode node)
	{
		CGSize viewSize = CCDirector.sharedDirector().winSize();

		CGPoint dstPoint = node.getPosition();
		// Negative half the window height, truncated, so a 320-high window starts the node 160
		// lower and moves it up over 2 seconds.
		int offset = (int)(-viewSize.height) / 2;
		node.setPosition(CGPoint.ccp(dstPoint.x, dstPoint.y + offset));

		CCMoveBy actionInt = CCMoveBy.action(2.0f, CGPoint.ccp(0.0f, -offset));
		CCAction action = CCEaseElasticOut.action(actionInt);

		node.runAction(action);
	}

}
