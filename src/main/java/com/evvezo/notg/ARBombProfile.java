/*
 * Reads the optional Speed, Height and Range of a falling bomb from a dictionary, with each
 * defaulting to 0, and creates an ARFallNExplodeObjective for a primitive.
 */
package com.evvezo.notg;

import java.util.HashMap;

public class ARBombProfile extends ARObjectiveProfile
{
	private Integer speed;                        // optional
	private Integer height;                       // optional
	private Integer range;                        // optional
	
	private ARBombProfile(HashMap dict)
	{
		super(dict);
		this.speed = 0;
		this.height = 0;
		this.range = 0;
		// Speed is read as a Double and truncated to an int, so 2.7 becomes 2; Height and Range
		// have to be Integer values.
		Double speedValue = (Double)dict.get("Speed");
		if (speedValue != null)
			this.speed = (speedValue.intValue());
		Integer num = (Integer)dict.get("Height");
		if (num != null)
			this.height = (num.intValue());
		num = (Integer)dict.get("Range");
		if (num != null)
			this.range = (num.intValue());
	}

	public Integer getSpeed() {
		return speed;
	}

	public void setSpeed(Integer speed) {
		this.speed = speed;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getRange() {
		return range;
	}

	public void setRange(Integer range) {
		this.range = range;
	}

	public static ARBombProfile initWithDictionary(HashMap dict)
	{
		return new ARBombProfile(dict);
	}

	@Override
	public ARObjective createObjectiveForPrim(ARGamePrimitive prim) 
	{
		return new ARFallNExplodeObjective(prim, this);
	}
}
