/*
 * Parses one wave's settings from a dictionary into an ARGameWaveSetup, returning null when
 * required entries are missing or of the wrong type. waveWithDictionary reads Flags, RelaxTime,
 * IddleTime, Placements and MonstersInWave in that order, then the optional Message and BonusItem.
 * A do-while(false) block lets each failed check break to one exit, where the status flag decides
 * whether the setup or null is returned.
 */
package com.evvezo.notg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** 
 * Class for setting up data of one wave of game
 */
public class ARGameWaveSetup {
	
	/**
	 * Bit masks tested against Flags, e.g. Flags 3 sets both warning and shake, Flags 2 sets only
	 * shake.
	 */
	private static final Integer AR_WAVE_SHOW_WARNING_FLAG = 1;
	private static final Integer AR_WAVE_IS_SHAKE_ALLOWED_FLAG = 2;
	
	private boolean showWarning; //bool of interpretaion of flag 0x01
	private boolean isShakeAllowed; //bool of interpretation of flag 0x02
	private Integer relaxTime; //Time of relax from previous wave
	/**
	 * Raw map whose values the parser checks are Integer counts; keys are not checked.
	 */
	private HashMap monstersInWave;
	private float iddleTime; //time of each spawn iddle
	private ArrayList<Integer> placements; //placemts of paths where to put monsters
	private ARMessageSetup message; //warning message
	private ArrayList bonus; //bonus items
	
	/**
	 * One logger per setup, used to warn on failed casts while parsing.
	 */
	private ArLogging log = new ArLogging();
	
	
	private ARGameWaveSetup() {
		
	}
	
	public boolean isShowWarning() {
		return showWarning;
	}

	public void setShowWarning(boolean showWarning) {
		this.showWarning = showWarning;
	}

	public boolean isShakeAllowed() {
		return isShakeAllowed;
	}

	public void setShakeAllowed(boolean isShakeAllowed) {
		this.isShakeAllowed = isShakeAllowed;
	}

	public Integer getRelaxTime() {
		return relaxTime;
	}

	public void setRelaxTime(Integer relaxTime) {
		this.relaxTime = relaxTime;
	}

	public HashMap getMonstersInWave() {
		return monstersInWave;
	}

	public void setMonstersInWave(HashMap monstersInWave) {
		this.monstersInWave = monstersInWave;
	}

	public float getIddleTime() {
		return iddleTime;
	}

	public void setIddleTime(float iddleTime) {
		this.iddleTime = iddleTime;
	}

	public ArrayList getPlacements() {
		return placements;
	}

	public void setPlacements(ArrayList placements) {
		this.placements = placements;
	}

	public ARMessageSetup getMessage() {
		return message;
	}

	public void setMessage(ARMessageSetup message) {
		this.message = message;
	}

	public ArrayList getBonus() {
		return bonus;
	}

	public void setBonus(ArrayList bonus) {
		this.bonus = bonus;
	}

	public static ARGameWaveSetup waveWithDictionary(HashMap dict) {		
		
		ARGameWaveSetup gameWaveSetup = new ARGameWaveSetup();
		// Stays false until every required entry has passed; any break while it is false makes the
		// method return null.
		boolean status = false;
		do {
			try {
				//read data dictionary
				Integer num = (Integer)dict.get("Flags");
				// Each required entry that is absent breaks out with status still false.
				if (num == null) break;
				gameWaveSetup.setShowWarning((num & AR_WAVE_SHOW_WARNING_FLAG) != 0 ? true : false);
				gameWaveSetup.setShakeAllowed((num & AR_WAVE_IS_SHAKE_ALLOWED_FLAG) != 0 ? true : false);
				
				num = (Integer)dict.get("RelaxTime");
				if (num == null) break;
				gameWaveSetup.setRelaxTime(num);
				
				num = (Integer)dict.get("IddleTime");
				if (num == null) break;
				// IddleTime is read as an Integer and widened to float, so a fractional value
				// stored as another type fails the cast.
				gameWaveSetup.setIddleTime(num);
				
				ArrayList array = (ArrayList)dict.get("Placements");
				if (array == null) break;
				
				// Set true before the element loop so a bad element can flip it back to false.
				status = true;
				// Only checks that each element casts to Integer; the list itself is stored as
				// given.
				for (Integer i = 0; i < array.size(); i++) {
					try {
						Integer placement = (Integer)array.get(i);
					} catch (ClassCastException e) {
						gameWaveSetup.log.warn("", e);
						status = false;
						break;
					}
				}
				if (!status) break;
				gameWaveSetup.setPlacements(array);											
				
				HashMap monstersInWave = (HashMap) dict.get("MonstersInWave");
				// status must be reset here because it was set true before the placements check.
				if (monstersInWave == null) { status = false; break; }
								
				for(Object key : monstersInWave.keySet()) {
					try {
						Integer monsterCount = (Integer)monstersInWave.get(key);
					}catch (ClassCastException e) {
						gameWaveSetup.log.warn("", e);
						status = false;
						break;
					}
				}
				if (!status) break;
				gameWaveSetup.setMonstersInWave(monstersInWave);
				// Reset so that a Message that fails to parse breaks out with status false.
				status = false;
				
				HashMap msgDict = (HashMap)dict.get("Message");
				// Message is optional, but if present it must parse, or the whole wave is
				// rejected.
				if (msgDict != null) {
					
					gameWaveSetup.setMessage(ARMessageSetup.initWithDictionary(msgDict));
					if (gameWaveSetup.getMessage() == null) break;
					
				}
							
				ArrayList bonusItem = (ArrayList)dict.get("BonusItem");
				
				// BonusItem is optional; only the first item's Name and Count are cast, and a
				// wrong type there lands in the outer catch.
				if ((bonusItem != null)) {
					
					status = true;
					Iterator it = bonusItem.iterator();
					
					//check the types of the first bonus item, if there is one
					if (it.hasNext()) {
						HashMap item = (HashMap)it.next();
						String name = (String)item.get("Name");
						Integer count = (Integer)item.get("Count");
					}
					
					if (!status) break;
					gameWaveSetup.setBonus(bonusItem);
				}	
							
				//done
				status = true;
				
			} catch (ClassCastException e) {
				// Logs the failed cast; the result then depends on status as it stood when the
				// cast threw.
				gameWaveSetup.log.warn("", e);
			}
			
		} while(false);
		
		// null tells the caller the dictionary did not describe a valid wave.
		if (!status) gameWaveSetup = null; 
		
		return gameWaveSetup;
	}
}
