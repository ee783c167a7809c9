package com.evvezo.notg;

/**
 * Listeners are identified by target object plus method name, and removal needs the same pair used
 * when adding.
 */
public interface IEventDispatcher {
	/**
	 * will inform target when event occurs
	 * @param eventType - what event interest to listner
	 * @param target - object to be infrmed about event
	 * @param selector - how it have to be informed about event 
	 */
	public void addEventListener(String eventType, Object target, String selector);
	/**
	 * remove event listener
	 * @param eventType
	 * @param target
	 * @param selector
	 */
	public void removeEventListener(String eventType, Object target, String selector);
	/**
	 * dispatch event to all listeners
	 * @param event
	 * @return whether any listener was notified
	 */
	public boolean dispatchEvent(AREvent event);
}
