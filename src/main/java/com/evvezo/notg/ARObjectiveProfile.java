/*
 * Reads an objective's name from the ObjectiveName entry of a dictionary. initWithDictionary
 * returns null when that entry isn't a String. A null dictionary still yields a profile, with a
 * null name. createObjectiveForPrim returns null at this level.
 */
package com.evvezo.notg;

import java.util.HashMap;

public class ARObjectiveProfile {
	private ArLogging  log = new ArLogging();
	
	private String name;
	
	protected boolean status;
	
	protected ARObjectiveProfile(HashMap dict) {
		status = true;
		try {
			if (dict != null) {
				String str = (String)dict.get("ObjectiveName");
				setName(str);
			}
		} catch (ClassCastException e) {
			log.warn("", e);
			status = false;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@SuppressWarnings("rawtypes")
	public static ARObjectiveProfile initWithDictionary(HashMap dict) {
		ARObjectiveProfile objectiveProfile = new ARObjectiveProfile(dict);
		return objectiveProfile.status == false ? null : objectiveProfile;
	}
	
	public ARObjective createObjectiveForPrim(ARGamePrimitive prim) {
		return null;
	}
}
