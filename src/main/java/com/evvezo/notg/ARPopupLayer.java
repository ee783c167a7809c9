/*
 * Shows one image centred on the screen, blinks it, then removes the layer. The layer must be
 * built with initWithImagePath before start is called, because start runs its actions on the
 * sprite created there.
 */
package com.evvezo.notg;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.instant.CCHide;
import org.cocos2d.actions.instant.CCShow;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class ARPopupLayer extends CCLayer {
	private CCSprite alertMessage;
	private Integer count;
	
	public CCSprite getAlertMessage() {
		return alertMessage;
	}

	public void setAlertMessage(CCSprite alertMessage) {
		this.alertMessage = alertMessage;
	}

	private ARPopupLayer() {
	}
	
	public static ARPopupLayer initWithImagePath(String imgPath) {
		ARPopupLayer popupLayer = new ARPopupLayer();
		
		popupLayer.setAlertMessage( CCSprite.sprite(imgPath) );
		popupLayer.getAlertMessage().setPosition( CGPoint.ccp( Types.SCREEN_SIZE_WIDTH/2, Types.SCREEN_SIZE_HEIGHT/2 ) );
		popupLayer.addChild( popupLayer.getAlertMessage() );
		
		return popupLayer;
	}
	
	public void blinkAnimationComplete() {
		removeFromParentAndCleanup(true);
	}
	
	public void start() {
		CCShow show = CCShow.action();
		CCHide hide = CCHide.action();
		CCIntervalAction delay = CCSequence.action( 1f );
		CCCallFunc fn = CCCallFunc.action(this, "blinkAnimationComplete");
		// Shown, hidden, shown, hidden, shown, with a one-second delay after each step, so about
		// five seconds pass before blinkAnimationComplete removes the layer from its parent with
		// cleanup.
		CCSequence seq = CCSequence.actions( show, delay, hide, delay, show, delay, hide, delay, show, delay, fn );

		alertMessage.runAction( seq );
	}
}
