/*
 * Loads a skin description plist into a map from state name to animations and hands them out as
 * single animations or as looping sprites. initWithFile parses the file, applies default options
 * and then any overrides under Options. It then builds an ARObjectAnimation for every dictionary
 * under States, and it yields null when parsing fails, States is missing, or any state has the
 * wrong shape. getAnimationForState picks one animation per direction, and spriteForState wraps
 * the direction-0 animation in a sprite that repeats it forever.
 */
package com.evvezo.notg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.utils.PlistParser;

public class ARObjectSkin {
	private ArLogging  log = new ArLogging();
	
	public static final String ICON = "Icon";
	public static final String IDLE = "Idle";
	public static final String IDLE_OVERLAY = "Idle+OVERLAY";
	public static final String IDLE_SHADOW = "Idle+SHADOW";
	public static final String IDLE_CORNER = "Idle+CORNER";
	public static final String DEAD = "DEAD";
	public static final String DEAD_OVERLAY = "DEAD+OVERLAY";
	public static final String DEAD_SHADOW = "DEAD+SHADOW";
	public static final String MOVE = "MOVE";
	public static final String MOVESHADOW = "MOVE+SHADOW";
	public static final String PUSH = "PUSH";
	public static final String PUSH_OVERLAY = "PUSH+OVERLAY";
	public static final int AR_DEFAULT_SHADOW_Z = 9;
    public static final int AR_MAX_DIRECTIONS = 4;
    /**
     * Direction indices into a state's four-entry animation list, as used by getAnimationForState.
     */
    public static final int 	
    	AR_EN_DIRECTION_COUNT = 4,
    	AR_EN_DIRECTION_UP_LEFT = 0,
    	AR_EN_DIRECTION_UP_RIGHT = 1,
    	AR_EN_DIRECTION_DOWN_LEFT = 2,
    	AR_EN_DIRECTION_DOWN_RIGHT = 3;

	/**
	 * Each list holds either one animation shared by all directions or four, one per direction
	 * index; initWithFile accepts no other sizes.
	 */
	private HashMap<String, ArrayList<ARObjectAnimation>> statesDict;
	private float scale;
	private Integer colorFilter;
	
	private Integer shadowSpriteZ;
	private Integer mainSpriteZ;
	
	
	public HashMap<String, ArrayList<ARObjectAnimation>> getStatesDict() {
		return statesDict;
	}

	public void setStatesDict(HashMap<String, ArrayList<ARObjectAnimation>> statesDict) {
		this.statesDict = statesDict;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public Integer getColorFilter() {
		return colorFilter;
	}

	public void setColorFilter(Integer colorFilter) {
		this.colorFilter = colorFilter;
	}

	public Integer getShadowSpriteZ() {
		return shadowSpriteZ;
	}

	public void setShadowSpriteZ(Integer shadowSpriteZ) {
		this.shadowSpriteZ = shadowSpriteZ;
	}

	public Integer getMainSpriteZ() {
		return mainSpriteZ;
	}

	public void setMainSpriteZ(Integer mainSpriteZ) {
		this.mainSpriteZ = mainSpriteZ;
	}

	private ARObjectSkin() {
		statesDict = new HashMap<String, ArrayList<ARObjectAnimation>>();
	}
	
	@SuppressWarnings("rawtypes")
	public static ARObjectSkin initWithFile( String file, String imagesDirPath ) {
		ARObjectSkin objectSkin = new ARObjectSkin();
		boolean status = false;

		HashMap<String, Object> infoPlist = new HashMap<String, Object>();
		
		try {

			String fullPath = imagesDirPath + file;
			infoPlist = PlistParser.parse(fullPath);
		} catch (Exception e ) {
			System.out.println("Exception occured: " + e);
			// status is still false at this point, so a parse failure returns null.
			return status == false ? null : objectSkin;
		}

		objectSkin.setScale(1.0f);
		objectSkin.setColorFilter( 0xffffff );
		objectSkin.setMainSpriteZ( -1 );
		objectSkin.setShadowSpriteZ( AR_DEFAULT_SHADOW_Z );

		try {
			HashMap optionsDict = (HashMap)infoPlist.get("Options");
			if ( optionsDict != null ) {
				// Scale must be a Double and the other three options Integer. Any other type
				// throws ClassCastException, which the catch below turns into a null result for
				// the whole skin.
				Double value = (Double)optionsDict.get("Scale");
				if ( value != null )
					objectSkin.setScale(value.floatValue());
				
				Integer colorFilterValue = (Integer)optionsDict.get("ColorFilter");
				if ( colorFilterValue != null )
					objectSkin.setColorFilter(colorFilterValue.intValue());
				
				Integer shadowSpriteZValue = (Integer)optionsDict.get("ShadowSpriteZ");
				if ( shadowSpriteZValue != null )
					objectSkin.setShadowSpriteZ(shadowSpriteZValue.intValue());
				
				Integer mainSpriteZValue = (Integer)optionsDict.get("MainSpriteZ");
				if ( mainSpriteZValue != null )
					objectSkin.setMainSpriteZ(mainSpriteZValue.intValue());
				
			}

			HashMap<String, ArrayList> statesDictPL = (HashMap<String, ArrayList>)infoPlist.get("States");

			// Without a States entry, status stays false and the method returns null even though
			// Options were applied.
			if ( statesDictPL != null ) {
				objectSkin.setStatesDict(new HashMap<String, ArrayList<ARObjectAnimation>>());
				status = true;
				ArrayList<String> skinStateNames = new ArrayList<String>( statesDictPL.keySet() );
				Iterator<String> skinStateNamesIterator = skinStateNames.iterator();
				while (skinStateNamesIterator.hasNext()) {
					String stateName = skinStateNamesIterator.next();
					
					ArrayList animPList = (ArrayList)statesDictPL.get(stateName);
					Integer animCount = animPList.size(); 
					// Only counts of 1 or AR_EN_DIRECTION_COUNT (4) are accepted. A state with,
					// say, two entries fails the whole skin, not just that state, and the loop
					// stops there.
					if ( animPList == null || ( animCount != 1  && animCount != AR_EN_DIRECTION_COUNT ) ) {
						status = false;
						break;
					}
						
					ArrayList<ARObjectAnimation> animations = new ArrayList<ARObjectAnimation>(animCount);
					boolean animStatus = true;
					for (int i = 0; i < animCount ; ++i) {
						HashMap animDict = (HashMap)animPList.get(i);
						if ( animDict == null ) {
							animStatus = false;
							break;
						}
						
						// A ClassCastException raised inside animationWithDict is caught below
						// like the others. A NullPointerException from a missing key is not caught
						// here and reaches the caller.
						ARObjectAnimation anim = ARObjectAnimation.animationWithDict(animDict, imagesDirPath);
						if ( anim == null ) {
							animStatus = false;
							break;
						}
						animations.add(anim);
					}
					if (!animStatus) {
						status = false;
						break;
					}
					objectSkin.getStatesDict().put(stateName, animations);
				}
				if (status) {
					status = true;
				}
			}
		} catch (ClassCastException e) {
			// A plist value has an unexpected type
			status = false;
			objectSkin.log.warn("", e);
		}

		return status == false ? null : objectSkin;
	}
	
	/**
	 * Returns null for an unknown state. A one-entry list serves every direction, and a direction
	 * at or past the list size also falls back to entry 0. With four entries, direction 2 gives
	 * entry 2, while direction 5 gives entry 0.
	 */
	public ARObjectAnimation getAnimationForState(String state, int direction)  {
		ARObjectAnimation animation = null;
		ArrayList<ARObjectAnimation> animArray = statesDict.get(state);
		if ( animArray == null ) {
			return null;
		}

		int arraySize = animArray.size();
		if ( arraySize==1 || arraySize <= direction) {
			animation = animArray.get(0);
		} else {
			animation = animArray.get(direction);
		}
		return animation;
	}
	
	/**
	 * Always asks for direction 0 and returns null for an unknown state. The sprite starts on the
	 * animation's first frame, so an animation with no frames makes framesList.get(0) throw
	 * IndexOutOfBoundsException.
	 */
	public CCSprite spriteForState(String state) {

		CCSprite resultSprite = null;
		ARObjectAnimation anim = getAnimationForState( state, 0 );
		if ( anim != null ) {
			CCAnimate action = CCAnimate.action(anim.getDuration(), anim.getAnimation(), false);
			// Starts from an empty texture and a zero rect; setDisplayFrame below supplies the
			// actual image and size.
			resultSprite = CCSprite.sprite(new CCTexture2D(), CGRect.make(0, 0, 0, 0));
			ArrayList<CCSpriteFrame> framesList = anim.getAnimation().frames();
			CCSpriteFrame frame = framesList.get(0);
			resultSprite.setDisplayFrame(frame);
			resultSprite.setAnchorPoint(CGPoint.ccp(anim.getAnchorX(), anim.getAnchorY()));
			// The action built above plays all frames over the animation's duration, and
			// CCRepeatForever restarts it each time it finishes.
			resultSprite.runAction(CCRepeatForever.action(action));
		}
		return resultSprite;
	}
}
