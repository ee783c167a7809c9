/*
 * Spawns new primitives near the centre of the game field for one primitive, then kills that
 * primitive once the list is used up. The constructor expands the profile's name-to-count map into
 * a shuffled list of primitive profiles. start subscribes to ticks and arms the timer, and
 * gameTick counts it down by dt before spawning. With a zero delay every entry spawns on one tick;
 * otherwise one entry spawns per delay interval, in list order, at a random cell within range of
 * the centre or, for AnyCaseCell profiles, at a cell from getTargetPosition.
 */
package com.evvezo.notg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ARAddObjectAction extends ARObjective
{
	ArLogging log = new ArLogging();
	
	private ARActionProfile actionProfile;
	private Integer range = 0;
	private float delay;
	private HashMap primProfiles;
	private boolean status;
	/**
	 * Index into profilesArray of the next entry to spawn when delay is not zero. It advances by
	 * one per spawn.
	 */
	private Integer primIdx = 0;
	/**
	 * Time left before the next spawn. It is reduced by dt on each tick and reset to delay after
	 * each spawn.
	 */
	private double timeout;
	private ArrayList profilesArray;
	
	/**
	 * The placement loop runs from 0 through this value inclusive, so each entry gets up to four
	 * tries.
	 */
	public static final int AR_TRIES_COUNT = 3;
	
	public ARActionProfile getActionProfile() {
		return actionProfile;
	}

	public void setActionProfile(ARActionProfile actionProfile) {
		this.actionProfile = actionProfile;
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

	public HashMap getPrimProfiles() {
		return primProfiles;
	}

	public void setPrimProfiles(HashMap primProfiles) {
		this.primProfiles = primProfiles;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public Integer getPrimIdx() {
		return primIdx;
	}

	public void setPrimIdx(Integer primIdx) {
		this.primIdx = primIdx;
	}

	public double getTimeout() {
		return timeout;
	}

	public void setTimeout(double timeout) {
		this.timeout = timeout;
	}

	public ArrayList getProfilesArray() {
		return profilesArray;
	}

	public void setProfilesArray(ArrayList profilesArray) {
		this.profilesArray = profilesArray;
	}	
	
	/*****************
	 * Constructor
	 * 
	 * @param primitive
	 * @param profile
	 */
	public ARAddObjectAction(ARGamePrimitive primitive, ARActionProfile profile)
	{
		super(primitive, profile);
		
		this.actionProfile = profile;
		range = this.actionProfile.getRange();
		delay = this.actionProfile.getDelay();
		this.primProfiles = this.actionProfile.getProfiles();
		int count = this.primProfiles.size();
			
		ArrayList<ARPrimitiveProfile> array = new ArrayList<ARPrimitiveProfile>(count);
		
		Set<String> keySet = this.primProfiles.keySet();
		Iterator<String> keyIter = keySet.iterator();
		// Each name is repeated as many times as its count, so {A:2, B:1} yields A, A, B before
		// shuffling. Names with no global primitive profile are skipped.
		while (keyIter.hasNext()) 
		{
			String key = keyIter.next();
			Integer number = (Integer) this.primProfiles.get(key);
			if (number == null) continue;
			ARPrimitiveProfile primProfile = (ARPrimitiveProfile) this.primitive.getLevelCtrl().getGlobalPrimProfiles().get(key);
			if (primProfile == null) continue;
			for (int i = 0; i <number; i++)
			{
				array.add(primProfile);
			}
		}	
		// With no name resolved to a primitive profile the list is empty: nothing spawns and the
		// first spawn tick kills the primitive.
		this.profilesArray = this.primitive.getLevelCtrl().shuffleArray(array);
		
		this.status = false;
	}
	
	
	/********************************************
	 * Creates an action for the given primitive and profile
	 * 
	 * @param iprimitive
	 * @param iprofile
	 */
	public static ARAddObjectAction initWithPrimitive(ARGamePrimitive iprimitive, ARActionProfile iprofile)
	{
		return new ARAddObjectAction(iprimitive, iprofile);
	}
	
	@Override
	public boolean start()
	{
		boolean result = true;
		
		this.subscribeForTick();
		
		// Setting timeout to delay makes the first spawn wait one full delay. With a delay of 0
		// the spawn happens on the first tick.
		this.timeout = this.delay;
		this.status = true;
		
		return result;
	}
	
	@Override
	public void stop()
	{
		this.unsubscribeForTick();
		
		this.status = false;
	}
	
	public boolean active()
	{
		return this.status;
	}
	

	/******************************************************
	 * Spawn primtive by profile's index of list of
	 * profile
	 * 
	 * @param idx - Primitive index in array
	 */
	public void spawnPrimByIndex(Integer idx)
	{
		// Indices past the end return without spawning.
		if (idx > this.profilesArray.size() - 1) return;
		
		// w and h are the centre cell, half the field width and half the field height.
		Integer w = this.primitive.getLevelCtrl().getLevelSetup()
				.getGameFieldWidth() / 2;
		Integer h = this.primitive.getLevelCtrl().getLevelSetup()
				.getGameFieldHeight() / 2;

		for (int i = 0; i <= AR_TRIES_COUNT; i++) 
		{
			ARPrimitiveProfile primProfile = (ARPrimitiveProfile) this.profilesArray.get(idx);
			
			Types.ARPointInt position = null;
			if (primProfile.hasTag("AnyCaseCell")) 
			{
				position = this.getTargetPosition();
			} 
			else
			{
				// Picks a cell in a square of side 2*range that starts range cells before the
				// centre. With w = 5, range = 2 and a non-negative random value, x falls in 3..6.
				// range must be above zero, because % 0 throws ArithmeticException.
				int inX = w - this.range + (Types.random()) % (2 * this.range); 
				int inY = h - this.range + (Types.random()) % (2 * this.range);
				position = new Types.ARPointInt(inX, inY);
			}			
			
			// A cell the level controller rejects costs one try. When every try fails, the entry
			// is dropped.
			if ((primProfile != null)
					&& this.primitive.getLevelCtrl()
							.canPutProfile(primProfile, position)) {
				this.primitive.getLevelCtrl()
						.spawnPrimitiveAtPos(position, primProfile);
				break;
			}
		}				
	}
	
	/**
	 * Collects active primitives tagged Gummy in a square around the centre and returns the
	 * position of one chosen at random. If none is found, it falls back to the same random choice
	 * that spawnPrimByIndex uses.
	 */
	public Types.ARPointInt getTargetPosition() {
		Integer mapWidth = this.primitive.getLevelCtrl().getLevelSetup().getGameFieldWidth();
		Integer mapHeight = this.primitive.getLevelCtrl().getLevelSetup().getGameFieldHeight();

		// The scan covers centre - range + 1 to centre + range - 1, clamped to the map. Width 10
		// and range 2 give x from 4 to 6.
		int inX = Math.max(0, (mapWidth / 2) - range + 1);
		int inY = Math.max(0, (mapHeight / 2) - range + 1);
		
		Types.ARPointInt minPoint = new Types.ARPointInt(inX, inY);
		
		inX = Math.min(mapWidth - 1, (mapWidth / 2) + range - 1);
		inY = Math.min(mapHeight - 1, (mapHeight / 2) + range - 1);
		Types.ARPointInt maxPoint = new Types.ARPointInt(inX, inY);
	
		Types.ARPointInt primPosition = null;
		ArrayList<ARGamePrimitive> targets = new ArrayList<ARGamePrimitive>(10);
		for (int x = minPoint.x; x <= maxPoint.x; x++) {
			for (int y = minPoint.y; y <= maxPoint.y; y++) {
				primPosition = new Types.ARPointInt(x, y);
				ArrayList<ARGamePrimitive> prims = this.primitive
						.getLevelCtrl().primitivesAtPoint(primPosition);
				if ((prims == null) || (prims.size() <= 0))
					continue;

				Iterator<ARGamePrimitive> primsIterator = prims.iterator();
				while (primsIterator.hasNext()) {
					ARGamePrimitive prim = primsIterator.next();
					if ((!prim.isActive()) || (!prim.getProfile().hasTag("Gummy")))
						continue;
					targets.add(prim);
				}
			}
		}
		if (targets.size() > 0)
		{
			Integer targetIndex = (Types.random()) % (targets.size());
			primPosition = targets.get(targetIndex).getMapPosition();
		}
		else
		{
			int randX = (mapWidth / 2) - this.range + (Types.random()) % (2 * this.range);
			int randY = (mapHeight / 2) - this.range + (Types.random()) % (2 * this.range);
			primPosition = new Types.ARPointInt(randX, randY);
		}
		return primPosition;
	}

	
	
	@Override
	public void gameTick(double dt)
	{
		if (this.timeout > 0)
		{
			this.timeout -= dt;
		} 
		else
		{
			// A zero delay spawns the whole list on one tick and then kills the primitive at once.
			if (this.delay == 0)
			{
				for (int i = 0; i < this.profilesArray.size(); i++)
				{
					this.spawnPrimByIndex(i);
				}
				this.primitive.killPrimitive();
			}
			else
			{
				this.spawnPrimByIndex(this.primIdx);
				// The kill comes on the tick that spawns the last index. With three entries, ticks
				// spawn 0, 1 and 2, and the kill comes with 2.
				if (this.primIdx >= this.profilesArray.size() - 1) 
				{
					this.primitive.killPrimitive();
				}
				
				this.primIdx = this.primIdx + 1;
				// The timer is reset to delay, so any overshoot below zero is not carried over.
				this.timeout = this.delay;
			}
		}
	}

}
