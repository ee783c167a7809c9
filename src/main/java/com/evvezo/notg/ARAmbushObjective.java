/*
 * Runs an ambush for a game primitive. While started, it observes a square of map cells around the
 * primitive, and any primitive entering those cells whose tags intersect the profile's enemies is
 * queued as a target. On each game tick after the timeout runs down, queued targets join the
 * attacked set and are hit with the first weapon from the primitive's own profile, while
 * animationDidStop keeps the attack animation looping. Targets drop out when they leave the zone
 * or raise KILLED or CANCELED, and the ambush goes back to waiting when none remain. An optional
 * time-to-live makes the primitive destroy itself, and an optional usage damage hurts it on every
 * attack tick.
 */
package com.evvezo.notg;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ARAmbushObjective extends ARObjective implements ARMapCellMonitorProtocol
{	
	public final static int AR_EN_AMBUSH_IDLE = 0;
	public final static int AR_EN_AMBUSH_WAITING = 1;
	public final static int AR_EN_AMBUSH_ATTACKING = 2;

	private ARAmbushProfile profile;
	/**
	 * Targets being attacked, and targets that arrived since the last attack tick; each attack
	 * tick merges pendingToAttack into objectsUnderAttack and then clears it.
	 */
	private HashSet objectsUnderAttack, pendingToAttack;
	/**
	 * Seconds left before gameTick acts again, counted down by each tick's dt.
	 */
	private double timeout;
	private Integer state;
	private ARWeaponProfile weapon;
	/**
	 * Absolute time at which the primitive destroys itself, or 0 when no time-to-live is set or it
	 * has already fired; stopAttack keeps tick updates while it is nonzero.
	 */
	private double tsTimeToLive;
	private boolean bAnimationRunning;
	private double soundFXnextTime;
	
	private ARAmbushObjective initWithPrimitive(ARGamePrimitive prim, ARAmbushProfile profile)
	{
		this.profile = profile;
		// initialize
		this.state = AR_EN_AMBUSH_IDLE;
		this.objectsUnderAttack = new HashSet();
		this.pendingToAttack = new HashSet();
		// The ambush weapon is the first of the values taken from the primitive's profile weapon
		// map; with no weapons it stays null and attack ticks only wait.
		if (primitive.getProfile().getWeapons() != null && !primitive.getProfile().getWeapons().isEmpty())
		{
			ArrayList list = new ArrayList(primitive.getProfile().getWeapons().values());
			this.weapon = (ARWeaponProfile)list.get(0);
		}
		return this;
	}
	
	public ARAmbushObjective(ARGamePrimitive prim, ARAmbushProfile profile)
	{
		super(prim, profile);
		initWithPrimitive(prim, profile);
	}

	public boolean start() 
	{
		boolean result = true;
		setEnableCellsObserver(true);
		// Ticks are subscribed here only for a time-to-live; otherwise subscriberPrimitive
		// subscribes when the first target arrives.
		if (this.profile.getTimeToLive() != null)
		{
			this.tsTimeToLive = Types.timeInterval() + profile.getTimeToLive();
			this.timeout = 1.0f;
			subscribeForTick();
		}
		this.state = AR_EN_AMBUSH_WAITING;
		this.soundFXnextTime = 0.0f;
		primitive.playAnimation("Idle");
		return result;
	}

	public void stop()
	{
		if (state == AR_EN_AMBUSH_ATTACKING)
			stopAttack();
		if (bAnimationRunning)
		{
			primitive.cancelAnimations();
			bAnimationRunning = false;
		}
		if (this.bReceiveTicks)
			unsubscribeForTick();
		setEnableCellsObserver(false);
		this.bAnimationRunning = false;
		this.state = AR_EN_AMBUSH_IDLE;
	}

	private void setEnableCellsObserver(boolean isEnable)
	{
		Integer mapWidth = this.primitive.getLevelCtrl().getLevelSetup().getGameFieldWidth();
		Integer mapHeight = this.primitive.getLevelCtrl().getLevelSetup().getGameFieldHeight();
		// Observed cells form a square reaching range-1 cells on each side of the primitive,
		// clipped to the map. At x=5 with range 2, columns 4 to 6 are observed; range 1 covers
		// only the primitive's own cell; at x=9 on a map 10 wide with range 3, columns 7 to 9.
		int minX = Math.max(0, this.primitive.getMapPosition().x - this.profile.getRange() + 1);
		int minY = Math.max(0, this.primitive.getMapPosition().y - this.profile.getRange() + 1);
		Types.ARPointInt minPoint = new Types.ARPointInt(minX, minY);
		int maxX = Math.min(mapWidth-1, this.primitive.getMapPosition().x + this.profile.getRange() - 1);
		int maxY = Math.min(mapHeight-1, this.primitive.getMapPosition().y + this.profile.getRange() - 1);
		Types.ARPointInt maxPoint = new Types.ARPointInt(maxX, maxY);
		for (int x = minPoint.x; x <= maxPoint.x; x++)
		{
			for (int y=minPoint.y; y <= maxPoint.y; y++)
			{
				Types.ARPointInt cell = new Types.ARPointInt(x, y);
				if (isEnable)
					this.primitive.getLevelCtrl().registerObserver(this, cell);
				else
					this.primitive.getLevelCtrl().removeObserver(this, cell);
			}
		}
	}
	
	public boolean active()
	{
		return (state != AR_EN_AMBUSH_IDLE);
	}

	public void subscriberPrimitive(ARGamePrimitive prim)
	{
		// A non-multiple ambush refuses a new target while one is still pending; a multiple one
		// zeroes the timeout so the next tick attacks the newcomer at once.
		if (this.profile.isMultiple() == false && this.pendingToAttack.size()>0)
			return;   // one agent only
		prim.addEventListener("KILLED", this, "targetDidDie");
		prim.addEventListener("CANCELED", this, "targetDidCancel");
		this.pendingToAttack.add(prim);
		if (this.bReceiveTicks == false)
			subscribeForTick();
		if (this.profile.isMultiple())
			this.timeout = 0.0f;
		this.state = AR_EN_AMBUSH_ATTACKING;
	}

	public void unsubscriberPrimitive(ARGamePrimitive prim)
	{
		prim.removeEventListener("KILLED", this, "targetDidDie");
		prim.removeEventListener("CANCELED", this, "targetDidCancel");
		this.objectsUnderAttack.remove(prim);
		this.pendingToAttack.remove(prim);
		// Removing the last target ends the attack, which puts the ambush back to waiting.
		if (this.objectsUnderAttack.size()==0 && this.pendingToAttack.size()==0)
			stopAttack();
	}

	public void stopAttack()
	{
		if (this.objectsUnderAttack.size() > 0 || this.pendingToAttack.size()>0)
		{
			// Iterates over copies because unsubscriberPrimitive removes from both sets; its
			// removal of the last target calls stopAttack again, which finds both sets empty and
			// only resets the state.
			HashSet underAttack = new HashSet(this.objectsUnderAttack);
			Iterator<ARGamePrimitive> primIterator = underAttack.iterator();
			while (primIterator.hasNext())
			{
				ARGamePrimitive prim = primIterator.next();
				unsubscriberPrimitive(prim);
			}
			HashSet pending = new HashSet(this.pendingToAttack);
			Iterator<ARGamePrimitive> pendingIterator = pending.iterator();
			while (pendingIterator.hasNext())
			{
				ARGamePrimitive prim = pendingIterator.next();
				unsubscriberPrimitive(prim);
			}
		}
		// Ticks are kept while a time-to-live is still pending, so the self-destruct can still
		// fire.
		if (this.bReceiveTicks && tsTimeToLive == 0.0f)
			unsubscribeForTick();
		this.state = AR_EN_AMBUSH_WAITING;
	}

	public void animationDidStop()
	{
		// Loops the attack animation for as long as the ambush is attacking; otherwise it returns
		// to the idle animation.
		if (this.state == AR_EN_AMBUSH_ATTACKING)
			startAnimation();
		else
		{
			this.primitive.playAnimation("Idle");
			this.bAnimationRunning = false;
		}
	}

	public void startAnimation()
	{
		this.bAnimationRunning = (weapon != null);
		if (this.bAnimationRunning)
		{
			// The name joins "Attack", a plus sign and the weapon name; if the primitive has no
			// such animation, only the attack sound plays.
			String animName = "Attack" + "+" + weapon.getName();
			if (this.primitive.hasAnimation(animName))
			{
				this.primitive.playAnimation(animName, this.primitive.getDirection(), 
						-1.0f, false, this, "animationDidStop");
				this.bAnimationRunning = true;
			}
			this.primitive.playSoundForState("OnAttack", soundFXnextTime);
		}
	}

	// ARMapCellMonitorProtocol implementations
	public void onPrimitiveEnteredZone(ARGamePrimitive prim)
	{
		if (Types.isIntersectsSet(this.profile.getEnemies(), prim.getProfile().getTags()))
			subscriberPrimitive(prim);
	}
	
	public void onPrimitiveLeftZone(ARGamePrimitive prim)
	{
		if (this.objectsUnderAttack.contains(prim) || this.pendingToAttack.contains(prim))
			unsubscriberPrimitive(prim);
	}

	public void targetDidDie(AREvent event)
	{
		ARGamePrimitive prim = (ARGamePrimitive)event.getCurrentTarget();
		unsubscriberPrimitive(prim);
	}

	public void targetDidCancel(AREvent event)
	{
		targetDidDie(event);
	}

	public void gameTick(double dt) 
	{
		// With timeout 1.0 and dt 0.3, the tick leaves 0.7 and does nothing else; the first tick
		// whose dt is at least the remaining timeout goes on.
		if (this.timeout > dt)
		{
			this.timeout -= dt;
			return;
		}
		if (this.tsTimeToLive > 0.0f)
		{
			// Once the time-to-live has passed, it is zeroed so it fires only once, and the
			// primitive takes a one-million-damage hit with no attacker; that tick attacks no one.
			double ts = Types.timeInterval();
			if (ts > tsTimeToLive)
			{
				this.tsTimeToLive = 0.0f;
				// first, kill self
				ARWeaponProfile selfDestroy = new ARWeaponProfile();
				selfDestroy.setName("SelfDestroy");
				selfDestroy.setDamage(1000000);
				this.primitive.setCancelBonus(true);
				this.primitive.handleAttackByWeapon(selfDestroy, null);
				return;
			}
		}
		if (this.state == AR_EN_AMBUSH_ATTACKING)
		{
			if (this.weapon != null)
			{
				// The next attack waits for the weapon's relax time.
				this.timeout = weapon.getRelaxTime();
				boolean bStartAnim = false;
				this.objectsUnderAttack.addAll(this.pendingToAttack);
				HashSet targets;
				// With no hit count, every target in the zone is hit on each attack tick; with a
				// hit count, only targets that arrived since the previous attack tick are hit, so
				// each one is struck once on arrival.
				if (profile.getHitCount() == null)
					targets = new HashSet(this.objectsUnderAttack);
				else
					targets = new HashSet(this.pendingToAttack);
				Iterator<ARGamePrimitive> primIterator = targets.iterator();
				while (primIterator.hasNext())
				{
					ARGamePrimitive prim = primIterator.next();
					// Inactive targets are skipped. A hit whose damage is at least the target's
					// hit points first sets the target's cancel bonus flag. The animation starts
					// only if some target was hit and none is already running.
					if (prim.isActive())
					{
						if (prim.getHitPoints() <= this.weapon.getDamage())
							prim.setCancelBonus(true);
						prim.handleAttackByWeapon(this.weapon, this.getPrimitive());
						bStartAnim = true;
					}
				}
				this.pendingToAttack.clear();
				if (bStartAnim && this.bAnimationRunning == false)
					startAnimation();
			}
			else
				this.timeout = 1.0f;
			// Usage damage hurts the primitive itself on every attack tick, even one that hit no
			// target or had no weapon.
			if (this.profile.getOnUsageDamage() != null && this.profile.getOnUsageDamage() > 0)
			{
				ARWeaponProfile selfHurt = new ARWeaponProfile();
				selfHurt.setName("SelfHurt");
				selfHurt.setDamage(this.profile.getOnUsageDamage());
				this.primitive.setCancelBonus(true);
				this.primitive.handleAttackByWeapon(selfHurt, null);
			}
		}
		else
			this.timeout = 1.0f;
	}
}
