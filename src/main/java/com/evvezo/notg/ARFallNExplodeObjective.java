/*
 * A falling-bomb objective for a game primitive: start raises the primitive to the profile height,
 * and each game tick then drops it at the profile speed. On reaching the ground it attacks every
 * active Gummy-tagged primitive in a square of cells around its map position, using the first
 * weapon of its profile, then plays the matching attack animation. When that animation stops, a
 * primitive tagged BackToStartPos rises back to the profile height and is killed there; any other
 * is killed at once. The state field moves through IDLE, FALL, ATTACKING and, optionally, BACK,
 * and decides what gameTick does.
 */
package com.evvezo.notg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.cocos2d.types.CGPoint;

public class ARFallNExplodeObjective extends ARObjective {

    // Constants
    public static final int AR_EN_BOMB_IDLE = 0;
    public static final int AR_EN_BOMB_FALL = 1;
    public static final int AR_EN_BOMB_ATTACKING = 2;
    public static final int AR_EN_BOMB_BACK = 3;
    
    /**
     * Minimum game time between visual height updates while falling or rising.
     */
    public static final float AR_UPDATE_ZPOS_TIME = 0.02f;

    
    private ArLogging log = new ArLogging();

    private Integer state = 0;

    private Types.ARPointInt explodePoint;

    private CGPoint layerPos;

    // z position changes. Sprite falls from the profile height to zero
    private float posZ;

    
    // Time after last posZ update
    private double updateZTime = 0.0;
    
    // Weapon used for the explosion
    private ARWeaponProfile weapon;
    
    private ARBombProfile profile;
    
    private HashSet objectsInZone;

    // Attack handler
    private ARPrimThrowHandler throwHandler;

    // Next time when play sound FX
    private double soundFXnextTime;
    
	public ARFallNExplodeObjective(ARGamePrimitive iprimitive, ARObjectiveProfile iprofile) {
		super(iprimitive, iprofile);

		profile = (ARBombProfile) iprofile;	
		state = AR_EN_BOMB_IDLE;
		objectsInZone = new HashSet<>();
		
		
	    ARPrimitiveProfile primitiveProfile = primitive.getProfile();
	    LinkedHashMap<String, ARWeaponProfile> weaponsMap = primitiveProfile.getWeapons();
		
		Collection<ARWeaponProfile> allWeapons = weaponsMap.values();
		
		ArrayList<ARWeaponProfile> tmpList = new ArrayList<ARWeaponProfile>(allWeapons);				

		// The weapons come from a LinkedHashMap, so this is the first one inserted; an empty map
		// makes get(0) throw.
		weapon = tmpList.get(0);
		
		soundFXnextTime = 0;

	}


	/**
	 * Creates objective
	 */
	public static ARFallNExplodeObjective initWithPrimitive(ARGamePrimitive iprimitive, ARObjectiveProfile iprofile) {
		return new ARFallNExplodeObjective(iprimitive, iprofile);
	}

	
	/*
	 * Start falling from sky animation
	 */
	@Override
	public boolean start() {
		boolean result = true;
		posZ = profile.getHeight();
		
		// Height is applied as a negative z; layerPos is captured here and reused for every later
		// height update.
		primitive.setLayerPosition(primitive.getLayerPosition(), -posZ);
		primitive.playAnimation("Idle");
		layerPos = primitive.getLayerPosition();
		
		state = AR_EN_BOMB_FALL;
	    subscribeForTick();
	
	    return result;
	}

	
	@Override
	public void stop() {
		state = AR_EN_BOMB_IDLE;
	    unsubscribeForTick();
	}
	
	
	public boolean active() {
		return (state != AR_EN_BOMB_IDLE);
	}


	/*
	 * Game Tick handler
	 */
	@Override
	public void gameTick(double dt) {
		
		if (state == AR_EN_BOMB_FALL) {
			// Example: speed 100, height 200 and dt 0.016 lower posZ by 1.6 per tick; the clamp
			// stops it at exactly 0 so the ground check below fires.
			posZ -= profile.getSpeed() * dt;
			posZ = Math.max(0, posZ);
			
			updateZTime += dt;
			if (updateZTime > AR_UPDATE_ZPOS_TIME || posZ <= 0) {
				primitive.setLayerPosition(CGPoint.make(layerPos.x, layerPos.y), -posZ);
				// This is reset to the threshold rather than zero, so after the first update every
				// tick with a positive dt passes the check again.
				updateZTime = AR_UPDATE_ZPOS_TIME;
				
				if (posZ <= 0) {
					explodeInRange();
				}
			}
		}
		else if (state == AR_EN_BOMB_BACK) {
			posZ += profile.getSpeed() * dt;
			posZ = Math.max(0, posZ);
			
			updateZTime += dt;
			if (updateZTime > AR_UPDATE_ZPOS_TIME || posZ >= profile.getHeight()) {
				primitive.setLayerPosition(CGPoint.make(layerPos.x, layerPos.y), -posZ);
				updateZTime = AR_UPDATE_ZPOS_TIME;

				if (posZ >= profile.getHeight()) {
					unsubscribeForTick();
					primitive.killPrimitive();
				}
			}
		}
	}
	
	/*
	 * Explode all gummy characters, standing in range
	 */
	private void explodeInRange() {
		// Ticks stop before the attack, so the fall isn't processed again while the animation
		// plays.
		unsubscribeForTick();
		state = AR_EN_BOMB_ATTACKING; 
		
		// Get primitives which reside in the square around the map position
		Integer mapWidth = primitive.getLevelCtrl().getLevelSetup().getGameFieldWidth();
		Integer mapHeight = primitive.getLevelCtrl().getLevelSetup().getGameFieldHeight();

		// The square spans range minus one cells on each side, clamped to the map: range 2 at
		// (0,5) on a 10x10 field covers x 0..1 and y 4..6, and range 1 covers only the bomb's own
		// cell.
		int inX = Math.max (0, primitive.getMapPosition().x - profile.getRange() + 1);
		int inY = Math.max (0, primitive.getMapPosition().y - profile.getRange() + 1);
		Types.ARPointInt minPoint = new Types.ARPointInt(inX, inY);

		inX = Math.min (mapWidth - 1, primitive.getMapPosition().x + profile.getRange() -1);
		inY = Math.min (mapHeight - 1, primitive.getMapPosition().y + profile.getRange() - 1);
		Types.ARPointInt maxPoint = new Types.ARPointInt(inX, inY);
		
		// Actual search for gummy characters
		for (int x = minPoint.x; x <= maxPoint.x; x++) {
			for (int y = minPoint.y; y <= maxPoint.y; y++) {
				Types.ARPointInt cell = new Types.ARPointInt(x, y);
			 
				ArrayList<ARGamePrimitive> prims = primitive.getLevelCtrl().primitivesAtPoint(cell);
				if (prims != null && prims.size() > 0) {
					
					Iterator<ARGamePrimitive> primsIterator = prims.iterator();
					while (primsIterator.hasNext()) {
						ARGamePrimitive prim = primsIterator.next();
						
						if (prim.isActive() && prim.getProfile().hasTag("Gummy")) {
							prim.handleAttackByWeapon(weapon, null);
						}
					}
				}
			}
		}			
		
		// Call attack animation
		startAnimation();
	}
	
	/*
	 * One-time attack animation call
	 */
	private void startAnimation() {
		
		String animName = "Attack+" + weapon.getName();
		// animationDidStop is registered as the callback only when this animation exists.
		if (primitive.hasAnimation(animName)) {
			primitive.playAnimation(animName, primitive.getDirection(), -1, false, this, "animationDidStop");
			primitive.playSoundForState("OnAttack", soundFXnextTime);
		}
		
	}
	
	
	/**
	 * CCAnimate callback. 
	 */
	public void animationDidStop() {
		if (primitive.getProfile().hasTag("BackToStartPos")) {
			subscribeForTick();
			state = AR_EN_BOMB_BACK;
			updateZTime = 0;	
			primitive.playAnimation("Idle", primitive.getDirection(), -1, false, this, null);
		}
		
		// Checked after the tag branch, so a bomb going back stays alive until gameTick sees it
		// reach the profile height.
		if (state != AR_EN_BOMB_BACK) {
			primitive.killPrimitive();
		}
	}
}
