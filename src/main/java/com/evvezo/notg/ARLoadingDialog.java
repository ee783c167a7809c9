/*
 * Builds a loading scene with a background, a loading sprite and optional wrapped, centered text,
 * all laid out in design coordinates on a holder layer scaled to the window. Callers create it
 * with initDialogWithIntroText and call showTapToContinue once loading is done. That call swaps
 * the loading sprite for a pulsing "Tap To Continue" label and registers the scene for touches.
 * The first touch end unregisters it, asks the game controller to start the level and removes the
 * scene from its parent, so touches are only handled between those two points.
 */
package com.evvezo.notg;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.protocols.CCTouchDelegateProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class ARLoadingDialog extends CCScene implements
		CCTouchDelegateProtocol {

	/**
	 * Created at field initialization so the constructor can use it; all content except the tap
	 * label is added here.
	 */
	private CCLayer holderLayer = CCLayer.node();

	/**
	 * Stays null when the constructor text is null or the label could not be made.
	 */
	private CCLabel textLabel;

	// font size for title text
	public static final int AR_DLG_TITLE_FNT_SIZE = 32;

	// margin around a cell
	public static final int AR_DLG_MARGIN = 10;

	// font size for text text
	public static final int AR_DLG_TEXT_FNT_SIZE = 18;

	// font name for title, OK button
	public static final String AR_DLG_TITLE_FNT_NAME = "FEASFBRG.TTF";

	public CCLabel getTextLabel() {
		return textLabel;
	}

	public void setTextLabel(CCLabel textLabel) {
		this.textLabel = textLabel;
	}

	public CCSprite getLoadingSprite() {
		return loadingSprite;
	}

	public void setLoadingSprite(CCSprite loadingSprite) {
		this.loadingSprite = loadingSprite;
	}

	/**
	 * showTapToContinue removes whatever sprite this holds, so it must be non-null by then.
	 */
	private CCSprite loadingSprite;

	/**
	 * Private; instances come only from initDialogWithIntroText.
	 */
	private ARLoadingDialog(String text) {

		// layout is designed for 480x320 and scaled to the actual screen
		holderLayer.setPosition(CGPoint.zero());
		holderLayer.setAnchorPoint(CGPoint.zero());
		holderLayer.setContentSize(CGSize.make(Types.SCREEN_SIZE_WIDTH, Types.SCREEN_SIZE_HEIGHT));
		CGSize scrSize = CCDirector.sharedDirector().winSize();
		// Scale is window size over design size per axis, e.g. a window twice the design size in
		// both directions gives scale 2 on X and Y.
		holderLayer
				.setScaleX(scrSize.width / Types.SCREEN_SIZE_WIDTH);
		holderLayer.setScaleY(scrSize.height / Types.SCREEN_SIZE_HEIGHT);
		addChild(holderLayer);

		String fileName = "resources/Screens/dlg_loading2.png";
		CCSprite bg = CCSprite.sprite(fileName);
		bg
				.setPosition(CGPoint.ccp(Types.SCREEN_SIZE_WIDTH / 2,
						Types.SCREEN_SIZE_HEIGHT / 2));
		holderLayer.addChild(bg);

		setLoadingSprite(CCSprite.sprite("resources/Screens/title_loading.png"));
		// Centered horizontally and a quarter of the design height up from the bottom.
		CGPoint loadingPos = CGPoint.make(Types.SCREEN_SIZE_WIDTH / 2,
				Types.SCREEN_SIZE_HEIGHT * 1 / 4);
		getLoadingSprite().setPosition(loadingPos);
		holderLayer.addChild(getLoadingSprite());

		if (text != null) {
			// adjust the size
			String fontName = "resources/Fonts/FEASFBRG.TTF";
			// Wrap width leaves AR_DLG_MARGIN on each side, so with margin 10 it is the design
			// width minus 20.
			float textWidth = Types.SCREEN_SIZE_WIDTH - 2 * AR_DLG_MARGIN;
			// The measured box is passed to the label so the text wraps at textWidth and is
			// centered inside that box.
			CGSize dim = CCTexture2D.measureText(text, fontName,
					AR_DLG_TEXT_FNT_SIZE, textWidth);
			textLabel = CCLabel.makeLabel(text, dim, CCLabel.TextAlignment.CENTER,
					fontName, AR_DLG_TEXT_FNT_SIZE);

			if (textLabel != null) {
				// With a lower-left anchor the position is the label's corner, so x and y below
				// are half the leftover space.
				textLabel.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));

				{
					// For example, a holder width of 480 and a label width of 300 gives x = 90.
					float x = (holderLayer.getContentSize().width - textLabel
							.getContentSize().width) / 2.0f;
					float y = (holderLayer.getContentSize().height - textLabel
							.getContentSize().height) / 2.0f;
					textLabel.setPosition(CGPoint.make(x, y));
				}
				holderLayer.addChild(textLabel);
			}
		}
	}

	public static ARLoadingDialog initDialogWithIntroText(String text) {
		return new ARLoadingDialog(text);
	}

	public void showTapToContinue() {

		// remove loading sprite
		loadingSprite.removeFromParentAndCleanup(true);

		// add "tap to continue" text
		String fontName = "resources/Fonts/FEASFBRG.TTF";
		CCLabel continueLbl = CCLabel.makeLabel("Tap To Continue",
				fontName, AR_DLG_TITLE_FNT_SIZE);

		if (continueLbl != null) {

			// Positioned from the scene's own content size and added to the scene, not
			// holderLayer, so the holder's scaling does not apply to it.
			CGPoint continuePos = CGPoint.make(getContentSize().width / 2.0f,
					getContentSize().height * 1.0f / 4.0f);
			continueLbl.setPosition(continuePos);
			addChild(continueLbl);

			CCFadeIn fadeIn = CCFadeIn.action(1.0f);
			CCFadeOut fadeOut = CCFadeOut.action(1.0f);
			// Fade out then in over one second each, repeated forever: a two-second pulse.
			CCSequence seq = CCSequence.actions(fadeOut, fadeIn);
			CCRepeatForever action = CCRepeatForever.action(seq);

			continueLbl.runAction(action);
		}

		// Subscribed last, so taps only count once the label is showing.
		subscribeForTouches();
	}

	// measures a single line of text with the given font
	private CGSize sizeForText(String text, float width, String fontName,
			float fontSize) {

		// The typeface is loaded from the assets on every call.
		Typeface typeface = Typeface.createFromAsset(CCDirector
				.sharedDirector().getContext().getAssets(), fontName);
		Paint textPaint = new Paint();
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(fontSize);
		textPaint.setAntiAlias(true);

		int mTextWidth;
		int mTextHeight;

		// Android reports ascent as negative, hence the negation; e.g. ascent -14.2 and descent
		// 3.6 give 15 + 4 = 19.
		mTextHeight = (int) Math.ceil(-textPaint.ascent())
				+ (int) Math.ceil(textPaint.descent());

		// Measures one unwrapped line.
		mTextWidth = (int) Math.ceil(textPaint.measureText(text));

		return CGSize.make(mTextWidth, mTextHeight);

	}

	// Touch Events
	// --------------------------------------------------------------------------

	private void subscribeForTouches() {
		// Registers with priority 0.
		CCTouchDispatcher.sharedDispatcher().addDelegate(this, 0);
	}

	private void unsubscribeFromTouches() {
		CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event) {

		// Unregistered first so no further touches reach a scene that is about to be removed.
		unsubscribeFromTouches();

		ARGameController.gameController().requestStartLevel();

		// Removes this scene from its parent and cleans up its actions.
		removeFromParentAndCleanup(true);
		return false;
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		// Only touch end is acted on; the other phases return false.
		return false;
	}

	@Override
	public boolean ccTouchesMoved(MotionEvent event) {
		return false;
	}

	@Override
	public boolean ccTouchesCancelled(MotionEvent event) {
		return false;
	}

}
