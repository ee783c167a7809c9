/*
 * Base behaviour attached to one game primitive, which subclasses drive from level ticks and
 * finish by dispatching an event to listeners. It holds the primitive, an interruption flag and
 * whether it is registered for ticks, and forwards animation, direction, cell and coordinate
 * requests to the primitive or its level controller. completeWithEvent always stops the handler
 * before dispatching. The default active, stopHandler and gameTick describe an idle handler that
 * drops its own tick subscription.
 */
package com.evvezo.notg;

import org.cocos2d.types.CGPoint;

public class ARPrimStateHandler extends EventDispatcherNotifier.AREventDispatcher implements IGameTicker {

	private ArLogging			log = new ArLogging();

	/**
	 * Set by interrupt and never cleared in this class; subclasses read it and reset it.
	 */
	protected boolean			interrupted;
	protected ARGamePrimitive	gamePrimitive;
	/**
	 * Tracks registration with the level controller, so subscribe and unsubscribe each act only
	 * when the state actually changes.
	 */
	private boolean				bReceiveTicks;

	public ARPrimStateHandler(ARGamePrimitive prim) {
		setGamePrimitive(prim);
	}

	public ARGamePrimitive getGamePrimitive() {
		return gamePrimitive;
	}

	public void setGamePrimitive(ARGamePrimitive gamePrimitive) {
		this.gamePrimitive = gamePrimitive;
	}

	public boolean isbReceiveTicks() {
		return bReceiveTicks;
	}

	public void setbReceiveTicks(boolean bReceiveTicks) {
		this.bReceiveTicks = bReceiveTicks;
	}

	public void interrupt() {
		interrupted = true;
	}

	public boolean active() {
		return false;
	}

	public void stopHandler() {
	}

	public void completeWithEvent(String eventType) {
		// Stopping first means a listener that restarts this handler from the event is not undone
		// by a later stop.
		stopHandler();
		AREvent e = AREvent.eventWithType(eventType);
		dispatchEvent(e);
	}

	// animations

	public String animationName() {
		return null;
	}

	public void switchSkinToState(String aState, Integer dir) {
		// A duration of -1 and a null selector are passed on as the defaults.
		switchSkinToState(aState, dir, -1, null);
	}

	public void switchSkinToState(String aState, Integer dir, float duration) {
		switchSkinToState(aState, dir, duration, null);
	}

	public void switchSkinToState(String aState, Integer dir, String selector) {
		switchSkinToState(aState, dir, -1, selector);
	}

	public void switchSkinToState(String aState, Integer dir, float duration, String selector) {
		playAnimation(aState, dir, duration, false, selector);
	}

	public void playAnimation(String animName, Integer dir, String selector) {
		playAnimation(animName, dir, -1, false, selector);
	}

	public void playAnimation(String animName, Integer dir, float duration, boolean repeat, String selector) {
		// The handler passes itself along with the animation request.
		gamePrimitive.playAnimation(animName, dir, duration, repeat, this, selector);
	}

	public void cancelAnimation() {
		gamePrimitive.cancelAnimations();
	}

	// prim helpers
	public Integer inverseDirrection(Integer dir) {
		return gamePrimitive.getLevelCtrl().inverseDirrection(dir);
	}

	public Integer getDirrectionToPointEx(Types.ARPointInt point) {
		float dx = point.x - gamePrimitive.getMapPosition().x;
		float dy = point.y - gamePrimitive.getMapPosition().y;
		// The largest offset component is scaled to 1.5 and truncated, so components of at least
		// two thirds of it become ±1 and smaller ones become 0; dx=3, dy=1 gives k=3 and (1, 0),
		// while dx=3, dy=2 gives (1, 1).
		float k = Math.max(Math.abs(dx), Math.abs(dy));
		if (k != 0) {
			return gamePrimitive.getLevelCtrl().getDirectionForX((int) (dx * 1.5 / k), (int) (dy * 1.5 / k));
		}
		// A target on the primitive's own cell yields the fixed down-left direction.
		return ARGamePrimitive.AR_EN_OBJECTDIR_DNLEFT;
	}

	public Integer getDirrectionToPoint(Types.ARPointInt point) {
		Integer dx = point.x - gamePrimitive.getMapPosition().x;
		Integer dy = point.y - gamePrimitive.getMapPosition().y;

		// шаг в 2 клетки и более, то по модулю пытаюсь оставить только 1 по разные стороны
		dx = Math.max(Math.min(dx, 1), -1);
		dy = Math.max(Math.min(dy, 1), -1);

		return gamePrimitive.getLevelCtrl().getDirectionForX(dx, dy);
	}

	public Integer dirrectionToNearPoint(Types.ARPointInt point) {
		Integer dx = point.x - gamePrimitive.getMapPosition().x;
		Integer dy = point.y - gamePrimitive.getMapPosition().y;

		Integer ret;

		// Only the current cell or a cell one orthogonal step away is accepted; a diagonal
		// neighbour sums to 2 and is invalid.
		if ((Math.abs(dx) + Math.abs(dy)) > 1) {
			ret = ARGamePrimitive.AR_EN_OBJECTDIR_INVALID;
		} else {
			ret = gamePrimitive.getLevelCtrl().getDirectionForX(dx, dy);
		}

		return ret;
	}

	public void updatePrimLookAtPoint(Types.ARPointInt point) {
		Integer dir = getDirrectionToPoint(point);
		if (gamePrimitive.getDirection() != dir) {
			gamePrimitive.setDirection(dir);
		}
	}

	public void occupyCell(Types.ARPointInt p) {
		gamePrimitive.getLevelCtrl().occupyCell(p, gamePrimitive);
	}

	public void releaseCell() {
		gamePrimitive.getLevelCtrl().releaseCellOccuppiedByPrim(gamePrimitive);
	}

	public void movePrimToCell(Types.ARPointInt p) {
		gamePrimitive.getLevelCtrl().movePrimitive(gamePrimitive, p);
	}

	public boolean isOccupied(Types.ARPointInt p) {
		// A cell counts as occupied whenever the level controller refuses to place this primitive
		// there.
		return !(gamePrimitive.getLevelCtrl().canPutPrim(gamePrimitive, p));
	}

	public ARGamePrimitive primitiveAtPoint(Types.ARPointInt p) {
		return gamePrimitive.getLevelCtrl().primitiveAtPoint(p);
	}

	public Types.ARPointInt mapPosition() {
		return gamePrimitive.getMapPosition();
	}

	public void setMapPosition(Types.ARPointInt pos) {
		gamePrimitive.setMapPosition(pos);
	}

	public CGPoint layerPosition() {
		return gamePrimitive.getLayerPosition();
	}

	public void setLayerPosition(CGPoint p) {
		gamePrimitive.setLayerPosition(p);
	}

	public CGPoint layerToMap(CGPoint p) {
		return gamePrimitive.getLevelCtrl().layerToMap(p);
	}

	public CGPoint mapToLayer(Types.ARPointInt p) {
		return gamePrimitive.getLevelCtrl().mapToLayer(p, gamePrimitive);
	}

	public void subscribeForTick() {
		if (!bReceiveTicks) {
			gamePrimitive.getLevelCtrl().subscribeObjectForTick(this);
			bReceiveTicks = true;
		}
	}

	public void unsubscribeForTick() {
		if (bReceiveTicks) {
			gamePrimitive.getLevelCtrl().unsubscribeObjectForTick(this);
			bReceiveTicks = false;
		}
	}

	/**
	 * The base handler has no timed work, so any tick it receives drops its subscription.
	 */
	public void gameTick(double dt) {
		unsubscribeForTick();
	}

}
