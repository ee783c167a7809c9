/*
 * Drives one game object on a tile map: it builds its sprites from a randomly chosen skin, plays
 * direction-dependent animations, takes weapon damage and thrown pushes, and cycles through its
 * objectives until it dies. A level controller owns the map, tick subscriptions, drops and
 * removal, and this class calls back into it throughout. The object's lifecycle runs through a
 * `state` field (idle, running objectives or thrown) and the `active` flag; attacks are ignored
 * while inactive. Objectives, throw handlers and override targets report back through string-named
 * event listeners, and each of these must be unregistered before its reference is cleared. Between
 * objectives the object subscribes for ticks, waits a random timeout, and then starts the next
 * objective.
 */
package com.evvezo.notg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.types.ccColor3B;

public class ARGamePrimitive extends EventDispatcherNotifier.AREventDispatcher
                    implements IGameTicker {
    
    /**
     * Base delay in seconds before the next objective starts; getRandomTimeout adds up to
     * AR_PRIM_SLEEP_TOUT_DELTA on top.
     */
    static public final float AR_PRIM_SLEEP_TOUT = 1.0f;
    static public final float AR_PRIM_SLEEP_TOUT_DELTA = 1.0f;

    /**
     * Weapon name that redirects this primitive toward the attacker instead of dealing damage.
     */
    static public final String gWeaponOverrideTarget = "OverrideTarget";

    /**
     * Values for `state`; killPrimitiveAnimated uses them to decide whether to stop an objective
     * or a throw handler.
     */
    static private Integer AR_EN_PRIM_IDLE       = 0;
    static private Integer AR_EN_PRIM_OBJECTIVES = 1;
    static private Integer AR_EN_PRIM_THROWN     = 2;
    /**
     * Four diagonal directions used as animation direction indices, plus an end marker and an
     * invalid marker.
     */
    public static final Integer AR_EN_OBJECTDIR_UPLEFT   = 0;
    public static final Integer AR_EN_OBJECTDIR_UPRIGHT  = 1;
    public static final Integer AR_EN_OBJECTDIR_DNLEFT   = 2;
    public static final Integer AR_EN_OBJECTDIR_DNRIGHT  = 3;
    public static final Integer AR_EN_OBJECTDIR_END      = 4;
    public static final Integer AR_EN_OBJECTDIR_INVALID  = -1;
    private ArLogging log = new ArLogging();
    
    private boolean active;
    private ARPrimitiveProfile profile;
    private ARGameLevelController levelCtrl;
    private Types.ARPointInt mapPosition;
    private ArrayList objectives;
    private CCSprite privSprite;
    private ARObjectSkin privSkin;
    private CCSprite privShadowSprite;
    private CCSprite privOverlaySprite;
    private boolean attachedToMap;
    private float   speed;
    private CGPoint layerPosition;
    private String  currentAnimation;
    private Integer direction;
    /**
     * Index into `objectives` of the current objective; startNextObjective advances it
     * round-robin.
     */
    private Integer objectiveIdx = 0;
    private float hitPointsMax;
    private float hitPoints;
    private boolean cancelBonus;
    private double  soundFXnextTime;
    private double  soundFXnextTimePush;
    private double  soundFXnextTimeHouseUnderAttack;
    private double  soundFXnextTimeUnderAttack;
    /**
     * Damage band from 0 to 3, where 3 means above three quarters of max HP; values below 3 pick a
     * "+25", "+50" or "+75" animation variant.
     */
    private Integer  hitPointsPercent;
    
    public boolean isAttachedToMap() {
        return attachedToMap;
    }

    private Integer state;
    private ARPrimThrowHandler    throwHandler;
    private ARGamePrimitive       overridedTarget;
    /**
     * Set while an objective started with an override target is still running, so further override
     * requests are ignored until onObjectiveFinished clears it.
     */
    private boolean               overridedTargetIsActive;
    private HashSet               states;
    private ARObjective           activeObjective;
    
    /**
     * Guards against registering with the level controller's tick list twice or unregistering when
     * not registered.
     */
    private boolean               bReceiveTicks;
    private double                time;
    private double                timeout;
    private String                modifier;
    /**
     * Height the main sprite is lifted above its layer position; the shadow is not lifted.
     */
    private float                 zPos;

    public CCSprite getPrivOverlaySprite() {
        return privOverlaySprite;
    }

    public void setPrivOverlaySprite(CCSprite privOverlaySprite) {
        this.privOverlaySprite = privOverlaySprite;
    }

    public Integer getHitPointsPercent() {
        return hitPointsPercent;
    }

    public void setHitPointsPercent(Integer hitPointsPercent) {
        this.hitPointsPercent = hitPointsPercent;
    }

    public double getSoundFXnextTime() {
        return soundFXnextTime;
    }

    public void setSoundFXnextTime(double soundFXnextTime) {
        this.soundFXnextTime = soundFXnextTime;
    }

    public boolean isCancelBonus() {
        return cancelBonus;
    }

    public void setCancelBonus(boolean cancelBonus) {
        this.cancelBonus = cancelBonus;
    }
    
    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public CGPoint getLayerPosition() {
        return layerPosition;
    }

    public Integer getDirection() {
        return direction;
    }

    public void setDirection(Integer direction) {
        this.direction = direction;
    }

    public float getHitPointsMax() {
        return hitPointsMax;
    }

    public void setHitPointsMax(float hitPointsMax) {
        this.hitPointsMax = hitPointsMax;
    }

    public float getHitPoints() {
        return hitPoints;
    }

    public void setHitPoints(float hitPoints) {
        this.hitPoints = hitPoints;
    }
        
    public CCSprite getShadowSprite() {
        return privShadowSprite;
    }

    public void setShadowSprite(CCSprite shadowSprite) {
        this.privShadowSprite = shadowSprite;
    }
    
    public CCSprite getPrivShadowSprite() {
        return privShadowSprite;
    }
    
    public ARObjectSkin getObjectSkin() {
        return privSkin;
    }
       
    public CCSprite getSprite() {
        return privSprite;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ARPrimitiveProfile getProfile() {
        return profile;
    }

    public void setProfile(ARPrimitiveProfile profile) {
        this.profile = profile;
    }

    public Types.ARPointInt getMapPosition() {
        return mapPosition;
    }

    public void setMapPosition(Types.ARPointInt mapPosition) {
        this.mapPosition = mapPosition;
    }

    public ARGameLevelController getLevelCtrl() {
        return levelCtrl;
    }

    public void setLevelCtrl(ARGameLevelController levelCtrl) {
        this.levelCtrl = levelCtrl;
    }

    public void setAttachedToMap(boolean attachedToMap) {
        this.attachedToMap = attachedToMap;
    }
    
    
    public ARObjectSkin getPrivSkin() {
        return privSkin;
    }

    public void setPrivSkin(ARObjectSkin privSkin) {
        this.privSkin = privSkin;
    }

    
        
    public ARGamePrimitive getOverridedTarget() {
        return overridedTarget;
    }

    public void setOverridedTarget(ARGamePrimitive overridedTarget) {
        this.overridedTarget = overridedTarget;
    }

    
    public String getCurrentAnimation() {
        return currentAnimation;
    }

    public void setCurrentAnimation(String currentAnimation) {
        this.currentAnimation = currentAnimation;
    }

    
    
    public HashSet getStates() {
        return states;
    }

    public void setStates(HashSet states) {
        this.states = states;
    }

      
    /**
     * Factory method; the constructor is private, so every instance is built through here.
     */
    public static ARGamePrimitive initWithProfile(ARPrimitiveProfile iprofile,
                                                   ARGameLvlObjectSetup levelSetup,
                                                     ARGameLevelController icontroller) {
        return new ARGamePrimitive(iprofile, levelSetup, icontroller); 
    }

    public CCSprite getPrivSprite() {
        return privSprite;
    }

    public void setPrivSprite(CCSprite privSprite) {
        this.privSprite = privSprite;
    }

    public ArrayList getObjectives() {
        return objectives;
    }

    public void setObjectives(ArrayList objectives) {
        this.objectives = objectives;
    }

    private ARGamePrimitive( ARPrimitiveProfile iprofile,
                              ARGameLvlObjectSetup levelSetup,
                                ARGameLevelController icontroller ) {
        setDirection( 0 );
        
        setSoundFXnextTime(0);

        
        setProfile( iprofile );
        setLevelCtrl( icontroller );
        
        //skins
        int index = Types.random() % iprofile.getSkins().size();

        String skinFile = (String) getProfile().getSkins().get(index);
        setPrivSkin( getLevelCtrl().loadSkin( skinFile ) );
        
        setHitPoints(  getProfile().getHitPoints() );
        setSpeed( getProfile().getSpeed() );
        
        // Level-specific values override the profile's speed and hit points unless marked
        // AR_LEVEL_OBJ_UNDEFINED.
        if( levelSetup != null )
        {
            if( levelSetup.speed != ARGameLvlObjectSetup.AR_LEVEL_OBJ_UNDEFINED )
                setSpeed( levelSetup.speed );
            
            if( levelSetup.hitPoint != ARGameLvlObjectSetup.AR_LEVEL_OBJ_UNDEFINED )
                setHitPoints( levelSetup.hitPoint);
        }
        
        // Max HP is taken after the overrides, so damage bands are measured against the effective
        // starting HP.
        setHitPointsMax( getHitPoints() );
        // Starts in the undamaged band, so no damage-modified animation is used at first.
        setHitPointsPercent( 3 );
        
        if( getProfile().getObjectives() != null &&
              getProfile().getObjectives().size() > 0 )
        {
            ArrayList<ARObjective> mutObjectives = new ArrayList<ARObjective>();
            
            setObjectives( mutObjectives );
            Iterator<ARObjectiveProfile> objectiveIterator = getProfile().getObjectives().iterator();
            // Objective creation stops at the first profile that yields null; objectives built
            // before it are kept.
            while( objectiveIterator.hasNext() )
            {
                ARObjectiveProfile objectiveProfile = objectiveIterator.next();
                ARObjective objective = objectiveProfile.createObjectiveForPrim(this);

                if(objective == null)
                    break;
                //now add
                mutObjectives.add(objective);
                
            }
            // No objective made: objectives stays null, as for a profile without any.
            if( mutObjectives.isEmpty() )
                setObjectives( null );
        }
        
        CCSprite sprite = new CCSprite();
        setPrivSprite( sprite );
        
        CCSprite shadowSprite = new CCSprite();
        setShadowSprite( shadowSprite );
        
        CCSprite overlaySprite = new CCSprite();
        setPrivOverlaySprite(overlaySprite);
        
        // The overlay is a child of the main sprite, so it follows its position and scale; the
        // shadow is a separate node positioned in setLayerPosition.
        getSprite().addChild(getPrivOverlaySprite());
        
        // Unpacks the skin's colour filter as 0xRRGGBB into its red, green and blue bytes to tint
        // the main sprite.
        char r = (char)((getObjectSkin().getColorFilter() >> 16) & 0xFF);
        char g = (char)((getObjectSkin().getColorFilter() >> 8) & 0xFF);
        char b = (char)(getObjectSkin().getColorFilter() & 0xFF);
        
 
        getPrivSprite().setColor ( ccColor3B.ccc3(r, g, b ) );
        
        getPrivSprite().setScale(getObjectSkin().getScale());
        getShadowSprite().setScale(getObjectSkin().getScale());
        
    }

    /**
     * Loops the MOVE animation on the main sprite only, with each cycle lasting one third of a
     * second. The shadow and overlay are left untouched, and the `direction` field is not updated.
     */
    public void changeAnimationDirection( Integer animationDirection ) {
        //Create the animation action	
        getPrivSprite().stopAllActions();	
        ARObjectAnimation objAnim = getPrivSkin().getAnimationForState("MOVE", animationDirection);
        CCAnimation animation = objAnim.getAnimation();        
        
        float duration = 0.33333334f;
        CCAnimate action = CCAnimate.action(duration, animation, false);
        CCAction act = CCRepeatForever.action(action);
        getPrivSprite().runAction(act);
        
    }
    
    /**
     * Looks the animation up for the current `direction`, so callers must set the direction first
     * if it is about to change.
     */
    public boolean hasAnimation(String animName) {
        ARObjectAnimation animationObj = getPrivSkin().getAnimationForState(animName, getDirection());
        return (animationObj != null);
    }
    
    public void playAnimation (String animationName) {
        playAnimation(animationName, getDirection(), -1.0f, true, null, null);
    }    
    
    public void playAnimation (String animationName, Integer dir, float duration)
    {
        playAnimation(animationName, dir, duration, true, null, null);
    }

    /**
     * Runs the same-named animation on the sprite, shadow and overlay; the shadow and overlay use
     * the "+SHADOW" and "+OVERLAY" suffixed names. A negative duration means the animation's own
     * duration. Only the main sprite gets the target/selector callback.
     */
    public void playAnimation (String animationName, Integer dir, float duration, boolean repeat, Object target, String selector)
    {
        
        currentAnimation = animationName;
        // Assigned before the names are built, because animName checks availability through
        // hasAnimation, which reads `direction`.
        direction = dir;
        
        //sprite
        String spriteAnimationName = animationName;

        //shadow
        String shadowAnimationName ;
        String overlayAnimationName;

        // Example: max HP 100 and HP 60 give band 2, so the variant is "+75" and the shadow name
        // becomes "MOVE+75+SHADOW" if the skin has it.
        if (hasTag("AnimPerDamage") && ((getHitPointsPercent() < 3)))
        {
            String[] gAnimStateModByHP = {"+25", "+50", "+75"};
            String modStr = gAnimStateModByHP[getHitPointsPercent()];
            
            shadowAnimationName = animName(animationName, modStr, "+SHADOW");
            overlayAnimationName = animName(animationName, modStr, "+OVERLAY");
            spriteAnimationName = animName(animationName, modStr, "");
        }
        else
        {
            shadowAnimationName = animationName.concat("+SHADOW");
            overlayAnimationName = animationName.concat("+OVERLAY");
        }

        runActionForSprite(privSprite, spriteAnimationName, dir, duration, repeat, target, selector );
        runActionForSprite(privShadowSprite, shadowAnimationName, dir, duration, repeat, null, null );
        runActionForSprite(privOverlaySprite, overlayAnimationName, dir, duration, repeat, null, null );
    }
    
    /**
     * Inserts the damage modifier between the base name and the suffix, and falls back to the name
     * without it when the skin lacks that variant.
     */
    private String animName(String anim, String mod1, String mod2) {
        
        String str = anim.concat(mod1).concat(mod2);
        if(!hasAnimation(str))
            str = anim.concat(mod2);
        return str;
    }

    /**
     * Stops whatever the sprite was running and hides it when the skin has no animation for this
     * name and direction, so missing shadow or overlay variants simply disappear.
     */
    private void runActionForSprite( CCSprite spriteToRun, String animationName, Integer dir, float duration, boolean repeat, Object target, String selector ) {
        if( spriteToRun != null )
        {
            spriteToRun.stopAllActions();
            
            ARObjectAnimation animationObj = getPrivSkin().getAnimationForState(animationName, dir);
            spriteToRun.setVisible(animationObj != null);
            if(animationObj != null)
            {
                float dur = duration < 0 ? animationObj.getDuration() : duration; 
                CCIntervalAction action = CCAnimate.action(dur, animationObj.getAnimation(), false);
                CCAction  repeatAction = null;
                // Without repeat, the single animate action runs once.
                if( repeat == true )
                {
                    repeatAction = CCRepeatForever.action(action);
                }
                
                spriteToRun.setFlipX(animationObj.isFlipX());
                
                // With a callback, the action becomes animate-then-call. Even when repeat is
                // requested, repeatAction is replaced by that sequence, so the animation plays
                // once and then fires the callback; this is how the DEAD animation ends in
                // killedAnimComplete.
                if( target != null && selector != null )
                {
                    CCCallFunc func = CCCallFunc.action( target, selector );
                    //run function after the completion of action
                    if( repeatAction == null )
                    {
                        action = CCSequence.actions(action, func);
                    }
                    else
                    {
                        repeatAction = CCSequence.actions(action, func);
                    }
                    
                }

                // The first frame is shown before the anchor is computed, so the content size used
                // below is that frame's size.
                spriteToRun.setDisplayFrame(animationObj.getAnimation().frames().get(0));
                
                //anchor relative to the sprite content size
                float anchorX = animationObj.getAnchorX() / spriteToRun.getContentSize().width;
                float anchorY = animationObj.getAnchorY() / spriteToRun.getContentSize().height;
                spriteToRun.setAnchorPoint(CGPoint.ccp(anchorX, anchorY));

                if( repeatAction == null )
                    spriteToRun.runAction(action);
                else
                {
                    spriteToRun.runAction(repeatAction);
                }
            }
        }
    }

    /**
     * Switches to additive blending (ONE, ONE) to brighten the sprite, and schedules unhighlight
     * to run after 0.1 s.
     */
    public void highlight() {
        privSprite.setBlendFunc(new ccBlendFunc( GL10.GL_ONE, GL10.GL_ONE));
        CCScheduler.sharedScheduler().schedule("unhighlight", this, 0.1f, false);
    }

    /**
     * Restores standard alpha blending and unschedules itself, so it runs only once per highlight.
     */
    public void unhighlight(float dt) {
        privSprite.setBlendFunc( new ccBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA));       
        CCScheduler.sharedScheduler().unschedule("unhighlight", this);
    }
    

    public void cancelAnimations()
    {
        getPrivSprite().stopAllActions();        
    }
    
    /**
     * Plays the OnBorn sound, then starts the objective at objectiveIdx, or loops Idle in the
     * current direction if there are no objectives.
     */
    public void start() {
        active = true;
        playSoundForState("OnBorn", soundFXnextTime);
        if( objectives != null)
        {
            startObjective();
        }
        else
        {
            playAnimation("Idle", direction, -1.0f);
        }
    }
    
    public void killPrimitive() {
        killPrimitiveAnimated( true );
    }
    
    /**
     * Tears down in a set order: the running objective or throw, then the override-target
     * listener, then ticks. This keeps none of them firing into a dying primitive. Removal happens
     * in killedAnimComplete, either right away or after the death animation or fade.
     */
    public void killPrimitiveAnimated( boolean animated ) {
        active = false;

        // `state` starts unset, so a primitive that never ran an objective or throw skips both
        // branches.
        if( state == AR_EN_PRIM_OBJECTIVES )
        {
            if( activeObjective != null )
                stopActiveObjective();
        }
        else if( state == AR_EN_PRIM_THROWN )
        {
            throwHandler.stopHandler();
            unRegisterThrowHandler();
        }
        
        if( overridedTarget != null )
        {
            unSubscribeForOverrideTarget();
            overridedTarget = null;
        }
        
        unsubscribeForTick();

        if( animated == true )
        {
            if (hasAnimation("DEAD")) {
                playAnimation("DEAD", direction, -1.0f, true, this, "killedAnimComplete");
            }
            else
            {
                // With no DEAD animation, the sprite fades over 0.2 s before the callback, while
                // the shadow fades separately over 0.1 s.
                CCIntervalAction fadeOutAction = CCFadeOut.action(0.2f);
                CCCallFunc functAction = CCCallFunc.action( this, "killedAnimComplete" );
                CCSequence actionList = CCSequence.actions( fadeOutAction, functAction );
                getPrivSprite().runAction( actionList );
                
                CCIntervalAction fadeOutShadowAction = CCFadeOut.action(0.1f);
                getPrivShadowSprite().runAction(fadeOutShadowAction);
             }
            
            playSoundForState("OnPush", soundFXnextTime);
        }
        else
        {
            killedAnimComplete();
        }
    }

    public void detachFromLayer()
    {
        privOverlaySprite.removeFromParentAndCleanup(true);
        privSprite.removeFromParentAndCleanup(true);
        privShadowSprite.removeFromParentAndCleanup(true);
    }
    
    /**
     * StayAfterDeath primitives keep their sprites and give no drops, and are removed with the
     * extra false argument. Others process drops unless cancelBonus is set, then detach their
     * sprites and are removed.
     */
    public void killedAnimComplete() {
        //detach from layer
        if(!hasTag("StayAfterDeath"))
        {
            if(cancelBonus == false)
                getLevelCtrl().processDropsForPrimitive( this );
            
            detachFromLayer();
            
            getLevelCtrl().removePrimitive( this );
        }
        else
        {
            getLevelCtrl().removePrimitive( this, false );
        }
    }

    public void handleAttackByWeapon(ARWeaponProfile weapon, ARGamePrimitive prim) {
        handleAttackByWeapon(weapon, prim, false);
    }
    
    /**
     * Ignored while inactive, which includes mid-throw and after death.
     */
    public void handleAttackByWeapon(ARWeaponProfile weapon, ARGamePrimitive prim, boolean scaled) {
        if( active == false )
            return;

        if( weapon.getName().equals( gWeaponOverrideTarget ) )
        {
            // Only the first override request is accepted: one is taken only while no target is
            // held and no objective started with a target is still running. The current objective
            // is interrupted so the next one can pick up the new target.
            if( overridedTarget == null && prim != null && !overridedTargetIsActive )
            {
                overridedTarget = prim;
                subscribeForOverrideTarget();
 
                interruptActiveObjective();
            }
        }
        else
        {
            playSoundForState("OnUnderAttack", soundFXnextTimeUnderAttack);

            internalHandleAttackByWeapon(weapon, prim, scaled);
        }
    }

    /**
     * Applies damage without the active check. This is also used for throw-landing damage.
     */
    private void internalHandleAttackByWeapon(ARWeaponProfile weapon, ARGamePrimitive prim, boolean scaled) {
        
        
        //primitive actually defines how it will handle weapon
        if( profile.getAcceptWeapons() != null )
        {
            boolean status = false;
            Iterator<String> acceptWeaponsIterator = profile.getAcceptWeapons().iterator();
            
            while( acceptWeaponsIterator.hasNext() )
            {
                String weaponName = acceptWeaponsIterator.next();
                status = weaponName.equals( weapon.getName() );
                if( status )
                    break;
            }
            
            if( status == false )
            {
                return;
            }
        }

        float multiplier;
        if(scaled)
            multiplier = getLevelCtrl().getLevelSetup().getAttackMult();
        else
            multiplier = 1.0f;
                    
                    
        // Example: damage 10 with a scaled level attack multiplier of 1.5 removes 15 HP.
        hitPoints -= (weapon.getDamage())*multiplier;
        if( hitPoints <= 0.0f )
        {
            AREvent event = AREvent.eventWithType("KILLED");
            // KILLED is dispatched before killPrimitive, so override-target listeners on this
            // primitive clear their reference while it still exists.
            dispatchEvent(event);
            killPrimitive();
        }
        else
        {
            if( hasTag("AnimPerDamage") )
            {
                // Maps remaining HP to quarters of max HP, capped at 3; for example, max 100 and
                // HP 30 give (int)(30/25) = 1. The current animation is replayed only when the
                // band changes.
                Integer hpPercent = Math.min( 3, (int)(hitPoints / (hitPointsMax/4.0f) ) );
                if( hpPercent != hitPointsPercent )
                {
                    hitPointsPercent = hpPercent;
                    playAnimation( currentAnimation );
                }
            }
            if(hasTag("House"))
            {
                playSoundForState("OnHouseUnderAttack", soundFXnextTimeHouseUnderAttack);
            }
        }
    }

    /**
     * Starts from the layer position and steps by (dx, dy) until the first free map cell or until
     * it leaves the map. It then throws the primitive to that cell, and damage is applied on
     * landing in throwComplete. An inactive primitive returns null from stopAndDetachFromMap and
     * cannot be thrown.
     */
    public void handleThrowWithDx(float dx, float dy, int damage) {
        ARGamePrimitive prim = stopAndDetachFromMap();
        if( prim == null )
            return;
        
        active = false;
        
        boolean bOutOfMap = true;
        
        // Works on a clone so layerPosition keeps the pre-throw point.
        CGPoint layerPos =  layerPosition.clone();
        Types.ARPointInt mapPos;
        
        Integer cnt = 0;
        while( true )
        {
            layerPos.x += dx;
            layerPos.y += dy;
            
            CGPoint mapPosF = getLevelCtrl().layerToMap(layerPos);
            mapPos = new Types.ARPointInt( (int)mapPosF.x, (int)mapPosF.y );
            //not on map
            if( mapPos.x < 0 || mapPos.y < 0 ||
                (mapPos.x >= getLevelCtrl().getMapWidth() || mapPos.y >= getLevelCtrl().getMapHeight()) )
                break;            

            //spot accessible break
            if( getLevelCtrl().canPutPrim(this, mapPos) ){
                bOutOfMap = false;
                break;
            }
            cnt++;
        }

        // If the throw leaves the map, the off-map cell is still the throw target, and
        // throwComplete kills the primitive when it lands there.
        if( bOutOfMap == false )
        {
            Types.ARPointInt oldMapPos = new Types.ARPointInt( mapPosition.x, mapPosition.y );
            
            getLevelCtrl().occupyCell(mapPos, this);
            // mapPosition is reset to its value from before occupyCell, so whatever occupyCell
            // leaves in that field does not persist past this point.
            mapPosition = new Types.ARPointInt( oldMapPos.x, oldMapPos.y);                        
            
        }
        
        registerThrowHandlerToPos(mapPos, damage);
        playSoundForState("OnPush", soundFXnextTimePush);
    }

    /**
     * Both completion and cancellation route to throwComplete, which unregisters them; the state
     * becomes THROWN so killPrimitiveAnimated knows to stop the handler.
     */
    private void registerThrowHandlerToPos(Types.ARPointInt mapPos, int damage) {
        throwHandler = new ARPrimThrowHandler(this, damage);
        throwHandler.addEventListener("COMPLETE", this, "throwComplete");
        throwHandler.addEventListener("CANCELED", this, "throwComplete");
        throwHandler.throwToMapPos(mapPos, 1.0f);
        state = AR_EN_PRIM_THROWN;
    }

    private void unRegisterThrowHandler() {
        throwHandler.removeEventListener("COMPLETE", this, "throwComplete");
        throwHandler.removeEventListener("CANCELED", this, "throwComplete");
        throwHandler = null;        
        state = AR_EN_PRIM_IDLE;
    }

    /**
     * A CANCELED throw only unregisters and leaves the primitive inactive. A COMPLETE throw either
     * kills it off-map or applies Push damage with the handler's damage value.
     */
    public void throwComplete( AREvent ev ) {
        unRegisterThrowHandler();
        if( ev.getType().equals("COMPLETE") )
        {
            //check if thrown out of map
            if( mapPosition.x < 0 || mapPosition.y < 0 ||
                (mapPosition.x >= getLevelCtrl().getMapWidth() || mapPosition.y >= getLevelCtrl().getMapHeight()) )
            {
                AREvent event = AREvent.eventWithType("KILLED");
                dispatchEvent(event);
                killPrimitive();
                return;
            }
            
            ARWeaponProfile weapon = new ARWeaponProfile ();
            weapon.setName("Push");
            
            ARPrimThrowHandler handler = (ARPrimThrowHandler)ev.getCurrentTarget();
 
            weapon.setDamage(handler.getDamage());
            
            // The synthetic "Push" weapon is still subject to the profile's accepted-weapons list,
            // so a profile that omits it takes no landing damage.
            internalHandleAttackByWeapon( weapon, null, false );
            
            if( hitPoints > 0 ) //become active let's kick off objectives
            {
                active = true;
                
                // Resumes the objective at the current index rather than advancing to the next
                // one.
                if( objectives != null)
                {
                    startObjective();
                }
            }
        }
    }

    /**
     * Returns null when inactive so callers can tell nothing was detached. Otherwise it frees the
     * occupied cell, stops any running objective and leaves the tick list.
     */
    public ARGamePrimitive stopAndDetachFromMap() {
        if(active == false)
            return null;
        
        if( attachedToMap == true )
            getLevelCtrl().releaseCellOccuppiedByPrim(this);
        
        //check if running objective
        
        if( activeObjective != null )
        {
            stopActiveObjective();
        }

        unsubscribeForTick();
        
        return this;
    }

    /**
     * Listens for the target's KILLED event so the reference is dropped when that target dies.
     */
    public void subscribeForOverrideTarget() {
        if( overridedTarget != null ) {
            overridedTarget.addEventListener( "KILLED", this, "overrideTargetDidDie");
        }
    }

    public void unSubscribeForOverrideTarget() {
        if( overridedTarget != null )
            overridedTarget.removeEventListener( "KILLED", this, "overrideTargetDidDie" );
    }
    
    //ticker
    @Override
    public void gameTick(double dt) {
        // Accumulates frame time until the random timeout has passed, then stops ticking before
        // starting the next objective.
        time += dt;
        if( time < timeout )
        {
            return;
        }
        unsubscribeForTick();
        
        startNextObjective();
    }

    /**
     * With a single objective, the index stays at 0 and that objective is restarted each time.
     */
    private void startNextObjective() {
        //set next objective
        if( objectives.size() > 1 )
        {
            objectiveIdx++;
            if( objectiveIdx >= objectives.size() )
                objectiveIdx = 0;
        }
        
         startObjective();
    }

    /**
     * If the objective refuses to start, its listeners are removed and a retry is scheduled after
     * a new random timeout, with Idle playing meanwhile. In both outcomes the override target is
     * released here, so it serves only the objective started at this point.
     */
    private void startObjective() {
        //running objective
        activeObjective = (ARObjective)objectives.get(objectiveIdx);
        registerObjectiveEvents();

        if( activeObjective.start() == false )
        {
            unRegisterObjectiveEvents();
            //stop again
            activeObjective = null;

            time = 0.0f;
            timeout = getRandomTimeout();
            //reset time and subscribe again
            subscribeForTick();
            
            playAnimation("Idle");
        }
        else
        {
            if( overridedTarget != null )
            {
                overridedTargetIsActive = true;
            }
        }
        
        if( overridedTarget  != null )
        {
            unSubscribeForOverrideTarget();
            overridedTarget = null;            
        }
        
        // Set even when the start failed; activeObjective is then null, and killPrimitiveAnimated
        // checks for that.
        state = AR_EN_PRIM_OBJECTIVES;
    }

    /**
     * Requires a non-null activeObjective; callers check this first.
     */
    private void stopActiveObjective() {
        activeObjective.stop();
        unRegisterObjectiveEvents();
        state = AR_EN_PRIM_IDLE;
        activeObjective = null;
    }
    

    /**
     * Asks the running objective to stop early; its COMPLETE or FAILURE event then leads through
     * onObjectiveFinished.
     */
    public void interruptActiveObjective()
    {
        if( activeObjective != null )
        {
            activeObjective.interrupt();
        }        
    }
    
    private void registerObjectiveEvents() {
        activeObjective.addEventListener("COMPLETE", this, "objectiveCopleted");
        activeObjective.addEventListener("FAILURE", this, "objectiveFailed");        
    }

    private void unRegisterObjectiveEvents() {
        activeObjective.removeEventListener("COMPLETE", this, "objectiveCopleted");
        activeObjective.removeEventListener("FAILURE", this, "objectiveFailed");        
    }
    
    public void objectiveCopleted( AREvent event )
    {
        onObjectiveFinished();
    }

    public void objectiveFailed( AREvent event )
    {
        onObjectiveFinished();        
    }

    /**
     * Completion and failure are handled the same way: release the objective, clear the override
     * lock, and wait a fresh random timeout before gameTick starts the next objective.
     */
    public void onObjectiveFinished() {
        unRegisterObjectiveEvents();

        activeObjective = null;
        overridedTargetIsActive = false;
        
        time = 0.0f;
        timeout = getRandomTimeout();
                
        //reset time and subscribe again
        subscribeForTick();         
    }
    
    public void overrideTargetDidDie( AREvent event ) {
        unSubscribeForOverrideTarget();
        overridedTarget = null;
    }

    /**
     * Returns the base timeout plus a random fraction of the delta; for example, a random value of
     * half RAND_MAX gives 1.0 + 0.5 = 1.5 s.
     */
    private double getRandomTimeout() {
        return AR_PRIM_SLEEP_TOUT+((double)Types.random())/Types.RAND_MAX*AR_PRIM_SLEEP_TOUT_DELTA;
    }
    
    public boolean hasTag( String tagName ) {
        return profile.getTags().contains(tagName);
    }

    /**
     * Keeps the current lift height.
     */
    public void setLayerPosition( CGPoint pos ) {
        setLayerPosition( pos, zPos );
    }
    
    public void setLayerPosition( CGPoint pos, float z ) {
        zPos = z;
        layerPosition = CGPoint.make(pos.x, pos.y);
        
        // A negative main-sprite z from the skin asks for depth sorting by map position. Cells
        // nearer the map's far corner get a larger z order, and within a band, lower layer y sorts
        // higher.
        if( getObjectSkin().getMainSpriteZ() < 0)
        {
            CGSize mapS = getLevelCtrl().getMapLayer().getMapSize();
            // Example: a 10x10 map with the primitive at (3,5) gives max(10-1-5, 10-1-3) = 6.
            Integer wave =(int) java.lang.Math.max(mapS.height-1.0f-mapPosition.y, mapS.width-1.0f-mapPosition.x);
            
            CGSize mapInPix = getLevelCtrl().getMapLayer().getContentSize();

            // Example: layer height 480 and y 120 give 0.75, so the z order is (6 + 0.75) * 100 =
            // 675.
            float delta = (mapInPix.height-layerPosition.y)/mapInPix.height;
            getSprite().getParent().reorderChild(getSprite(), (int)((wave+delta)*100));
        }
        
         // Lifts the visible sprite by zPos; this changes the caller's point in place, while the
         // shadow uses the unlifted stored copy.
         pos.y -= zPos;
        getSprite().setPosition( pos );

        privShadowSprite.setPosition(layerPosition);
    }

    /**
     * True when the point lies in the footprint's half-open rectangle, which starts at mapPosition
     * and spans the profile size.
     */
    public boolean occupiesCell( Types.ARPointInt point ) {
        return (point.x >= mapPosition.x && point.y >= mapPosition.y )
                                             &&
               (point.x < mapPosition.x + profile.getSize().width && point.y < mapPosition.y + profile.getSize().height);
    }

    /**
     * Clamps the point into the footprint; for example, mapPosition (2,2) with size 3x2 and point
     * (7,1) gives (4,2). Single-cell primitives return mapPosition itself, not a copy.
     */
    public Types.ARPointInt nearestToPoint( Types.ARPointInt point ) {
        Types.ARPointInt rc = null;
        if( profile.getSize().width <= 1 && profile.getSize().height <= 1 )
        {
            rc = mapPosition;            
        }
        else
        {
            
            {
                Integer dx = point.x - mapPosition.x;
                dx = Math.max( dx, 0 );
                dx = Math.min( dx, profile.getSize().width - 1 );


                Integer dy = point.y - mapPosition.y;
                dy = Math.max( dy, 0 );
                dy = Math.min( dy, profile.getSize().height - 1 );

                rc = Types.ARPointMake(mapPosition.x + dx, mapPosition.y + dy);                
            }
        }
        return rc;
    }

    /**
     * True only at Manhattan distance exactly 1 from the nearest footprint cell; points inside the
     * footprint give 0 and return false.
     */
    public boolean isNextToPoint( Types.ARPointInt point ) {
        boolean rc = false;

        Types.ARPointInt nearest = nearestToPoint( point );                
        Integer dst = Math.abs( nearest.x - point.x ) + Math.abs( nearest.y - point.y );
        
        rc = ( dst == 1 );
        
        return rc;
    }

    /**
     * Orders higher layer y first, returning -1 when this primitive's y is greater.
     */
    public Integer compareByLayerY( ARGamePrimitive other ) {
        if(layerPosition.y < other.layerPosition.y)
            return 1;
        if(layerPosition.y > other.layerPosition.y)
            return -1;
        
        return 0;
    }

    //ticker
    public void subscribeForTick() {
        if( bReceiveTicks == false )
        {
            getLevelCtrl().subscribeObjectForTick(this);
            bReceiveTicks = true;
        }        
    }
    public void unsubscribeForTick() {
        if( bReceiveTicks == true )
        {
            getLevelCtrl().unsubscribeObjectForTick(this);
            bReceiveTicks = false;        
        }
    }

    /**
     * Plays the profile's sound mapped to this state name, if any, from the resources/ folder. The
     * call is skipped only when nextTime is zero or negative and also not earlier than the current
     * time.
     */
    public void playSoundForState(String primState, double nextTime) {
        double currentTime = Types.timeInterval();
        if( ( nextTime > 0 ) ||
              ( nextTime < currentTime ) )
        {
            HashMap soundFX = profile.getSoundFX();
            if( soundFX != null )
            {
                ARSoundFX sound = (ARSoundFX)soundFX.get(primState);
                if( sound != null )
                {
                    String filePath = sound.getFile();
                    if( filePath != null)
                    {
                        double playTime = currentTime+sound.getIndleInterval(); 
                        
                        ARSimpleAudioEngine.sharedEngine().playEffect("resources/" + filePath);
                    }
                }
            }
        }
    }

}
