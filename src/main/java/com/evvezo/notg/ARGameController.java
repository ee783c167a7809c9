/*
 * Drives the game's flow as one shared controller: it stores progress and volume settings in
 * shared preferences, loads skins and opens the main menu, then moves the player through the
 * loading screen, level play, win or loss dialogs and back to the menu. Navigation steps are
 * posted to a Handler after a short delay and then call a public no-argument method of this class
 * by name through reflection, while dialogs are handed this controller plus a method name to call
 * when they close. The mainMenu, playScene, loadingDialog and currentLevelNum fields carry state
 * between these steps. initSettings must run before any settings access, and start before any step
 * that posts to the handler, since both fill fields that are null until then.
 */
package com.evvezo.notg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.GLResourceHelper;

public class ARGameController {
	/**
	 * Result codes for requestFinishLevelWithStatus; any other value only stops the level's
	 * play-time event.
	 */
	public static final int AR_EN_LEVEL_FINISH_WIN      = 0;
	public static final int AR_EN_LEVEL_FINISH_LOST     = 1;
	 
	/**
	 * Shown by showLoadingScreen as the intro for level 1 only; other levels show "Level N".
	 */
	static String gameIntroText = "In 1997, a big tobacco executive once said under oath, that he believed gummy bears were addictive like cigarettes...";
	
	/**
	 * Levels 1 up to this count load their own plist; higher levels reuse four files with hashed
	 * scaling in levelSetupForLevel.
	 */
	public static final Integer AR_LEVEL_COUNT = 10;

	/**
	 * Created lazily by gameController() and kept for the life of the process.
	 */
	private static ARGameController gameController = null;
	
	private ArLogging log = new ArLogging();
	
	private ARMainMenuScene mainMenu;
	private ARGamePlayScene playScene;
	private ARLoadingDialog loadingDialog;
	
	/**
	 * Level being loaded or played; null until a new or continued game sets it, and
	 * showLoadingScreen unboxes it, so it must be set first.
	 */
	private Integer currentLevelNum;
	
	private ARGameController(){
		
	}
	
	/**
	 * Created by start(); every delayed navigation step is posted here.
	 */
	private Handler handler;
	
	//------------------------------------------------------------------------------------------------------------
	//                                               Config settings
	//------------------------------------------------------------------------------------------------------------
	private SharedPreferences settings = null;

	/**
	 * Level saved by setLastPlayedLevel; 0 means no game was started, and a value above 1 makes
	 * the main menu offer to continue.
	 */
	public Integer getLastPlayedLevel(){
		return settings.getInt("lastPlayedLevel", 0);
	}
	
	public void setLastPlayedLevel(Integer lastPlayedLevel){
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("lastPlayedLevel", lastPlayedLevel);
		// commit writes synchronously, and each setter commits its own key separately.
		editor.commit();
	}
	
	/**
	 * Running total of completed levels' scores, used as the starting score of the next level.
	 */
	public Integer getLastPlayedLevelScore(){
		return settings.getInt("lastPlayedLevelScore", 0);
	}
	
	public void setLastPlayedLevelScore(Integer lastPlayedLevelScore){
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("lastPlayedLevelScore", lastPlayedLevelScore);
		editor.commit();
	}
	
	public float getMusicVolume(){
		return settings.getFloat("musicVolume", 0.0f);
	}
	
	public void setMusicVolume(float musicVolume){
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("musicVolume", musicVolume);
		editor.commit();
	}
	
	public float getSoundVolume(){
		return settings.getFloat("soundVolume", 0.0f);
	}
	
	public void setSoundVolume(float soundVolume){
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("soundVolume", soundVolume);
		editor.commit();
	}	
	
	/**
	 * When true, showFaceBook skips the sharing dialog and goes straight on to the next level.
	 */
	public boolean getFacebookReport(){
		return settings.getBoolean("facebookReport", false);
	}

	public void setFacebookReport(boolean status){
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("facebookReport", status);
		editor.commit();
	}
	
	//------------------------------------------------------------------------------------------------------------
	//                                               Play Scene support
	//------------------------------------------------------------------------------------------------------------
	 
	public void setMainMenu(ARMainMenuScene mainMenu) {
	    this.mainMenu = mainMenu;
	}

	public ARGamePlayScene getPlayScene() {
	    return playScene;
	}

	public void setPlayScene(ARGamePlayScene playScene) {
	    this.playScene = playScene;
	}
	
	public Integer getCurrentLevelNum() {
	    return currentLevelNum;
	}
	
	public void setCurrentLevelNum(Integer currentLevelNum) {
	    this.currentLevelNum = currentLevelNum;
	}
	
	//------------------------------------------------------------------------------------------------------------
	//                                               Game controller API
	//------------------------------------------------------------------------------------------------------------
	
	public static ARGameController gameController(){
		// Creates the single instance on the first call only.
		if (gameController == null){
			gameController = new ARGameController();
		}
		
		return gameController;
	}
	
	public void initSettings(Context ctx){
		settings = ctx.getSharedPreferences("GummyPrefs", Context.MODE_PRIVATE);
		// Defaults are written only when isSettingsSaved is absent, so later runs keep stored
		// values; volumes start at 0.5 here although the getters fall back to 0.
		if (settings.getBoolean("isSettingsSaved", false) == false){
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putBoolean("isSettingsSaved", true);
			editor.putInt("lastPlayedLevel", 0);
			editor.putInt("lastPlayedLevelScore", 0);
			editor.putFloat("musicVolume", 0.5f);
			editor.putFloat("soundVolume", 0.5f);
			editor.putBoolean("facebookReport", false);
			
			editor.commit();
		}
	}
	
	/**
	 * Returns the same instance unchanged, so calls can chain as gameController().init().
	 */
	public ARGameController init(){
		return this;
	}
	
	//------------------------------------------------------------------------------------------------------------
	//                                               App lifetime routines
	//------------------------------------------------------------------------------------------------------------
	
	public void start(){
		
		//1. Create the handler used for delayed calls
		handler = new Handler();
	 	//2. Share the handler globally
	 	Types.handler = handler;
	 	
	 	
	 	//1. Load game assets: skins
		CCSpriteFrameCache sc = CCSpriteFrameCache.sharedSpriteFrameCache();
		String path = "resources/";
		
		// Check is the device is Retina and load correct resources 
		float scaleFactor = CCDirector.sharedDirector().getContentScaleFactor();
		// A content scale above 1 selects the retina sprite sheets; both branches load three
		// sheets.
		if(scaleFactor > 1.0f) {			
			sc.addSpriteFrames(path+"Skins/skin_resources_retina.plist");
			sc.addSpriteFrames(path+"Skins/skin_resources2_retina.plist");
			sc.addSpriteFrames(path+"Skins/skin_resources3_retina.plist");
		}
		else {
			sc.addSpriteFrames(path+"Skins/skin_resources.plist");
			sc.addSpriteFrames(path+"Skins/skin_resources2.plist");
			sc.addSpriteFrames(path+"Skins/skin_resources3.plist");
		}
	 	
	 	//1. Enable music and stuff
		ARSimpleAudioEngine.sharedEngine().setEffectsVolume(getSoundVolume());
		// The engine's effects volume takes the stored sound volume and its sound volume takes the
		// stored music volume.
		ARSimpleAudioEngine.sharedEngine().setSoundVolume(getMusicVolume());
		
		//2. Show GUI
	 	mainMenu = new ARMainMenuScene();
    	// runWithScene starts the director with its first scene; later screen changes in this
    	// class use replaceScene.
    	CCDirector.sharedDirector().runWithScene(mainMenu);
	}
	
	//------------------------------------------------------------------------------------------------------------
	//                                               Engame flow navigation
	//------------------------------------------------------------------------------------------------------------
	 
	public void requestStartGameFromMainMenu(){
		ARFlurryAnalytics.flurryAnalytics().logStartEvent("PlayTime - Total");
		
		// A saved level above 1 means progress exists; the dialog gets this controller and the
		// name startGameDlgClosedWithStatus as its close callback, so renaming that method breaks
		// the link.
		if (getLastPlayedLevel() > 1){
			ARQuestionDialog qDlg = ARQuestionDialog.initWithTitle("Saved game found",
					   	                                           "Would you like to continue your saved game?",
					   	                                           "Yes",
					   	                                           "No",
					        	                                   this,
                                                                   "startGameDlgClosedWithStatus");
			
			
			// Menu input is disabled while the question dialog sits on the menu's holder layer.
			mainMenu.disableUI();
			mainMenu.getHolderLayer().addChild(qDlg);
			
		} else {
			
			ARFlurryAnalytics.flurryAnalytics().logStartEvent("MainMenu - NewGame");
			
			// A new game resets saved progress to level 1 with no score before showing the loading
			// screen.
			setLastPlayedLevel(1);
			setLastPlayedLevelScore(0);
			
			setCurrentLevelNum(1);
			
			showLoadingScreen();
		}
	}
	
	public void requestFinishLevelWithStatus(int result){
		ARFlurryAnalytics.flurryAnalytics().logStopEvent("PlayTime - Level" + getCurrentLevelNum());
		
		switch (result) {
		case AR_EN_LEVEL_FINISH_WIN:
			ARFlurryAnalytics.flurryAnalytics().logEvent("Game - levelWin");
			ARFlurryAnalytics.flurryAnalytics().logEvent("Game - Level" + getCurrentLevelNum() + " - Complete");
			// Input is blocked before the result dialog is added so touches cannot reach the level
			// underneath.
			blockUI();
			showLevelCompletedScreen();
			break;

		case AR_EN_LEVEL_FINISH_LOST:
			ARFlurryAnalytics.flurryAnalytics().logEvent("Game - levelLost");
			ARFlurryAnalytics.flurryAnalytics().logEvent("Game - Level" + getCurrentLevelNum() + " - Fail");
			blockUI();
			showLevelFailedScreen();
			break;
		default:
			break;
		}
	}

	public void requestStartLevel(){
		ARFlurryAnalytics.flurryAnalytics().logStartEvent("PlayTime - Level" + getCurrentLevelNum());
		ARFlurryAnalytics.flurryAnalytics().logEvent("Game - startLevel");
		ARFlurryAnalytics.flurryAnalytics().logEvent("Game - Level" + getCurrentLevelNum() + " - Enter");
		
		// The 100 ms delay runs startLevel on a later handler turn rather than inside this call;
		// getMethod finds only public methods, so startLevel must stay public with no arguments,
		// and any failure is only logged.
		handler.postDelayed(new Runnable() { 
	        public void run() {
	        	try {
	        		Method method = ARGameController.this.getClass().getMethod("startLevel");
	        		method.invoke(ARGameController.this);		            	
	        	} catch (Exception e){
	        		log.error("Invoking startLevel method exception: ", e);
	        	}	        	
	         } 
	    }, 100); 

	}
	
	public void requestRestartLevel(){
		ARFlurryAnalytics.flurryAnalytics().logStopEvent("PlayTime - Level" + getCurrentLevelNum());
		ARFlurryAnalytics.flurryAnalytics().logEvent("Game - restartLevel");
		ARFlurryAnalytics.flurryAnalytics().logEvent("Game - Level" + getCurrentLevelNum() + " - Restart");
		
		// Same reflective pattern, calling restartLevel after 100 ms.
		handler.postDelayed(new Runnable() { 
	        public void run() {
	        	try {
	        		Method method = ARGameController.this.getClass().getMethod("restartLevel");
	        		method.invoke(ARGameController.this);		            	
	        	} catch (Exception e){
	        		log.error("Invoking startLevel method exception: ", e);
	        	}	        	
	         } 
	    }, 100);	
	}

	public void requestShowFacebook(){
		// Same reflective pattern, calling showFaceBook after 100 ms without any analytics event.
		handler.postDelayed(new Runnable() { 
	        public void run() {
	        	try {
	        		Method method = ARGameController.this.getClass().getMethod("showFaceBook");
	        		method.invoke(ARGameController.this);		            	
	        	} catch (Exception e){
	        		log.error("Invoking startLevel method exception: ", e);
	        	}	        	
	         } 
	    }, 100);	
	}
	
	public void requestGoToMainMenu(){
		ARFlurryAnalytics.flurryAnalytics().logStopEvent("PlayTime - Total");
		ARFlurryAnalytics.flurryAnalytics().logStopEvent("PlayTime - Level" + getCurrentLevelNum());
		
		ARFlurryAnalytics.flurryAnalytics().logEvent("Game - exit2mainMenu");
		ARFlurryAnalytics.flurryAnalytics().logEvent("Game - Level" + getCurrentLevelNum() + " - exit2mainMenu");	
		// Same reflective pattern, calling showMainMenu after 100 ms.
		handler.postDelayed(new Runnable() { 
	        public void run() {
	        	try {
	        		Method method = ARGameController.this.getClass().getMethod("showMainMenu");
	        		method.invoke(ARGameController.this);		            	
	        	} catch (Exception e){
	        		log.error("Invoking startLevel method exception: ", e);
	        	}	        	
	         } 
	    }, 100);	
	}
	
	public void blockUI(){
		// No play scene when a level failed to load: there is nothing to block.
		if (playScene == null) return;
		// Both the HUD and the level controller stop taking touches.
		playScene.getHudLayer().touchDisable();
		playScene.getGameLevelController().disableTouch();
	}

	public void unblockUI(){
		// Assumes a play scene exists; startLevel calls it only after checking.
		playScene.getHudLayer().touchEnable();
		playScene.getGameLevelController().enableTouch();
	}
	
	public void showMainMenu(){
		  // The play scene, if any, is completed before its reference is dropped. The menu swap is
		  // then run through the GL resource helper.
		  if (playScene != null)
			  playScene.completePlayScene(); 
		  // Cleared so later steps see that no level is active.
		  playScene = null;  
		  mainMenu = new ARMainMenuScene();
		  
		  GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask(){
    		public void perform(GL10 gl) {
    			CCDirector.sharedDirector().replaceScene(mainMenu);
    		}
    	  });
	}	
	
	//Listener functions
	public void onSyncFailed(){}
	
 	public void startGameDlgClosedWithStatus(String status){
	    // Any status other than "QRES_YES" starts a new game.
	    if (status.equals("QRES_YES")){
	    	ARFlurryAnalytics.flurryAnalytics().logEvent("MainMenu - Continue");
	    	// Continuing resumes at the saved level and keeps the saved score, which becomes that
	    	// level's starting score.
	    	currentLevelNum = getLastPlayedLevel();
	    } else {
			ARFlurryAnalytics.flurryAnalytics().logEvent("MainMenu - NewGame");
	 
			currentLevelNum = 1;
			 
			setLastPlayedLevel(1);
			setLastPlayedLevelScore(0);
	    }
 
	    // The menu reference is dropped since the loading screen replaces the menu.
	    mainMenu = null;
	    
	    showLoadingScreen();
	}
	
	public void showLoadingScreen(){
 
		// Level 1 shows the game intro text; any other level shows its number.
		if (currentLevelNum == 1){
			loadingDialog = ARLoadingDialog.initDialogWithIntroText(gameIntroText);
		} else {
			loadingDialog = ARLoadingDialog.initDialogWithIntroText("Level " + currentLevelNum); 
		}
		
		GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask(){
    		public void perform(GL10 gl) {
    			CCDirector.sharedDirector().replaceScene(loadingDialog);
    		}
    	});
		
	    // One second after the loading screen is shown, loadLevel builds the play scene through
	    // the same reflective call.
	    handler.postDelayed(new Runnable() { 
	        public void run() {
	        	 try {
	        		 Method method = ARGameController.this.getClass().getMethod ("loadLevel");
	            	 method.invoke(ARGameController.this);
	        	 }catch(Exception e){
	        		 log.error("Invoking startLevel method exception: ", e);
	        	 }
	        } 
	    }, 1000); 		
	}	
	
	public void loadLevel(){
	     // Cleared first so a failed setup leaves playScene null and routes to the menu.
	     playScene = null;
	     ARGameLevelSetup levelSetup = levelSetupForLevel(currentLevelNum);
	     if (levelSetup != null){
	      playScene = ARGamePlayScene.sceneWithLevelSetup(levelSetup);
	     }
	     
	     if (playScene != null){
	    	 // The scene is built but not yet shown; its input stays blocked until startLevel
	    	 // unblocks it.
	    	 blockUI();
	         loadingDialog.showTapToContinue();
	     } else {
	    	 // blockUI returns at once here because playScene is null.
	    	 blockUI();
	         showMainMenu();
	     }
	     
	     // The dialog stays on screen as the current scene; only this reference is released.
	     loadingDialog = null;
	}
	
	
	public void startLevel(){
		if (playScene != null){
			unblockUI();
			
    		GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask(){
        		public void perform(GL10 gl) {
        			CCDirector.sharedDirector().replaceScene(playScene);
        		}
        	});
		     // The stored running total becomes this level's starting score, so scores accumulate
		     // across levels.
		     playScene.getGameLevelController().setLevelStartScore(getLastPlayedLevelScore());
		     playScene.getGameLevelController().startWaves();
		} else {
		     showMainMenu();
		}
	}
	
	public void restartLevel(){
		// Needs a live play scene; the current level number is reloaded, which after showFaceBook
		// is already the next level.
		playScene.completePlayScene(); 
		playScene=null;
	 
	    showLoadingScreen();
	}
	
	public void showLevelCompletedScreen(){
		blockUI();
		
 	    ARSimpleAudioEngine.sharedEngine().stopSound();
 	    // The same track plays after a win and after a loss.
 	    ARSimpleAudioEngine.sharedEngine().playSound("resources/Music/game_over.mp3", true);
		
		// levelCompleteClosed is passed by name as the win dialog's close callback.
		ARLevelWinDialog winDialog = ARLevelWinDialog.initWithResult(playScene.getGameLevelController().calculateLevelResult(),
                                                                     this,
		                                                             "levelCompleteClosed");
		
		playScene.getHolderLayer().addChild(winDialog);
	}
	
	public void levelCompleteClosed(){
	    requestStartLevel();
	}
	
	public void showLevelFailedScreen(){
		blockUI();
		
 	    ARSimpleAudioEngine.sharedEngine().stopSound();
 	    ARSimpleAudioEngine.sharedEngine().playSound("resources/Music/game_over.mp3", true);
		
		// The lose dialog is given no callback here.
		ARLevelLoseDialog loseDialog = ARLevelLoseDialog.initWithFile("resources/Screens/screen_youlose.png");
		playScene.getHolderLayer().addChild(loseDialog);
	}
	
	public void showFaceBook(){
	     // Advances to the next level and saves it, adding this level's score to the stored total:
	     // a stored 1200 plus a level score of 300 stores 1500.
	     currentLevelNum++;
	    
	     setLastPlayedLevel(currentLevelNum);
	     setLastPlayedLevelScore(getLastPlayedLevelScore() + playScene.getGameLevelController().getLevelScore());
	     
	     if (gameController().getFacebookReport()){
	    	 requestRestartLevel();
	     } else {
	      String txt = "A new personal highscore. Would you like to brag to your friends on facebook about your gummy crushing skill?"; 
	      // The message shows the updated total, since the score was saved just above.
	      String msg = "I'm the master of splatting gummy bear brain. My high score is " + getLastPlayedLevelScore() +  " Try to top that and get Night of the Gummies free at your App store";
		     
	      ARFacebookDialogue dlg = new ARFacebookDialogue("You did it ! Congratulations!",
                                                          txt,
	                                                      msg,
	                                                      null,
	                                                      this,
	                                                      "facebookDlgClosed");
	      
	      playScene.getHolderLayer().addChild(dlg);
	     }
	}
	
	public void facebookDlgClosed(String status){
		 // Status strings are matched ignoring case; anything neither cancel nor ok is logged as a
		 // failure, and every path then loads the next level.
		 if (status.equalsIgnoreCase(ARFacebookDialogue.gFacebookDlgStatusCancel)) {
			 ARFlurryAnalytics.flurryAnalytics().logEvent("Facebook - totalCanceled");
			 ARFlurryAnalytics.flurryAnalytics().logEvent("Facebook - level" + getCurrentLevelNum() + " - canceled");
		     }
	     else if (status.equalsIgnoreCase(ARFacebookDialogue.gFacebookDlgStatusOk)) {
	    	 ARFlurryAnalytics.flurryAnalytics().logEvent("Facebook - totalSuccess");
	    	 ARFlurryAnalytics.flurryAnalytics().logEvent("Facebook - level" + getCurrentLevelNum() + " - success");
	     } else {
	    	 ARFlurryAnalytics.flurryAnalytics().logEvent("Facebook - totalFailed");
	    	 ARFlurryAnalytics.flurryAnalytics().logEvent("Facebook - level" + getCurrentLevelNum() + "- failed");
	     }
	     
	     requestRestartLevel();	
	}

    public ARGameLevelSetup levelSetupForLevel(Integer level) {
        ARGameLevelSetup levelSetup;
        if (level > ARGameController.AR_LEVEL_COUNT){
        	long afterPlayLevelCount = 4;
        	String levelsDef[] = {
        		"Level11.plist",
        		"Level12.plist",
        		"Level13.plist",
        		"Level14.plist"
        	};

        	//scramble level in different ways
        	long rndIdx = scramble(level*level);
        	// scramble depends only on its input, so a given level number always gets the same
        	// file; the index is 0 to 3.
        	int index = (int)(rndIdx % afterPlayLevelCount);       

        	String file = "resources/Levels/" + levelsDef[index];
            levelSetup = ARGameLevelSetup.initWithFile(file);
            
            //randomize settings
            if (levelSetup != null){
            	// The attack multiplier grows with the square of the level: level 11 gives 1 + 10
            	// × 0.55² = 4.025, level 20 gives 11.
            	levelSetup.setAttackMult((float)(1.0 + 10.0*(level/20.0)*(level/20.0))); 
            	
            	// idx counts objects in key iteration order and offsets each object's hash seed,
            	// speed using idx*3+1 and hit points idx*3+2.
            	Integer idx = 0;
            	Iterator<String> primNameIterator = levelSetup.getObjectsSettings().keySet().iterator();
            	while (primNameIterator.hasNext()){
            		String primName = primNameIterator.next();

            		ARGameLvlObjectSetup primSetup = (ARGameLvlObjectSetup) levelSetup.getObjectsSettings().get(primName); 

            		// Only fields set in the plist are changed; undefined ones are left as they
            		// are.
            		if (primSetup.speed != ARGameLvlObjectSetup.AR_LEVEL_OBJ_UNDEFINED){
            			
            			float speed = primSetup.speed;
            			// Speed is capped at 3 before scaling.
            			speed = Math.min(3.0f, speed);
            			
            			rndIdx = scramble((level*level) + (idx*3 + 1));

            			// The low four bits give k from -0.5 (bits 0) to +0.5 (bits 15): bits 12
            			// give k = 0.3, so a speed of 2.0 becomes 2.6.
            			float k = -0.5f + 1.0f*(rndIdx & 0x0F)/15.0f;
            			speed += speed*k; 
            			
            			
            			if (level > AR_LEVEL_COUNT){
            				// Bit 8 of the seed mirrors speed around 3: 2.6 becomes 0.4, and 3 or
            				// more becomes 0. For level 16 and idx 0 the seed is 257, so the bit
            				// is set.
            				if ((((level*level + (idx*3 + 1)) >> 8) & 0x01) != 0){
            					speed = Math.max(speed, 3.0f) - speed;
            				}
            			}
            			
            			speed = Math.min(3.0f, speed);
            			// Clamping to 0.5..3 turns the mirrored 0.4 into 0.5.
            			speed = Math.max(0.5f, speed);

            			float dx = speed - primSetup.speed;
            			// The blend factor (level/10)² is clamped to 1, and every level here is at
            			// least 11, so the object takes the full clamped speed; dx is measured
            			// from the original, possibly uncapped, speed.
            			k = level/10.0f * (level/10.0f); 
            			k = Math.min(1.0f, k);
            			
            			dx = dx*k;
            			primSetup.speed += dx;
            		}
            		
            		if (primSetup.hitPoint != ARGameLvlObjectSetup.AR_LEVEL_OBJ_UNDEFINED){
            			rndIdx = scramble((level*level) + (idx*3 + 2));
            			
            			// k runs from -0.75 to 4.25, scaling hit points between 0.25 and 5.25
            			// times: bits 3 give k = 0.25, so 100 hit points become 125.
            			float k = (-0.75f + 5.0f*(rndIdx & 0x0F)/15.0f);
            			float value = primSetup.hitPoint + primSetup.hitPoint*k;
            			
            			float dx = value - primSetup.hitPoint;
            			
            			// Same blend as for speed, which is also 1 for every level in this branch.
            			k = level/10.0f * (level/10.0f); 
            			k = Math.min(1.0f, k);
            			
            			dx = dx*k;
            			
            			primSetup.hitPoint += dx;
            		}
            	
            		idx++;
            	}
            }
        } else {
        	// Levels up to AR_LEVEL_COUNT load their numbered file unchanged.
        	String file = "resources/Levels/Level" + level + ".plist";
            levelSetup = ARGameLevelSetup.initWithFile(file);
        }
        
        //Randomize scene
        if (level == 1) {
        	// Level 1 always has clouds; other levels pick one of three weathers from
        	// scramble(level*level), the seed also used for the file choice, so weather is fixed
        	// per level.
        	levelSetup.setWeather("WEATHER_CLOUDS");
        } else {
        	long weatherCount = 3;
        	String weathers[] = {
        		"WEATHER_CLOUDS",
        		"WEATHER_RAIN",
        		"WEATHER_SNOW"
        	};

        	//scramble level in different ways
        	long rndIdx = scramble(level*level);
        	int idx = (int)(rndIdx % weatherCount);
        	
        	levelSetup.setWeather(weathers[idx]);
        }
        
        return levelSetup;
	}	
	
	/**
	 * Hashes the four bytes of value, low byte first; the result depends only on value, so every
	 * level-based choice repeats across runs.
	 */
	private long scramble(Integer value){
		// CRC32-like hash over the four bytes of the value
		long crc = 0xFFF1;
		long poly = 0xEDB88320L;

		for (int byteNo = 0; byteNo < 4; ++byteNo) {
			byte b = (byte)(value & 0xFF);
			// A signed shift, so a negative value feeds its sign bits into the higher bytes.
			value = (value >> 8);

			// b is sign-extended to long, but the 0xFF mask keeps only its low byte, so negative
			// bytes mix the same as unsigned ones.
			long bCrc = (crc ^ b) & 0xFF;

			for (int j = 8; j > 0; --j) {
				// Eight shift-and-xor rounds stir this one byte on its own before it is folded
				// into crc.
				if ((bCrc & 0x01) == 1) {
					bCrc = (bCrc >> 1) ^ poly;
				} else {
					bCrc = (bCrc >> 1);
				}
			}

			// The old crc moves down one byte and the stirred byte is mixed in; every term stays
			// within 32 bits, so the result is never negative and the modulo in levelSetupForLevel
			// gives a valid array index.
			crc = (((crc >> 8) & 0x00FFFFFF) ^ bCrc);
		}

		return crc;               
	}
}
