/*
 * Keeps a process-wide registry that maps event name strings to lists of (target object, method
 * name) pairs, so code can announce an event without holding references to the objects that react
 * to it. addObserver appends a pair under an event name. postNotificationName looks up that name
 * and calls each registered target's public no-argument method of the given name by reflection.
 * removeObserver drops a target from every event at once. All callers share one listener map
 * through the lazily created instance from getInstance.
 */
package com.evvezo.notg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ARNotificationCenter {
	private ArLogging     log = new ArLogging();
	/**
	 * Holds observers in registration order; adding the same target and selector twice stores two
	 * entries, and each post then calls the method twice.
	 */
	private HashMap<String, ArrayList<NotifyTypes>> listeners;
	private static ARNotificationCenter notificationCenter;
	
	private class NotifyTypes {
		Object target;
		String selector;
		NotifyTypes(Object itarget, String iselector) { target=itarget; selector=iselector; }
	}

	private ARNotificationCenter () {
		listeners = new HashMap<String, ArrayList<NotifyTypes>>();
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static ARNotificationCenter getInstance() {
    	if (notificationCenter == null) 
    		notificationCenter = new ARNotificationCenter();
    	return notificationCenter;
	}

	public void addObserver(String eventType, Object target, String selector) {
		ArrayList<NotifyTypes> list = listeners.get(eventType);
		if (list == null) {
			ArrayList<NotifyTypes> newList = new ArrayList<NotifyTypes>();
			newList.add(new NotifyTypes(target, selector));
			listeners.put(eventType, newList);
		} else {
			listeners.get(eventType).add(new NotifyTypes(target, selector));
		}
	}
	
	/**
	 * Matches targets by identity (==), not equals, and removes every entry for the target under
	 * all events; lists left empty stay in the map.
	 */
	public void removeObserver(Object target) {
		Collection<ArrayList<NotifyTypes>> allValues = listeners.values();
		for (ArrayList<NotifyTypes> notifPerEvent : allValues) {
			Iterator<NotifyTypes> ntIterator = notifPerEvent.iterator();
			while (ntIterator.hasNext()) {
				NotifyTypes nt = ntIterator.next();
				if (nt.target == target) {
					ntIterator.remove();
				}
			}
		}
	}
	
	/**
	 * Returns true if at least one observer's method ran without throwing. Returns false for an
	 * unknown event, an empty list, or when every call threw. A throwing observer is logged and
	 * the rest are still called.
	 */
	public boolean postNotificationName(String eventType) {
		boolean status = false;
		ArrayList<NotifyTypes> types = listeners.get(eventType);
		if (types != null) {
			// A copy, so that an observer may remove itself while it is notified.
			Iterator<NotifyTypes> listenersIterator = new ArrayList<NotifyTypes>(types).iterator();
			while (listenersIterator.hasNext()) {
				try {
					NotifyTypes nt = listenersIterator.next();
					String selector = nt.selector;
					Object target = nt.target;
					Class clazz = target.getClass();
					// getMethod finds only a public method with no parameters, inherited ones
					// included; a missing name throws NoSuchMethodException, which the catch below
					// logs.
					clazz.getMethod(selector).invoke(target);
					status = true;
				} catch (Exception e) {
					log.error("", e);
				}
			}
			return status;
		}
		return false;
	}
	
}
