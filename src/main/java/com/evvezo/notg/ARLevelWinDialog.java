/*
 * Builds a level-complete summary popup. A static factory reads five integer results from a map
 * into display strings. readyForContentInRect then places a title, two separators and five rows,
 * with icons on the first two rows only; each row has a name on the left, a value flush right and
 * a dots label filling the gap between them. Every element starts transparent and fades in on a
 * staggered delay, so the rows appear from top to bottom. A pulsing footer registers the popup for
 * touches once its fade ends; lifting a touch unregisters it, calls the game controller's
 * requestShowFacebook and closes the popup.
 */
package com.evvezo.notg;

import android.view.MotionEvent;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.protocols.CCTouchDelegateProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class ARLevelWinDialog extends ARBasePopup implements CCTouchDelegateProtocol{
   	//=======================================
	// Constants
    //=======================================
    static String gummiesText = "Gummis Crushed";
    static String clawText = "Claws Collected";
    static String damageBonusText = "No Damage Bonus";
    static String levelScoreText = "Level Score";
    static String totalScoreText = "Total Score";
    static String continueText = "Tap To Continue";
    
    /**
     * Filler drawn into each row's gap; each dots label gets a box as wide as the gap between its
     * name and its value.
     */
    static String dotsText = "...............................................";
    /**
     * Display strings filled by initWithResult. Each label in readyForContentInRect reads them
     * once, so they must be set before layout runs.
     */
    private String gummyCount;
	private String clawCount;
	private String damageBonus;
	private String levelScore;
	private String totalScore;
	
    //=============================================
    // Variables
    //=============================================
    private CCLabel labelContinue;
    /**
     * Caller-supplied target and selector, stored only on the factory's success path.
     */
    private Object onTouchTarget;
    private String onTouchSelector;
    
	private ArLogging log = new ArLogging();
	private final String AR_DLG_TEXT_FNT_NAME = "FEASFBRG.TTF";
	private final int AR_DLG_TEXT_FNT_SIZE = 18;
	
	private final String AR_DLG_FOOTER_FNT_NAME = "FEASFBRG.TTF";
	private final int AR_DLG_FOOTER_FNT_SIZE = 14;
	/**
	 * Also used as a vertical offset: the title sits this far above the body rect, and the first
	 * row and separator sit this far below its top.
	 */
	private final int	AR_DLG_MARGIN_LEFT_RIGHT = 10;
	private final int	AR_DLG_MARGIN_TOP = 10;
	private final int	AR_DLG_MARGIN_BOTTOM = 10;
	
	/**
	 * Fixed body size returned by measureBody regardless of the size offered.
	 */
	private final int AR_DLG_BODY_WIDTH = 140;
	private final int AR_DLG_BODY_HEIGHT = 90;
	
	/**
	 * Vertical gap added between consecutive rows; the level score row uses twice this to clear
	 * the second separator.
	 */
	private final int AR_INTERLINE_SPACE = 10;
	
	/**
	 * Private so that instances come only from initWithResult, which fills the score strings
	 * before any layout.
	 */
	private ARLevelWinDialog() {
	}

    public String getTotalScore() {
		return totalScore;
	}

	public void setTotalScore(String totalScore) {
		this.totalScore = totalScore;
	}

	public String getClawCount() {
		return clawCount;
	}

	public void setClawCount(String clawCount) {
		this.clawCount = clawCount;
	}

	public String getDamageBonus() {
		return damageBonus;
	}

	public void setDamageBonus(String damageBonus) {
		this.damageBonus = damageBonus;
	}

    public String getGummyCount() {
		return gummyCount;
	}

	public void setGummyCount(String gummyCount) {
		this.gummyCount = gummyCount;
	}
	
    //=============================================
    // Construction / destruction
    //=============================================
    
    @SuppressWarnings("rawtypes")
	public static ARLevelWinDialog initWithResult(HashMap result, Object onTouchTarget, String onTouchSelector){
    	// The popup is created before validation; on any failed step it is dropped and the caller
    	// gets null.
    	ARLevelWinDialog popup = new ARLevelWinDialog();
    	// Set to true only at the innermost step, after every value has been read and the
    	// background arranged.
    	boolean status = false;
    	try{
    		//get gummy count
    		Integer count = (Integer) result.get("GummyCount");
        	if (count != null){
        		popup.setGummyCount(count.toString());
        		
        		//get claw count
        		count = (Integer) result.get("ClawCount");
        		if (count != null){
        			popup.setClawCount(count.toString());
        			
        			//get damage bonus
        			count = (Integer) result.get("DamageBonus");
        			if (count != null){
        				popup.setDamageBonus(count.toString());

        				//get level score
        				count = (Integer) result.get("LevelScore");
        				// LevelScore and TotalScore have no null check like the three keys above.
        				// A missing entry throws a NullPointerException here or at the TotalScore
        				// read, which the ClassCastException handler does not catch. Example:
        				// LevelScore 1500 and TotalScore 9000 become "1500" and "9000".
        				Integer val = count.intValue();
        				
        				StringBuilder sb = new StringBuilder();
        				Formatter formatter = new Formatter(sb, Locale.US);
        				
        				if(val/1000 > 0)
        					popup.levelScore = count.toString();
        				else
        					popup.levelScore = count.toString();	
        				
        				//get total score
        				count = (Integer) result.get("TotalScore");
        				val = count.intValue();
        				if(val/1000 > 0)
            				popup.totalScore = count.toString();
        				else
        					popup.totalScore = count.toString();

        				
        				//store variables
        				popup.onTouchTarget = onTouchTarget;
        				popup.onTouchSelector = onTouchSelector;
        				// The background is arranged only after every value has been read, so a
        				// rejected result never builds sprites.
        				popup.arrangeBackgroundSprites();
        				
        				status = true;
        			}
        		}		
        	}
    	} catch (java.lang.ClassCastException e) {
			// A value of the wrong type, for example a Long instead of an Integer, lands here; the
			// warning is logged and status stays false.
			popup.log.warn("", e);
		}
    	// Returns null for a missing or mistyped value, otherwise the fully filled popup.
    	return !status ? null : popup;
    }
    
    //=============================================
    // Methods
    //=============================================
	public CGSize measureBody(CGSize maxSize) {
		// The popup always asks for 140 by 90 for its body, whatever maxSize allows.
		return CGSize.make(AR_DLG_BODY_WIDTH, AR_DLG_BODY_HEIGHT);
	}
	
	/**
	 * Returns a new two-step action for each caller, because every element needs its own action
	 * instance. The element waits interval seconds, then fades from its current opacity to opaque
	 * over half a second.
	 */
	public CCAction fadeInAfterInterval(double interval){
		CCAction delay, fadeIn;
		
		//wait a little
		delay = CCDelayTime.action((float)interval);
		
		//fade in
		fadeIn = CCFadeIn.action(0.5f);
		
		//sequence
		return CCSequence.actions(delay, fadeIn);
	}
	
	/**
	 * Rows are stacked downward from the top of rect. Fade delays are multiples of 0.4 s: title
	 * 0.4, first separator 0.8, gummy row 1.2, claw row 1.6, damage row 2.0, second separator and
	 * level row 2.4, total row 2.8. With the 0.5 s fade, the total row is fully visible at 3.3 s.
	 */
	public void readyForContentInRect(CGRect rect){
		//fade in interval
		double fadeInterval = 0.4;
		
		//=============================
		//	You have survived
		//=============================
		CCSprite title = CCSprite.sprite("resources/Screens/title_you_survived.png");   
    	// Only the title and separators are null-checked; the icon sprites below are used
    	// directly.
    	if (title != null){
	        //set anchor point
	        title.setAnchorPoint(CGPoint.zero());
	        
	        //set position - horizontally center aligned, above body
	        CGPoint pos = CGPoint.make(
	        		(getContentSize().width - title.getContentSize().width)/2.0f,
	        		rect.origin.y + rect.size.height + AR_DLG_MARGIN_LEFT_RIGHT);
	        // With the zero anchor, the position is the title's lower-left corner, so subtracting
	        // half its width from half the popup width centers it.
	        title.setPosition(pos);
	        
	        //set to be transparent and add to parent
	        title.setOpacity(0);
	        // Opacity is zeroed before the fade, so the element stays invisible until its delay
	        // ends.
	        addChild(title);
	        
	        title.runAction(fadeInAfterInterval(fadeInterval));
	    }
		//=============================
		//	Separator
		//=============================
		CCSprite separator= CCSprite.sprite("resources/Screens/dlg_separator.png");
		// No anchor is set here, so the separator keeps the sprite default centre anchor; x equal
		// to half the content width centres it.
		if (separator != null){
            //set position - horizontally center aligned, below title
            CGPoint pos = CGPoint.make(
                    getContentSize().width / 2.0f,
            		rect.origin.y + rect.size.height - AR_DLG_MARGIN_LEFT_RIGHT);
            
            separator.setPosition(pos);
            
            separator.setOpacity(0);
            addChild(separator);
            
            separator.runAction(fadeInAfterInterval(fadeInterval*2));
		}
	
		//=============================
		//	Gummy image
		//=============================
        CGSize gummySize;
        //get size
        CCSprite image = CCSprite.sprite("resources/Screens/icon_small_gummy.png");
	    // The icon's lower-left corner goes at the left edge of rect, with its top edge 10 below
	    // the top of rect. This pos object is later moved down for the claw icon and reused for
	    // the second separator and the footer.
	    CGPoint pos = CGPoint.make(
			    rect.origin.x, 
			    rect.origin.y + rect.size.height - image.getContentSize().height - AR_DLG_MARGIN_LEFT_RIGHT);
	    
	    //set position
	    image.setAnchorPoint(CGPoint.zero());
	    // The gummy icon width also fixes the x of every text label, since textPos.x is never
	    // changed after this row.
	    gummySize = image.getContentSize();
	    image.setPosition(pos);
    	
	    //add to main layer
        image.setOpacity(0);
	    addChild(image);
	    
	    image.runAction(fadeInAfterInterval(fadeInterval*3));
	    
	    //=============================
		//	Gummy Text
		//=============================
        //setup text font / size
        String fontName = "resources/Fonts/" + AR_DLG_TEXT_FNT_NAME;
        float fontSize = AR_DLG_TEXT_FNT_SIZE;
        
        //calculate text size
        CGSize gummiesTextSize = CCTexture2D.measureText(gummiesText, fontName, fontSize);
        
        //create label
	    CCLabel label = CCLabel.makeLabel(gummiesText, gummiesTextSize, CCLabel.TextAlignment.CENTER, fontName, fontSize);
		// textPos is shared by all rows: only its y is lowered for each later row.
		label.setAnchorPoint(CGPoint.zero());
		//set position - right of the icon; all text labels share this x
	    CGPoint textPos = CGPoint.make(
			    pos.x + gummySize.width + AR_DLG_MARGIN_LEFT_RIGHT, 
			    pos.y);
			
	    
	    //add Label as layer
	    label.setPosition(textPos);
        label.setOpacity(0);
	    addChild(label);
	    
	    //chained action
	    label.runAction(fadeInAfterInterval(fadeInterval*3));
	    
	    //=============================
		//	Gummy value
		//=============================
        //calculate text size
        CGSize textSize = CCTexture2D.measureText(gummyCount, fontName, fontSize);
        
        //create label
        CCLabel gummyCountLabel = CCLabel.makeLabel(
	    		gummyCount, 
	    		textSize, 
				CCLabel.TextAlignment.CENTER, 
				fontName, 
				fontSize);
        // The value's right edge sits 10 inside the right edge of rect. Example: rect x 20, width
        // 140, value width 16 gives x = 20 + 140 - 10 - 16 = 134.
        gummyCountLabel.setAnchorPoint(CGPoint.zero());
        //set position - right aligned
        CGPoint valuePos = CGPoint.make(
			    rect.origin.x + rect.size.width - AR_DLG_MARGIN_LEFT_RIGHT - gummyCountLabel.getContentSize().width, 
			    textPos.y);
		
        //add Label to main layer
		gummyCountLabel.setPosition(valuePos);
        gummyCountLabel.setOpacity(0);
	    addChild(gummyCountLabel);

	    gummyCountLabel.runAction(fadeInAfterInterval(fadeInterval*3));
	   
	    //=============================
  		//	Gummy dots
  		//=============================
		//calculate space between text and value
		CGPoint textSpace;
		// Gap width is the value's left x minus the name's right x. Example: a name starting at 50
		// with width 60 ends at 110, and a value at 134 leaves a 24-wide box for the dots.
		textSpace = CGPoint.make(
				valuePos.x - (label.getPosition().x + label.getContentSize().width),
				textPos.y
			);
		
		//create label
        CCLabel gummyDots= CCLabel.makeLabel(
	    		dotsText, 
	    		CGSize.make(textSpace.x, gummiesTextSize.height), 
				CCLabel.TextAlignment.CENTER, 
				fontName, 
				fontSize);
        // Every dots label uses the gummy heading's height, not its own row's height.
        gummyDots.setAnchorPoint(CGPoint.zero());
        //set position
        CGPoint dotsPos = CGPoint.make(
			    label.getPosition().x + label.getContentSize().width, 
			    textPos.y);
		
        //add Label to main layer
		gummyDots.setPosition(dotsPos);
        gummyDots.setOpacity(0);
		addChild(gummyDots);
		
		gummyDots.runAction(fadeInAfterInterval(fadeInterval*3));
		
		//=============================
		//	Claw image
		//=============================
	    image = CCSprite.sprite("resources/Screens/icon_small_paw.png");
	    // The icon steps down by its own height plus the gap, while the text rows step by label
	    // heights. The icon and text columns therefore stay aligned only if those heights match.
	    pos.x = rect.origin.x;
	    pos.y -= image.getContentSize().height + AR_INTERLINE_SPACE;
	    
	    image.setAnchorPoint(CGPoint.zero());
	    
	    //set position
	    image.setPosition(pos);
	    //add to main layer
	    image.setOpacity(0);
	    addChild(image);
	    
	    // The claw row fades in 0.4 s after the gummy row.
	    image.runAction(fadeInAfterInterval(fadeInterval*4));

	    //=============================
		//	Claw Text
		//=============================
        //calculate text size
        textSize = CCTexture2D.measureText(clawText, fontName, fontSize);
        
        //create label
	    label = CCLabel.makeLabel(clawText, textSize, CCLabel.TextAlignment.CENTER, fontName, fontSize);
		label.setAnchorPoint(CGPoint.zero());
		//set position
	    textPos.y -= label.getContentSize().height + AR_INTERLINE_SPACE; 
	    
	    //add Label as layer
	    label.setPosition(textPos);
        label.setOpacity(0);
	    addChild(label);
	    
	    label.runAction(fadeInAfterInterval(fadeInterval*4));
	    
	    //=============================
  		//	Claw value
  		//=============================
  		//calculate text size
  		textSize = CCTexture2D.measureText(clawCount, fontName, fontSize);
  		//create label
        CCLabel clawCountLabel = CCLabel.makeLabel(
	    		clawCount, 
	    		textSize, 
				CCLabel.TextAlignment.CENTER, 
				fontName, 
				fontSize);
        // valuePos and dotsPos are mutated in place from here on instead of allocating new points,
        // so the earlier labels must already hold their positions.
        clawCountLabel.setAnchorPoint(CGPoint.zero());
        //set position
        valuePos.x = rect.origin.x + rect.size.width 
        	- AR_DLG_MARGIN_LEFT_RIGHT 
        	- clawCountLabel.getContentSize().width;
        valuePos.y = textPos.y;
		
        //add Label to main layer
        clawCountLabel.setPosition(valuePos);
        clawCountLabel.setOpacity(0);
		addChild(clawCountLabel);

	    clawCountLabel.runAction(fadeInAfterInterval(fadeInterval*4));
	   
	    //=============================
  		//	Claw dots
  		//=============================
		//calculate space between text and value
		textSpace = CGPoint.make(
				valuePos.x - (label.getPosition().x + label.getContentSize().width),
				textPos.y
			);
		
		//create label
        CCLabel clawDots = CCLabel.makeLabel(
	    		dotsText, 
	    		CGSize.make(textSpace.x, gummiesTextSize.height), 
				CCLabel.TextAlignment.CENTER, 
				fontName, 
				fontSize);
        clawDots.setAnchorPoint(CGPoint.zero());
        
        //set position
        dotsPos.x = label.getPosition().x + label.getContentSize().width;
        dotsPos.y = textPos.y;
		
        //add Label to main layer
		clawDots.setPosition(dotsPos);
        clawDots.setOpacity(0);
		addChild(clawDots);
		
		clawDots.runAction(fadeInAfterInterval(fadeInterval*4));
		
		//=============================
		//	Damage Bonus
		//=============================
        //calculate text size
        textSize = CCTexture2D.measureText(damageBonusText, fontName, fontSize);
        
        //create label
	    label = CCLabel.makeLabel(damageBonusText, textSize, CCLabel.TextAlignment.CENTER, fontName, fontSize);
		label.setAnchorPoint(CGPoint.zero());
		//set position
	    textPos.y -= label.getContentSize().height + AR_INTERLINE_SPACE; 
	    
	    //add Label as layer
	    label.setPosition(textPos);
        label.setOpacity(0);
	    addChild(label);
	    
	    label.runAction(fadeInAfterInterval(fadeInterval*5));
	    
	    //=============================
  		//	Damage Bonus value
  		//=============================
  		//calculate text size
  		textSize = CCTexture2D.measureText(damageBonus, fontName, fontSize);
  		//create label
        CCLabel damageBonusLabel = CCLabel.makeLabel(
	    		damageBonus, 
	    		textSize, 
				CCLabel.TextAlignment.CENTER, 
				fontName, 
				fontSize);
        // Same right-flush rule as the rows above: the value's right edge stays 10 inside rect.
        damageBonusLabel.setAnchorPoint(CGPoint.zero());
        //set position
        valuePos.x = rect.origin.x + rect.size.width 
        	- AR_DLG_MARGIN_LEFT_RIGHT 
        	- damageBonusLabel.getContentSize().width;
        valuePos.y = textPos.y;
		
        //add Label to main layer
        damageBonusLabel.setPosition(valuePos);
        damageBonusLabel.setOpacity(0);
		addChild(damageBonusLabel);

		damageBonusLabel.runAction(fadeInAfterInterval(fadeInterval*5));
	   
	    //=============================
  		//	Damage Bonus dots
  		//=============================
		//calculate space between text and value
		textSpace = CGPoint.make(
				valuePos.x - (label.getPosition().x + label.getContentSize().width),
				textPos.y
			);
		
		//create label
        CCLabel damageBonusDots = CCLabel.makeLabel(
	    		dotsText, 
	    		CGSize.make(textSpace.x, gummiesTextSize.height), 
				CCLabel.TextAlignment.CENTER, 
				fontName, 
				fontSize);
        damageBonusDots.setAnchorPoint(CGPoint.zero());
        
        //set position
        dotsPos.x = label.getPosition().x + label.getContentSize().width;
        dotsPos.y = textPos.y;
		
        //add Label to main layer
		damageBonusDots.setPosition(dotsPos);
        damageBonusDots.setOpacity(0);
		addChild(damageBonusDots);
		
		damageBonusDots.runAction(fadeInAfterInterval(fadeInterval*5));
		
		//=============================
		//	Separator
		//=============================
		separator= CCSprite.sprite("resources/Screens/dlg_separator.png");
		// The second separator is centred 10 below the damage bonus row, and pos is reassigned
		// here before its final reuse in the footer.
		if (separator != null){
            //set position - horizontally center aligned, below damage bonus
            pos = CGPoint.make(
                    getContentSize().width / 2.0f,
                    textPos.y - AR_INTERLINE_SPACE);
            separator.setPosition(pos);
            
            //add to main layer
            separator.setOpacity(0);
            addChild(separator);
            
            separator.runAction(fadeInAfterInterval(fadeInterval*6));
        }
		
		//=============================
  		//	Level score
  		//=============================
  		//calculate text size
  		textSize = CCTexture2D.measureText(levelScoreText, fontName, fontSize);
		
		//create label
  		label = CCLabel.makeLabel(
	    		levelScoreText, 
	    		textSize, 
				CCLabel.TextAlignment.CENTER, 
				fontName, 
				fontSize);
        label.setAnchorPoint(CGPoint.zero());
        //set position
        textPos.y -= label.getContentSize().height + 2*AR_INTERLINE_SPACE;
		
        //add Label to main layer
        label.setPosition(textPos);
        label.setOpacity(0);
		addChild(label);

		label.runAction(fadeInAfterInterval(fadeInterval*6));
		
		//=============================
  		//	level score value
  		//=============================
  		//calculate text size
  		textSize = CCTexture2D.measureText(levelScore, fontName, fontSize);
  		//create label
        CCLabel levelScoreValue = CCLabel.makeLabel(
	    		levelScore, 
	    		textSize, 
				CCLabel.TextAlignment.CENTER, 
				fontName, 
				fontSize);
        levelScoreValue.setAnchorPoint(CGPoint.zero());
        //set position
        valuePos.x = rect.origin.x + rect.size.width 
        	- AR_DLG_MARGIN_LEFT_RIGHT 
        	- levelScoreValue.getContentSize().width;
        valuePos.y = textPos.y;
		
        //add Label to main layer
        levelScoreValue.setPosition(valuePos);
        levelScoreValue.setOpacity(0);
		addChild(levelScoreValue);

		// The level score row shares the 2.4 s delay with the separator above it.
		levelScoreValue.runAction(fadeInAfterInterval(fadeInterval*6));
	   
	    //=============================
  		//	Level score dots
  		//=============================
		//calculate space between text and value
		textSpace = CGPoint.make(
				valuePos.x - (label.getPosition().x + label.getContentSize().width),
				textPos.y
			);
		
		//create label
        CCLabel levelScoreDots= CCLabel.makeLabel(
	    		dotsText, 
	    		CGSize.make(textSpace.x, gummiesTextSize.height), 
				CCLabel.TextAlignment.CENTER, 
				fontName, 
				fontSize);
        levelScoreDots.setAnchorPoint(CGPoint.zero());
        //set position
        dotsPos.x = label.getPosition().x + label.getContentSize().width;
        dotsPos.y = textPos.y;
		
        //add Label to main layer
        levelScoreDots.setPosition(dotsPos);
        levelScoreDots.setOpacity(0);
		addChild(levelScoreDots);
		
		levelScoreDots.runAction(fadeInAfterInterval(fadeInterval*6));
		
		//=============================
		//	Total score
		//=============================
        //calculate text size
        textSize = CCTexture2D.measureText(totalScoreText, fontName, fontSize);
        
        //create label
	    label = CCLabel.makeLabel(totalScoreText, textSize, CCLabel.TextAlignment.CENTER, fontName, fontSize);
		label.setAnchorPoint(CGPoint.zero());
		//set position
	    textPos.y -= label.getContentSize().height + AR_INTERLINE_SPACE; 
	    
	    //add Label as layer
	    label.setPosition(textPos);
        label.setOpacity(0);
	    addChild(label);
	    
	    // The total score row fades last, at 2.8 s.
	    label.runAction(fadeInAfterInterval(fadeInterval*7));
	    
	    //=============================
  		//	total value
  		//=============================
  		//calculate text size
  		textSize = CCTexture2D.measureText(totalScore, fontName, fontSize);
  		//create label
        CCLabel totalScoreValue = CCLabel.makeLabel(
	    		totalScore, 
	    		textSize, 
				CCLabel.TextAlignment.CENTER, 
				fontName, 
				fontSize);
        totalScoreValue.setAnchorPoint(CGPoint.zero());
        //set position
        valuePos.x = rect.origin.x + rect.size.width 
        	- AR_DLG_MARGIN_LEFT_RIGHT 
        	- totalScoreValue.getContentSize().width;
        valuePos.y = textPos.y;
		
        //add Label to main layer
        totalScoreValue.setPosition(valuePos);
        totalScoreValue.setOpacity(0);
		addChild(totalScoreValue);

		totalScoreValue.runAction(fadeInAfterInterval(fadeInterval*7));
	   
	    //=============================
  		//	Total score dots
  		//=============================
		//calculate space between text and value
		textSpace = CGPoint.make(
				valuePos.x - (label.getPosition().x + label.getContentSize().width),
				textPos.y
			);
		
		//create label
        CCLabel totalScoreDots= CCLabel.makeLabel(
	    		dotsText, 
	    		CGSize.make(textSpace.x, gummiesTextSize.height), 
				CCLabel.TextAlignment.CENTER, 
				fontName, 
				fontSize);
        totalScoreDots.setAnchorPoint(CGPoint.zero());
        
        //set position
        dotsPos.x = label.getPosition().x + label.getContentSize().width;
        dotsPos.y = textPos.y;
		
        //add Label to main layer
        totalScoreDots.setPosition(dotsPos);
        totalScoreDots.setOpacity(0);
		addChild(totalScoreDots);
		
		totalScoreDots.runAction(fadeInAfterInterval(fadeInterval*7));
		
	   //=============================
		//	Footer
		//=============================
              
  		//calculate text size
  		textSize = CCTexture2D.measureText(continueText, fontName, fontSize, 
  			rect.size.width - 2*AR_DLG_MARGIN_LEFT_RIGHT);
		//create label
        labelContinue = CCLabel.makeLabel(
	    		continueText, 
	    		textSize, 
				CCLabel.TextAlignment.CENTER, 
				"resources/Fonts/" + AR_DLG_FOOTER_FNT_NAME, 
				AR_DLG_FOOTER_FNT_SIZE);
        // The footer text is measured with the body font at size 18, wrapped to the rect width
        // minus both margins. It is then drawn with the footer font at size 14 inside that
        // measured box.
        labelContinue.setAnchorPoint(CGPoint.zero());
        
        //set position
        pos.x = (int)(
        		(getContentSize().width 
        			- labelContinue.getContentSize().width) / 2.0f);
        // The footer sits on the bottom edge of rect. Its x is truncated to a whole unit; for
        // example, a content width of 300 and a label width of 101 give 99.5, which becomes 99.
        pos.y = rect.origin.y;
		
        //add Label to main layer
        labelContinue.setPosition(pos);
        // Unlike the rows, the footer fades in at once with no delay. Touches are therefore
        // accepted from 1.0 s, while the score rows are still fading in.
        labelContinue.setOpacity(0);

	    
    	//fade in, then start accepting touches
        CCFadeIn fadeIn = CCFadeIn.action(1.0f);
        // The callback is found by its method name, so renaming subscribeForTouches breaks it
        // without a compile error. Taps before the footer's fade ends are never delivered.
        CCCallFunc call = CCCallFunc.action(this, "subscribeForTouches");                   	        
    	CCSequence chain = CCSequence.actions(fadeIn, call);
	    // This sequence and the repeating scale action below run at the same time on the footer.
	    labelContinue.runAction(chain);
	    
	    //pulse after a pause, forever
		CCScaleTo scaleUp = CCScaleTo.action(0.2f, 1.2f);
		CCScaleTo scaleDown = CCScaleTo.action(0.2f, 1.0f);
		CCIntervalAction delay = CCSequence.action(3.0f);
		        
		CCSequence seq = CCSequence.actions(delay, scaleUp, scaleDown);
		CCRepeatForever repeat = CCRepeatForever.action(seq);
		// The scale-up and scale-down each take 0.2 s, from 1.0 to 1.2 and back, and the chain
		// repeats until the node is removed.
		labelContinue.runAction(repeat);
		
		//install    
	    addChild(labelContinue);
	    
	}
	
	public void showScore(){
		//do nothing
	}
	
	public void subscribeForTouches(){
        // Registers this popup with the shared dispatcher at priority 0. It must be matched by
        // removeDelegate, or the dispatcher keeps delivering events to a closed popup.
        CCTouchDispatcher.sharedDispatcher().addDelegate(this, 0);
	}
	
    public void unsubscribeFromTouches(){
        CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
    }
    
    public boolean ccTouchesBegan(MotionEvent event){
        return false;
    }
    
    public boolean ccTouchesMoved(MotionEvent event){
        return false;
    }

    /**
     * Only touch end acts; the began, moved and cancelled handlers return false and do nothing.
     */
    public boolean ccTouchesEnded(MotionEvent event){       
		//unregister from receiving touches
		unsubscribeFromTouches();

		// The popup unregisters before requesting the next screen and closing, so a second touch
		// end cannot repeat the request.
		ARGameController.gameController().requestShowFacebook();
		close();	
		return false;
    }
    
    public boolean ccTouchesCancelled(MotionEvent event){
        return false;
    }
}
