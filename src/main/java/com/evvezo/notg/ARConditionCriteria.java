/*
 * Describes a level-completion condition made of a Type and a list of tags. initWithDict builds
 * one only when both keys are present and no tag is null, and returns null otherwise. isComplete
 * asks the level controller whether any objects still carry one of the tags, and for
 * ALLKILLED_AFTERWAVES also whether all waves have been reached.
 */
package com.evvezo.notg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ARConditionCriteria
{
	private String type;
	private ArrayList<String> tags;
	private ArLogging log = new ArLogging(); 
	private ARConditionCriteria()
	{
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}

	public static ARConditionCriteria initWithDict(HashMap dict)
	{
		ARConditionCriteria conditionCriteria = new ARConditionCriteria();
		boolean status = false;
		try
		{
			String str = (String)dict.get("Type");
			if (str != null)
			{
				conditionCriteria.setType(str);
				ArrayList arr = (ArrayList)dict.get("Tags");
				if (arr != null)
				{
					status = true;
					// Entries are read as Strings: an entry of another type throws a
					// ClassCastException, caught below, and a null entry rejects the whole
					// criteria.
					Iterator<String> currentTagIterator = arr.iterator();
					while (currentTagIterator.hasNext())
					{
						String currentTag = currentTagIterator.next();
						if (currentTag == null)
						{
							status = false;
							break;
						}
					}
					if (status)
					{
						conditionCriteria.setTags(arr);
						status = true;
					}
				}
			}
		}
		catch (ClassCastException e)
		{
			conditionCriteria.log.warn("", e);
			status = false;
		}
		return !status ? null : conditionCriteria;
	}
	
	public boolean isComplete(ARGameLevelController levelController)
	{
		boolean result = true;
		// The condition is complete only when every tag has no object list or an empty one; the
		// first tag with objects ends the check.
		Iterator<String> tagIterator = tags.iterator();
		while (tagIterator.hasNext())
		{
			String tag = tagIterator.next();
			ArrayList tagObjectList = 
					(ArrayList)levelController.getObjectListPerTag().get(tag);
			if (tagObjectList != null && tagObjectList.size() > 0)
			{
				result = false;
				break;
			}
		}
		// ALLKILLED_AFTERWAVES also requires the current wave number to reach the number of wave
		// definitions: with 3 waves defined, wave 2 gives false and wave 3 gives true.
		if (result && type.equals("ALLKILLED_AFTERWAVES"))
		{
			result = levelController.getCurrentWaveNum() >= 
					levelController.getLevelSetup().getWaveDefinition().size();
		}
		
		return result;
	}
}
