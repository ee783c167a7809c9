/*
 * Draws a level's heads-up display: a toolbar at the top of the screen with a house health bar, a
 * remaining-count label and an options button, and below it a sliding panel of nine inventory
 * cells that hold construction items with counts. A touch that starts on a filled cell becomes a
 * drag once it moves more than 10 points. While dragging, an icon follows the finger over the HUD
 * and a preview primitive follows it over the map; ending the touch either places the primitive
 * through the level controller or animates the icon back. Cell state is kept in parallel arrays
 * indexed by cell, and every move, compaction or reorder shifts all of them together. Items that
 * arrive when no cell is free wait in a pending map and are added one at a time whenever a cell
 * empties, and primitives tagged "Corners" get straight or corner animations from their same-type
 * neighbours.
 */
package com.evvezo.notg;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.instant.CCHide;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.protocols.CCTouchDelegateProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

/**
 * Registered with the shared touch dispatcher as a targeted, swallowing delegate by touchEnable.
 * ccTouchesBegan returns true only when a filled cell is hit, so only those touches reach the
 * moved and ended callbacks.
 */
public class ARGameHUDLayer extends CCNode implements CCTouchDelegateProtocol
{
	private CCSprite layerContainer;
	private CCSprite houseHpBar;
	private CCMenu menu;
	private CCLabel comboLabel;
	private CCLabel gummyToKillLabel;
	private Integer monsters;
	private ARGameLevelController levelCtrl;
	private ArLogging log = new ArLogging();

	// Slider shit

	public static final Integer AR_CELLS_PER_ROW = 3;
	/**
	 * When closed, the slider's bottom-left corner sits this many points below the toolbar's
	 * bottom-left corner. Both sprites are anchored at (0,0). When open, the slider moves down so
	 * that its top edge lines up with the toolbar's top edge.
	 */
	public static final Integer AR_SLIDER_BUTTON_HEIGHT = 14;
	/**
	 * Upper limit on a cell counter applied by addConstruction, both for new cells and for
	 * additions to existing ones. For example, 95 already in a cell plus 10 more gives 99, not
	 * 105.
	 */
	public static final Integer AR_MAX_COSTRUCTION_COUNT = 99;
	private CCSprite sliderContainer;
	/**
	 * The five arrays below are indexed by cell number 0..8 and must stay in step. A counter of 0
	 * marks an empty cell, and the constructor zero-fills the counters so they are never null at
	 * start.
	 */
	private ARPrimitiveProfile[] cellProfiles;
	private ARObjectAnimation[] cellSpriteAnimations;
	private Integer[] cellObjectsCounters;
	private CCLabel[] cellCounterLabels;
	private CCSprite[] cellIcons;
	/**
	 * Nine cells in three rows of AR_CELLS_PER_ROW. While the slider is closed, ccTouchesBegan
	 * only looks at cells 0 to 2.
	 */
	public static final Integer AR_HUD_CELL_NUMBER = 9;
	private boolean isSliderOpened;
	private double soundFXnextTime;
	/**
	 * True only around the hideAdditionalCells call in optionsButtonToched. It stops
	 * openCloseSliderBar from re-enabling and resuming the level just before the options dialog
	 * suspends it again.
	 */
	private boolean isOptionsButtonTouched;
	// Defines for cell highlighting
	public static final int AR_DIR_UP_LEFT=1;
	public static final int  AR_DIR_UP_RIGHT=2;
	public static final int  AR_DIR_DOWN_RIGHT=4;
	public static final int  AR_DIR_DOWN_LEFT=8;

	/**
	 * Primitive directions passed to playAnimation by updatePrimAnimation. Each corner mask plays
	 * with one of these; for example, AR_CORNER_DIR_UP plays "Idle+CORNER" with
	 * AR_CORNER_ANIM_DOWN.
	 */
	public static final int AR_CORNER_ANIM_UP = ARGamePrimitive.AR_EN_OBJECTDIR_DNRIGHT;
	public static final int AR_CORNER_ANIM_DOWN = ARGamePrimitive.AR_EN_OBJECTDIR_UPLEFT;
	public static final int AR_CORNER_ANIM_LEFT = ARGamePrimitive.AR_EN_OBJECTDIR_UPRIGHT;
	public static final int AR_CORNER_ANIM_RIGHT = ARGamePrimitive.AR_EN_OBJECTDIR_DNLEFT;
	public static final int AR_CORNER_ANIM_UPLEFT = ARGamePrimitive.AR_EN_OBJECTDIR_UPLEFT;
	public static final int AR_CORNER_ANIM_UPRIGHT = ARGamePrimitive.AR_EN_OBJECTDIR_UPRIGHT;

	/**
	 * Combined link masks. UP is 1|2=3, DOWN is 8|4=12, LEFT is 1|8=9 and RIGHT is 2|4=6; these
	 * four are corners with two adjacent sides. UPLEFT is 1|4=5, meaning both y-axis sides, and
	 * UPRIGHT is 2|8=10, meaning both x-axis sides; these two describe straight pieces.
	 */
	public static final int AR_CORNER_DIR_UP = (AR_DIR_UP_LEFT | AR_DIR_UP_RIGHT);
	public static final int AR_CORNER_DIR_DOWN = (AR_DIR_DOWN_LEFT | AR_DIR_DOWN_RIGHT);
	public static final int AR_CORNER_DIR_LEFT = (AR_DIR_UP_LEFT | AR_DIR_DOWN_LEFT);
	public static final int AR_CORNER_DIR_RIGHT = (AR_DIR_UP_RIGHT | AR_DIR_DOWN_RIGHT);
	public static final int AR_CORNER_DIR_UPLEFT = (AR_DIR_UP_LEFT | AR_DIR_DOWN_RIGHT);
	public static final int AR_CORNER_DIR_UPRIGHT = (AR_DIR_UP_RIGHT | AR_DIR_DOWN_LEFT);

	/**
	 * Rebuilt by every constructor call. The rects are in slider coordinates with y measured down
	 * from the slider's top, so each user flips y with the slider height before placing a node or
	 * hit-testing.
	 */
	static CGRect[] gCellHolderRects;
	static CGRect[] gCellLabelRects;

	/**
	 * Cell picked by the last ccTouchesBegan. It is read by ccTouchesMoved, ccTouchesEnded,
	 * cancelDrag and dropDragPrimAtMapPos, and it keeps its value after the touch ends.
	 */
	private Integer dragCellIdx=0;
	/**
	 * Last drag point in slider space after correctPos. cancelDrag starts the return animation
	 * from here when the drag icon is hidden over the map.
	 */
	CGPoint dragPosition;
	private CGPoint dragStartPoint;
	private boolean dragStarted;
	private CCSprite dragSprite;
	private ARGamePrimitive dragPrimitive;
	/**
	 * Non-null while a cell touch is in progress, which makes ccTouchesBegan ignore further
	 * touches. It is cleared at touch end and in touchDisable.
	 */
	MotionEvent dragTouch;
	/**
	 * Maps an object name to an Integer count for items that found no free cell.
	 * updateConstruction adds to it, and checkForPendingConstructions takes out one entry each
	 * time a cell empties.
	 */
	private HashMap pendingConstructions;


	/**
	 * Toggle area for opening and closing the slider, in the same flipped slider coordinates as
	 * the cells, which span y 8 to 148. The hit area in ccTouchesBegan reaches 15 points past the
	 * slider's height, so this strip can be touched.
	 */
	public static CGRect gShowAdditionalCellsBtnRect = CGRect.make(CGPoint.ccp(0, 145), CGSize.make(150, 35));

	/**
	 * Only OPT_DLG_BACK gives the HUD its touch back and resumes the level; restart and main menu
	 * leave both off, as the scene is torn down.
	 */
	public void optionsDlgClosedWithStatus(String status)
	{
		// Any status other than the three handled here does nothing. In that case HUD touch and
		// the level stay suspended.
		if (status.equals("OPT_DLG_RESTART"))
		{
			ARGameController.gameController().requestRestartLevel();
		}
		else if (status.equals("OPT_DLG_BACK"))
		{
			touchEnable();
			levelCtrl.resumeLevel();
			levelCtrl.enableTouch();
		}

		else if (status.equals("OPT_DLG_MENU"))
			ARGameController.gameController().requestGoToMainMenu();
	}

	public void optionsButtonToched(Object btnSender)
	{
		// touchDisable switches this flag off, so the button is ignored while the options dialog
		// is open.
		if (menu.isTouchEnabled())
		{
			// The slider is closed first with the flag raised, so that closing it does not resume
			// the level that is suspended below.
			if (isSliderOpened)
			{
				isOptionsButtonTouched = true;
				hideAdditionalCells(0.0f);
				isOptionsButtonTouched = false;
			}

			ARSimpleAudioEngine.sharedEngine().playEffect("resources/SoundFX/button_tap.wav");

			// touchDisable also cancels any drag in progress, so no preview primitive is left on
			// the map under the dialog.
			touchDisable();
			levelCtrl.suspendLevel();
			levelCtrl.disableTouch();
			//----------------------------------------  Open options dlg here -------
			ARGameOptionsDialogue inGameOptionsDialog = ARGameOptionsDialogue.initOptionsInGame(true, this, "optionsDlgClosedWithStatus");
			// The dialog reports back through optionsDlgClosedWithStatus, which is named as a
			// string callback.
			addChild(inGameOptionsDialog);
		}
	}

	private void openCloseSliderBar(boolean open)
	{
		// Asking for the state the slider is already in does nothing, so repeated close requests
		// are harmless.
		if (isSliderOpened != open)
		{
			CGPoint newPosition;

			if (open)
			{
				// While the slider is open, the level is suspended and map touches are off. Only
				// the closing branch turns them back on.
				levelCtrl.disableTouch();
				levelCtrl.suspendLevel();

				isSliderOpened = true;
				newPosition = CGPoint.ccp(0, layerContainer.getPosition().y + layerContainer.getContentSize().height - sliderContainer.getContentSize().height);

				// Auto-close after 5 seconds. The close branch unschedules it, so at most one such
				// callback fires for each opening.
				CCScheduler.sharedScheduler().schedule("hideAdditionalCells", this, 5.0f, false);
			}
			else
			{
				if (!isOptionsButtonTouched)
				{
					levelCtrl.enableTouch();
					levelCtrl.resumeLevel();
				}

				newPosition = CGPoint.ccp(0, layerContainer.getPosition().y - AR_SLIDER_BUTTON_HEIGHT);
				isSliderOpened = false;

				CCScheduler.sharedScheduler().unschedule("hideAdditionalCells", this);
			}

			CCMoveTo moveToAct = CCMoveTo.action(0.2f, newPosition);
			// Stopping the running slide lets a reversal start from wherever the panel currently
			// is, over 0.2 seconds.
			sliderContainer.stopAllActions();
			sliderContainer.runAction(moveToAct);
		}
	}

	/**
	 * The scheduler calls this by name, passing elapsed time. The argument is not used, and
	 * optionsButtonToched calls it directly with 0.
	 */
	public void hideAdditionalCells(float dt)
	{
		openCloseSliderBar(false);
	}

	// Moves contents of "src" cell to "dst" cell(to rearrange cells - after elements consumption)
	private void moveElemFormCell(Integer src, Integer dst)
	{
		// update counters
		cellObjectsCounters[dst] = cellObjectsCounters[src];
		cellObjectsCounters[src] = 0;

		// update counter labels
		CCLabel dstLabel = cellCounterLabels[dst];
		// The destination label shows the moved count and its running pulse or fade is stopped.
		// The source label is only emptied, not hidden.
		dstLabel.setString(cellObjectsCounters[dst].toString());
		dstLabel.stopAllActions();
		//some hack to prevent numbers 'freeze' on screen
		CCLabel srcLabel = cellCounterLabels[src];
		srcLabel.setString("");

		// update primitives sprites states
		cellSpriteAnimations[dst] = cellSpriteAnimations[src];
		cellSpriteAnimations[src] = null;

		cellProfiles[dst] = cellProfiles[src];
		cellProfiles[src] = null;

		// update icon sprites and position
		cellIcons[dst] = cellIcons[src];
		cellIcons[src] = null;

		// The icon is re-centred on its new holder rect. For cell 0, at (5,100) and 48 by 48, the
		// centre is (29,124) in downward coordinates, then flipped to slider height minus 124.
		CCSprite cellIcon = cellIcons[dst];
		if (cellIcon != null)
		{
			CGRect holderRect = gCellHolderRects[dst];
			CGPoint iconPos = CGPoint.make(holderRect.origin.x, holderRect.origin.y);

			iconPos.x += holderRect.size.width/2;
			iconPos.y += holderRect.size.height/2;
			iconPos.y = sliderContainer.getContentSize().height - iconPos.y;

			cellIcon.setPosition(iconPos);
		}
	}

	/**
	 * Closes a single gap left by an emptied cell by pulling the next cell one step left at each
	 * empty position. For example, counts [0,4,2] become [4,0,2] at i=0 and then [4,2,0] at i=1.
	 */
	private void compactInventory()
	{
		// compact the inventory
		// this function moves objects to 'start' cells to avoid empty cell at start
		for (int i=0; i<AR_HUD_CELL_NUMBER-1; i++)
		{
			if (cellObjectsCounters[i] == 0 && cellObjectsCounters[i+1] != 0)
				moveElemFormCell(i+1, i);
		}
	}

	/**
	 * Rotates the given cell to index 0 and shifts cells 0 to idx-1 right by one. For idx 4 the
	 * moves are 3→4, 2→3, 1→2 and 0→1, then the saved contents go into 0. The parameter hides the
	 * field of the same name.
	 */
	private void moveToFirstCell(Integer dragCellIdx)
	{
		// Move data to temp variables
		Integer tmpCellCounter = cellObjectsCounters[dragCellIdx];
		ARObjectAnimation tmpSpriteAnimObj = cellSpriteAnimations[dragCellIdx];
		ARPrimitiveProfile tmpProfile = cellProfiles[dragCellIdx];
		CCSprite tmpSprite = cellIcons[dragCellIdx];

		// compact other elements in place of target element
		for (int i=dragCellIdx; i>0; i--)
			moveElemFormCell(i-1, i);

		// move target element to first cell
		cellObjectsCounters[0] = tmpCellCounter;
		cellSpriteAnimations[0] = tmpSpriteAnimObj;
		cellProfiles[0] = tmpProfile;
		cellIcons[0] = tmpSprite;

		CCLabel cellLabel = cellCounterLabels[0];
		tmpCellCounter = cellObjectsCounters[0];
		cellLabel.setString(tmpCellCounter.toString());

		CGRect holderRect = gCellHolderRects[0];
		CGPoint iconPos = CGPoint.make(holderRect.origin.x, holderRect.origin.y);

		iconPos.x += holderRect.size.width/2;
		iconPos.y += holderRect.size.height/2;
		iconPos.y = sliderContainer.getContentSize().height - iconPos.y;

		// The moved cell must have an icon. Callers only pass cells whose counter is positive.
		tmpSprite.setPosition(iconPos);
	}

	/**
	 * Creates all nine counter labels hidden, then fills cells from the level setup's
	 * name-to-count map in HashMap iteration order. Entries with no profile, no first skin, or no
	 * "Icon" state are skipped without using up a cell, and filling stops after nine cells.
	 */
	private void prepareConstructions()
	{
		//------------------------- Creating labels ------------------------------

		for (Integer i=0; i< AR_HUD_CELL_NUMBER; i++)
		{
			CCLabel label = CCLabel.makeLabel("8", gCellLabelRects[i].size, CCLabel.TextAlignment.RIGHT, "resources/Fonts/FEASFBRG.TTF", 18);
			label.setAnchorPoint(CGPoint.make(0, 1));
			CGPoint pos = gCellLabelRects[i].origin;
			// Flips the label's top-left corner from downward rect coordinates into slider space,
			// where y grows upward, matching the (0,1) anchor.
			pos.y = sliderContainer.getContentSize().height - pos.y;
			label.setPosition(pos);

			sliderContainer.addChild(label, 10);
			cellCounterLabels[i] = label;

			label.setVisible(false);
		}

		//------------------------- Fill menu with cells here ---------------------

		HashMap levelObjects = levelCtrl.getLevelSetup().getUserObjects();
		Integer cellNum = 0;

		Set allKeys = levelObjects.keySet();
		Iterator keyIter = allKeys.iterator();

		while (keyIter.hasNext() && cellNum < AR_HUD_CELL_NUMBER)
		{
			ARPrimitiveProfile profile = null;
			String profName = (String)keyIter.next();

			// Level-specific profiles take precedence, and global profiles are the fallback.
			if (levelCtrl.getLevelPrimProfiles() != null)
				profile = (ARPrimitiveProfile)levelCtrl.getLevelPrimProfiles().get(profName);

			if (profile == null)
				profile = (ARPrimitiveProfile)levelCtrl.getGlobalPrimProfiles().get(profName);

			if (profile == null)
				continue;

			// Only the profile's first skin is used for the icon.
			String skinName = (String)profile.getSkins().get(0);
			ARObjectSkin skin = levelCtrl.loadSkin(skinName);

			if (skin == null)
				continue;

			ArrayList animFrames = (ArrayList)skin.getStatesDict().get("Icon");
			if (animFrames == null)
				continue;

			cellProfiles[cellNum] = profile;
			// Get first icon animation
			ARObjectAnimation tmpAnimObj = (ARObjectAnimation)animFrames.get(0);
			cellSpriteAnimations[cellNum] = tmpAnimObj;
			// Get first animation from skin
			CCSprite cellIcon = new CCSprite();
			// These initial icons loop their first icon animation forever. Cells added later by
			// addConstruction show only its first frame.
			CCIntervalAction animator = CCAnimate.action(tmpAnimObj.getDuration(), tmpAnimObj.getAnimation(), false);
			CCAction repeatAnimation = CCRepeatForever.action(animator);
			cellIcon.runAction(repeatAnimation);

			// Set icon position
			CGRect holderRect = CGRect.make(gCellHolderRects[cellNum]);
			CGPoint iconPos = holderRect.origin;

			iconPos.x += holderRect.size.width/2;
			iconPos.y += holderRect.size.height/2;
			iconPos.y = sliderContainer.getContentSize().height - iconPos.y;

			cellIcon.setPosition(iconPos);
			cellIcons[cellNum] = cellIcon;

			sliderContainer.addChild(cellIcon, 5);

			// The count comes straight from the level setup, and a labelled cell is counted as
			// filled from here on.
			Integer count = (Integer)levelObjects.get(profName);
			cellObjectsCounters[cellNum] = count;

			cellCounterLabels[cellNum].setString(count.toString());
			cellCounterLabels[cellNum].setVisible(true);

			cellNum++;
		}
	}

	private void dropDragPrimAtMapPos(Types.ARPointInt mapPos)
	{
		// The current animation is saved before startPrimitive and played again after it, so the
		// placed primitive keeps the straight or corner look chosen while dragging.
		String currentAnimation = dragPrimitive.getCurrentAnimation();

		levelCtrl.startPrimitive(dragPrimitive, mapPos);
		dragPrimitive.playAnimation(currentAnimation);
		dragPrimitive = null;

		// Uses one item. updateCellLabel pulses the number and, when it reaches 0, fades the label
		// out.
		cellObjectsCounters[dragCellIdx] = cellObjectsCounters[dragCellIdx]-1;
		updateCellLabel(dragCellIdx);

		// Removes the drag sprite, which is either the copy made in ccTouchesMoved or, for the
		// last item, the cell's own icon.
		dragSprite.removeFromParentAndCleanup(true);
		dragSprite = null;

		if (cellObjectsCounters[dragCellIdx] == null || cellObjectsCounters[dragCellIdx] == 0)
		{
			cellSpriteAnimations[dragCellIdx] = null;
			cellProfiles[dragCellIdx] = null;

			// Compaction runs before pending items are added, so a waiting item goes into the
			// first zero cell after the shift.
			compactInventory();
			checkForPendingConstructions();
		}
	}

	public void cancelDrag()
	{
		// The return animation starts from the visible drag icon, or from the last drag point if
		// the icon is hidden over the map, or from (0,0) if neither applies.
		CGPoint cancelTarget = CGPoint.zero();

		if (dragSprite != null && dragSprite.getVisible())
			cancelTarget = dragSprite.getPosition();
		else if (dragPrimitive != null)
			cancelTarget = dragPosition;

		if (dragSprite != null)
		{
			// Move the dragged sprite back to its cell
			dragSprite.setVisible(true);
			dragSprite.setPosition(cancelTarget);
			CGRect holderRect = CGRect.make(gCellHolderRects[dragCellIdx]);
			CGPoint holderPoint = holderRect.origin;
			holderPoint.x += holderRect.size.width/2;
			holderPoint.y += holderRect.size.height/2;
			holderPoint.y = sliderContainer.getContentSize().height - holderPoint.y;

			CCMoveTo moveAction = CCMoveTo.action(0.2f, holderPoint);
			CCSequence moveActionSeq = null;

			// If there is more than 1 object in cell - the moving sprite is a copy and gets removed afterwards
			if (cellObjectsCounters[dragCellIdx] > 1)
			{
				CCCallFunc callFuncAction = CCCallFuncN.action(this, "removeCellSprite");
				moveActionSeq = CCSequence.actions(moveAction, callFuncAction);
			}
			// If just one - put the cell icon back to its z-order
			else
				sliderContainer.reorderChild(dragSprite, 5);

			if (moveActionSeq != null)
				dragSprite.runAction(moveActionSeq);
			else
				dragSprite.runAction(moveAction);

			dragSprite = null;
		}

		if (dragPrimitive != null)
		{
			// Takes the preview primitive off the map layer. It was never started through the
			// level controller.
			dragPrimitive.detachFromLayer();
			dragPrimitive = null;
		}

		dragStarted = false;
	}

	/**
	 * Shifts a point 20 left and 20 up so the dragged item shows above and left of the finger; for
	 * example, (100,200) becomes (80,220). The shift is applied separately in slider, map and
	 * display space.
	 */
	private CGPoint correctPos(CGPoint initialPos)
	{
		return CGPoint.make(initialPos.x - 20, initialPos.y + 20);
	}

	/**
	 * Resets scale, opacity and visibility, then pulses 1.0→1.5→1.0 over 0.4 seconds. At a count
	 * of zero it also fades for 0.3 seconds and hides the label.
	 */
	private void updateCellLabel(Integer cellIdx)
	{
		CCLabel cellLabel = cellCounterLabels[cellIdx];
		Integer count = cellObjectsCounters[cellIdx];

		cellLabel.setString(count.toString());
		cellLabel.setScale(1.0f);
		cellLabel.setVisible(true);
		cellLabel.setOpacity(255);

		CCScaleTo scaleUp = CCScaleTo.action(0.2f, 1.5f);
		CCScaleTo scaleDown = CCScaleTo.action(0.2f, 1.0f);
		CCSequence sequence;

		if (count != 0)
			sequence = CCSequence.actions(scaleUp, scaleDown);
		else
		{
			CCFadeOut fadeAction = CCFadeOut.action(0.3f);
			CCHide hideAction = CCHide.action();
			sequence = CCSequence.actions(scaleUp, scaleDown, fadeAction, hideAction);
		}

		// Stopping earlier actions keeps an older fade or hide from finishing on top of the new
		// value.
		cellLabel.stopAllActions();
		cellLabel.runAction(sequence);
	}

	public boolean ccTouchesBegan(MotionEvent event)
	{
		boolean itemTouched = false;

		if (dragTouch == null)
		{
			CGPoint touchPos = sliderContainer.convertTouchToNodeSpaceAR(event);
			// The start point is kept in unflipped slider space because ccTouchesMoved compares it
			// with unflipped touch points.
			dragStartPoint = CGPoint.make(touchPos.x, touchPos.y);
			touchPos.y = sliderContainer.getContentSize().height - touchPos.y;

			// The hit area is the slider plus 15 points past its bottom in flipped coordinates,
			// which also covers gShowAdditionalCellsBtnRect.
			CGRect controlRect = CGRect.make(0, 0, sliderContainer.getContentSize().width, sliderContainer.getContentSize().height + 15);

			if (CGRect.containsPoint(controlRect, touchPos))
			{
				// look for cell under touch
				for (Integer cellIdx=0; cellIdx<AR_HUD_CELL_NUMBER && (cellIdx<AR_CELLS_PER_ROW || isSliderOpened); cellIdx++)
				{
					controlRect = gCellHolderRects[cellIdx];
					if (CGRect.containsPoint(controlRect, touchPos))
					{
						// Touching an empty cell does not start anything and falls through to the
						// toggle-button check.
						if (cellObjectsCounters[cellIdx] != null && cellObjectsCounters[cellIdx] > 0)
						{
							dragCellIdx = cellIdx;
							dragStarted = false;
							dragTouch = event;
							itemTouched = true;
							break;
						}
					}
				}

				if (!itemTouched && CGRect.containsPoint(gShowAdditionalCellsBtnRect, touchPos))
				{
					openCloseSliderBar(!isSliderOpened);
				}
			}
			else
			{
				// A touch outside the HUD strip closes the slider and returns false, so the touch
				// is not claimed.
				openCloseSliderBar(false);
			}
		}

		return itemTouched;
	}

	public boolean ccTouchesMoved(MotionEvent event)
	{
		ARPrimitiveProfile curProfile =  cellProfiles[dragCellIdx];
		CGPoint touchLoc = sliderContainer.convertTouchToNodeSpaceAR(event);

		// Profiles tagged "ActivateOnTouch" never start a drag; they are used by a tap in
		// ccTouchesEnded.
		if (!dragStarted && !curProfile.hasTag("ActivateOnTouch"))
		{
			float dx = Math.abs(touchLoc.x - dragStartPoint.x);
			float dy = Math.abs(touchLoc.y - dragStartPoint.y);

			// Chebyshev distance: a move of (6,11) gives 11 and starts the drag, while (8,9) does
			// not.
			float dist = Math.max(dx, dy);

			if (dist > 10)
			{
				dragStarted = true;

				// Closing the slider here also resumes the level and map touches.
				if (isSliderOpened)
					openCloseSliderBar(false);

				// With several items, a new animated copy is dragged at z-order 20 and the cell
				// keeps its icon. With one item, the icon itself is raised and dragged.
				if (cellObjectsCounters[dragCellIdx] > 1)
				{
					ARObjectAnimation animObj = cellSpriteAnimations[dragCellIdx];

					dragSprite =  new CCSprite();
					CCIntervalAction animator = CCAnimate.action(animObj.getDuration(), animObj.getAnimation(), false);
					CCAction repeatAnimation = CCRepeatForever.action(animator);
					dragSprite.runAction(repeatAnimation);

					sliderContainer.addChild(dragSprite, 20);
				}
				else
				{
					// bring dragged item at the top of zOrder in sliderContainer
					dragSprite = cellIcons[dragCellIdx];
					sliderContainer.reorderChild(dragSprite, 20);
				}

				dragSprite.setPosition(touchLoc);
			}
		}

		// If Drag already started - move sprite and primitive image to appropriate position
		if (dragStarted)
		{
			touchLoc = correctPos(touchLoc);
			// Sets the field that cancelDrag uses as its start point when the icon is hidden.
			dragPosition = touchLoc;

			CGRect sceneRect = CGRect.make(0,0,0,0);
			// Origin-based rect the size of the toolbar, tested against slider-space points to
			// decide "still over the HUD".
			sceneRect.size = layerContainer.getContentSize();

			// touch point is inside HUD area - just move cell sprite and be done with it
			if (CGRect.containsPoint(sceneRect, touchLoc))
			{
				dragSprite.setVisible(true);
				dragSprite.setPosition(touchLoc);

				if (dragPrimitive != null)
					dragPrimitive.setLayerPosition(CGPoint.ccp(-1000, -1000));
			}
			else
			{
				// Touch point is outside cell area. Let's transform touch point to level coordinates, and
				// see if we need to update primitive position.

				CGPoint prim_pos = levelCtrl.getMapLayer().convertTouchToNodeSpaceAR(event);
				prim_pos = correctPos(prim_pos);
				dragSprite.setVisible(false);
				// This local map cell hides the field of the same name, which keeps holding the
				// slider-space point.
				Types.ARPointInt dragPosition = levelCtrl.layerToMapInt(prim_pos);
				// Equal to the new cell until a preview primitive exists. After that it becomes
				// the primitive's previous cell.
				Types.ARPointInt oldDragPos = dragPosition;

				if (dragPrimitive != null)
					oldDragPos = dragPrimitive.getMapPosition();

				// no dragged primitive found? lets make one
				if (dragPrimitive == null)
				{
					ARPrimitiveProfile profile = cellProfiles[dragCellIdx];
					dragPrimitive = levelCtrl.primitiveFromProfile(profile);
					dragPrimitive.playAnimation("Idle");
					dragPrimitive.setMapPosition(dragPosition);
					dragPrimitive.setLayerPosition(levelCtrl.mapToLayer(dragPosition));
				}
				// Allright. Here comes game logic checks.

				// Does focus changed?
				else
				{
					// Current focus does not equal to previous. Change drag prim position and recheck rotation
					if (dragPosition.x != dragPrimitive.getMapPosition().x || dragPosition.y != dragPrimitive.getMapPosition().y)
					{
						boolean setNormalDir = true;
						dragPrimitive.setMapPosition(dragPosition);
						dragPrimitive.setLayerPosition(levelCtrl.mapToLayer(dragPosition));
						if (dragPrimitive.hasTag("Corners"))
						{
							// Do corners check here. Allow rotation only if we have nearby linked prim and
							// we can put full size prim
							// If we do not drag rotatable primitive - just act as usual
							if (dragPosition.x >= 0 && dragPosition.y >= 0 && dragPosition.x < levelCtrl.getMapWidth() &&
								dragPosition.y < levelCtrl.getMapHeight())
							{
								if (levelCtrl.canPutProfile(dragPrimitive.getProfile(), dragPosition))
								{
									// Neighbours of the old cell are refreshed with no forced
									// side. Then the dragged piece takes a corner or straight look
									// from its new neighbours, and if that succeeds the default
									// direction below is skipped.
									updatePrim(dragPrimitive.getProfile(), oldDragPos, 0);

									if (updateDragPrimitiveCorners(dragPrimitive))
										setNormalDir = false;
									else
										setNormalDir = true;
								}
							}
						}

						if (setNormalDir)
						{
							// The default direction follows the axis of movement: a change in x
							// only gives UPLEFT, and a change in y only gives UPRIGHT. For
							// example, moving from (3,5) to (4,5) gives UPLEFT, while a diagonal
							// move keeps the current direction.
							Integer useDirection = dragPrimitive.getDirection();

							if (dragPosition.x != oldDragPos.x && dragPosition.y == oldDragPos.y)
								useDirection = ARGamePrimitive.AR_EN_OBJECTDIR_UPLEFT;
							else if (dragPosition.y != oldDragPos.y && dragPosition.x == oldDragPos.x)
								useDirection = ARGamePrimitive.AR_EN_OBJECTDIR_UPRIGHT;

							if (useDirection != dragPrimitive.getDirection())
							{
								dragPrimitive.setDirection(useDirection);
								dragPrimitive.playAnimation("Idle");
							}
						}
					}
				} // end else dragPrimitive != null

			}
		}
		return false;
	}

	public boolean ccTouchesEnded(MotionEvent event)
	{
		// No drag started, so the touch is a tap on a cell.
		if (!dragStarted)
		{
			CGPoint touchPos = sliderContainer.convertTouchToNodeSpaceAR(event);
			touchPos.y = sliderContainer.getContentSize().height - touchPos.y;
			// check for cell touch end
			boolean cellHit = false;

			// All nine cells are scanned whatever the slider state. A hit must land on the same
			// filled cell the touch began on.
			for (Integer cellIdx=0; cellIdx<AR_HUD_CELL_NUMBER; cellIdx++)
			{
				CGRect controlRect = gCellHolderRects[cellIdx];

				if (CGRect.containsPoint(controlRect, touchPos))
				{
					if (cellObjectsCounters[cellIdx] > 0 && dragCellIdx == cellIdx)
					{
						cellHit = true;
						break;
					}
				}
			}

			ARPrimitiveProfile curProfile =  cellProfiles[dragCellIdx];

			// A tap on an open slider moves that cell's item to cell 0, in the first row.
			if (cellHit && isSliderOpened)
				moveToFirstCell(dragCellIdx);
			else if (cellHit && curProfile.hasTag("ActivateOnTouch") && cellObjectsCounters[dragCellIdx] != null  &&	cellObjectsCounters[dragCellIdx] != 0)
			{
				openCloseSliderBar(false);

				ARGamePrimitive prim = levelCtrl.primitiveFromProfile(curProfile);
				// Touch-activated items are started with no map position and cost one item.
				levelCtrl.startPrimitive(prim, null);

				cellObjectsCounters[dragCellIdx] = cellObjectsCounters[dragCellIdx]-1;
				updateCellLabel(dragCellIdx);

				// Remove cell sprite if primitive counter == 0
				if (cellObjectsCounters[dragCellIdx] == 0)
				{
					CCSprite sprite = cellIcons[dragCellIdx];
					sprite.removeFromParentAndCleanup(true);
					cellSpriteAnimations[dragCellIdx] = null;
					cellProfiles[dragCellIdx] = null;

					compactInventory();
					checkForPendingConstructions();
				}
				else if (dragCellIdx > 2)
					moveToFirstCell(dragCellIdx);
			}
		}
		else	// Drop cell at map location/move back
		{
			// decide if we're hovering somewhere in game layer
			CGPoint touchPos = sliderContainer.convertTouchToNodeSpaceAR(event);
			touchPos = correctPos(touchPos);
			dragPosition = touchPos;

			boolean cancelDrag = true;
			CGRect sceneRect = CGRect.make(0,0,0,0);
			sceneRect.size = layerContainer.getContentSize();

			ARGameController gc = ARGameController.gameController();
			CGSize displaySize = gc.getPlayScene().getHolderLayer().getContentSize();
			// Drops within 10 points of the display edges cancel, checked in the holder layer's
			// space after the same offset.
			CGRect dispRect = CGRect.make(10, 10, displaySize.width - 20, displaySize.height - 20);
			CGPoint dispPoint = gc.getPlayScene().getHolderLayer().convertTouchToNodeSpaceAR(event);
			dispPoint = correctPos(dispPoint);

			if (!CGRect.containsPoint(dispRect, dispPoint))
				cancelDrag = true;
			else if (CGRect.containsPoint(sceneRect, touchPos))
				cancelDrag = true;
			else if (dragPrimitive != null)
			{
				// Looks like we're outside control area - lets see if we can drop item
				CGPoint prim_pos = levelCtrl.getMapLayer().convertTouchToNodeSpaceAR(event);
				prim_pos = correctPos(prim_pos);
				Types.ARPointInt dropPosition = levelCtrl.layerToMapInt(prim_pos);

				// Check if we touched inside level boundaries
				// Hack here - if we touch in black part of screen (below map) - we get X,Y that is OK
				// so have to make additional chack to prevent this
				if (dropPosition.x < 0 || dropPosition.y < 0 ||
					(dropPosition.x + dragPrimitive.getProfile().getSize().width) >= levelCtrl.getMapWidth() ||
					(dropPosition.y + dragPrimitive.getProfile().getSize().height) >= levelCtrl.getMapHeight())
				{
					cancelDrag = true;
				}
				// we have valid X,Y position - lets see if level accept item here
				else if (levelCtrl.canPutPrim(dragPrimitive, dropPosition))
				{
					// Read before the drop, which closes the gap of an emptied cell.
					boolean itemsLeft = cellObjectsCounters[dragCellIdx] > 1;
					dropDragPrimAtMapPos(dropPosition);

					cancelDrag = false;

					// After a successful drop with items remaining, a cell outside the first row
					// is moved to cell 0.
					if (itemsLeft && dragCellIdx > 2)
						moveToFirstCell(dragCellIdx);
				}
			}

			// Also reached when the finger never went over the map, so no preview primitive
			// exists.
			if (cancelDrag)
				cancelDrag();

			dragStarted = false;
		}

		// Cleared for both taps and drags, so ccTouchesBegan accepts the next touch.
		dragTouch = null;
		return false;
	}

	public boolean ccTouchesCancelled(MotionEvent event)
	{
		// A cancelled touch is handled exactly like an ended one, so it can still drop an item.
		return ccTouchesEnded(event);
	}

	public void removeCellSprite(Object obj)
	{
		// CCCallFuncN passes in the node that ran the sequence, which here is the drag copy.
		CCSprite sprite = (CCSprite)obj;
		sprite.removeFromParentAndCleanup(true);
	}

	public void touchEnable()
	{
		// register touch callbacks
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, 0, true);
		// enable menu button
		menu.setIsTouchEnabled(true);
	}

	public void touchDisable()
	{
		// An active drag is undone first, so its icon returns and its preview primitive leaves the
		// map.
		if (dragStarted)
			cancelDrag();

		dragTouch = null;
		// detach HUD from touch
		CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
		// disable menu button
		menu.setIsTouchEnabled(false);
	}

	public void updateHouseHPBar(Integer hpPercent)
	{
		// The bar is anchored at its left edge, so it shrinks toward the left; for example, 40
		// gives a horizontal scale of 0.4.
		houseHpBar.setScaleX(hpPercent/100.0f);
	}

	public void updateMonstersNum(Integer monsters)
	{
		// The number is padded with spaces, then pulsed 1.0→1.5→1.0 over 0.4 seconds, restarting
		// any pulse still running.
		gummyToKillLabel.setString(" "+ monsters + " ");
		gummyToKillLabel.setScale(1.0f);
		gummyToKillLabel.setVisible(true);
		gummyToKillLabel.setOpacity(255);

		CCScaleTo scaleUp = CCScaleTo.action(0.2f, 1.5f);
		CCScaleTo scaleDown = CCScaleTo.action(0.2f, 1.0f);
		CCSequence sequence;

		sequence = CCSequence.actions(scaleUp, scaleDown);
		gummyToKillLabel.stopAllActions();
		gummyToKillLabel.runAction(sequence);
	}

	private void checkForPendingConstructions()
	{
		if (pendingConstructions.size() > 0)
		{
			// Takes whichever key the HashMap yields first and moves only that one entry per call.
			// The entry is removed whatever addConstruction returns.
			String primName = (String)pendingConstructions.keySet().toArray()[0];
			Integer counter = (Integer)pendingConstructions.get(primName);

			addConstruction(primName, counter);
			pendingConstructions.remove(primName);
		}
	}

	public boolean updateConstruction(String objName, Integer counter)
	{
		boolean retStatus = true;

		// Returns false only for a zero counter. When no cell is free the count is stored as
		// pending and true is returned; for example, 3 already pending plus 2 more gives 5.
		if (counter == 0)
			retStatus = false;
		else
		{
			retStatus = addConstruction(objName, counter);
			if (!retStatus)
			{
				Integer savedCount = (Integer)pendingConstructions.get(objName);
				if (savedCount == null)
					savedCount = 0;

				savedCount += counter;
				pendingConstructions.put(objName, savedCount);
				retStatus = true;
			}
		}

		return retStatus;
	}

	/**
	 * Looks up the profile at level scope and then global scope. If a cell already holds that
	 * profile name, its counter is increased; otherwise the first cell with a zero counter is
	 * built. Returns false when there is no profile, no free cell, or no skin or "Icon" state.
	 */
	public boolean addConstruction(String objName, Integer counter)
	{
		// By default we think that we failed
		boolean retStatus = false;
		// First try to find a profile

		ARPrimitiveProfile profile = null;

		if (levelCtrl.getLevelPrimProfiles() != null)
			profile = (ARPrimitiveProfile)levelCtrl.getLevelPrimProfiles().get(objName);

		if (profile == null)
			profile = (ARPrimitiveProfile)levelCtrl.getGlobalPrimProfiles().get(objName);

		// bail if no profile found
		if (profile == null)
			return retStatus;

		// Check if we already have item in HUD
		boolean itemFoundAtIndex = false;
		Integer currentIdx = 0;

		// check if we already have this item in HUD and if yes - update cell counter
		for (currentIdx=0; currentIdx<AR_HUD_CELL_NUMBER;currentIdx++)
		{
			ARPrimitiveProfile tempProfile = cellProfiles[currentIdx];

			if (tempProfile == null)
				continue;

			if (tempProfile.getName().equals(profile.getName()))
			{
				itemFoundAtIndex	= true;
				break;
			}
		}

		// if no item found - try to find empty cell to add item
		if (!itemFoundAtIndex)
		{
			for (currentIdx=0; currentIdx<AR_HUD_CELL_NUMBER; currentIdx++)
			{
				if (cellObjectsCounters[currentIdx] != null && cellObjectsCounters[currentIdx] == 0)
				{
					itemFoundAtIndex = true;
					break;
				}
			}

			if (itemFoundAtIndex)
			{
				// OK - lets construct a new cell here
				// Let's build cell up here

				retStatus = false;
				// Get first skin name
				String skinName = (String)profile.getSkins().get(0);

				ARObjectSkin skin =  levelCtrl.loadSkin(skinName);

				if (skin == null)
					return retStatus;

				ArrayList animFrames = (ArrayList)skin.getStatesDict().get("Icon");
				if (animFrames == null)
					return retStatus;

				cellProfiles[currentIdx] = profile;
				// Get first icon animation
				ARObjectAnimation tmpAnimObj = (ARObjectAnimation)animFrames.get(0);
				cellSpriteAnimations[currentIdx] = tmpAnimObj;
				// Show first frame of the icon animation
				CCSprite cellIcon = new CCSprite();

				// New cells show the first frame of the icon animation as a still image rather
				// than looping it.
				CCSpriteFrame sf = tmpAnimObj.getAnimation().frames().get(0);
				cellIcon.setDisplayFrame(sf);

				// Set icon position
				CGRect holderRect = CGRect.make(gCellHolderRects[currentIdx]);
				CGPoint iconPos = holderRect.origin;

				iconPos.x += holderRect.size.width/2;
				iconPos.y += holderRect.size.height/2;
				iconPos.y = sliderContainer.getContentSize().height - iconPos.y;

				cellIcon.setPosition(iconPos);
				cellIcons[currentIdx] = cellIcon;

				sliderContainer.addChild(cellIcon, 5);

				Integer cappedCount = counter;
				if (counter > AR_MAX_COSTRUCTION_COUNT)
					cappedCount = AR_MAX_COSTRUCTION_COUNT;

				cellObjectsCounters[currentIdx] = cappedCount;

				cellCounterLabels[currentIdx].setString(cappedCount.toString());
				cellCounterLabels[currentIdx].setVisible(true);

				// at last update cell count label
				updateCellLabel(currentIdx);
				retStatus = true;
			}
		}
		else	// we've found cell with same name - update its counter
		{
			cellObjectsCounters[currentIdx] += counter;

			// Worked cap: 97 plus 5 gives 102, which is stored as 99.
			if (cellObjectsCounters[currentIdx] > AR_MAX_COSTRUCTION_COUNT)
				cellObjectsCounters[currentIdx] = AR_MAX_COSTRUCTION_COUNT;

			updateCellLabel(currentIdx);
			retStatus = true;
		}

		return retStatus;
	}

	public void showComboLabel(boolean show)
	{
		CCSequence sequence = null;
		CCSequence resultSeq = null;

		// Each call with true sets the text and pulses the label. The slide-in from x -80 to 60
		// over 0.5 seconds runs only when the label was hidden, so repeated combos pulse it in
		// place.
		if (show)
		{
			comboLabel.setScale(1.0f);
			comboLabel.setOpacity(255);
			comboLabel.setString("combo 2x");

			if (!comboLabel.getVisible())
			{
				comboLabel.setPosition(CGPoint.ccp(-80, -25));
				comboLabel.setVisible(true);
				CGPoint newLabelPos = CGPoint.ccp(60,-25);
				CCMoveTo moveAct = CCMoveTo.action(0.5f, newLabelPos);
				sequence = CCSequence.actions(moveAct);
				comboLabel.stopAllActions();
				comboLabel.runAction(sequence);
			}

			CCScaleTo scaleUp = CCScaleTo.action(0.2f, 1.5f);
			CCScaleTo scaleDown = CCScaleTo.action(0.2f, 1.0f);
			resultSeq = CCSequence.actions(scaleUp, scaleDown);
		}
		else
		{
			// Hiding an already hidden label does nothing. Otherwise the label slides back to x
			// -80 and is then hidden.
			if (!comboLabel.getVisible())
				return;

			CGPoint newLabelPos = CGPoint.ccp(-80,-25);
			CCMoveTo moveAct = CCMoveTo.action(0.5f, newLabelPos);
			CCHide hideAct = CCHide.action();
			resultSeq = CCSequence.actions(moveAct, hideAct);
		}

		comboLabel.runAction(resultSeq);
	}

	// Updates direction for primitive, if profile is bar and there are
	// some bar profiles in mask
	private void updateDirForProfile(ARPrimitiveProfile profile, Types.ARPointInt cellPos, int removeDirMask)
	{
		// check if we have item before
		// if yes - add corner_down animation and flag

		int linkCount = 0;
		int combinedMask = 0;
		// Only an active primitive with the same profile name counts. With none at cellPos there
		// is nothing to update.
		ARGamePrimitive prim = getPrimitiveOfType(profile, cellPos);

		if (prim == null)
			return;

		Types.ARPointInt checkPos = new Types.ARPointInt(cellPos.x, cellPos.y);
		// A non-zero forced mask counts as one link, for the side facing the dragged cell. Each
		// neighbour that connects back adds another link and its bit.
		combinedMask = removeDirMask;

		if (combinedMask != 0)
			linkCount++;

		// add up
		checkPos.y++;
		if (hasBackConnectionForProfile(profile, checkPos, AR_DIR_DOWN_RIGHT))
		{
			linkCount++;
			combinedMask |= AR_DIR_UP_LEFT;
		}

		// add right
		checkPos = new Types.ARPointInt(cellPos.x, cellPos.y);
		checkPos.x++;
		if (hasBackConnectionForProfile(profile, checkPos, AR_DIR_DOWN_LEFT))
		{
			linkCount++;
			combinedMask |= AR_DIR_UP_RIGHT;
		}

		// add bottom
		checkPos = new Types.ARPointInt(cellPos.x, cellPos.y);
		checkPos.y--;
		if (hasBackConnectionForProfile(profile, checkPos, AR_DIR_UP_LEFT))
		{
			linkCount++;
			combinedMask |= AR_DIR_DOWN_RIGHT;
		}

		// add left
		checkPos = new Types.ARPointInt(cellPos.x, cellPos.y);
		checkPos.x--;
		if (hasBackConnectionForProfile(profile, checkPos, AR_DIR_UP_RIGHT))
		{
			linkCount++;
			combinedMask |= AR_DIR_DOWN_LEFT;
		}

		// Only one or two links change the look. For example, a forced DOWN_RIGHT (4) plus a +y
		// neighbour linking back gives 5, which plays "Idle" with AR_CORNER_ANIM_UPRIGHT; three or
		// four links leave the primitive unchanged.
		if ((linkCount != 0) && (linkCount <= 2))
			updatePrimAnimation(prim, combinedMask);
	}

	private void updatePrim(ARPrimitiveProfile profile, Types.ARPointInt mapPos, int removeDirMask)
	{
		// update primitive - 4x times on each side
		// remove dir mask tells where to add corner max
		// order is: up, right, down, left
		Types.ARPointInt upCellPos = new Types.ARPointInt(mapPos.x, mapPos.y);
		upCellPos.y++;
		// Each neighbour gets only the bit of removeDirMask that points back at mapPos; the
		// neighbour above, for example, gets DOWN_RIGHT. With a mask of 0, only the neighbours'
		// existing back links count.
		updateDirForProfile(profile, upCellPos, removeDirMask & AR_DIR_DOWN_RIGHT);

		Types.ARPointInt rightCellPos = new Types.ARPointInt(mapPos.x, mapPos.y);
		rightCellPos.x++;
		updateDirForProfile(profile, rightCellPos, removeDirMask & AR_DIR_DOWN_LEFT);

		Types.ARPointInt bottomCellPos = new Types.ARPointInt(mapPos.x, mapPos.y);
		bottomCellPos.y--;
		updateDirForProfile(profile, bottomCellPos, removeDirMask & AR_DIR_UP_LEFT);

		Types.ARPointInt leftCellPos = new Types.ARPointInt(mapPos.x, mapPos.y);
		leftCellPos.x--;
		updateDirForProfile(profile, leftCellPos, removeDirMask & AR_DIR_UP_RIGHT);
	}


	// Updates corner animation of the drag primitive from the linked primitives around it
	private boolean updateDragPrimitiveCorners(ARGamePrimitive prim)
	{
		// get position of drag item
		Types.ARPointInt dragPos = prim.getMapPosition();
		Types.ARPointInt checkPos = new Types.ARPointInt(dragPos.x, dragPos.y);
		ARPrimitiveProfile profile = prim.getProfile();
		int addDirMask = 0;
		int primAroundCount = 0;

		// scan front position
		checkPos.y++;
		// A side counts only if that neighbour could take one more link without passing two, as
		// checked by canUpdateDirForProfile.
		if (canUpdateDirForProfile(profile, checkPos, AR_DIR_DOWN_RIGHT))
		{
			addDirMask |= AR_DIR_UP_LEFT;
			primAroundCount++;
		}

		// right
		checkPos = new Types.ARPointInt(dragPos.x, dragPos.y);
		checkPos.x++;
		if (canUpdateDirForProfile(profile, checkPos, AR_DIR_DOWN_LEFT))
		{
			addDirMask |= AR_DIR_UP_RIGHT;
			primAroundCount++;
		}

		// bottom
		checkPos = new Types.ARPointInt(dragPos.x, dragPos.y);
		checkPos.y--;
		if (canUpdateDirForProfile(profile, checkPos, AR_DIR_UP_LEFT))
		{
			addDirMask |= AR_DIR_DOWN_RIGHT;
			primAroundCount++;
		}

		// left
		checkPos = new Types.ARPointInt(dragPos.x, dragPos.y);
		checkPos.x--;
		if (canUpdateDirForProfile(profile, checkPos, AR_DIR_UP_RIGHT))
		{
			addDirMask |= AR_DIR_DOWN_LEFT;
			primAroundCount++;
		}

		int removeDirMask = 0;
		boolean retStatus = true;
		// apply update only if there are one or two linked primitives around
		if ((primAroundCount != 0) && (primAroundCount <= 2))
		{
			// TODO: change here to some complex type apply - not just corner
			// definitely not corner if we have 4 items around
			updatePrimAnimation(prim, addDirMask);
			retStatus = true;
			// The mask is 15, with every bit set, so the & in updatePrim hands each neighbour the
			// bit that faces the dragged cell.
			removeDirMask = addDirMask | AR_DIR_UP_LEFT | AR_DIR_UP_RIGHT | AR_DIR_DOWN_LEFT | AR_DIR_DOWN_RIGHT;
		}
		else
		{
			retStatus = false;
		}
		// Runs whether or not the dragged piece changed, so its neighbours always react to the new
		// cell.
		updatePrim(prim.getProfile(), dragPos, removeDirMask);

		return retStatus;
	}

	private void updatePrimAnimation(ARGamePrimitive prim, int dirMask)
	{
		String animationName;
		int direction;

		// set corner animation for masks with two adjacent sides
		if (dirMask == AR_CORNER_DIR_UP)
		{
			animationName = "Idle+CORNER";
			direction = AR_CORNER_ANIM_DOWN;
		}
		else if (dirMask == AR_CORNER_DIR_DOWN)
		{
			animationName = "Idle+CORNER";
			direction = AR_CORNER_ANIM_UP;
		}
		else if (dirMask == AR_CORNER_DIR_LEFT)
		{
			animationName = "Idle+CORNER";
			direction = AR_CORNER_ANIM_RIGHT;
		}
		else if (dirMask == AR_CORNER_DIR_RIGHT)
		{
			animationName = "Idle+CORNER";
			direction = AR_CORNER_ANIM_LEFT;
		}
		else
		{
			// straight primitive along one of the axes
			if ((dirMask & AR_CORNER_DIR_UPLEFT) != 0)
			{
				animationName = "Idle";
				direction = AR_CORNER_ANIM_UPRIGHT;
			}
			else if ((dirMask & AR_CORNER_DIR_UPRIGHT) != 0)
			{
				animationName = "Idle";
				direction = AR_CORNER_ANIM_UPLEFT;
			}
			else
				return;
		}

		// updateAnimation only if it's needed
		if (direction != prim.getDirection() || !prim.getCurrentAnimation().equals(animationName))
		{
			prim.playAnimation(animationName, direction, -1.0f);
		}
	}

	private boolean hasBackConnectionForProfile(ARPrimitiveProfile profile, Types.ARPointInt cellPos, int dirMask)
	{
		boolean retStatus = false;
		ARGamePrimitive prim = getPrimitiveOfType(profile, cellPos);

		if (prim != null)
		{
			// check if there is "back" connection to us
			int dirMap  = getPrimitiveDirMask(prim);
			// True when the neighbour's current link mask, read from its animation, includes the
			// side that points at the asking cell.
			if ((dirMap & dirMask) != 0)
				retStatus = true;
		}
		return retStatus;
	}

	private boolean canUpdateDirForProfile (ARPrimitiveProfile profile, Types.ARPointInt cellPos, int removeMask)
	{
		boolean retStatus = false;
		// check if we have item
		ARGamePrimitive prim = getPrimitiveOfType(profile, cellPos);
		if (prim == null)
			return retStatus;
		else
		{
			// check if item direction mask intersects with removeMask
			// and all cells around intersected have same prim type
			int dirMap       = getPrimitiveDirMask(prim);
			int cellsAround = 0;

			// Counts the requested link plus the neighbour's own links that really have a
			// same-type primitive next to them. A total of 1 or 2 is accepted, so a neighbour
			// already linked on two other sides refuses a third.
			if (removeMask != 0)
				cellsAround++;

			// add up
			Types.ARPointInt checkPos = new Types.ARPointInt(cellPos.x, cellPos.y);
			checkPos.y++;
			if ((dirMap & AR_DIR_UP_LEFT) != 0 && getPrimitiveOfType(profile, checkPos) != null)
				cellsAround++;

			// right
			checkPos = new Types.ARPointInt(cellPos.x, cellPos.y);
			checkPos.x++;
			if ((dirMap & AR_DIR_UP_RIGHT) != 0 && getPrimitiveOfType(profile, checkPos) != null)
				cellsAround++;

			// bottom
			checkPos = new Types.ARPointInt(cellPos.x, cellPos.y);
			checkPos.y--;
			if ((dirMap & AR_DIR_DOWN_RIGHT) != 0 && getPrimitiveOfType(profile, checkPos) != null)
				cellsAround++;

			// left
			checkPos = new Types.ARPointInt(cellPos.x, cellPos.y);
			checkPos.x--;
			if ((dirMap & AR_DIR_DOWN_LEFT) != 0 && getPrimitiveOfType(profile, checkPos) != null)
				cellsAround++;

			if (cellsAround > 0 && cellsAround <= 2)
				retStatus = true;

			return retStatus;
		}
	}


	private ARGamePrimitive getPrimitiveOfType(ARPrimitiveProfile profile, Types.ARPointInt pos)
	{
		ARGamePrimitive retPrimitive = null;
		// validate position
		if (pos.x < 0 || pos.y < 0 ||
			(pos.x >= levelCtrl.getMapWidth()) || (pos.y >= levelCtrl.getMapHeight()))
			return retPrimitive;

		if ( (retPrimitive = levelCtrl.primitiveAtPoint(pos)) != null)
		{
			// check if type match
			if (!retPrimitive.isActive() || !retPrimitive.getProfile().getName().equals(profile.getName()))
				retPrimitive = null;
		}
		return retPrimitive;
	}

	private int getPrimitiveDirMask(ARGamePrimitive prim)
	{
		int dirMask = 0;
		String animName = prim.getCurrentAnimation();

		// Reads a primitive's links back from what it is showing. Corners map by direction to UP,
		// RIGHT, LEFT or DOWN. "Idle" with UPLEFT means the x axis (10), and "Idle" with UPRIGHT
		// means the y axis (5). Any other animation gives 0.
		if (animName.equals("Idle+CORNER"))
		{
			if (prim.getDirection() == ARGamePrimitive.AR_EN_OBJECTDIR_UPLEFT)
				dirMask = AR_CORNER_DIR_UP;
			else if (prim.getDirection() == ARGamePrimitive.AR_EN_OBJECTDIR_UPRIGHT)
				dirMask = AR_CORNER_DIR_RIGHT;
			else if (prim.getDirection() == ARGamePrimitive.AR_EN_OBJECTDIR_DNLEFT)
				dirMask = AR_CORNER_DIR_LEFT;
			else if (prim.getDirection() == ARGamePrimitive.AR_EN_OBJECTDIR_DNRIGHT)
				dirMask = AR_CORNER_DIR_DOWN;
		}
		else if (animName.equals("Idle"))
		{
			if (prim.getDirection() == ARGamePrimitive.AR_EN_OBJECTDIR_UPLEFT)
				dirMask = AR_CORNER_DIR_UPRIGHT;
			else if (prim.getDirection() == ARGamePrimitive.AR_EN_OBJECTDIR_UPRIGHT)
				dirMask = AR_CORNER_DIR_UPLEFT;
		}
		return dirMask;
	}

	/**
	 * Private; hudLayerWithLevelCtrl is the way to create one. The layer is fully built,
	 * touch-registered and filled with the level's items by the time it returns.
	 */
	private ARGameHUDLayer(ARGameLevelController levelCtrl)
	{
		// Creating all rects on the fly
		gCellHolderRects = new CGRect[AR_HUD_CELL_NUMBER];
		// Columns start at x 5, 53 and 101, and rows at y 100, 56 and 8, measured downward from
		// the slider top. After the flip, cells 0 to 2 are the lowest row on screen.
		gCellHolderRects[0] = CGRect.make(CGPoint.ccp(5,100), CGSize.make(48,48));
		gCellHolderRects[1] = CGRect.make(CGPoint.ccp(53,100), CGSize.make(48,48));
		gCellHolderRects[2] = CGRect.make(CGPoint.ccp(101,100), CGSize.make(48,48));
		gCellHolderRects[3] = CGRect.make(CGPoint.ccp(5,56), CGSize.make(48,48));
		gCellHolderRects[4] = CGRect.make(CGPoint.ccp(53,56), CGSize.make(48,48));
		gCellHolderRects[5] = CGRect.make(CGPoint.ccp(101,56), CGSize.make(48,48));
		gCellHolderRects[6] = CGRect.make(CGPoint.ccp(5,8), CGSize.make(48,48));
		gCellHolderRects[7] = CGRect.make(CGPoint.ccp(53,8), CGSize.make(48,48));
		gCellHolderRects[8] = CGRect.make(CGPoint.ccp(101,8), CGSize.make(48,48));

		gCellLabelRects = new CGRect[AR_HUD_CELL_NUMBER];
		// Each label rect sits 24 right and 22 down from its cell's corner; for example, cell 0 is
		// at (5,100) and its label at (29,122).
		gCellLabelRects[0] = CGRect.make(CGPoint.ccp(29,122), CGSize.make(18,18));
		gCellLabelRects[1] = CGRect.make(CGPoint.ccp(77,122), CGSize.make(18,18));
		gCellLabelRects[2] = CGRect.make(CGPoint.ccp(125,122), CGSize.make(18,18));
		gCellLabelRects[3] = CGRect.make(CGPoint.ccp(29,76), CGSize.make(18,18));
		gCellLabelRects[4] = CGRect.make(CGPoint.ccp(77,76), CGSize.make(18,18));
		gCellLabelRects[5] = CGRect.make(CGPoint.ccp(125,76), CGSize.make(18,18));
		gCellLabelRects[6] = CGRect.make(CGPoint.ccp(29,28), CGSize.make(18,18));
		gCellLabelRects[7] = CGRect.make(CGPoint.ccp(77,28), CGSize.make(18,18));
		gCellLabelRects[8] = CGRect.make(CGPoint.ccp(125,28), CGSize.make(18,18));
		// Creating all rects on the fly - end

		cellCounterLabels = new CCLabel[AR_HUD_CELL_NUMBER];
		cellProfiles = new ARPrimitiveProfile[AR_HUD_CELL_NUMBER];
		cellSpriteAnimations = new ARObjectAnimation[AR_HUD_CELL_NUMBER];
		cellObjectsCounters = new Integer[AR_HUD_CELL_NUMBER];
		cellIcons = new CCSprite[AR_HUD_CELL_NUMBER];

		// Zero marks an empty cell. addConstruction looks for the first zero, and the drag code
		// treats a positive value as usable.
		for (int i=0; i<AR_HUD_CELL_NUMBER; i++)
			cellObjectsCounters[i] = 0;

		this.levelCtrl = levelCtrl;
		anchorPoint_ = CGPoint.ccp(0, 0);

		// Must exist before prepareLayer, because prepareConstructions and later drops can reach
		// checkForPendingConstructions.
		pendingConstructions = new HashMap();

		prepareLayer();
	}

	static public ARGameHUDLayer hudLayerWithLevelCtrl(ARGameLevelController levelCtrl)
	{
		return new ARGameHUDLayer(levelCtrl);
	}

	private boolean prepareLayer()
	{
		layerContainer = CCSprite.sprite("resources/main_menu/hud_toolbar.png");
		sliderContainer = CCSprite.sprite("resources/main_menu/hud_slider.png");

		if (layerContainer == null || sliderContainer == null)
			return false;

		layerContainer.setAnchorPoint(CGPoint.ccp(0, 0));
		sliderContainer.setAnchorPoint(CGPoint.ccp(0, 0));

		CGSize winSize = CGSize.make(Types.SCREEN_SIZE_WIDTH, Types.SCREEN_SIZE_HEIGHT);

		// Places the toolbar flush with the top of the logical screen, with the slider in its
		// closed position just below it.
		layerContainer.setPosition(CGPoint.ccp(0, winSize.height - layerContainer.getContentSize().height));
		sliderContainer.setPosition(CGPoint.ccp(0, layerContainer.getPosition().y - AR_SLIDER_BUTTON_HEIGHT));

		// Creating menu button: 1st button holder
		CCSprite buttonHolder = CCSprite.sprite("resources/main_menu/btn_round_holder.png");

		if (buttonHolder == null)
			return false;

		// Creating menu button: 2nd button itself
		ARMenuButton mainMenuButton = ARMenuButton.smallButtonWithLightLogoPath(
				"resources/main_menu/mainmenu_logo_settings.png", this, "optionsButtonToched");

		if (mainMenuButton == null)
			return false;

		// Creating menu button: 3rd menu itself
		mainMenuButton.setPosition(CGPoint.ccp(Types.SCREEN_SIZE_WIDTH - (mainMenuButton.getContentSize().width) * 2, 35));
		buttonHolder.setPosition(CGPoint.ccp(Types.SCREEN_SIZE_WIDTH - mainMenuButton.getContentSize().width,35));
		addChild(buttonHolder);

		menu = CCMenu.menu(mainMenuButton);
		menu.setAnchorPoint(CGPoint.zero());
		menu.setPosition(CGPoint.ccp(mainMenuButton.getContentSize().width, 0));

		// Creating Labels
		houseHpBar = CCSprite.sprite("resources/main_menu/hud_house_hp.png");
		// A bottom-left anchor makes updateHouseHPBar's horizontal scale shrink the bar toward its
		// left end.
		houseHpBar.setAnchorPoint(CGPoint.ccp(0,0));
		houseHpBar.setPosition(CGPoint.ccp(layerContainer.getContentSize().width/2 - houseHpBar.getContentSize().width/2 + 9,
				layerContainer.getContentSize().height/2 - 3));
		layerContainer.addChild(houseHpBar);

		CCSprite bearsIndicator = CCSprite.sprite("resources/main_menu/sign_paw.png");
		bearsIndicator.setPosition(CGPoint.ccp(360, layerContainer.getContentSize().height/2));
		layerContainer.addChild(bearsIndicator);

		CCSprite multSign = CCSprite.sprite("resources/main_menu/sign_mult.png");
		multSign.setPosition(CGPoint.ccp(bearsIndicator.getPosition().x + bearsIndicator.getContentSize().width/2 + 10,
										 layerContainer.getContentSize().height/2));
		layerContainer.addChild(multSign);

		gummyToKillLabel = CCLabel.makeLabel(" ", "resources/Fonts/FEASFBRG.TTF", 22);
		gummyToKillLabel.setPosition(CGPoint.ccp(multSign.getPosition().x + multSign.getContentSize().width/2 + 25,
			 layerContainer.getContentSize().height/2));
		layerContainer.addChild(gummyToKillLabel);

		comboLabel = CCLabel.makeLabel(" ", "resources/Fonts/FEASFBRG.TTF", 20);
		// Stays hidden until showComboLabel slides it in below the slider.
		comboLabel.setVisible(false);
		comboLabel.setColor(ccColor3B.ccWHITE);
		sliderContainer.addChild(comboLabel, 10);
		comboLabel.setPosition(CGPoint.ccp(60, -25));
		//-------------------------------------------------------------------------

		addChild(menu);
		addChild(sliderContainer);
		addChild(layerContainer);

		// Must come after the menu exists, because touchEnable switches the menu's touch on.
		// prepareConstructions needs both the slider and the level controller.
		touchEnable();
		prepareConstructions();

		return true;
	}

}
