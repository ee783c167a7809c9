/*
 * Builds and tears down the game-play scene for one level. The private constructor stacks several
 * parts in order: a holder layer scaled from the fixed design size to the real window, then a
 * container layer, then the tiled map named by the level setup. It then adds a HUD tied to a new
 * level controller, and a weather node picked by the setup's weather string and placed on the map.
 * sceneWithLevelSetup is the public way in, and completePlayScene ends the level through the
 * controller and detaches the map, HUD and weather nodes.
 */
package com.evvezo.notg;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class ARGamePlayScene extends CCScene {
	
	/**
	 * Values matched against levelSetup.getWeather(); only rain and snow are tested, so any other
	 * value, this one included, takes the clouds branch.
	 */
	public static final String gGameWeatherRain = "WEATHER_RAIN";
	public static final String gGameWeatherSnow = "WEATHER_SNOW";
	public static final String gGameWeatherClouds = "WEATHER_CLOUDS";


	private CCLayer holderLayer = null;
	private CCLayer gameContainerLayer;
	private ARGameHUDLayer hudLayer;
	private CCNode weatherLayer;
	private ARTiledMap tiledMap;
	private ARGameLevelController gameLevelController; 
	private ARGameLevelSetup levelSetup;
	
	private ARGamePlayScene(ARGameLevelSetup levelSetup) {	
		
		//size holder layer to the screen no matter what the dimension of toplayer is
		holderLayer = CCLayer.node();
		holderLayer.setPosition(CGPoint.zero());
		holderLayer.setAnchorPoint(CGPoint.zero());
		// The holder keeps the design size as content size and is scaled below, so children can be
		// laid out in design coordinates whatever the window size.
		holderLayer.setContentSize(CGSize.make(Types.SCREEN_SIZE_WIDTH, Types.SCREEN_SIZE_HEIGHT));
		
		CGSize scrSize = CCDirector.sharedDirector().winSize();
		// Example: a window twice the design width gives scaleX 2.0, so a child at design x 100
		// shows at window x 200.
		holderLayer.setScaleX(scrSize.width / Types.SCREEN_SIZE_WIDTH);
		holderLayer.setScaleY(scrSize.height / Types.SCREEN_SIZE_HEIGHT);
		
		addChild(holderLayer);	 
			
		gameContainerLayer = CCLayer.node();
		holderLayer.addChild(gameContainerLayer, 0);

		//Init level 
		this.levelSetup = levelSetup;
		// loadTiledMap may swap in the retina map file before loading.
		tiledMap = loadTiledMap(this.levelSetup.getTileMap());
		gameContainerLayer.addChild(tiledMap);
		
		//Init level controller
		gameLevelController = ARGameLevelController.initWithLevelSetup(this.levelSetup, tiledMap);
		
		
		// The HUD is built from the controller, so the controller must be created first.
		hudLayer = ARGameHUDLayer.hudLayerWithLevelCtrl(gameLevelController);
		if (holderLayer != null) {
			
			// z-order 6000 keeps the HUD drawn above the map inside the container.
			gameContainerLayer.addChild(hudLayer, 6000);
			
			// getWeather() must be non-null here, since equals is called on it.
			if (levelSetup.getWeather().equals(gGameWeatherRain)) {
				
				weatherLayer = new ARRainWeatherLayer();
				
			} else if (levelSetup.getWeather().equals(gGameWeatherSnow)) {
				
				weatherLayer = new ARSnowWeatherLayer();				
				
			} else {
				
				//else put clouds
				weatherLayer = ARWeatherLayer.weatherWithLayerSize(tiledMap.getContentSize());
				
			}

			// The weather node is a child of the map at z 5000, so it scrolls with the map and
			// draws above lower-z map children.
			weatherLayer.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
			weatherLayer.setPosition(CGPoint.ccp(0.0f, 0.0f));
			tiledMap.addChild(weatherLayer, 5000);
		}
	}

	public CCLayer getHolderLayer () {
		return holderLayer;
	}
	
	public CCLayer getGameContainerLayer() {
		return gameContainerLayer;
	}

	public void setGameContainerLayer(CCLayer gameContainerLayer) {
		this.gameContainerLayer = gameContainerLayer;
	}

	public CCNode getWeatherLayer() {
		return weatherLayer;
	}

	public void setWeatherLayer(CCNode weatherLayer) {
		this.weatherLayer = weatherLayer;
	}

	public ARGameHUDLayer getHudLayer() {
		return hudLayer;
	}

	public void setHudLayer(ARGameHUDLayer hudLayer) {
		this.hudLayer = hudLayer;
	}

	public ARTiledMap getTiledMap() {
		return tiledMap;
	}

	public void setTiledMap(ARTiledMap tiledMap) {
		this.tiledMap = tiledMap;
	}

	public ARGameLevelController getGameLevelController() {
		return gameLevelController;
	}

	public void setGameLevelController(ARGameLevelController gameLevelController) {
		this.gameLevelController = gameLevelController;
	}	
	
	public ARGameLevelSetup getLevelSetup() {
		return levelSetup;
	}

	public void setLevelSetup(ARGameLevelSetup levelSetup) {
		this.levelSetup = levelSetup;
	}

	public static ARGamePlayScene sceneWithLevelSetup(ARGameLevelSetup levelSetup) {

		return initWithLevelSetup(levelSetup);
	}		
	
	private static ARGamePlayScene initWithLevelSetup(ARGameLevelSetup levelSetup) {
		
		return new ARGamePlayScene(levelSetup);
	}
	
	/**
	 * Completes the level in the controller before removing nodes; cleanup true also stops their
	 * running actions and scheduled callbacks. The weather node is a child of the map, so removing
	 * the map already takes it off screen.
	 */
	public void completePlayScene() {
		
		//complete level
		gameLevelController.completeLevel();
		
		//remove things from layer | layer released by cocos2d
		tiledMap.removeFromParentAndCleanup(true);
		hudLayer.removeFromParentAndCleanup(true);
		
		weatherLayer.removeFromParentAndCleanup(true);
		
	}
	
	/**
	 * On screens with a content scale factor above 1, the extension is replaced with the retina
	 * suffix, e.g. "level1.tmx" becomes "level1_retina.tmx"; otherwise the name is used unchanged.
	 */
	private ARTiledMap loadTiledMap(String file) {
		
		String suf;
		if (CCDirector.sharedDirector().getContentScaleFactor() > 1) {
			
			suf = file.substring(file.lastIndexOf("."));
			
			if (suf != null && suf.length() > 0) {
				
				//alter extension to retina tmx
				file = file.substring(0, file.lastIndexOf(".")) + "_retina.tmx";
				
			}
			
		}
				
		return ARTiledMap.mapWithFile(file);
	}
}
