/*
 * Draws a popup on a gray background sprite, built from separate header, body and footer sprites
 * stacked from the bottom up and centered on the background. Subclasses supply content by
 * overriding measureBody, which sizes the body, and the two readyForContent hooks, which receive
 * the laid-out rectangles. arrangeBackgroundSprites calls these in that order and then plays the
 * opening zoom and fade. shake and close replace any running actions with their own scale
 * animations, and close removes the popup from its parent once its animation ends.
 */
package com.evvezo.notg;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class ARBasePopup extends CCSprite
{
	public final static int AR_DLG_MARGIN_LEFTRIGHT = 20;
	public final static int AR_DLG_MARGIN_TOP = 25;
	public final static int AR_DLG_MARGIN_BOTTOM = 25;
	public final static int MIN_TEXT_LABEL_HEIGHT = 30;
	public final static int MAX_TEXT_LABEL_HEIGHT = 200;
	public final static int DIALOG_TEXT_INDENT = 10;
	protected CCSprite headerBackground, bodyBackground, footerBackground;
	
	protected ARBasePopup()
	{
		super("resources/Screens/bkgnd_gray.png");

		// Centers the background at half its own content size.
		this.setPosition(CGPoint.ccp(getContentSize().width/2, getContentSize().height/2));
		this.headerBackground = CCSprite.sprite("resources/Screens/dlg_top.png");
		this.bodyBackground = CCSprite.sprite("resources/Screens/dlg_body.png");
		this.footerBackground = CCSprite.sprite("resources/Screens/dlg_bottom.png");
	}

	public void arrangeBackgroundSprites()
	{
		arrangeBackgroundSprites(false);
	}
	
	public void arrangeBackgroundSprites(boolean singleRect)
	{
		this.headerBackground.setAnchorPoint(CGPoint.ccp(0, 0));
		this.bodyBackground.setAnchorPoint(CGPoint.ccp(0, 0));
		this.footerBackground.setAnchorPoint(CGPoint.ccp(0, 0));
		
		CGSize spriteSize = bodyBackground.getContentSize();
		// Content may use the body sprite's width minus both side margins and up to
		// MAX_TEXT_LABEL_HEIGHT in height; the base measureBody returns a zero size.
		CGSize bodySize = CGSize.make(spriteSize.width - 2 * AR_DLG_MARGIN_LEFTRIGHT, 
				MAX_TEXT_LABEL_HEIGHT);
		bodySize = measureBody(bodySize);

		if (singleRect)
		{
			// In singleRect mode the measured height also covers the parts of the header and
			// footer inside the margins, so those parts are subtracted: measured 200 with header
			// 60 and footer 50 gives 200 - (35 + 25) = 140, floored at 0. Otherwise the body is at
			// least MIN_TEXT_LABEL_HEIGHT tall.
			float titleHeight = this.headerBackground.getContentSize().height;
			titleHeight -= AR_DLG_MARGIN_TOP;
			float footerHeight = footerBackground.getContentSize().height;
			footerHeight -= AR_DLG_MARGIN_BOTTOM;
			float bodyHeight = bodySize.height - (titleHeight + footerHeight);
			bodySize.height = Math.max(0, bodyHeight);
		}
		else
			bodySize.height = Math.max(bodySize.height, MIN_TEXT_LABEL_HEIGHT);
		// The body sprite is stretched vertically to the chosen height; height 140 on a 70-pixel
		// sprite gives a scale of 2.
		float scl = bodySize.height/spriteSize.height;
		this.bodyBackground.setScaleY(scl);
		bodySize.width = spriteSize.width;
		float totalHeight = bodySize.height;
		totalHeight += this.footerBackground.getContentSize().height;
		totalHeight += this.headerBackground.getContentSize().height;
		
		// Offsets are truncated to whole pixels; the footer sits at startY, the body above it and
		// the header on top.
		float startY = (int)((getContentSize().height-totalHeight)/2);
		float startX = (int)((getContentSize().width-bodySize.width)/2);
		float x = startX + AR_DLG_MARGIN_LEFTRIGHT;
		float y = startY + AR_DLG_MARGIN_BOTTOM;
		float w = bodySize.width - 2 * AR_DLG_MARGIN_LEFTRIGHT;
		float h = totalHeight - AR_DLG_MARGIN_TOP - AR_DLG_MARGIN_BOTTOM;
		// singleBodyRect spans the whole stack, inset by the side, top and bottom margins, for
		// content drawn as one region.
		CGRect singleBodyRect = CGRect.make(x, y, w, h);
		CGRect footerRect = CGRect.make(CGPoint.ccp(startX, startY), 
				footerBackground.getContentSize());
		startY += footerRect.size.height;
		CGRect bodyRect = CGRect.make(CGPoint.ccp(startX, startY), bodySize);
		startY += bodySize.height;
		CGRect headerRect = CGRect.make(CGPoint.ccp(startX, startY), 
				headerBackground.getContentSize());
		
		headerBackground.setPosition(headerRect.origin);
		bodyBackground.setPosition(bodyRect.origin);
		footerBackground.setPosition(footerRect.origin);
		
		this.addChild(headerBackground);
		this.addChild(bodyBackground);
		this.addChild(footerBackground);
		readyForContentWithTitleRect(headerRect, bodyRect, footerRect);
		readyForContentInRect(singleBodyRect);

		// Opens by shrinking from 1.5 to normal scale while fading in, both over 0.2 seconds;
		// stopAllActions first drops any earlier action.
		this.setScale(1.5f);
		CCScaleTo scaleAct = CCScaleTo.action(0.2f, 1.0f);
		CCFadeIn fade = CCFadeIn.action(0.2f);
		
		this.stopAllActions();
		this.runAction(scaleAct);
		this.runAction(fade);
	}
	
	public CGSize measureBody(CGSize maxTextSize) 
	{
		return CGSize.zero();
	}
	
	public void readyForContentWithTitleRect(CGRect headerRect, CGRect bodyRect, 
			CGRect footerRect)
	{
	}
	
	public void readyForContentInRect(CGRect bodyRect) 
	{
	}
	
	public CGSize sizeForText(String text, float width, String fontName, float fontSize)
	{
		// Returns the size the text takes when measured at the given width in that font and size.
		return CCTexture2D.measureText(text, fontName, fontSize, width);
	}

	public void shake()
	{
		// Bumps the popup to 1.2 scale and back, taking 0.2 seconds in all.
		CCScaleTo scale1 = CCScaleTo.action(0.1f, 1.2f);
		CCScaleTo scale2 = CCScaleTo.action(0.1f, 1.0f);
		CCSequence seq = CCSequence.actions(scale1, scale2);
		this.stopAllActions();
		this.runAction(seq);
	}
	
	public void closeAnimationComplete()
	{
		this.removeFromParentAndCleanup(true);
	}
	
	public void close()
	{
		CCScaleTo scale1 = CCScaleTo.action(0.2f, 1.5f);
		CCFadeOut fade = CCFadeOut.action(0.2f);
		CCCallFunc fn = CCCallFunc.action(this, "closeAnimationComplete");
		// Removal is sequenced after the 0.25-second interval action, so the 0.2-second scale-up
		// and fade finish before closeAnimationComplete removes and cleans up the node.
		CCIntervalAction delay = CCSequence.action(0.25f);
		CCSequence seq = CCSequence.actions(delay, fn);
		this.stopAllActions();
		this.runAction(seq);
		this.runAction(scale1);
		this.runAction(fade);
	}
}
