/*
 * Drives a primitive's repeated attack on a target with a weapon as a four-state machine. The
 * states are IDLE, ATTACKING while the attack animation plays, RELAX while waiting out the
 * weapon's relax time, and CANTATTACK while waiting a random one to two seconds. attackTarget
 * resets the handler and calls tryToAttack. animationDidStop applies the hit when the animation
 * ends and picks the next state. gameTick advances the two waiting states only while the handler
 * is subscribed to ticks. The handler finishes through completeWithEvent with COMPLETE or FAILURE.
 */
package com.evvezo.notg;

import java.util.HashMap;

public class ARPrimAttackHandler extends ARPrimStateHandler {
	private static final int AR_EN_ATTACKSTATE_IDLE = 0;
	private static final int AR_EN_ATTACKSTATE_ATTACKING = 1;
	private static final int AR_EN_ATTACKSTATE_RELAX = 2;
	private static final int AR_EN_ATTACKSTATE_CANTATTACK = 3;

	private static final float AR_ATTACK_SLEEP_INTERVAL = 1.0f;
	private static final float AR_ATTACK_SLEEP_INTERVAL_DELTA = 1.0f;
	private ArLogging  log = new ArLogging();

	private Integer state;
	private double time;
	private double timeout;
	/**
	 * Passed to playSoundForState on each attack; reset to 0 by every attackTarget call.
	 */
	private double soundFXnextTime;
	private Types.ARPointInt targetPoint;
	private ARGamePrimitive targetPrimitive;
	public ARGamePrimitive getTargetPrimitive() {
		return targetPrimitive;
	}

	public void setTargetPrimitive(ARGamePrimitive targetPrimitive) {
		this.targetPrimitive = targetPrimitive;
	}

	public ARWeaponProfile getWeapon() {
		return weapon;
	}

	public void setWeapon(ARWeaponProfile weapon) {
		this.weapon = weapon;
	}

	private ARWeaponProfile weapon;
	
	public ARPrimAttackHandler(ARGamePrimitive _primitive) {
		super(_primitive);
		state = AR_EN_ATTACKSTATE_IDLE;
	}
	

	public boolean active() {
		return state != AR_EN_ATTACKSTATE_IDLE;
	}
	
	/**
	 * If an attack is already running, it is stopped first, which clears the old target and tick
	 * subscription before the new ones are set.
	 */
	public void attackTarget(ARGamePrimitive target, ARWeaponProfile _weapon) {
		soundFXnextTime = 0;
		if (active())
			stopHandler();
		targetPrimitive = target;
		weapon = _weapon;
		tryToAttack();
	}
	
	/**
	 * Cancels the animation only in ATTACKING, because only then is one playing; every other field
	 * returns to its idle value.
	 */
	public void stopHandler() {
		targetPrimitive = null;
		weapon = null;
		
		if (state == AR_EN_ATTACKSTATE_ATTACKING)
			cancelAnimation();
		unsubscribeForTick();
		state = AR_EN_ATTACKSTATE_IDLE;
		
		interrupted = false;
		time = 0;
		timeout = 0;
	}
	
	/**
	 * In RELAX or CANTATTACK only a timer is waiting, so the handler completes at once. In
	 * ATTACKING, completion is left to animationDidStop when the animation ends.
	 */
	public void interrupt() {
		super.interrupt();
		if ( state == AR_EN_ATTACKSTATE_RELAX || state == AR_EN_ATTACKSTATE_CANTATTACK )
			completeWithEvent("COMPLETE");
		else if ( state == AR_EN_ATTACKSTATE_ATTACKING ) {
			targetPrimitive = null;
		}
	}
	
	public void gameTick (double dt) {

		// Time accumulates across ticks until it reaches the timeout. For example, with a timeout
		// of 1.5 and ticks of 0.5, the state is handled on the third tick.
		time += dt;
		if ( time < timeout )
			return;

		switch (state) {
		case AR_EN_ATTACKSTATE_IDLE:
			break;
		case AR_EN_ATTACKSTATE_RELAX:
			tryToAttack();
			break;
		// After one wait, the handler retries once; if the target still can't be attacked, it
		// reports FAILURE.
		case AR_EN_ATTACKSTATE_CANTATTACK:
			tryToAttack();
			if (state == AR_EN_ATTACKSTATE_CANTATTACK)
				completeWithEvent("FAILURE");
			break;
		// Reached in ATTACKING, the only state left, and there it stops the handler.
		default:
			stopHandler();
		}
	}
	
	public void tryToAttack() {

		// Aims at the target's cell nearest this primitive's map position. An invalid direction to
		// it sends the handler to CANTATTACK with a random wait.
		targetPoint = targetPrimitive.nearestToPoint(gamePrimitive.getMapPosition());
		Integer dir = dirrectionToNearPoint(targetPoint);
		if (dir != ARGamePrimitive.AR_EN_OBJECTDIR_INVALID) {
			// For a weapon named Sword, the animation state is Attack+Sword and the sound is
			// OnAttack+Sword if the profile's sound map has it, otherwise OnAttack.
			// animationDidStop is named as the callback, and ticks stop while the animation plays.
			String animName = "Attack+".concat(weapon.getName());
			switchSkinToState(animName, dir, -1f, "animationDidStop");
			
			String soundState = "OnAttack+" + weapon.getName();
			HashMap soundFX = gamePrimitive.getProfile().getSoundFX();
			ARSoundFX sound = (ARSoundFX)soundFX.get(soundState);
			if (sound != null)
				gamePrimitive.playSoundForState(soundState, soundFXnextTime);
			else
				gamePrimitive.playSoundForState("OnAttack", soundFXnextTime);
			state = AR_EN_ATTACKSTATE_ATTACKING;
			unsubscribeForTick();
		} else {
			state = AR_EN_ATTACKSTATE_CANTATTACK;
			time = 0;
			timeout = getRandomTimeout();
			subscribeForTick();
		}
	}
	
	public void animationDidStop() {
		if (interrupted) {
			completeWithEvent("COMPLETE");
		} else {
			// Hits only if the target still occupies the cell that was aimed at. If it has moved,
			// no damage is dealt and the handler waits a random timeout before retrying.
			if (targetPrimitive.occupiesCell(targetPoint) == true) {
				targetPrimitive.handleAttackByWeapon(weapon, gamePrimitive, true);
				// interrupted and active() are checked again after the hit, and the attack
				// continues only if the handler is still active.
				if (interrupted) {
					completeWithEvent("COMPLETE");
				} else if (active()) {
					// A positive relax time waits in RELAX before the next attack, while zero or
					// less attacks again at once.
					if (weapon.getRelaxTime() > 0) {
						time = 0;
						timeout = weapon.getRelaxTime();
						subscribeForTick();
						state = AR_EN_ATTACKSTATE_RELAX;
					} else {
						tryToAttack();
					}
				}
			} else {
				state = AR_EN_ATTACKSTATE_CANTATTACK;
				time = 0;
				timeout = getRandomTimeout();
				subscribeForTick();
			}
		}
	}
	
	/**
	 * Returns AR_ATTACK_SLEEP_INTERVAL plus a fraction of AR_ATTACK_SLEEP_INTERVAL_DELTA. With
	 * Types.random() at half of RAND_MAX, this gives 1.0 + 0.5 × 1.0 = 1.5 seconds.
	 */
	public double getRandomTimeout() {
		return AR_ATTACK_SLEEP_INTERVAL + ((double)Types.random()/(Types.RAND_MAX)) * AR_ATTACK_SLEEP_INTERVAL_DELTA;
	}

}
