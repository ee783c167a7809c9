/*
 * Shows a popup with a title, wrapped body text, an optional icon and a pulsing Tap To Continue
 * footer, overriding ARBasePopup's measureBody and readyForContentWithTitleRect to size and fill
 * it. Touches are accepted only once the footer has finished fading in, when a CCCallFunc action
 * calls subscribeForTouches. The first touch after that unsubscribes, closes the dialog and calls
 * the method named by onTouchSelector on onTouchTarget through reflection.
 */
package com.evvezo.notg;

import android.view.MotionEvent;

import java.lang.reflect.Method;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.protocols.CCTouchDelegateProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class ARAlertDialog extends ARBasePopup implements CCTouchDelegateProtocol
{	
	private ArLogging log = new ArLogging();

	private String title;
	private String text;
	private CCNode iconNode;
	/**
	 * Object whose method named by onTouchSelector runs when the dialog is dismissed. Null means
	 * no callback.
	 */
	private Object onTouchTarget;
	/**
	 * Name of a no-argument method declared directly on the target's class. getDeclaredMethod does
	 * not look in superclasses, so inherited methods are not found.
	 */
	private String onTouchSelector;
	
	private final String DIALOG_TITLE_FONT_NAME = "FEASFBRG.TTF";
	private final int DIALOG_TITLE_FONT_SIZE = 24;
	
	private final String DIALOG_BODY_FONT_NAME = "FEASFBRG.TTF";
	private final int DIALOG_BODY_FONT_SIZE = 20;
	private final int DIALOG_FOOTER_FONT_SIZE = 16;
	private final int DIALOG_MAX_BODY_HEIGH = 120;
	
	private final int DIALOG_TEXT_INDENT = 20;
	private final int DIALOG_TEXT_VERT_INDENT = 10;
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public CCNode getIconNode() {
		return iconNode;
	}

	public void setIconNode(CCNode iconNode) {
		this.iconNode = iconNode;
	}

	public Object getOnTouchTarget() {
		return onTouchTarget;
	}

	public void setOnTouchTarget(Object onTouchTarget) {
		this.onTouchTarget = onTouchTarget;
	}

	public String getOnTouchSelector() {
		return onTouchSelector;
	}

	public void setOnTouchSelector(String onTouchSelector) {
		this.onTouchSelector = onTouchSelector;
	}
	
	/************************************************
	 * Create dialog with data specified by parameters
	 * Fill newly created dialog with content.
	 * 
	 * @param title
	 * @param text
	 * @param iconNode
	 * @param onTouchTarget
	 * @param onTouchSelector
	 * @return ARAlertDialog
	 */
	static public ARAlertDialog dialogWithTitle(String title, String text, CCNode iconNode, Object onTouchTarget, String onTouchSelector) 
	{
	   // The constructor is private, so this factory is the way to create a dialog.
	   return new ARAlertDialog(title, text, iconNode, onTouchTarget, onTouchSelector);
	}
	
	private ARAlertDialog(String title, String text, CCNode iconNode, Object onTouchTarget, String onTouchSelector)
	{
	  this.title = title;
	  this.text = text;
	  this.iconNode = iconNode; 
	  this.onTouchTarget = onTouchTarget;
	  this.onTouchSelector = onTouchSelector;
	  
	  this.arrangeBackgroundSprites();
	}
	  
	@Override public CGSize measureBody(CGSize maxTextSize)
	{
		String intFontName = "resources/Fonts/FEASFBRG.TTF";
		// Text wraps at the given width less an indent of 20 on each side, so a 300-wide limit
		// wraps at 260. Then 10 is added to the height for vertical spacing.
		CGSize size = CCTexture2D.measureText(this.text, intFontName, DIALOG_BODY_FONT_SIZE, maxTextSize.width - 2 * DIALOG_TEXT_INDENT);
		size.height += DIALOG_TEXT_VERT_INDENT;
		return size;
	}
	
	@Override public void readyForContentWithTitleRect(CGRect headerRect, CGRect bodyRect, CGRect footerRect)
	{		
		String intFontName = "resources/Fonts/FEASFBRG.TTF";
		
		if (iconNode != null) 
		{
			// The icon sits at seven eighths of the header width, at the same height as the title.
			float x = headerRect.origin.x + headerRect.size.width * 7 / 8;
			float y = headerRect.origin.y + headerRect.size.height / 2 - DIALOG_TEXT_VERT_INDENT;
			CGPoint iconPos = CGPoint.make(x, y);
	    	iconNode.setPosition(iconPos);
	    	this.addChild(iconNode);
	    }
		
		// Create and add title label
		float width = headerRect.size.width - 2 * DIALOG_TEXT_INDENT;
		float height = DIALOG_TITLE_FONT_SIZE;
		CGSize lblTitleSize = CGSize.make(width, height);
		CCLabel lblTitle = CCLabel.makeLabel(title, lblTitleSize, CCLabel.TextAlignment.CENTER, intFontName, DIALOG_TITLE_FONT_SIZE);
		float x = headerRect.origin.x + headerRect.size.width / 2;
		float y = headerRect.origin.y + headerRect.size.height / 2 - DIALOG_TEXT_VERT_INDENT;
		lblTitle.setPosition(CGPoint.make(x , y));
		this.addChild(lblTitle);
		  	
		intFontName = "resources/Fonts/FEASFBRG.TTF";		
		// Create and add body label
		width = bodyRect.size.width - 2 * DIALOG_TEXT_INDENT;
		// The body label is 10 shorter than bodyRect, and its centre is 5 lower (10 / 2 in integer
		// arithmetic).
		height = bodyRect.size.height - DIALOG_TEXT_VERT_INDENT;
		CGSize lblBodySize = CGSize.make(width, height);
		CCLabel lblBody = CCLabel.makeLabel(text, lblBodySize, CCLabel.TextAlignment.CENTER, intFontName, DIALOG_BODY_FONT_SIZE);
		float bodyPosX = bodyRect.origin.x + bodyRect.size.width / 2;
		float bodyPosY = bodyRect.origin.y + bodyRect.size.height / 2 - DIALOG_TEXT_VERT_INDENT / 2;
		CGPoint bodyPos = CGPoint.make(bodyPosX, bodyPosY);
		lblBody.setPosition(bodyPos);
		this.addChild(lblBody);
		  	
		// Create and add dismiss label
		CCLabel continueLbl = CCLabel.makeLabel("Tap To Continue", intFontName, DIALOG_FOOTER_FONT_SIZE);
		float continuePosX = footerRect.origin.x + footerRect.size.width / 2;
		float continuePosY = footerRect.origin.y + footerRect.size.height / 2;
		CGPoint continuePos = CGPoint.make(continuePosX, continuePosY);
		continueLbl.setPosition(continuePos);
		// The footer starts fully transparent. Touches are subscribed only after its one-second
		// fade-in, so taps made while the dialog appears are ignored.
		continueLbl.setOpacity(0);
		
		CCFadeIn fade = CCFadeIn.action(1.0f);
		CCCallFunc fn = CCCallFunc.action(this, "subscribeForTouches");
		CCSequence seq2 = CCSequence.actions(fade, fn);
		continueLbl.runAction(seq2);
		CCScaleTo scale1 = CCScaleTo.action(0.2f, 1.2f);
		CCScaleTo scale2 = CCScaleTo.action(0.2f, 1.0f);
		// The repeating pulse runs this 3.0 interval, then scales to 1.2 and back to 1.0 over 0.2
		// each. It runs apart from the fade sequence.
		CCIntervalAction delay = CCSequence.action(3.0f);
		CCSequence seq1 = CCSequence.actions(delay, scale1, scale2);
		CCRepeatForever rep = CCRepeatForever.action(seq1);
		continueLbl.runAction(rep);
		 
		addChild(continueLbl);
		
		String file = "resources/Screens/dlg_separator.png";
		CCSprite topSeparator = CCSprite.sprite(file);
	    // Each separator is added only if its sprite loaded. The top one sits on the header's
	    // origin y, and the bottom one sits 10 below the body's origin y.
	    if (topSeparator != null) 
	    {
	    	float topSepPosX = headerRect.origin.x + headerRect.size.width / 2;
	    	float topSepPosY = headerRect.origin.y;
	    	CGPoint topSepPos = CGPoint.make(topSepPosX, topSepPosY);
	    	topSeparator.setPosition(topSepPos);
	    	this.addChild(topSeparator);
	    }
	    CCSprite bottomSeparator = CCSprite.sprite(file);
	    if (bottomSeparator != null)
	    {
	    	float botSepPosX = footerRect.origin.x + footerRect.size.width / 2;
	    	float botSepPosY = bodyRect.origin.y - DIALOG_TEXT_VERT_INDENT;
	    	CGPoint botSepPos = CGPoint.make(botSepPosX, botSepPosY);
	    	bottomSeparator.setPosition(botSepPos);
	    	this.addChild(bottomSeparator);
	    }	    
	  }
	  
	public void subscribeForTouches()
	{
		// Registers with the shared touch dispatcher at priority 0. In this class it is reached
		// only through the footer's fade sequence.
		CCTouchDispatcher.sharedDispatcher().addDelegate(this, 0);   
	}
	
	public void unsubscribeFromTouches()
	{
		CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent event) 
	{
		// Unsubscribing before closing keeps further touches from reaching a dialog that is
		// already closed.
		this.unsubscribeFromTouches();
		this.close();
		
		if (this.onTouchTarget != null)
		{
			// Call the selector by name on the touch target
			try
			{
				Class<?> clazz = onTouchTarget.getClass();
				// A null selector, a missing or inaccessible method, or an exception thrown by the
				// method itself all end up in the catch and are only logged.
				Method method = clazz.getDeclaredMethod(this.onTouchSelector);
				method.invoke(onTouchTarget);
			} catch (Exception ex) {
				log.error("Invoking onTouchSelector method exception: ", ex);
			}
		}
		
		return false;
	}

	/**
	 * Later touch phases are not handled, and each returns false.
	 */
	@Override
	public boolean ccTouchesCancelled(MotionEvent event) 
	{
		return false;
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event) 
	{
		return false;
	}

	@Override
	public boolean ccTouchesMoved(MotionEvent event) 
	{
		return false;
	}
}
