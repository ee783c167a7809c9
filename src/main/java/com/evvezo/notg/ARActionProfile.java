/*
 * Reads a spawning action's settings from a dictionary (a range, a delay and a map from primitive
 * profile name to count) and turns them into an ARAddObjectAction objective for a given primitive.
 */
package com.evvezo.notg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ARActionProfile extends ARObjectiveProfile
{
	private String actionName;
	private Integer range = 0;
	private float delay;
	private HashMap profiles;
	
	protected ARActionProfile(HashMap dict)
	{
		super(dict);
		

		// Keys are read in the order Range, Delay, Profiles. The first missing key returns early
		// and leaves the later fields at their defaults of range 0, delay 0 and null profiles. A
		// value of another type throws ClassCastException.
		Integer num = (Integer) dict.get("Range");
		if (num == null) return;
		this.range = num;
		Double dNum = (Double) dict.get("Delay");
		if (dNum == null) return;
		this.delay = dNum.floatValue();
			
		
		boolean status = true;
		HashMap profilesDict = (HashMap) dict.get("Profiles");
		if (profilesDict == null) return;
		
		Set<String> keySet = profilesDict.keySet();
		Iterator<String> keyIter = keySet.iterator();
		// The map is kept only if every name has a non-null count. A single null count leaves
		// profiles null.
		while (keyIter.hasNext()) 
		{
			String key = keyIter.next();
	
			Integer count = (Integer) profilesDict.get(key);
			if (count == null) 
			{
				status = false;
			}
			if (!status) break;			
		}
		if (status) this.profiles = profilesDict;		
	}
	
	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public HashMap getProfiles() {
		return profiles;
	}

	public void setProfiles(HashMap profiles) {
		this.profiles = profiles;
	}

	public float getDelay() {
		return delay;
	}

	public void setDelay(float delay) {
		this.delay = delay;
	}

	public Integer getRange() {
		return range;
	}

	public void setRange(Integer range) {
		this.range = range;
	}

	public static ARActionProfile initWithDictionary(HashMap dict)
	{
		return new ARActionProfile(dict);
	}
	
	@Override public ARObjective createObjectiveForPrim(ARGamePrimitive prim)
	{
		new ARAddObjectAction(prim, this);
		return ARAddObjectAction.initWithPrimitive(prim, this);
	}

}
