/*
 * Drives a bullet-like primitive: on start it throws the primitive from its cell to the last
 * column of its row and watches every cell on that path for primitives tagged "BulletObstacle".
 * Each game tick checks whether a watched obstacle now shares the bullet's cell. That hit, or a
 * throw that completes on the map border, stops the throw and explodes the bullet. The explosion
 * attacks every active primitive in a square around the bullet with the first weapon in the
 * primitive's profile, then dispatches "KILLED". The throw handler field doubles as the "still
 * flying" flag read by gameTick, stop and throwComplete.
 */
package com.evvezo.notg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ARFlyNExplodeObjective extends ARObjective implements ARMapCellMonitorProtocol {

	public static final int AR_EN_WEAPON_IDLE = 0;
	public static final int AR_EN_WEAPON_FLY = 1;
	public static final int AR_EN_WEAPON_ATTACKING = 2;
	
	private ARBulletProfile profile;
	private int		state;
	private ARWeaponProfile weapon;
	/**
	 * Obstacles seen in the watched cells: seeded by addPrimsFromCell, grown by
	 * onPrimitiveEnteredZone and shrunk by onPrimitiveLeftZone.
	 */
	private HashSet objectsInZone;
	
	/**
	 * True while the attack animation plays; it blocks further explosions in gameTick and a second
	 * start of the animation.
	 */
	boolean bAnimationRunning;
	private Types.ARPointInt endPoint;
	private ARPrimThrowHandler throwHandler;
	
	public ARFlyNExplodeObjective(ARGamePrimitive iprimitive, ARObjectiveProfile iprofile){
		super(iprimitive, iprofile);

		profile = (ARBulletProfile)iprofile;
		
		state = AR_EN_WEAPON_IDLE;
		
		
		objectsInZone = new HashSet();
		ARPrimitiveProfile primitiveProfile = super.primitive.getProfile();
		
		LinkedHashMap<String, ARWeaponProfile> weaponsMap = primitiveProfile.getWeapons();
		Collection<ARWeaponProfile> allWeapons = weaponsMap.values();
		ArrayList<ARWeaponProfile> tmpList = new ArrayList<ARWeaponProfile>(allWeapons);
		// The weapons map keeps insertion order, so index 0 is the first weapon declared; an empty
		// map makes get(0) throw.
		weapon = tmpList.get(0);
	}
	
	@Override
	public boolean start(){
		boolean result = true;
		
		// Direction 1 puts the end point in the last column, and it must be set first because
		// setEnableCellsObserver walks toward it.
		getEndPointForDirrection(1);
		setEnableCellsObserver(true);
		subscribeForTick();
		
		super.primitive.playAnimation("Idle");
		
		// This also sets state to flying, so active() returns true from here.
		registerThrowHandlerToPos(endPoint);
		return result;
	}
	
	@Override
	public void stop(){
		state = AR_EN_WEAPON_IDLE;
		unsubscribeForTick();
		// A bullet stopped in flight no longer flies on nor explodes.
		if (throwHandler != null) {
			unRegisterThrowHandler();
		}
		
		setEnableCellsObserver(false);
	}
	
	public boolean active(){
		return state != AR_EN_WEAPON_IDLE;
	}

	@Override
	public void gameTick(double dt) {
		// Only a flying bullet explodes here: once it has exploded (its throw handler is gone), ticks
		// trigger no further explosion.
		if (!bAnimationRunning && throwHandler != null) {
			// explode when an obstacle shares the cell with this primitive
			Iterator<ARGamePrimitive> objectsInZoneIterator = objectsInZone.iterator();
			while (objectsInZoneIterator.hasNext()) {
				ARGamePrimitive prim = objectsInZoneIterator.next();
				
				if ((prim.getMapPosition().x == super.primitive.getMapPosition().x) && (prim.getMapPosition().y == super.primitive.getMapPosition().y)){
					// The handler is dropped before exploding, so later ticks find it null and
					// cannot explode again.
					unRegisterThrowHandler();
					explodeInRange();
					break;
				}
			}
		}
	}
	
	/**
	 * Direction 0 moves the end to the last row, 1 to the last column, 2 to row 0, 3 to column 0,
	 * and any other value leaves it on the current cell; for example, (3,5) on a field 10 wide
	 * with direction 1 gives (9,5).
	 */
	private void getEndPointForDirrection(int dir) {
		endPoint = new Types.ARPointInt(super.primitive.getMapPosition().x, super.primitive.getMapPosition().y);
		
		switch (dir) {
		case 0:
			endPoint.y = super.primitive.getLevelCtrl().getLevelSetup().getGameFieldHeight().intValue() - 1;
			break;
		case 1:
			endPoint.x = super.primitive.getLevelCtrl().getLevelSetup().getGameFieldWidth().intValue() - 1;
			break;
		case 2:
			endPoint.y = 0;
			break;
		case 3:
			endPoint.x = 0;
			break;
		default:
			break;
		}
	}
		
	private void registerThrowHandlerToPos(Types.ARPointInt mapPos){
		// The bullet leaves its cell as it flies, as a thrown gummy does.
		super.primitive.getLevelCtrl().releaseCellOccuppiedByPrim(super.primitive);
		throwHandler = new ARPrimThrowHandler(super.primitive, 0);
		throwHandler.addEventListener("COMPLETE", this, "throwComplete");
		throwHandler.throwToMapPos(mapPos, 1.0f);
		
		state = AR_EN_WEAPON_FLY;
	}
	
	public void unRegisterThrowHandler() {
		throwHandler.removeEventListener("COMPLETE", this, "throwComplete");
		throwHandler.stopHandler();
		throwHandler = null;
	}
	
	public void throwComplete(AREvent ev){
		// The handler is removed on every completion, so a throw that ends short of the border
		// leaves a bullet that neither ticks into an explosion nor explodes here.
		unRegisterThrowHandler();		
		// explode once the map border is reached
		if ((ev.getType().equals("COMPLETE")) 
				&& ((super.primitive.getMapPosition().x<=0) 
						|| (super.primitive.getMapPosition().y<=0) 
						|| (super.primitive.getMapPosition().x>=(super.primitive.getLevelCtrl().getMapWidth()-1)) 
						|| (super.primitive.getMapPosition().y>=(super.primitive.getLevelCtrl().getMapHeight()-1)))){
			// Reaching any edge cell (x or y at 0, or at width or height minus 1) counts as
			// hitting the border.
			explodeInRange();
		}	
	}
		
	/**
	 * Steps from the current cell toward endPoint, excluding endPoint itself; from (3,5) to (9,5)
	 * it covers x 3 to 8. If neither coordinate matches endPoint, no cell is touched.
	 */
	private void setEnableCellsObserver(boolean isEnable) {
		Types.ARPointInt cell = new Types.ARPointInt(0, 0);
		
		if (endPoint.x == super.primitive.getMapPosition().x) {
			if (endPoint.y > super.primitive.getMapPosition().y) { // UP
				for (int y = super.primitive.getMapPosition().y; y < endPoint.y; y++) {
					cell.x = super.primitive.getMapPosition().x;
					cell.y = y;
					
					enableobserverInCell(isEnable, cell);
				}
			} else { // DOWN
				for (int y = super.primitive.getMapPosition().y; y > endPoint.y; y--) {
					cell.x = super.primitive.getMapPosition().x;
					cell.y = y;
					
					enableobserverInCell(isEnable, cell);
				}
			}
		} else if (endPoint.y == super.primitive.getMapPosition().y) {
			if (endPoint.x > super.primitive.getMapPosition().x) { // RIGHT
				for (int x = super.primitive.getMapPosition().x; x < endPoint.x; x++) {
					cell.x = x;
					cell.y = super.primitive.getMapPosition().y;
					
					enableobserverInCell(isEnable, cell);
				}
			} else { // LEFT
				for (int x = super.primitive.getMapPosition().x; x > endPoint.x; x--) {
					cell.x = x;
					cell.y = super.primitive.getMapPosition().y;
					
					enableobserverInCell(isEnable, cell);
				}
			}
		}
	}

	private void enableobserverInCell(boolean enable, Types.ARPointInt cell) {
		if (enable) {
			super.primitive.getLevelCtrl().registerObserver(this, cell);

			// Obstacles already standing in the cell are added now, not only those that enter it
			// later.
			addPrimsFromCell(cell);
		} else {
			super.primitive.getLevelCtrl().removeObserver(this, cell);
		}
	}

	
	private void  explodeInRange() {
		int mapWidth = super.primitive.getLevelCtrl().getLevelSetup().getGameFieldWidth();
		int mapHeight = super.primitive.getLevelCtrl().getLevelSetup().getGameFieldHeight();
		
		// The blast covers a square with sides of 2*range-1 cells centred on the bullet and
		// clipped to the field; range 2 at (0,5) gives x 0 to 1 and y 4 to 6.
		Types.ARPointInt minPoint = new Types.ARPointInt(Math.max(0, super.primitive.getMapPosition().x - profile.getRange() + 1),
			Math.max(0, super.primitive.getMapPosition().y - profile.getRange() + 1));
		
		Types.ARPointInt	maxPoint =  new Types.ARPointInt(Math.min(mapWidth - 1, super.primitive.getMapPosition().x + profile.getRange() - 1),
			Math.min(mapHeight - 1, super.primitive.getMapPosition().y + profile.getRange() - 1));
		
		for (int x = minPoint.x; x <= maxPoint.x; x++) {
			for (int y = minPoint.y; y <= maxPoint.y; y++) {
				Types.ARPointInt checkPoint = new Types.ARPointInt(x, y);
				
				ArrayList<ARGamePrimitive> primsArray = super.primitive.getLevelCtrl().primitivesAtPoint(checkPoint);
				if (primsArray == null) {
					continue;
				}
				
				for (Iterator<ARGamePrimitive> primsIterator = primsArray.iterator(); primsIterator.hasNext();) {
					ARGamePrimitive prim = primsIterator.next();
					
					if (prim.isActive()) {
						// Targets with hit points at most the weapon's damage get
						// setCancelBonus(true) before the attack is applied.
						if (prim.getHitPoints() <= weapon.getDamage()) {
							prim.setCancelBonus(true);
						}
						
						prim.handleAttackByWeapon(weapon, super.primitive);
					}
				}
			}
		}

		// Without a matching animation, the flag stays false and nothing here kills the primitive;
		// only animationDidStop does.
		if (!bAnimationRunning) {
			startAnimation();
		}
		
		AREvent event = AREvent.eventWithType("KILLED");
		super.primitive.dispatchEvent(event);
	}

	private void startAnimation() {
		// For a weapon named "Bomb" this looks up "Attack+Bomb".
		String animName = "Attack+" + weapon.getName();

		if (super.primitive.hasAnimation(animName)) {
			super.primitive.playAnimation(
					animName,
					super.primitive.getDirection(),
					-1.0f,
					false,
					this, "animationDidStop"
					);
			
			bAnimationRunning = true;
		}
	}
	
	public void animationDidStop() {
		// The primitive is removed only once the attack animation has finished.
		super.primitive.killPrimitive();
		
		bAnimationRunning = false;
	}
	
	@Override	
	public void onPrimitiveEnteredZone(ARGamePrimitive prim) {
		if (prim.getProfile().hasTag("BulletObstacle")) {
			objectsInZone.add(prim);
		}
	}

	@Override
	public void onPrimitiveLeftZone(ARGamePrimitive prim) {
		// Removing a primitive that was never added leaves the set unchanged, so no tag check is
		// needed here.
		objectsInZone.remove(prim);
	}

	private void addPrimsFromCell(Types.ARPointInt cell) {
		ArrayList<ARGamePrimitive> prims = super.primitive.getLevelCtrl().primitivesAtPoint(cell);
		
		if (prims != null){
			Iterator<ARGamePrimitive> primsIterator = prims.iterator();
			 
			while(primsIterator.hasNext()){
				ARGamePrimitive prim = primsIterator.next();
				
				if (prim.getProfile().hasTag("BulletObstacle"))
				{
					objectsInZone.add(prim);
				}
			}
		}
	}
}
