/*
 * Loads a TMX tiled map and offsets it so it sits centred against a fixed 480 by 320 screen, using
 * these constants rather than the live window size.
 */
package com.evvezo.notg;

import org.cocos2d.layers.CCTMXTiledMap;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class ARTiledMap extends CCTMXTiledMap {
    public static Integer GUMMY_TILES_LAYERS_MAX = 10; 
    public static float SCREEN_SIZE_WIDTH = 480;
    public static float SCREEN_SIZE_HEIGHT = 320;
    
    public static ARTiledMap mapWithFile(String tmxFile) {
        return initWithFile(tmxFile);
    }
    
    protected ARTiledMap(String tmxFile) {
        super(tmxFile);
    }
    
    private static ARTiledMap initWithFile(String tmxFile) {
        final ARTiledMap arMap = new ARTiledMap(tmxFile);
        
        CGSize winSize;
        winSize = CGSize.make(SCREEN_SIZE_WIDTH, SCREEN_SIZE_HEIGHT);

        arMap.setAnchorPoint(CGPoint.ccp(0, 0));
        arMap.setPosition(CGPoint.ccp(0, 0));
        
        float x = (-arMap.getContentSize().width + winSize.width) / 2;
        // Height is centred within 320 - 80 = 240 units; a 960 by 640 map gets x = (480 - 960) / 2
        // = -240 and y = (240 - 640) / 2 = -200.
        float y = (-arMap.getContentSize().height + winSize.height - 80) / 2;
        arMap.setPosition(CGPoint.make(x, y));
        
        return arMap;
    }

}
