/*
 * Builds a falling-snow effect from three endless particle systems stacked under one node. In each
 * system the size factor scales particle size, fall speed and gravity up and scales particle count
 * down, so large flakes are few and small ones many. Emitters are placed from the director's
 * window size, so the director's window must be set up before this node is built.
 */
package com.evvezo.notg;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.particlesystem.CCQuadParticleSystem;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.types.ccColor4F;

public class ARSnowWeatherLayer extends CCNode {
    public ARSnowWeatherLayer() {
        //1
        CCQuadParticleSystem snow = snowParticleForSize(1.0f);
        addChild(snow);
        
        //2
        snow = snowParticleForSize(0.5f);
        addChild(snow);
        
        //3
        snow = snowParticleForSize(2.0f);
        addChild(snow);
    }
    
    private CCQuadParticleSystem snowParticleForSize(float sizeFactor) {
        // Factor 1.0 gives 1200 / 1 / 3 = 400 particles, 0.5 gives 800 and 2.0 gives 200, so the
        // whole layer holds 1400.
        int numberOfParticles = (int)(1200.0f / sizeFactor) / 3;
        CCQuadParticleSystem result = new CCQuadParticleSystem(numberOfParticles);
        
        // duration
        result.setDuration(-1f);
        // gravity
        result.setEmitterMode(0);
        // Emitter mode 0 is gravity mode; the pull is straight down and grows with the factor, for
        // example -76 for factor 2.
        result.setGravity(CGPoint.ccp(0, -38.0f * sizeFactor));
        // angle
        result.setAngle(-70.0f);
        result.setAngleVar(27.0f);
        
        // radial acceleration
        result.setRadialAccel(0);
        result.setRadialAccelVar(0);
        
        // emmiter position
        CGSize winSize = CCDirector.sharedDirector().winSize();
        result.setPosition(CGPoint.ccp(winSize.width / 2, winSize.height));
        result.setSource(CGPoint.ccp(winSize.width / 2, winSize.height));
        // Emitting along the top edge with a horizontal spread of width / 1.5 either side of
        // centre reaches past both screen edges, so flakes enter across the full width.
        result.setPosVar(CGPoint.ccp(winSize.width / 1.5f, 64));
        // life of particles
        result.setLife(4);
        // Life 4 with variance 4 gives each particle between 0 and 8 seconds.
        result.setLifeVar(4);
        // speed
        result.setSpeed(80 * sizeFactor);
        result.setSpeedVar(5);
        // color of particles
        result.setStartColor(ccColor4F.ccc4FFromccc4B(ccColor4B.ccc4(255, 255, 255, 128)));
        result.setStartColorVar(ccColor4F.ccc4FFromccc4B(ccColor4B.ccc4(0, 0, 0, 0)));
        result.setEndColor(ccColor4F.ccc4FFromccc4B(ccColor4B.ccc4(230, 255, 230, 10)));
        result.setEndColorVar(ccColor4F.ccc4FFromccc4B(ccColor4B.ccc4(0, 0, 0, 16)));
        
        // size, in pixels
        result.setTexture(CCTextureCache.sharedTextureCache().addImage("resources/weather/snow.png"));
        // Start size is the texture width scaled by the factor, and the equal variance lets sizes
        // range from 0 to twice that.
        result.setStartSize(result.getTexture().pixelsWide() * sizeFactor);
        result.setStartSizeVar(result.getTexture().pixelsWide() * sizeFactor);
        // end size equal to start size
        result.setEndSize(-1.0f);
        
        // emits per second
        result.setEmissionRate(result.getTotalParticles() / result.getLife());
        
        // color blended
        result.setBlendAdditive(true);
        
        return result;
    }
}
