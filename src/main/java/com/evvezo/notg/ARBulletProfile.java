/*
 * Reads a bullet's speed, range and multiple flag from a dictionary and creates an
 * ARFlyNExplodeObjective for a primitive.
 */
package com.evvezo.notg;

import java.util.HashMap;

public class ARBulletProfile extends ARObjectiveProfile
{
	private int speed;
	private int range;
	private boolean multiple;

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getRange() {
		return range;
	}

	public void setRange(int range) {
		this.range = range;
	}

	protected ARBulletProfile(HashMap dict)
	{
		super(dict);
		// Keys are read in a chain: Range only when Speed is present, and Multiple only when both
		// are, so unread fields keep 0 or false. Multiple is an Integer where any nonzero value,
		// such as 2, means true.
		Integer num = (Integer)dict.get("Speed");
		if (num != null)
		{
			this.speed = num;
			num = (Integer)dict.get("Range");
			if (num != null)
			{
				this.range = num;
				num = (Integer)dict.get("Multiple");
				if (num != null)
				{
					this.multiple = true;
					if (num.intValue() == 0)
						this.multiple = false;
				}
			}
		}
	}
	
	@Override
	public ARObjective createObjectiveForPrim(ARGamePrimitive prim)
	{
		return new ARFlyNExplodeObjective(prim, this);
	}

	public boolean isMultiple() 
	{
		return multiple;
	}

	public void setMultiple(boolean multiple) 
	{
		this.multiple = multiple;
	}
}
