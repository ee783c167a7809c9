/*
 * Shows a semi-transparent icon that starts off-screen to the right, slides in to a fixed point,
 * then wiggles on a repeating loop. A caller gets one from popup(), adds it to a parent node,
 * calls show(), and later hide(), which slides it back out and removes it once that move ends.
 */
package com.evvezo.notg;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

/**
 * Shake icon popup that slides in from the right, wiggles until hidden,
 * and slides back out.
 */

public class ARShakeIconPopup extends CCSprite {

	public static final int AR_ICON_POPUP_MARGIN_RIGHT = 10;
	public static final int AR_ICON_POPUP_MARGIN_TOP = 50;
	
	/**
	 * Resting point on screen; the off-screen start and exit positions are both worked out from
	 * it.
	 */
	static final CGPoint popupPosition = CGPoint.make( 450, 240);
	
	private ARShakeIconPopup( ) {
		super("resources/Screens/shake_icon.png");
				
		setOpacity(150);
				
		// Start the Notice off-screen for slide-in effect later on. 
		float x = popupPosition.x + getContentSize().width/2 + getContentSize().width + AR_ICON_POPUP_MARGIN_RIGHT;
		float y = popupPosition.y;
		// The start x lies 1.5 widths plus the margin beyond the rest point; for a width of 40
		// that is 450+20+40+10 = 520.
		setPosition( CGPoint.make(x, y) );
	}
	
	
	/**
	 * Quicky Creator
	 * @return
	 */
	public static ARShakeIconPopup popup( ) {
		return new ARShakeIconPopup( );
	}
	
	
    /**
     * Show the popup.
     */
    public void show( ) {
        
    	// Slid the notice on-screen 
    	CCMoveTo move = CCMoveTo.action( .5f, popupPosition );
    	// The callback is looked up by this method name, so renaming showAnimationCompleted breaks
    	// the chain.
    	CCCallFunc fn = CCCallFunc.action( this, "showAnimationCompleted" );
    	CCSequence seq = CCSequence.actions( move, fn );
    	runAction( seq );
    		
    }
    
    public void showAnimationCompleted( ) {
    	// Wiggle the icon, pause, and repeat forever
        CCRotateBy rotate1 = CCRotateBy.action( 0.1f, -10.0f);
        CCRotateBy rotate2 = CCRotateBy.action( 0.1f, 20.0f);
        CCRotateBy rotate3 = CCRotateBy.action( 0.1f, -20.0f);
        CCRotateBy rotate4 = CCRotateBy.action( 0.1f, 20.0f);
        CCRotateBy rotate5 = CCRotateBy.action( 0.1f, -10.0f);
        CCIntervalAction delay = CCSequence.action(5);
        // The five turns add up to zero (-10+20-20+20-10), so each cycle ends at the starting
        // angle.
        CCSequence seq = CCSequence.actions(rotate1, rotate2, rotate3, rotate4,
        		rotate5, delay );
        CCRepeatForever action = CCRepeatForever.action(seq);
    	runAction( action );
    }
    
    
    
    public void hide( ) {
    	
    	// Same off-screen point as in the constructor, so the icon leaves the way it came in.
    	float x = popupPosition.x + getContentSize().width/2 + getContentSize().width + AR_ICON_POPUP_MARGIN_RIGHT;
    	float y = popupPosition.y;
    	CGPoint pos = CGPoint.make(x, y);

    	CCMoveTo move = CCMoveTo.action( .5f, pos );
    	CCCallFunc fn = CCCallFunc.action( this, "hideAnimationCompleted" );
    	CCSequence seq = CCSequence.actions( move, fn );
    	runAction( seq );
    	
    }
    
    public void hideAnimationCompleted( ) {
    	// Cleanup also stops the repeating wiggle and any other actions still running on the
    	// sprite.
    	removeFromParentAndCleanup( true );
    }
    



}
