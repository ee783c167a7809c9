/*
 * Serves as a base for goals attached to one game primitive: it can subscribe itself to the level
 * controller's game ticks and, when done, dispatches an event of a given type to its listeners.
 * Here start, stop and interrupt are empty hooks, and start reports false.
 */
package com.evvezo.notg;

public class ARObjective extends EventDispatcherNotifier.AREventDispatcher implements IGameTicker {

	protected ARGamePrimitive primitive;
	protected boolean bReceiveTicks; //Whether this objective is subscribed to the level's game ticks
	
	public ARGamePrimitive getPrimitive() {
		return primitive;
	}

	public void setPrimitive(ARGamePrimitive primitive) {
		this.primitive = primitive;
	}

	public boolean isbReceiveTicks() {
		return bReceiveTicks;
	}

	public void setbReceiveTicks(boolean bReceiveTicks) {
		this.bReceiveTicks = bReceiveTicks;
	}



	/**
	 * Only the primitive is stored; the profile argument isn't kept.
	 */
	public ARObjective(ARGamePrimitive primitive, ARObjectiveProfile profile) {
		this.primitive = primitive;
	}
	
	public boolean start() {
		return false;
	}
	
	public void stop() {
		
	}
	
	public void interrupt() {
		
	}

	/**
	 * The flag guard means repeated calls reach the level controller only when the subscription
	 * actually changes.
	 */
	public void subscribeForTick() {
		if (!bReceiveTicks) {
			primitive.getLevelCtrl().subscribeObjectForTick(this);
			bReceiveTicks = true;
		}
	}
	
	public void unsubscribeForTick() {
		if (bReceiveTicks) {
			primitive.getLevelCtrl().unsubscribeObjectForTick(this);
			bReceiveTicks = false;
		}
	}
	
	/**
	 * Only unsubscribes, so an objective that doesn't override this stops receiving ticks after
	 * its first one.
	 */
	public void gameTick(double dt) {
		unsubscribeForTick();
	}
	
	/**
	 * stop runs before the event is dispatched, so listeners react to an objective that has
	 * already stopped.
	 */
	public void completeWithEvent(String eventType) {
		stop();
		AREvent event = AREvent.eventWithType(eventType);
		dispatchEvent(event);
	}

}
