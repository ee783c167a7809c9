/*
 * Draws falling rain as three stacked particle systems: faint slow drops, dense fast ones and a
 * few large ones. rainParticleForSpeed builds each one from a speed factor, texture, particle
 * count, opacity and size scale.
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

public class ARRainWeatherLayer extends CCNode
{
    public ARRainWeatherLayer()
    {
        CCQuadParticleSystem rain;
        
        rain = rainParticleForSpeed(1/2.f, "resources/weather/rain_slow.png", 600, 0.5f, 2.f);
        addChild(rain);
        
        rain = rainParticleForSpeed(1.f, "resources/weather/rain_fast.png", 2000, 1.f, 1.f);
        addChild(rain);
        
        rain = rainParticleForSpeed(4.f, "resources/weather/rain_big.png", 200, 0.25f, 1.f);
        addChild(rain);
    }
    
    /**
     * The speed factor scales gravity, launch speed and lifetime together; factor 4 gives gravity
     * −280, speed 560 and a life of 0.5 s. A quarter of particles is allocated, so 2000 gives 500.
     */
    private CCQuadParticleSystem rainParticleForSpeed(float speed, String image, Integer particles, float alpha, float size)
    {
        CCQuadParticleSystem result = new CCQuadParticleSystem(particles / 4);
        
        // A duration of −1 makes the system emit without end.
        result.setDuration(-1);
        result.setEmitterMode(0);
        result.setGravity(CGPoint.ccp(0,-70 * speed));

        result.setAngle(-70.f);
        result.setAngleVar(5.f);

        result.setRadialAccel(0);
        result.setRadialAccelVar(0);

        CGSize winSize = CCDirector.sharedDirector().winSize();
        result.setPosition(CGPoint.ccp(winSize.width / 2.f,winSize.height));
        result.setSource(CGPoint.ccp(winSize.width / 2.f,winSize.height));
        // The emitter sits at the top centre. The horizontal spread of width / 1.5 on each side
        // lets drops start beyond both screen edges.
        result.setPosVar(CGPoint.ccp(winSize.width / 1.5f,64));

        result.setLife( 2/speed );
        result.setLifeVar( 2 );

        result.setSpeed( 140.f * speed );
        result.setSpeedVar( 5 );

        // For example, an alpha of 0.5 gives 127.
        int alphaValue = (int)(alpha * 255.f);
        result.setStartColor( ccColor4F.ccc4FFromccc4B(ccColor4B.ccc4(255, 255, 255, alphaValue)) );
        result.setStartColorVar( ccColor4F.ccc4FFromccc4B(ccColor4B.ccc4(0, 0, 0, 128)) );
        result.setEndColor( ccColor4F.ccc4FFromccc4B(ccColor4B.ccc4(230, 255, 230, 10)) );
        result.setEndColorVar( ccColor4F.ccc4FFromccc4B(ccColor4B.ccc4(0, 0, 0, 16)) );

        result.setTexture( CCTextureCache.sharedTextureCache().addImage(image) );
        result.setStartSize( result.getTexture().pixelsWide() * size );
        result.setStartSizeVar(result.getTexture().pixelsWide()/4);
        // −1 keeps the end size equal to the start size.
        result.setEndSize( -1 );

        // The rate is capacity divided by lifetime, for example 500 / 2 = 250 per second for the
        // fast layer.
        result.setEmissionRate( result.getTotalParticles() / result.getLife() );
        result.setBlendAdditive( true );
        
        return result;
    }
    
}
