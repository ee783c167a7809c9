/*
 * Holds ambush settings read from a dictionary and creates an ARAmbushObjective for a primitive.
 * initWithDictionary returns a profile only when the dictionary has a Range and an Enemies list
 * whose entries are all strings; otherwise it returns null.
 */
package com.evvezo.notg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ARAmbushProfile extends ARObjectiveProfile
{
	private Set enemies;                       // Set of Strings
	/**
	 * ARAmbushObjective observes range-1 cells on each side of the primitive.
	 */
	private Integer range;                     // Integer describes number of neighbours
	private Integer onUsageDamage;             // optional
	private Integer timeToLive;                // optional
	private boolean multiple;
	/**
	 * When set, each target is hit only on the attack tick after it arrives; when null, every
	 * target is hit on each tick.
	 */
	private Integer hitCount;
	private ArLogging log = new ArLogging();

	protected ARAmbushProfile(HashMap dict)
	{
		super(dict);
	}

	public Set getEnemies() {
		return enemies;
	}

	public void setEnemies(Set enemies) {
		this.enemies = enemies;
	}

	public Integer getRange() {
		return range;
	}

	public void setRange(Integer range) {
		this.range = range;
	}

	public Integer getOnUsageDamage() {
		return onUsageDamage;
	}

	public void setOnUsageDamage(Integer onUsageDamage) {
		this.onUsageDamage = onUsageDamage;
	}

	public Integer getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(Integer timeToLive) {
		this.timeToLive = timeToLive;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public Integer getHitCount() {
		return hitCount;
	}

	public void setHitCount(Integer hitCount) {
		this.hitCount = hitCount;
	}

	public static ARAmbushProfile initWithDictionary(HashMap dict)
	{
		ARAmbushProfile ambushProfile = new ARAmbushProfile(dict);
		boolean status = false;
		try
		{
			// Optional keys are read only after Range is found; a missing Range leaves status
			// false and yields null.
			Integer num = (Integer)dict.get("Range");
			if (num != null)
			{
				ambushProfile.setRange(num.intValue());
				num = (Integer)dict.get("OnUsageDamage");
				if (num != null)
					ambushProfile.setOnUsageDamage(num.intValue());
				num = (Integer)dict.get("TimeToLive");
				if (num != null)
					ambushProfile.setTimeToLive(num.intValue());
				// Multiple is unboxed directly, so the key has to hold a Boolean.
				boolean isMultiple = (Boolean)dict.get("Multiple");
				ambushProfile.setMultiple(isMultiple);
				num = (Integer)dict.get("HitCount");
				if (num != null)
					ambushProfile.setHitCount(num);
				// now process enemies
				ArrayList arr = (ArrayList)dict.get("Enemies");
				if (arr != null)
				{
					status = true;
					// Each entry is cast to String; the first entry that is not a string is logged
					// and rejects the whole profile.
					Iterator enemyNameIterator = arr.iterator();
					while (enemyNameIterator.hasNext())
					{
						try
						{
							String s = (String)enemyNameIterator.next();
						}
						catch (ClassCastException e)
						{
							ambushProfile.log.fatal("", e);
							status = false;
							break;
						}
					}
					if (status)
					{
						ambushProfile.setEnemies(new HashSet(arr));
						status = true;
					}
				}
			}
		}
		catch (ClassCastException e)
		{
			// A wrong type for Range, OnUsageDamage, TimeToLive, Multiple, HitCount or Enemies
			// lands here with status still false, so null is returned.
			ambushProfile.log.fatal("Ambush profile parsing failed", e);
		}
		return !status ? null : ambushProfile;
	}

	@Override
	public ARObjective createObjectiveForPrim(ARGamePrimitive prim)
	{
		return new ARAmbushObjective(prim, this);
	}
}
