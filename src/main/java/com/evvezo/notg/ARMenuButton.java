/*
 * Makes cocos2d menu items from three nodes for the normal, selected and disabled states. init
 * centers logo nodes on background sprites; the factory methods build caption labels or logo
 * sprites, add a light sprite from the skin_light.plist skin to the selected logo, and then call
 * init or the constructor. The target is cast to CCNode, and the selector string names its
 * callback method.
 */
package com.evvezo.notg;

import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class ARMenuButton extends CCMenuItemSprite {
	
	protected ARMenuButton(CCNode normalSprite, CCNode selectedSprite, CCNode disabledSprite, CCNode target, String selector) {
		super(normalSprite, selectedSprite, disabledSprite, target, selector);
	}

	// ----------------------------------------------------------------------------------------------------------
	
	// font size for text logo
	private static final int BUTTON_FONT_SIZE = 20;
	
	//font name for button logo
	private static final String BUTTON_FONT_NAME = "FEASFBRG.TTF";
	
	
	
	/**
	 * Returns null when any background path is null or any background sprite fails to load; the
	 * while loop runs at most once and serves as a block that break can leave.
	 */
	public static ARMenuButton init(String bgImgPath, String bgSelImgPath, String bgDisImgPath,
            CCNode logoNode,
            CCNode logoSelNode,
            CCNode logoDisNode, 
            Object target,
            String selector)
	{
		CCSprite btnSpriteNormal = null;
		CCSprite btnSpriteSelected = null;
		CCSprite btnSpriteDisabled = null;

		boolean status = false;

		while (bgImgPath != null && bgSelImgPath != null && bgDisImgPath != null)
		{
			btnSpriteNormal = CCSprite.sprite(bgImgPath);
			if (btnSpriteNormal == null)
				break;

			
			if (logoNode != null) {
				logoNode.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));		 
				// place the (logo) sprite in the middle
				float x = (int)((btnSpriteNormal.getContentSize().width - logoNode.getContentSize().width)/2.0f);
				float y = (int)((btnSpriteNormal.getContentSize().height - logoNode.getContentSize().height)/2.0f);

				logoNode.setPosition(CGPoint.make(x, y));
				btnSpriteNormal.addChild(logoNode);
			}
			
			btnSpriteSelected = CCSprite.sprite(bgSelImgPath);
			if (btnSpriteSelected == null)
				break;

			if (logoSelNode != null) {
				logoSelNode.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));		 
				// place the (logo) sprite in the middle
				float x = (int)((btnSpriteSelected.getContentSize().width - logoSelNode.getContentSize().width)/2.0f);
				float y = (int)((btnSpriteSelected.getContentSize().height - logoSelNode.getContentSize().height)/2.0f);

				logoSelNode.setPosition(CGPoint.make(x, y));
				btnSpriteSelected.addChild(logoSelNode);
			}
			
			
			btnSpriteDisabled = CCSprite.sprite(bgDisImgPath);
			if (btnSpriteDisabled == null)
				break;
			
			if(logoDisNode != null) {
				// place the text (sprite) in the middle
				logoDisNode.setPosition(CGPoint.ccp((int)(btnSpriteDisabled.getContentSize().width/2.0f),(int)(btnSpriteDisabled.getContentSize().height / 2.0f)));
				btnSpriteDisabled.addChild(logoDisNode);
			}
			
			status = true;
			break;
		}

		if (!status)
			return null;

		
		// Initialize MenuItemSprite
		return new ARMenuButton(btnSpriteNormal, btnSpriteSelected, btnSpriteDisabled, (CCNode)target, selector);
	}
	 
	public static ARMenuButton bigButtonWithLightTitle(String caption, Object target, String selector)
	{
		String fontName = "resources/Fonts/FEASFBRG.TTF";

		// Three separate labels, since each one is added as a child of a different sprite.
		CCLabel logoNode = CCLabel.makeLabel(caption, fontName, BUTTON_FONT_SIZE);
		CCLabel logoSelNode = CCLabel.makeLabel(caption, fontName, BUTTON_FONT_SIZE);
		CCLabel logoDisNode = CCLabel.makeLabel(caption, fontName, BUTTON_FONT_SIZE);

		// setup Light animation
		{
			String path = "resources/Skins/";
			ARObjectSkin skin = ARObjectSkin.initWithFile("skin_light.plist", path);
			CCSprite lightSprite = skin.spriteForState("Light+big");
			if(lightSprite != null)
			{
				lightSprite.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));		 
				 // Negative when the light is larger than the caption, e.g. caption 60 and light
				 // 100 give -20 after halving, so the light overhangs on both sides.
				 float w = logoSelNode.getContentSize().width - lightSprite.getContentSize().width;
				 float h = logoSelNode.getContentSize().height - lightSprite.getContentSize().height;
				 w = (int) (w / 2.0f);
				 h = (int)(h / 2.0f);
				 lightSprite.setPosition(CGPoint.ccp(w,h));
				
				logoSelNode.addChild(lightSprite);
			}
		}
		
		// The selected and disabled states share the same background image.
		return init("resources/Screens/btn_big_bg.png", "resources/Screens/btn_big_dis_bg.png",
			"resources/Screens/btn_big_dis_bg.png", logoNode, logoSelNode, logoDisNode, target, selector);
	}
	
	// button without background, light effect scaled to the caption
	public static ARMenuButton transparentButtonWithLightTitle(String caption, Object target, String selector)
	{
		String intFontName = "resources/Fonts/FEASFBRG.TTF";

		CCLabel logoNode = CCLabel.makeLabel(caption, intFontName, BUTTON_FONT_SIZE);
		CCLabel logoSelNode = CCLabel.makeLabel(caption, intFontName, BUTTON_FONT_SIZE);
		CCLabel logoDisNode = CCLabel.makeLabel(caption, intFontName, BUTTON_FONT_SIZE);

		// setup Light animation
		{
			String path = "resources/Skins/";
			ARObjectSkin skin = ARObjectSkin.initWithFile("skin_light.plist", path);
			CCSprite lightSprite = skin.spriteForState("Light+big");
			if(lightSprite != null)
			{
				// Scales the light to 1.5 times the caption size; a caption 80 wide and a light 40
				// wide give kx = 3.
				float kx = (float) (1.5 * logoSelNode.getContentSize().width  / lightSprite.getContentSize().width);
				float ky = (float) (1.5 * logoSelNode.getContentSize().height / lightSprite.getContentSize().height);
				
				lightSprite.setScaleX(kx);
				lightSprite.setScaleY(ky);
				
				lightSprite.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));		 
				// Uses the scaled light size; continuing the example, 80 - 120 = -40, halved to
				// -20, centers the light on the caption.
				float w = logoSelNode.getContentSize().width - kx*lightSprite.getContentSize().width;
				float h = logoSelNode.getContentSize().height - ky*lightSprite.getContentSize().height;
				w = (int) (w / 2.0f);
				h = (int)(h / 2.0f);
				lightSprite.setPosition(CGPoint.ccp(w,h));
				
				logoSelNode.addChild(lightSprite);
			}
		}
		 
		// Initialize MenuItemSprite
		return new ARMenuButton(logoNode, logoSelNode, logoDisNode, (CCNode)target, selector);

	}

	//Small button with the small background
	//icon - received from parameter
	//center icon

	public static ARMenuButton smallButtonWithLightLogoPath(String logoImgPath,
	                                                               Object target,
	                                                               String selector)
	{
		// Three sprites of the same image, one for each state.
		CCSprite logoNode = CCSprite.sprite(logoImgPath);
		CCSprite logoSelNode = CCSprite.sprite(logoImgPath);
		CCSprite logoDisNode = CCSprite.sprite(logoImgPath);

		// setup Light animation
		{
			String path = "resources/Skins/";
			ARObjectSkin skin = ARObjectSkin.initWithFile("skin_light.plist", path);
			CCSprite lightSprite = skin.spriteForState("Light+small");
			if(lightSprite != null)
			{
				lightSprite.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));		 
				 float w = logoSelNode.getContentSize().width - lightSprite.getContentSize().width;
				 float h = logoSelNode.getContentSize().height - lightSprite.getContentSize().height;

				//place the light sprite in the middle
			    CGPoint pos = CGPoint.ccp((int)(w/2.0f),(int)(h / 2.0f));
				lightSprite.setPosition(pos);
				logoSelNode.addChild(lightSprite);
			}
		}

		return init("resources/Screens/btn_small_bg.png", "resources/Screens/btn_small_dis_bg.png",
				"resources/Screens/btn_small_dis_bg.png", logoNode, logoSelNode, logoDisNode, target, selector);
	}
}
