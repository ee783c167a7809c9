package com.evvezo.notg;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.nodes.CCDirector;

/**
 * Shared engine. Short effects go through one SoundPool, keyed by file name. Longer sounds use one
 * MediaPlayer per file, and only the last sound started is tracked for pause, resume and stop.
 */
public class ARSimpleAudioEngine {

	private static ArLogging log = new ArLogging();
	
	static ARSimpleAudioEngine _sharedEngine = null; 
	
	HashMap<String, Integer> effectsMap = new HashMap<String, Integer>(); 
	HashMap<String, MediaPlayer> soundsMap = new HashMap<String, MediaPlayer>(); 
	/**
	 * At most 5 effect streams play at once, all on the music stream.
	 */
	SoundPool sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	/**
	 * An empty name means no sound is currently tracked.
	 */
	String lastSndId = "";
	
	Float prevEffectsVolume = null;
	Float prevSoundsVolume = null;
	Float effectsVolume = 0.5f;
	Float soundsVolume = 0.75f;
		
	boolean mute = false;


	public static ARSimpleAudioEngine sharedEngine() {
		// Create the single shared engine under the class lock, so only one
		// sound pool is ever created.
		synchronized(ARSimpleAudioEngine.class) {
			if( _sharedEngine == null ) {
				_sharedEngine = new ARSimpleAudioEngine();
			}  
		}
		return _sharedEngine; 
	}
	
	
    /** purges the shared instance */
    public static void purgeSharedEngine()
    {
        synchronized(ARSimpleAudioEngine.class) {
        	// Only the reference is dropped. Players and the pool are not released here, so
        	// release them first. The next sharedEngine() call builds a new pool.
        	_sharedEngine = null;
        }
      }
    

	/* --------------------------------------------------------------------
	 * Property setters/getters
	 * --------------------------------------------------------------------
	 */

    /** 
     * Sets the volume used for effects played from now on.
     * Ignored while muted.
     * 
     * @param volume
     *   A decimal between 0.0 and 1.0
     */
    public void setEffectsVolume(Float volume) {

    	// Muted effects volume can not be updated. 
    	if( mute == false) {
    		// The value is stored as given, with no clamping to 0.0-1.0.
    		effectsVolume = volume;
    	}
    }
    
    public Float getEffectsVolume() {
    	return effectsVolume;
    }
    

    /**
     * Sets the sounds volume and applies it to all loaded sounds.
     * Ignored while muted.
     * @param volume
     */
    public void setSoundVolume(Float volume) {
    	
    	// While muted, the new volume is thrown away rather than saved for unmute.
    	if( mute == false) {
    		soundsVolume = volume;
        	for( Map.Entry<String, MediaPlayer > each : soundsMap.entrySet() ) {
        		each.getValue().setVolume(soundsVolume, soundsVolume);
        	}
    	}
    }
    
    public Float getSoundsVolume() {
    	return soundsVolume;
    }
    
    /**
     * This method will change BOTH effectsVolume and soundsVolume to zero.
     */
    public void mute()
    {
    	if( mute == false) { 
        	// Save current volume so we can recall it during unmute
        	prevEffectsVolume = effectsVolume;
        	prevSoundsVolume = soundsVolume;
        	// Now mute local volumes
        	effectsVolume = Float.valueOf( 0 );
        	// This must run before mute is set to true, because setSoundVolume ignores calls once
        	// muted.
        	setSoundVolume( Float.valueOf( 0 )); // this will set the volume on the sounds
        	// Set flag
        	mute = true;
    	}
    }
    
    /**
     * Unmutes restoring to previous pre-mute  volume
     */
    public void unmute()
    {
    	if( mute == true) {
    		effectsVolume = prevEffectsVolume;
    		// mute is cleared before the restore for the same reason: otherwise setSoundVolume
    		// would ignore the saved volume.
    		mute = false;
    		setSoundVolume( prevSoundsVolume );
    	}
    }
    
    /**
     * 
     * @return Whether sounds are muted or not
     */
    public boolean isMute() {
    	return mute;
    }
    
	/* --------------------------------------------------------------------
	 * Public managment methods
	 * --------------------------------------------------------------------
	 */

    /*
     * ------------
     *  Effect management
     * ------------
     */
    
    /**
     * Preloads effect if not preloaded already
     * 
     * @param fileName
     */
    public void preloadEffect(String fileName )
    {
        int soundId;
    	synchronized (effectsMap) {
            Integer sndId = effectsMap.get(fileName);
            // Are we already preloaded?
            if( sndId == null) {
            	// add it to loading map; effects are assets, as playEffect reads them
            	try {
            		AssetFileDescriptor afd = CCDirector.sharedDirector().getContext().getAssets().openFd(fileName);
            		soundId = sp.load( afd, 0);
            		afd.close();
            		// As in playEffect, a failed load (id 0) is not kept.
            		if( soundId != 0) {
            			effectsMap.put(fileName, soundId);
            		}
            	} catch (IOException e) {
            		log.warn("Can't open effect: ", e);
            	}
            }
    	}
    }   
    
    public void playEffect(String fileName )
    {
        Context context = CCDirector.sharedDirector().getContext();
        AssetManager assetManager = context.getAssets();

        try {
        	AssetFileDescriptor afd = assetManager.openFd(fileName);
            int soundId = -1;
            synchronized (effectsMap) {
                // Load the sound if needed
                Integer sndId = effectsMap.get(fileName);
                // Are we already preloaded?
                if( sndId == null) {
                	// remember it only if loading worked
                    soundId = sp.load( afd, 0);
                    // An id of 0 is not cached, so the next play tries to load again.
                    if( soundId != 0) {
                        effectsMap.put(fileName, soundId);
                    }
                    
                 } else {
                     soundId = sndId.intValue();
                }
            }
            // The pool keeps its own copy of the descriptor
            afd.close();

            // Play the sound. Parameters are
            //		1- sound id,
            //		2- left volume,
            //		3- right volume,
            //		4- priority
            //		5- loop: 0 plays once, -1 loops until stopped
            //		6- playback rate (1.0)
            int instanceId = sp.play( soundId, effectsVolume, effectsVolume, 1, 0, 1);       	
            if( effectsVolume != null) {
        		sp.setVolume( instanceId, effectsVolume, effectsVolume);
        	}
                
        } catch (Exception e) {
      		// Any failure, including a missing asset, is only logged and the effect is skipped.
      		log.warn("Can't open effect: ", e);
    	}
    }

    /*
     * ------------
     *  Sound management
     * ------------
     */

    /* 
     * Preloads sound if not preloaded already
     * 
     * @param fileName
     */
    public void preloadSound(String fileName)
    {
        // The player is kept only if setDataSource worked. It is not prepared here, because
        // playSound prepares before every start.
        synchronized (soundsMap) {
        	MediaPlayer preloaded = soundsMap.get(fileName);
            // Are we already preloaded?
            if( preloaded == null) {
            	// add it to loading map
            	MediaPlayer mp = new MediaPlayer();
            	// sounds are assets, as playSound reads them; the descriptor is closed also when setDataSource fails
            	try (AssetFileDescriptor afd = CCDirector.sharedDirector().getContext().getAssets().openFd(fileName)) {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    soundsMap.put( fileName, mp );
    		    } 
            	catch (Exception e) {
    		    	// log and carry on
    		    	log.warn("", e);
    		    } 
            }
    	}
    }
    
    /** plays a sound
    *
    * @param fileName
    * @param loop
    */
    public void playSound(String fileName, boolean loop)
    {

        // Before playing, stop any existing one.
        stopSound();
        
    	MediaPlayer player;
        
        synchronized (soundsMap) {

    		player = soundsMap.get(fileName);
            // Are we already preloaded?
            if( player == null) {
                // Load the sound from the assets
                AssetManager assetManager = CCDirector.sharedDirector().getContext().getAssets();
                // The descriptor is closed after setDataSource, and also when it fails
            	try (AssetFileDescriptor afd = assetManager.openFd(fileName)) {
       			 	FileDescriptor fd = afd.getFileDescriptor();
       			 	player = new MediaPlayer(); 
           			// Add it to list
                   	soundsMap.put(fileName, player);
        		 	player.setDataSource(fd, afd.getStartOffset(), afd.getLength());
    		    } catch (Exception e) {
    		    	log.error("", e);
    		    }
            }
            
            if( player != null ) {
            	// Set up volume if not set already
                if( soundsVolume != null) {
                	player.setVolume( soundsVolume, soundsVolume);
                }
            	
            	try {
					// prepare runs on every play because a stopped MediaPlayer must be prepared
					// again before start. A failed prepare is logged and the sound is not started.
					player.prepare();
				} catch (IOException e) {
					log.error("Media player prepare() failed.", e);
					return;
				}
            	player.start( );
            	if( loop ) {
            		player.setLooping(true);
            	}
            }
            
    	}
    	
    	// Mark this as the latest sound playing
    	lastSndId = fileName;
    }
    
    /**
     * Pause any playing sound
     */
    public void pauseSound() {
    	if( lastSndId.equals("") == false) {
    		synchronized (soundsMap) {
    			MediaPlayer mp = soundsMap.get(lastSndId);
    			if( mp != null) {
    				mp.pause();
    			}
    		}
    	}
    }
    /**
     * Resume paused sound if there is one
     */
    public void resumeSound() {
    	if( lastSndId.equals("") == false) {
    		synchronized (soundsMap) {
    			MediaPlayer mp = soundsMap.get(lastSndId);
    			if( mp != null) {
    				mp.start();
    			}
    		}
    	}
    }
    
    /**
     * Stop currently playing sound
     */
    public void stopSound() {

    	// After a stop the name is cleared, so pause and resume do nothing until the next
    	// playSound.
    	if( lastSndId.equals("") == false) {
    		synchronized (soundsMap) {
    			MediaPlayer mp = soundsMap.get(lastSndId);
    			if( mp != null) {
    				mp.stop();
     			}
    		}
        	// Reset the last sound
        	lastSndId = "";
    	}
    }
    
    /*
     * ------------
     *  Destructors!
     * ------------
     */
    public void realesSound(String fileName)
    {
        synchronized (soundsMap) {
            MediaPlayer mp = soundsMap.get(fileName);
            if( mp != null) {
            		mp.release();
                soundsMap.remove( fileName );
            }
        }
    }

    public void realesAllSounds( )
    {
        for( Map.Entry<String, MediaPlayer > each : soundsMap.entrySet() ) {
    		// Released players cannot be reused. Clearing the map makes playSound build new ones.
    		each.getValue().release();
    	}
        soundsMap.clear();
    }

    public void realesAllEffects( )
    {
        // After release the sound pool can't be used any more
        sp.release();
    }
}
