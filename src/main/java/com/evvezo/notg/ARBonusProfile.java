/*
 * Describes a bonus read from a dictionary. profileWithDict returns a profile only when Name and
 * Count are present, and for an ADDITEM bonus also Type; any missing key, or a null dictionary,
 * yields null.
 */
package com.evvezo.notg;

import java.util.HashMap;

public class ARBonusProfile 
{
	private String name;
	private String itemType;                   // optional, for ADDITEM bonus
	private Integer count;

	public String getName() 
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public String getItemType()
	{
		return this.itemType;
	}
	
	public void setItemType(String itemType)
	{
		this.itemType = itemType;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	private ARBonusProfile()
	{
	}

	public static ARBonusProfile profileWithDict(HashMap dict)
	{
		ARBonusProfile bonusProfile = new ARBonusProfile();
		boolean status = false;
		String name;
		if (dict != null)
			if ((name = ((String)dict.get("Name"))) != null)
			{
				bonusProfile.setName(name);
				Integer num = (Integer)dict.get("Count");
				if (num != null)
				{
					bonusProfile.setCount(num);
					// Only ADDITEM needs the item Type; other names succeed with Name and Count
					// alone.
					if (bonusProfile.getName().equals("ADDITEM"))
					{
						String itemType = (String)dict.get("Type");
						if (itemType == null)
							status = false;
						else
						{
							bonusProfile.setItemType(itemType);
							status = true;
						}
					}
					else
						status = true;
				}
			}
		return !status ? null : bonusProfile;
	}
}
