// Plain stand-in for the cocos2d-android CCQuadParticleSystem: a node that keeps its emitter settings; it emits and draws nothing.
package org.cocos2d.particlesystem;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor4F;

public class CCQuadParticleSystem extends CCNode {
    private final int totalParticles_;
    private float duration_, angle_, angleVar_, radialAccel_, radialAccelVar_, life_, lifeVar_, speed_, speedVar_;
    private float startSize_, startSizeVar_, endSize_, emissionRate_;
    private int emitterMode_;
    private boolean blendAdditive_;
    private CGPoint gravity_, source_, posVar_;
    private ccColor4F startColor_, startColorVar_, endColor_, endColorVar_;
    private CCTexture2D texture_;

    public CCQuadParticleSystem(int totalParticles) {
        totalParticles_ = totalParticles;
    }

    /**
     * Only stored: the library stops emitting once a duration other than -1 has run out, but this
     * system never starts or stops.
     */
    public void setDuration(float v) {
        duration_ = v;
    }

    public void setEmitterMode(int v) {
        emitterMode_ = v;
    }

    public void setGravity(CGPoint v) {
        gravity_ = v.clone();
    }

    public void setAngle(float v) {
        angle_ = v;
    }

    public void setAngleVar(float v) {
        angleVar_ = v;
    }

    public void setRadialAccel(float v) {
        radialAccel_ = v;
    }

    public void setRadialAccelVar(float v) {
        radialAccelVar_ = v;
    }

    public void setSource(CGPoint v) {
        source_ = v.clone();
    }

    public void setPosVar(CGPoint v) {
        posVar_ = v.clone();
    }

    public void setLife(float v) {
        life_ = v;
    }

    public float getLife() {
        return life_;
    }

    public void setLifeVar(float v) {
        lifeVar_ = v;
    }

    public void setSpeed(float v) {
        speed_ = v;
    }

    public void setSpeedVar(float v) {
        speedVar_ = v;
    }

    public void setStartColor(ccColor4F v) {
        startColor_ = v;
    }

    public void setStartColorVar(ccColor4F v) {
        startColorVar_ = v;
    }

    public void setEndColor(ccColor4F v) {
        endColor_ = v;
    }

    public void setEndColorVar(ccColor4F v) {
        endColorVar_ = v;
    }

    public void setTexture(CCTexture2D v) {
        texture_ = v;
    }

    public CCTexture2D getTexture() {
        return texture_;
    }

    public void setStartSize(float v) {
        startSize_ = v;
    }

    public void setStartSizeVar(float v) {
        startSizeVar_ = v;
    }

    public void setEndSize(float v) {
        endSize_ = v;
    }

    public void setEmissionRate(float v) {
        emissionRate_ = v;
    }

    public int getTotalParticles() {
        return totalParticles_;
    }

    public void setBlendAdditive(boolean v) {
        blendAdditive_ = v;
    }
}
