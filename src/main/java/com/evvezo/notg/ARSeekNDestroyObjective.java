package com.evvezo.notg;

import java.util.Iterator;

/**
 * Seeks one target (the overridden one, or any primitive tagged as an enemy), picks a weapon the
 * target accepts, walks next to it if needed, then attacks. The state is always one of the three
 * constants below.
 */
public class ARSeekNDestroyObjective extends ARObjective {

	private ArLogging log = new ArLogging();
	
	private final int AR_EN_SnD_IDLE = 0;
	private final int AR_EN_SnD_MOVING = 1;
	private final int AR_EN_SnD_ATTACKING = 2;
	
	private ARSeekNDestroyProfile profile;

	/**
	 * Only a state other than IDLE counts as active.
	 */
	private Integer state;
	private ARPrimMoveHandler moveHandler;
	private ARPrimAttackHandler attackHandler; 
	private ARWeaponProfile attackWeapon; 
	private ARGamePrimitive target; 
	
	

	public ARSeekNDestroyObjective(ARGamePrimitive prim, ARSeekNDestroyProfile profile) {
		super(prim, profile);
		this.profile = profile;
		
		state = AR_EN_SnD_IDLE;
	}

	
   @Override	
   public boolean start() {
	   return tryToStart();
   }
	
	@Override
	public void stop() {
		// stop() passes forceStop=true so the running handler is halted before its listeners are
		// removed.
		if( state == AR_EN_SnD_MOVING) {
			stopMove(true);
		} else if( state == AR_EN_SnD_ATTACKING) {
			stopAttack(true);
		}
		// Release the target
		releaseTarget();
		
		state = AR_EN_SnD_IDLE;
	}

	@Override
	public void interrupt() {
		
		// Release the target
		releaseTarget();
		// Tell the move or attack handler, which do different things
		// on interrupt than on a full stop.
		if( state == AR_EN_SnD_MOVING) {
			// Unlike stop(), interrupt leaves the state and the handler in place; only the handler
			// is told.
			moveHandler.interrupt();
		} else if( state == AR_EN_SnD_ATTACKING) {
			attackHandler.interrupt();
		}
		
	}

	public boolean active() {
		return (state != AR_EN_SnD_IDLE);
	}

	
	/**
	 *  Find a target primitive. If there are none available return null.
	 * @return the target, or null
	 */
	private ARGamePrimitive findTargetPrimitive() {
		
		// An overridden target always wins over a search by enemy tags. The target field is set
		// here as well as returned.
		if( primitive.getOverridedTarget() != null) {
			target = primitive.getOverridedTarget();
		} else {
			// no overiding needed...
			target = primitive.getLevelCtrl().anyPrimitiveWithTags( profile.getEnemies() );
		}
		
		return target;
	}

	
	
	

	public boolean tryToStart() {
		
		boolean result = false;
		
		target = findTargetPrimitive();
		// A weapon chosen for an earlier target is not kept.
		attackWeapon = null;
		
		if( target != null) {
			
			// Select the first accepted weapon that we actually have
			if( target.getProfile().getAcceptWeapons() != null) {
				// Weapons are tried in the order the target's accept list gives them. The first
				// one found in our own weapon map is used.
				Iterator<String> acceptWeaponsIterator = target.getProfile().getAcceptWeapons().iterator();
				while( acceptWeaponsIterator.hasNext() ) {
					String weaponName = acceptWeaponsIterator.next();
					// Might not have this weapon - default to null
					attackWeapon = primitive.getProfile().getWeapons().get(weaponName);
					if( attackWeapon != null) {
						break;
					}
				}
			}
			
			// With no matching weapon or no path, the result stays false.
			if( attackWeapon != null) {
				// Okay - we have a target and a weapon, let's start seeking and destroying!
				if( target.isNextToPoint(primitive.getMapPosition())) {
					// Great, it's already right next to us -let's go for it!
					startAttack();
					result = true;
				} else {
					// Not next to us - can we go there?
					ARMapPath mapPath = primitive.getLevelCtrl().getPathForObject(primitive, target );
					if( mapPath != null) {
						// And go for it!
						startMoveWithPath(mapPath);
						result = true;
					}
					
				}
				
			}
		}
		
		// Listeners are only added when something was started, so a failed start leaves nothing
		// subscribed on the target.
		if(result) {
			// Subscribe to both the target's die event
			target.addEventListener("KILLED", this, "targetDidDie");
			// and the case where the target cancels.
			target.addEventListener("CANCELED", this, "targetDidCancel");
		}
		
		return result;
	
		
	}
	
	/**
	 *  Used internally to start moving
	 * @param mapPath
	 */
	public void startMoveWithPath(ARMapPath mapPath) {
		// A new handler is made for every move, and its listeners are removed again in stopMove.
		moveHandler = new ARPrimMoveHandler( primitive);
		moveHandler.addEventListener("COMPLETE", this, "targetIsReached");
		moveHandler.addEventListener("FAILURE", this, "targetIsUnreachable");
		// Set first: a path that is already finished completes inside startWithPath.
		state = AR_EN_SnD_MOVING;
		moveHandler.startWithPath(mapPath, primitive.getSpeed());
	}

	/**
	 * Used internally to stop Moving
	 */
	public void stopMove() {
		stopMove(false);
	}
	/**
	 * The event callbacks pass false, so stopHandler is skipped when the handler itself reported
	 * the end. The handler must not be null here, because it is used before any check.
	 */
	public void stopMove( boolean forceStop) {
		if( forceStop) {
			moveHandler.stopHandler();
		}
		moveHandler.removeEventListener("COMPLETE", this, "targetIsReached");
		moveHandler.removeEventListener("FAILURE", this, "targetIsUnreachable");
		moveHandler = null;
		state = AR_EN_SnD_IDLE;
	}



	/**
	 *  Used internally to start attacking
	 */
	public void startAttack() {
		attackHandler = new ARPrimAttackHandler(primitive);
		attackHandler.addEventListener("COMPLETE", this, "attackComplete");
		attackHandler.addEventListener("FAILURE", this, "attackFailed");
		attackHandler.attackTarget(target, attackWeapon);
		state = AR_EN_SnD_ATTACKING;
	}
	
	/**
	 *  Used internally to stop attacking
	 */
	public void stopAttack() {
		stopAttack(false);
	}
	public void stopAttack(boolean forceStop) {
		if(forceStop) {
			attackHandler.stopHandler();
		}
		attackHandler.removeEventListener("COMPLETE", this, "attackComplete");
		attackHandler.removeEventListener("FAILURE", this, "attackFailed");
		attackHandler = null;
		// The weapon is cleared so the next start picks one again.
		attackWeapon = null;
		
		state = AR_EN_SnD_IDLE;
	}
	
	
	/*
	 *  Target Moving/Attack Handling
	 * --------------------------------------------------	
	 */
	
	public void targetIsReached(AREvent event) {
		// Stop the moving
		stopMove();
		
		// Now go for it!
		startAttack();
	}
	
	public void targetIsUnreachable(AREvent event) {
		stopMove();
		// Cleanup comes before the result is reported upward.
		completeWithEvent("FAILURE");
	}
	
	public void attackComplete(AREvent event) {
		stopAttack();
		completeWithEvent("COMPLETE");
	
	}
	
	public void attackFailed(AREvent event) {
		stopAttack();
		completeWithEvent("FAILURE");

	}
	
	/**
	 * Death and cancel of the target both end in interrupt().
	 */
	public void targetDidDie(AREvent event) {
		interrupt();
	}
	
	public void targetDidCancel(AREvent event) {
		// Same thing as target died
		targetDidDie(event);
	}
	
	public void releaseTarget() {
		// Does nothing when there is no target, so it can be called more than once.
		if( target != null) {
			// STOP watching the target
			target.removeEventListener("KILLED", this, "targetDidDie");
			target.removeEventListener("CANCELED", this, "targetDidCancel");
			target = null;
		}
	
	}
	
	
}
