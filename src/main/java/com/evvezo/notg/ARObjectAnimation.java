/*
 * Builds one sprite-frame animation from a plist-style dictionary: it reads the anchor, duration
 * and flipX values and a list of frame names. Each name is looked up in the shared sprite frame
 * cache, and the frames found are appended to a new CCAnimation in list order. Instances are made
 * only through animationWithDict, and afterwards the fields just hold the parsed values for
 * callers such as ARObjectSkin.
 */
package com.evvezo.notg;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;

public class ARObjectAnimation {
	private ArLogging     log = new ArLogging();

	private CCAnimation animation;
	private boolean flipX;
	private float anchorX;
	private float anchorY;
	private float duration;
	private ArrayList<String> slides;
	

	public float getDuration() {
		return duration;
	}


	public void setDuration(float duration) {
		this.duration = duration;
	}


	public float getAnchorX() {
		return anchorX;
	}


	public void setAnchorX(float anchorX) {
		this.anchorX = anchorX;
	}


	public float getAnchorY() {
		return anchorY;
	}


	public void setAnchorY(float anchorY) {
		this.anchorY = anchorY;
	}


	public boolean isFlipX() {
		return flipX;
	}


	public void setFlipX(boolean flipX) {
		this.flipX = flipX;
	}


	public CCAnimation getAnimation() {
		return animation;
	}


	public void setAnimation(CCAnimation animation) {
		this.animation = animation;
	}
	
	
	public ArrayList<String> getSlides() {
		return slides;
	}


	public void setSlides(ArrayList<String> slides) {
		this.slides = slides;
	}


	/**
	 * anchor.x, anchor.y and duration must hold Double and flipX a Boolean. A missing key makes
	 * the unboxing throw NullPointerException, and a value of another type throws
	 * ClassCastException.
	 */
	private ARObjectAnimation(HashMap animDict, String imageDirPath) {
		setAnimation( CCAnimation.animation(null));
		Double anchorXValue = (Double)animDict.get("anchor.x");
		setAnchorX(anchorXValue.floatValue()); 
		
		Double anchorYValue = (Double)animDict.get("anchor.y");
		setAnchorY(anchorYValue.floatValue()); 
		
		Double durValue = (Double)animDict.get("duration");
		setDuration(durValue.floatValue());
		
		boolean flipXValue = (Boolean)animDict.get("flipX");
		setFlipX(flipXValue);

		ArrayList slides = (ArrayList)animDict.get("slides"); 
		
		CCSpriteFrameCache frameCache = CCSpriteFrameCache.sharedSpriteFrameCache();
		// Stops at the first null name or the first name the cache doesn't know, so no later
		// frames are added. For slides [a, b, c] with b missing from the cache, the animation
		// holds only a's frame.
		for( int i=0;i<slides.size(); i++ ) {
			String spriteName = (String)slides.get(i);
			if (spriteName == null)
				break;
			
			frameCache = CCSpriteFrameCache.sharedSpriteFrameCache();
			CCSpriteFrame frame = frameCache.spriteFrameByName(spriteName);
			if ( frame != null)
				animation.addFrame(frame);
			else
				break;
		}
		// Keeps every name from the dictionary, including those after a stop, so the list can be
		// longer than the animation's frame list.
		setSlides(slides);
	}

	@SuppressWarnings("rawtypes")
	public static ARObjectAnimation animationWithDict(HashMap animDict, String imageDirPath) {
		return new ARObjectAnimation( animDict, imageDirPath );
	}
}
