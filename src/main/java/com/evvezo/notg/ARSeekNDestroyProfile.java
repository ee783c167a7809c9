package com.evvezo.notg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Built from a dictionary holding a numeric "Range" and an "Enemies" list of tag strings. The
 * enemy tags drive the target search in the objective.
 */
public class ARSeekNDestroyProfile extends ARObjectiveProfile {

	private Set<String> enemies;
	private Integer range;
	private ArLogging log = new ArLogging();
	
	protected ARSeekNDestroyProfile(HashMap objectiveDict) {
		super(objectiveDict);
	}


	
	/* -------------------------------------------------------
	 *  Properties
	 * -------------------------------------------------------
	 */
	
	
	
	/**
	 * @return the enemies
	 */
	public Set getEnemies() {
		return enemies;
	}



	/**
	 * @param enemies the enemies to set
	 */
	public void setEnemies(Set enemies) {
		this.enemies = enemies;
	}



	/**
	 * @return the range
	 */
	public Integer getRange() {
		return range;
	}



	/**
	 * @param range the range to set
	 */
	public void setRange(Integer range) {
		this.range = range;
	}



	/* -------------------------------------------------------
	 *  Factory Creatation Methods
	 * -------------------------------------------------------
	 */
	
	public static ARSeekNDestroyProfile profileWithDictionary( HashMap dict ) {

		boolean status = true;
		ARSeekNDestroyProfile profile = new ARSeekNDestroyProfile( dict );
				
		// If the base profile failed to parse its part of the dictionary, no profile is returned.
		if( profile.status == false ) {
			return null;
		}
		
		
		try {
			// Get base attributes
			Number n = (Number)(dict.get( "Range" ));
			// A missing "Range" or "Enemies" gives no profile.
			if( n == null ) {
				return null;
			}
			profile.setRange(n.intValue());

			// Create Sets
			ArrayList<String> enemiesArray = (ArrayList<String>)(dict.get( "Enemies" ));
			if( enemiesArray == null ) {
				return null;
			}
			
			Iterator<String> enemiesArrayIterator = enemiesArray.iterator();
			while( enemiesArrayIterator.hasNext()) {
				String enemy = enemiesArrayIterator.next();
				// AR_TODO - do these profiles exist?
			}
			
			// Now setup the Set
			enemiesArrayIterator = enemiesArray.iterator();
			// The values go into a fresh HashSet, so duplicate enemy names end up as one entry.
			profile.setEnemies( new HashSet<String>() );
			while( enemiesArrayIterator.hasNext()) {
				String enemy = enemiesArrayIterator.next();
				profile.getEnemies().add(enemy);
			}
			
		} catch (ClassCastException e) {
			// Log the class cast error
			profile.log.warn("", e);
			// A wrongly typed "Range" or enemy entry makes the factory return null instead of a
			// half-filled profile.
			status = false;
		}
		

		return (status) ? profile : null;
	}




	/* -------------------------------------------------------
	 *  Objective Profile Overrides
	 * -------------------------------------------------------
	 */
	
	@Override
	public ARObjective createObjectiveForPrim(ARGamePrimitive prim) {
		return new ARSeekNDestroyObjective(prim, this);
	}


	
}
