/*
 * Shared constants and small helpers for the game: preference keys, the 480 by 320 screen size,
 * integer point, size and rectangle holders, a hit test, a random source, a set-overlap test and a
 * clock in seconds.
 */
package com.evvezo.notg;

import android.os.Handler;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.cocos2d.types.CGSize;

public class Types {
	static public Handler handler;
	
	static final public Integer RAND_MAX = Integer.MAX_VALUE;
	static final public String PREFS_NAME = "GummyPrefs";
	static final public String LAST_PLAYED_LEVEL = "lastPlayedLevel";
	static final public String LAST_PLAYED_LEVEL_SCORE= "lastPlayedLevelScore";
	
	static final public String MUSIC_VOLUME = "musicVolume";
	static final public String SOUND_VOLUME = "soundVolume";
	
	static final public String FACEBOOK_REPORT = "facebookReport"; 
	static final public String IS_SAVED = "isSettingsSaved";
	
	private static Random randomGenerator = new Random();
	
	static final public String RES_PATH = "resources/"; 

	
	public static class ARPointInt{
		Integer x;
		Integer y;
		
		ARPointInt(Integer inX, Integer inY){
			x  = inX;
			y = inY;
			
		}
	}
	
	public static class ARSizeInt {
		Integer width;
		Integer height;
		
		public ARSizeInt(Integer iwidth, Integer iheight) {
			width = iwidth;
			height = iheight;
		}
	}

	public static class ARRectInt {
		ARPointInt origin;
		ARSizeInt size;
		
		public ARRectInt(ARPointInt iorigin, ARSizeInt isize) {
			origin = iorigin;
			size = isize;
		}
	}
	
	static private CGSize viewSize = CGSize.make(480, 320);

	static public int SCREEN_SIZE_WIDTH = 480;
	static public int SCREEN_SIZE_HEIGHT = 320;

	/**
	 * Builds a point for ARRectContainsPoint; the Integer fields are unboxed there, so a null
	 * coordinate throws.
	 */
	static ARPointInt ARPointMake(Integer x,	Integer y){	
		return new ARPointInt(x, y);
	}

	static boolean ARRectContainsPoint(ARPointInt p, ARRectInt r){
		
		
		// Half-open test: the origin edges are inside, the far edges are not; with origin (0,0)
		// and size (10,10), (9,9) is inside and (10,5) is outside.
		return (p.x >= r.origin.x && p.y >= r.origin.y && 
				p.x < r.origin.x + r.size.width && p.y < r.origin.y +r.size.height	);
	}

	static public int random(){
		// Returns a value from 0 to Integer.MAX_VALUE minus one.
		return randomGenerator.nextInt(RAND_MAX);
	}
	
	
	public static boolean isIntersectsSet(Set s1, Set s2) {
		// Works on a copy so neither input set is changed by retainAll.
		Set temp = new HashSet(s1);
	    temp.retainAll(s2);
	    return (temp.size() > 0);
	}
	
    public static double timeInterval(){
        Long time = System.currentTimeMillis();
        // Milliseconds to fractional seconds, e.g. 1500 ms gives 1.5.
        return time / 1000.0;
    }
}
