/*
 * A popup asking the player to share a message on Facebook, which switches between a question
 * view, a busy view and an error view. The constructor stores the content and subscribes to the
 * controller's OK and FAIL notifications. readyForContentInRect builds labels, a shaking logo and
 * four buttons, showing only Share and No at first. Share hides the question, shows the busy label
 * and Cancel, and queues the post; the notifications then either close the popup with an OK result
 * or show the error with Close. Every exit path reports its outcome string to the target by
 * calling the method named by selector through reflection.
 */
package com.evvezo.notg;

import java.lang.reflect.Method;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class ARFacebookDialogue extends ARBasePopup {

    public static String gFacebookDlgStatusOk = "FB_DLG_OK";
    public static String gFacebookDlgStatusFail = "FB_DLG_FAIL";
    public static String gFacebookDlgStatusCancel = "FB_DLG_CANCEL";

    // Constants
    public static String AR_DLG_TITLE_FNT_NAME = "FEASFBRG.TTF";
    public static Integer AR_DLG_TITLE_FNT_SIZE = 32;
    public static Integer AR_DLG_TITLE_HEIGHT = 40;
    public static Integer AR_DLG_FOOTER_HEIGHT = 45;

    public static String AR_DLG_BODY_FNT_NAME = "FEASFBRG.TTF";
    public static Integer AR_DLG_BODY_FNT_SIZE = 20;

    public static Integer AR_DLG_MARGIN = 10;


    private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	private String fbMessage;
	
	public String getFbMessage() {
		return fbMessage;
	}

	public void setFbMessage(String fbMessage) {
		this.fbMessage = fbMessage;
	}

	private String fbPicture;

	public String getFbPicture() {
		return fbPicture;
	}

	public void setFbPicture(String fbPicture) {
		this.fbPicture = fbPicture;
	}

	private Object target;
	private String selector;
	
	/**
	 * Starts true and is set false by readyForContentInRect when any label, sprite or button can't
	 * be created.
	 */
	boolean initStatus;
	
	private CCLabel lblTitle;
	private CCLabel lblBody;
	private CCLabel lblBusy;
	private CCLabel lblError;

	private CCMenu menu;
	private ARMenuButton btnYes;
	private ARMenuButton btnNo;
	private ARMenuButton btnCancel;
	private ARMenuButton btnClose;
	
	private CGRect mainRect;
    private ArLogging log = new ArLogging();

    /**
     * True only while a post started by postToFB is waiting for its outcome; the notification
     * handlers ignore anything that arrives while it is false.
     */
    boolean fbActive;
    
	public ARFacebookDialogue(String ititle, String itext, String ifbMessage, String ifbPicture, Object itarget, String iselector) {
		super();
		
		title = ititle;
		text = itext;
		fbMessage = ifbMessage;
		fbPicture = ifbPicture;
		target = itarget;
		selector = iselector;
		initStatus = true;
		
	    arrangeBackgroundSprites(true);

	    // Observers are registered only if initStatus is still true after
	    // arrangeBackgroundSprites; the handler names are strings, so renaming those methods
	    // breaks the subscription without any compile error.
	    if (initStatus) {
    	    ARNotificationCenter.getInstance().addObserver(ARFaceBookController.gFbStatusOk, this, "onFacebookOk");
    	    ARNotificationCenter.getInstance().addObserver(ARFaceBookController.gFbStatusFail, this, "onFacebookFailed");
	    }
	}
	
	@Override
	public CGSize measureBody(CGSize recomendedSize) {
	    String fontName = "resources/Fonts/" + AR_DLG_BODY_FNT_NAME;
	    CGSize res = sizeForText(text, recomendedSize.width, fontName, AR_DLG_BODY_FNT_SIZE);
	    
		// Room for the title, the footer and two margins is added to the measured text, e.g. text
		// 60 high gives 60 + 40 + 45 + 20 = 165.
		res.height += AR_DLG_TITLE_HEIGHT + AR_DLG_FOOTER_HEIGHT; 
		res.height += AR_DLG_MARGIN * 2;
	    
		return res;
	}

	@Override
	public void readyForContentInRect(CGRect bodyRect) {
	    String fontName = "resources/Fonts/" + AR_DLG_TITLE_FNT_NAME;
	    CGSize lblTitleSize = CGSize.make(bodyRect.size.width,  bodyRect.size.height);
	    lblTitleSize.height = AR_DLG_TITLE_FNT_SIZE;
	    
	    lblTitle = CCLabel.makeLabel(title, lblTitleSize, CCLabel.TextAlignment.CENTER, fontName, AR_DLG_TITLE_FNT_SIZE);
		if (lblTitle == null) {
			initStatus = false;
			return;
		}
		
		CGPoint lblPos = CGPoint.make(bodyRect.origin.x, bodyRect.origin.y);
		// TITLE_HEIGHT/2 is integer division (20), so the title is centred 20 below the top edge;
		// for a body rect at (0,0) sized 300x200 it lands at (150,180).
		lblPos.y += (int)(bodyRect.size.height - AR_DLG_TITLE_HEIGHT/ 2);
		lblPos.x += (int) (bodyRect.size.width/ 2); 
		
	    
	    lblTitle.setPosition(lblPos);
		addChild (lblTitle);
		
		// Add Facebook logo with shake effect
		CCSprite logo = CCSprite.sprite("resources/Screens/logo_fb.png");
		if (logo == null) {
			initStatus = false;
			return;
		}

		lblPos.y = bodyRect.origin.y + bodyRect.size.height;
		// The logo goes on the top edge at seven eighths of the width, e.g. x 262 for a width of
		// 300.
		lblPos.x = bodyRect.origin.x + (int) (bodyRect.size.width * 3.5/4);
		logo.setPosition(lblPos);
	    addChild(logo);

	    // Action shake
	    CCRotateBy rotate1 = CCRotateBy.action(0.1f, -10f);
	    CCRotateBy rotate2 = CCRotateBy.action(0.1f, 20f);
	    CCRotateBy rotate3 = CCRotateBy.action(0.1f, -20f);
	    CCRotateBy rotate4 = CCRotateBy.action(0.1f, 20f);
	    CCRotateBy rotate5 = CCRotateBy.action(0.1f, -10f);
	    CCIntervalAction delay = CCSequence.action(5.0f);
	    // The five rotations sum to zero, so each pass of the repeated sequence ends with the logo
	    // back at its starting angle.
	    CCSequence seq = CCSequence.actions(rotate1, rotate2, rotate3, rotate4, rotate5, delay);
        CCRepeatForever action = CCRepeatForever.action(seq); 
        
        logo.runAction(action);  

	    // Body label
	    fontName = "resources/Fonts/" + AR_DLG_BODY_FNT_NAME;
	    CGRect lblRect = CGRect.make(bodyRect);
	    // The body label gets the height left after title, footer and margins and is centred in
	    // that band; with a height of 200 it is 95 tall and its centre y is 45 + 10 + 47 = 102.
	    lblRect.size.height -= AR_DLG_TITLE_HEIGHT + AR_DLG_FOOTER_HEIGHT;
	    lblRect.size.height -= AR_DLG_MARGIN * 2;
		lblRect.origin.y += (int)(AR_DLG_FOOTER_HEIGHT + AR_DLG_MARGIN + lblRect.size.height/ 2);
		lblRect.origin.x += (int)(bodyRect.size.width/ 2); 
	    lblBody = CCLabel.makeLabel(text, lblRect.size, CCLabel.TextAlignment.CENTER, fontName, AR_DLG_BODY_FNT_SIZE);
		if (lblBody == null) {
			initStatus = false;
			return;
		}
		
	    lblBody.setPosition(lblRect.origin);
		addChild (lblBody);
	    
	
	    // Busy label
	    String gBusyStr = "Facebooking, please wait...";
	    lblRect.size = sizeForText(gBusyStr, bodyRect.size.width, fontName, AR_DLG_BODY_FNT_SIZE);	    

	    lblBusy = CCLabel.makeLabel(gBusyStr, lblRect.size, CCLabel.TextAlignment.CENTER, fontName, AR_DLG_BODY_FNT_SIZE);
		if (lblBusy == null) {
			initStatus = false;
			return;
		}
		
	    // The busy and error labels reuse the body label's centre, so they take its place when
	    // made visible.
	    lblBusy.setPosition(lblRect.origin);
	    lblBusy.setVisible(false);
		addChild (lblBusy);

	    
	    // Error label
	    String gErrorStr = "Oops, can't connect Facebook...";
	    lblRect.size = sizeForText(gErrorStr, bodyRect.size.width, fontName, AR_DLG_BODY_FNT_SIZE);	    
	    
	    lblError = CCLabel.makeLabel(gErrorStr, lblRect.size, CCLabel.TextAlignment.CENTER, fontName, AR_DLG_BODY_FNT_SIZE);
		if (lblError == null) {
			initStatus = false;
			return;
		}
		
	    lblError.setPosition(lblRect.origin);
	    lblError.setVisible(false);
		addChild (lblError);
		
		// Selectors are looked up by name, so postToFB, cancelPopup and closeOnFail must keep
		// these names and their single Object parameter.
		btnYes = ARMenuButton.bigButtonWithLightTitle("Share", this, "postToFB");
		btnNo = ARMenuButton.bigButtonWithLightTitle("No, thanks", this, "cancelPopup");
		btnCancel = ARMenuButton.bigButtonWithLightTitle("Cancel", this, "cancelPopup");
		btnClose = ARMenuButton.bigButtonWithLightTitle("Close", this, "closeOnFail");
		
		if (btnNo == null || btnYes == null || btnCancel == null || btnClose == null) {
			initStatus = false;
			return;
		}

		menu = CCMenu.menu(btnYes, btnNo, btnCancel, btnClose);
		menu.setPosition(CGPoint.ccp(0, 0));
		
		float gapWidth = bodyRect.size.width;
		// Splits the free width into three equal gaps: left of Yes, between the buttons, and right
		// of No. With width 300 and both buttons 90 wide the gap is 40, putting Yes at x 85 and No
		// at x 215.
		gapWidth = (gapWidth - (btnYes.getContentSize().width + btnNo.getContentSize().width)) / 3;
		
		CGPoint pos = CGPoint.make(bodyRect.origin.x, bodyRect.origin.y);

		pos.x += (int)gapWidth + btnYes.getContentSize().width/2;
		pos.y += AR_DLG_FOOTER_HEIGHT / 2;
		
		btnYes.setPosition(pos);
		
		pos.x = bodyRect.origin.x;
		pos.x += btnYes.getContentSize().width + gapWidth + gapWidth;
		pos.x += btnNo.getContentSize().width/2;
		pos.x = (int) pos.x;
		
		btnNo.setPosition(pos);

		// Cancel and Close share the centre slot and start hidden; postToFB and onFacebookFailed
		// swap which one is shown.
		pos.x = (int) (bodyRect.origin.x + bodyRect.size.width / 2);
		
		btnCancel.setPosition(pos);
		btnCancel.setVisible(false);

		btnClose.setPosition(pos);
		btnClose.setVisible(false);
		
		// Touch stays off for one second after the popup is built, then the CCCallFunc calls
		// enableMenuTouch by name.
		menu.setIsTouchEnabled(false);
		
		// schedule callfunc for enabling menu touch
	    CCDelayTime delay2 = CCDelayTime.action(1.0f);
	    CCCallFunc fn = CCCallFunc.action(this, "enableMenuTouch");
	    CCSequence seq2 = CCSequence.actions(delay2, fn);
        
	    menu.runAction(seq2);
	    
	    addChild(menu);
	}

	
	public void enableMenuTouch() {
		menu.setIsTouchEnabled(true);
	}

	public void disableMenuTouch() {
		menu.setIsTouchEnabled(false);
	}

	
	/******** Facebook notifications ********/

	// Invoked when requested post failed 
	public void onFacebookFailed() {
		if (fbActive) {
			fbActive = false;
			lblBusy.setVisible(false);
			lblError.setVisible(true);
			btnCancel.setVisible(false);
			btnClose.setVisible(true);
			shake();
		}
	}

	// Invoked when requested post succeeded 
	public void onFacebookOk() {
		if (fbActive) {
			fbActive = false;
			disableMenuTouch();

			// Unsubscribe before closing so no further status notification reaches this popup.
			ARNotificationCenter.getInstance().removeObserver(this);
			close();
			
			if (target != null) {
	            try {
	            	Class clazz = target.getClass();
	                // getDeclaredMethod finds only a method declared on the target's own class
	                // that takes one String; any lookup or invocation failure is logged and the
	                // popup stays closed.
	                Method method = clazz.getDeclaredMethod(selector, String.class);
	                method.invoke(target, gFacebookDlgStatusOk);
	            } 
	            catch (Exception e) {
	                log.error("Fail to call" + selector + " method", e);
	            }
			}
		}
	}
	
	/******** Button select handlers ********/
	
	public void closeOnFail(final Object sender) {
		disableMenuTouch();
		fbActive = false;
		ARNotificationCenter.getInstance().removeObserver(this);
		close();
		if (target != null) {
            try {
            	Class clazz = target.getClass();
                Method method = clazz.getDeclaredMethod(selector, String.class);
                method.invoke(target, gFacebookDlgStatusFail);
            } 
            catch (Exception e) {
                log.error("Fail to call" + selector + " method", e);
            }
		}
    }

    public void cancelPopup(final Object sender) {
    	// Clearing fbActive also covers Cancel pressed during a post, so a late OK or FAIL
    	// notification is ignored.
    	fbActive = false;
    	ARNotificationCenter.getInstance().removeObserver(this);
    	close();
		if (target != null) {
            try {
            	Class clazz = target.getClass();
                Method method = clazz.getDeclaredMethod(selector, String.class);
                method.invoke(target, gFacebookDlgStatusCancel);
            } 
            catch (Exception e) {
                log.error("Fail to call" + selector + " method", e);
            }
		}
    }

    public void postToFB(final Object sender) {
		lblTitle.setVisible(false);
    	lblBody.setVisible(false);
    	lblBusy.setVisible(true);
		
		btnCancel.setVisible(true);
		btnYes.setVisible(false);
		btnNo.setVisible(false);
		
		// Set before queuing the post so the notification handlers accept the result it produces.
		fbActive = true;
	    // The controller call is queued on Types.handler rather than made directly; any exception
	    // it throws is only logged.
	    Types.handler.post(new Runnable() {
	        @Override
	        public void run() {
	            try {
	            	ARFaceBookController.getInstance().postToWall(fbMessage, fbPicture);
	            } 
	            catch (Exception e) {
	                log.error("Invoking startLevel method exception: ", e);
	            }
	        }
	    });

    	shake();
    }
}
