/*
 * Shows a yes/no question popup and reports the user's choice to a caller-supplied object through
 * reflection. initWithTitle stores the texts and callback, then calls the inherited
 * arrangeBackgroundSprites. measureBody sizes the body from the question text plus fixed title,
 * footer and margin space. readyForContentInRect lays out the title, body label and two buttons
 * inside the given rect. The buttons ignore touches for the first second; a press disables them,
 * calls the target's selector method with gQuestionResultYes or gQuestionResultNo, and closes the
 * popup.
 */
package com.evvezo.notg;

import java.lang.reflect.Method;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class ARQuestionDialog extends ARBasePopup 
{
    public static final int AR_DLG_MARGIN = 10;
    public static final int AR_DLG_TITLE_HEIGHT = 40;
    public static final String AR_DLG_TITLE_FNT_NAME = "FEASFBRG.TTF";
    public static final int AR_DLG_TITLE_FNT_SIZE = 32;
    public static final String AR_DLG_BODY_FNT_NAME = "FEASFBRG.TTF";
    public static final int AR_DLG_BODY_FNT_SIZE = 20;
    public static final int AR_DLG_FOOTER_HEIGHT = 45;
    
    private String title;
    
    private String text;
    
    private Object target;
    
    /**
     * Names a method declared on the target's own class that takes one String. It is looked up
     * again on each button press.
     */
    private String selector;
    
    private String yesTitle;
    
    private String noTitle;
    
    /**
     * Set true before layout. readyForContentInRect sets it false when a label or button cannot be
     * created.
     */
    private boolean initStatus;
    
    public static final String gQuestionResultYes = "QRES_YES";
    
    public static final String gQuestionResultNo = "QRES_NO";
    
    private CCMenu menu;
    
    private ARQuestionDialog() {
    }
    
    private ArLogging log = new ArLogging();
    
    /**
     * Returns null only if initStatus is false after arrangeBackgroundSprites. That catches a
     * failed layout only if readyForContentInRect runs inside that call.
     */
    public static ARQuestionDialog initWithTitle(String title, String text, String yesCaption, String noCaption, Object target, String selector)
    {
        ARQuestionDialog questionDialog = new ARQuestionDialog();
        
        boolean status = false;
        
        questionDialog.title = title;
        questionDialog.text = text;
        questionDialog.yesTitle = yesCaption;
        questionDialog.noTitle = noCaption;
        questionDialog.target = target;
        questionDialog.selector = selector;
        
        questionDialog.initStatus = true;
        
        questionDialog.arrangeBackgroundSprites(true); 
        
        if( questionDialog.initStatus == true )
        {
            status = true;
        }
        
        return !status ? null : questionDialog;
    }

    /**
     * Adds 40 + 45 + 2 × 10 = 105 to the measured text height, for title, footer and margins. For
     * example, text measured as 300 × 60 becomes 300 × 165.
     */
    @Override
    public CGSize measureBody(CGSize recomendedSize) 
    {
        String fontName = "resources/Fonts/" + AR_DLG_BODY_FNT_NAME;

        CGSize res;
        res = sizeForText(text, recomendedSize.width, fontName, AR_DLG_BODY_FNT_SIZE);
        
        res.height += AR_DLG_TITLE_HEIGHT + AR_DLG_FOOTER_HEIGHT;
        res.height += AR_DLG_MARGIN * 2;
        
        return res;
    }

    @Override
    public void readyForContentInRect(CGRect bodyRect) 
    {
        String intFontName = "resources/Fonts/" + AR_DLG_TITLE_FNT_NAME;
        
        CGSize lblTitleSize = CGSize.make(bodyRect.size.width, bodyRect.size.height);
        lblTitleSize.height = AR_DLG_TITLE_FNT_SIZE;
        
        CCLabel lblTitle = CCLabel.makeLabel(title, lblTitleSize, CCLabel.TextAlignment.CENTER, intFontName, AR_DLG_TITLE_FNT_SIZE);
        
        if( lblTitle == null )
        {
            initStatus = false;
        }
        else
        {
            CGPoint lblPos = CGPoint.make(bodyRect.origin.x, bodyRect.origin.y);
                    
            // Places the title 20 below the body's top edge, centred horizontally.
            lblPos.y += (int)(bodyRect.size.height - AR_DLG_MARGIN * 2);
            
            lblPos.x += (int)(bodyRect.size.width / 2.f);
            
            lblTitle.setPosition(lblPos);
            addChild(lblTitle);

            intFontName = "resources/Fonts/" + AR_DLG_BODY_FNT_NAME;
            
            CGRect lblRect = CGRect.make(bodyRect);
            
            // For a 400 × 200 body at the origin, the text area is 200 − 105 = 95 high. Its centre
            // is at y = 55 + 47.5, truncated to 102, and x = 200.
            lblRect.size.height -= (AR_DLG_TITLE_HEIGHT + AR_DLG_FOOTER_HEIGHT);
            lblRect.size.height -= AR_DLG_MARGIN * 2;
            
            lblRect.origin.y += (int)((AR_DLG_MARGIN + AR_DLG_FOOTER_HEIGHT) + lblRect.size.height / 2.f);
            lblRect.origin.x += (int)(bodyRect.size.width / 2.f);
            
            CCLabel lblBody = CCLabel.makeLabel(text, lblRect.size, CCLabel.TextAlignment.CENTER, intFontName, AR_DLG_BODY_FNT_SIZE);
            
            if( lblBody == null )
            {
                initStatus = false;
            }
            else
            {
                lblBody.setPosition(lblRect.origin);
                addChild(lblBody);

                {
                    ARMenuButton btnYes = ARMenuButton.bigButtonWithLightTitle(yesTitle, this, "resultYes");
                    ARMenuButton btnNo = ARMenuButton.bigButtonWithLightTitle(noTitle, this, "resultNo");

                    if( btnNo == null || btnYes == null )
                    {
                        initStatus = false;
                    }
                    else
                    {
                        menu = CCMenu.menu(btnYes, btnNo);
                        // With the menu at the origin, the button positions below are in the
                        // dialog's own coordinates, the same as bodyRect.
                        menu.setPosition(CGPoint.ccp(0, 0));

                        {
                            float gapWidth = bodyRect.size.width;

                            // Splits the free width into three equal gaps: left, between and
                            // right. With width 400 and two 100-wide buttons, gap = 200 / 3 ≈
                            // 66.7. Yes is then centred at 66 + 50 = 116 and No at 100 + 133.3 +
                            // 50, truncated to 283. Both sit 22 above the bottom, since 45 / 2
                            // uses integer division.
                            gapWidth = (gapWidth - (btnYes.getContentSize().width + btnNo.getContentSize().width)) / 3.f;

                            CGPoint pos = CGPoint.make(bodyRect.origin.x, bodyRect.origin.y);

                            pos.x += (int)gapWidth + btnYes.getContentSize().width / 2.f;
                            pos.y += AR_DLG_FOOTER_HEIGHT / 2;

                            btnYes.setPosition(pos);

                            pos.x = bodyRect.origin.x;

                            pos.x += btnYes.getContentSize().width + gapWidth + gapWidth + btnNo.getContentSize().width / 2.f;

                            pos.x = (int)pos.x;

                            btnNo.setPosition(pos);
                        }

                        // Touches stay off until the sequence calls enableMenuTouch one second
                        // later, so taps in the first second are ignored.
                        menu.setIsTouchEnabled(false);
                        
                        // wait for 1.0f
                        CCDelayTime delay = CCDelayTime.action(1.0f);
                        // The action finds the method by this name, so it must match
                        // enableMenuTouch exactly.
                        CCCallFunc fn = CCCallFunc.action(this, "enableMenuTouch");

                        CCSequence seq = CCSequence.actions(delay, fn);
                        menu.runAction(seq);
                        
                        addChild(menu);
                    }
                }
            }
        }
    }
    
    public void enableMenuTouch()
    {
        menu.setIsTouchEnabled(true);
    }
    
    /**
     * Touches are turned off first so a second tap cannot report another result before close.
     * getDeclaredMethod finds only methods declared by the target's exact class, not inherited
     * ones. Any lookup or invocation failure is logged and the dialog still closes. obj is not
     * read.
     */
    public void resultNo(Object obj)
    {
        menu.setIsTouchEnabled(false);
        
        if( target != null )
        {
            Class clazz;
            Method method;
            try
            {
                clazz = target.getClass();
                
                method = clazz.getDeclaredMethod(selector, String.class);
                
                method.invoke(target, ARQuestionDialog.gQuestionResultNo);
            }
            catch( Exception ex ) 
            {
                log.error("", ex);
            }
        }
        
        close();
    }
    
    /**
     * Works like resultNo but passes gQuestionResultYes.
     */
    public void resultYes(Object obj)
    {
        menu.setIsTouchEnabled(false);
        
        if( target != null )
        {
            Class clazz;
            Method method;
            
            try
            {
                clazz = target.getClass();
                
                method = clazz.getDeclaredMethod(selector, String.class);
                
                method.invoke(target, ARQuestionDialog.gQuestionResultYes);            
            }
            catch( Exception ex ) 
            {
                log.error("", ex);
            }
        }
        
        close();
    }
}
