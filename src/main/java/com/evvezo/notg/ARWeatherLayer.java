/*
 * Drifts randomly chosen cloud sprites across an area of the given map size, all in one shared
 * random direction at one speed. A cloud wraps to the opposite edge once its centre is half its
 * unscaled size past an edge. The constructor fills cloudsArray, places each cloud with
 * setRandPosSprite and schedules moveCloudsWithInterval, which cocos2d then calls every frame with
 * the elapsed time. Each direction component is random() % 2 - 1 plus random() / RAND_MAX, and the
 * vector is not normalised, so the actual drift speed differs from layer to layer.
 */
package com.evvezo.notg;

import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class ARWeatherLayer extends CCNode {
    // apearence direction as system define
    public static final int AR_EN_WEATHER_DIR_UP = 0;
    public static final int AR_EN_WEATHER_DIR_DOWN = 1;
    public static final int AR_EN_WEATHER_DIR_LEFT = 2;
    public static final int AR_EN_WEATHER_DIR_RIGHT = 3;
    
    // layer
    private CCSprite layerContainer;
    private ArrayList<CCSprite> cloudsArray;
    
    // speed
    private float cloudSpeed;
    
    // moving direction
    private CGPoint dXdY;
    
    // size of map
    private CGSize mapSize;
    
    /**
     * Reached through weatherWithLayerSize; mapSize must be at least 1 by 1, or setRandPosSprite
     * takes a modulo by zero.
     */
    private ARWeatherLayer(float speed, Integer direction, CGSize mapSize, Integer cloudCount) {
        int cloudType;
        String cloudFileName;
        int i;
        ArrayList<String> cloudFiles;
        CCSprite cloud;
        
        // clouds type
        setCloudsArray(new ArrayList<CCSprite>());
        
        cloudFiles = new ArrayList<String>();
        
        // list of availible cloud types files
        
        cloudFiles.add("resources/weather/weather_type1.png");
        cloudFiles.add("resources/weather/weather_type2.png");
        cloudFiles.add("resources/weather/weather_type3.png");
        cloudFiles.add("resources/weather/weather_type4.png");
        cloudFiles.add("resources/weather/weather_type5.png");
        cloudFiles.add("resources/weather/weather_type6.png");
        
        // randomize clouds direction
        setdXdY(CGPoint.ccp((Types.random() % 2) - 1 + (float)Types.random() / Types.RAND_MAX.intValue() ,
                            (Types.random() % 2) - 1 + (float)Types.random() / Types.RAND_MAX.intValue()));
        
        for (i = 0; i < cloudCount; i ++) {
            // Reduces the random value modulo the six-entry list to choose a cloud image.
            cloudType = Types.random() % cloudFiles.size();
            cloudFileName = cloudFiles.get(cloudType);
            cloud = CCSprite.sprite(cloudFileName);
            // Scale 2 doubles the drawn size; getContentSize, which the wrap checks use, stays
            // unscaled.
            cloud.setScale(2);
            // mapSize has to be set before setRandPosSprite, which reads it to bound the position.
            setMapSize(mapSize);
            setRandPosSprite(cloud);
            
            // Z order 1 draws clouds above children added at the default order 0.
            this.addChild(cloud, 1);
            
            getCloudsArray().add(cloud);
        }
        
        setCloudSpeed(speed);
        
        // Scheduled by method name for every frame, so moveCloudsWithInterval must stay public and
        // take one float.
        this.schedule("moveCloudsWithInterval");
    }
    
    public static ARWeatherLayer weatherWithLayerSize(CGSize size) {
        // Defaults are a speed of 10 units per second and 25 clouds.
        return new ARWeatherLayer(10, AR_EN_WEATHER_DIR_RIGHT, size, 25);
    }
    
    
    private static ARWeatherLayer initWithSpeed(float speed, 
                                                Integer direction, 
                                                CGSize mapSize,
                                                Integer cloudsCount) {
        int cloudType;
        String cloudFileName;
        int i;
        ArrayList<String> cloudFiles;
        ARWeatherLayer returnLayer = null;
        CCSprite cloud;
        
        // clouds type
        returnLayer.setCloudsArray(new ArrayList<CCSprite>());
        
        cloudFiles = new ArrayList<String>();
        
        // list of availible cloud types files
        
        cloudFiles.add("resources/weather/weather_type1.png");
        cloudFiles.add("resources/weather/weather_type2.png");
        cloudFiles.add("resources/weather/weather_type3.png");
        cloudFiles.add("resources/weather/weather_type4.png");
        cloudFiles.add("resources/weather/weather_type5.png");
        cloudFiles.add("resources/weather/weather_type6.png");
        
        // randomize clouds direction
        returnLayer.setdXdY(CGPoint.ccp((Types.random() % 2) - 1 + (float)Types.random() / Types.RAND_MAX.intValue() ,
                                        (Types.random() % 2) - 1 + (float)Types.random() / Types.RAND_MAX.intValue()));
        
        for (i = 0; i < cloudsCount; i ++) {
            cloudType = Types.random() % cloudFiles.size();
            cloudFileName = cloudFiles.get(cloudType);
            cloud = CCSprite.sprite(cloudFileName);
            cloud.setScale(2);
            returnLayer.setMapSize(mapSize);
            returnLayer.setRandPosSprite(cloud);
            
            returnLayer.addChild(cloud, 1);
            
            returnLayer.getCloudsArray().add(cloud);
        }
        
        returnLayer.setCloudSpeed(speed);
        
        returnLayer.schedule("moveCloudsWithInterval");
        
        return returnLayer;
    }
    
    /**
     * Moves every cloud by speed × interval along dXdY; for example, speed 10 over a 0.02 s frame
     * with dXdY (-0.5, 0.3) shifts it by (-0.1, 0.06).
     */
    public void moveCloudsWithInterval(float interval) {
        CCSprite cloud;
        float distance;
        Iterator<CCSprite> iterator;
        distance = cloudSpeed * interval;
        
        iterator = cloudsArray.iterator();
        
        while (iterator.hasNext()) {
            cloud = iterator.next();
            
            cloud.setPosition(CGPoint.ccp(cloud.getPosition().x + dXdY.x * distance, 
                                            cloud.getPosition().y + dXdY.y * distance));
            
            // With map width 960 and a cloud 100 wide, a cloud reaching x 1010 jumps to -50, and
            // the left check below does the reverse. The four checks run in order, so one cloud
            // can wrap on both axes in the same frame.
            if (cloud.getPosition().x >= mapSize.width + cloud.getContentSize().width / 2) {
                    cloud.setPosition(CGPoint.ccp(0 - cloud.getContentSize().width / 2, cloud.getPosition().y));
            }
            
            if (cloud.getPosition().y >= mapSize.height + cloud.getContentSize().height / 2) {
                cloud.setPosition(CGPoint.ccp(cloud.getPosition().x, 0 - cloud.getContentSize().height / 2));
            }
            
            if (cloud.getPosition().x < 0 - cloud.getContentSize().width / 2) {
                cloud.setPosition(CGPoint.ccp(mapSize.width + cloud.getContentSize().width / 2, cloud.getPosition().y));
            }
            
            if (cloud.getPosition().y < 0 - cloud.getContentSize().height / 2) {
                cloud.setPosition(CGPoint.ccp(cloud.getPosition().x, mapSize.height + cloud.getContentSize().height / 2));
            }
        }
    }
    
    /**
     * The integer part is random() modulo the truncated map size and the fraction is random() /
     * RAND_MAX. A width or height under 1 truncates to 0, and the modulo then throws
     * ArithmeticException.
     */
    public void setRandPosSprite(CCSprite sprite) {
        Types.ARSizeInt mapSizeInt = new Types.ARSizeInt((int)mapSize.width, (int)mapSize.height);
        float x, y;
        
        x = (Types.random() % mapSizeInt.width.intValue()) + (float)Types.random() / Types.RAND_MAX.intValue();
        y = (Types.random() % mapSizeInt.height.intValue()) + (float)Types.random() / Types.RAND_MAX.intValue();
        sprite.setPosition(CGPoint.ccp(x, y));
    }
    
    public float getCloudSpeed() {
        return cloudSpeed;
    }
    
    public void setCloudSpeed(float cloudSpeed) {
        this.cloudSpeed = cloudSpeed;
    }

    public CGSize getMapSize() {
        return mapSize;
    }

    public void setMapSize(CGSize mapSize) {
        this.mapSize = mapSize;
    }

    public CGPoint getdXdY() {
        return dXdY;
    }

    public void setdXdY(CGPoint dXdY) {
        this.dXdY = dXdY;
    }

    public ArrayList<CCSprite> getCloudsArray() {
        return cloudsArray;
    }

    /**
     * moveCloudsWithInterval walks whatever list is set here, so replacing it changes which
     * sprites move but not which are children of the layer.
     */
    public void setCloudsArray(ArrayList<CCSprite> cloudsArray) {
        this.cloudsArray = cloudsArray;
    }
}
