/*
 * Flies the primitive in a straight line from its current cell to a target cell over a given time,
 * lifting it on a parabolic arc while the PUSH animation plays. Each tick interpolates both the
 * layer position and the map cell. Reaching the end of the flight, or being interrupted,
 * dispatches COMPLETE.
 */
package com.evvezo.notg;

import org.cocos2d.types.CGPoint;

public class ARPrimThrowHandler extends ARPrimStateHandler {

	private ArLogging			log		= new ArLogging();

	private boolean				bActive;
	private CGPoint				layerPosFrom;					// откуда идет движение в координатах слоя
	private CGPoint				layerPosTo;						// куда идет движение в координатах слоя
	private int					damage;
	private Types.ARPointInt	mapPosFrom;
	private Types.ARPointInt	targetPoint;
	private float				time;							// сколько времени прошло с начала броска
	private float				timeout;						// длительность полета

	public ARPrimThrowHandler(ARGamePrimitive prim, int damage) {
		super(prim);
		this.damage = damage;
	}

	public boolean isActive() {
		return bActive;
	}

	public int getDamage() {
		return this.damage;
	}

	public void setDamage(int damage) {
		this.damage = damage;
	}

	public void throwToMapPos(Types.ARPointInt pos, float time) {
		if (isActive()) {
			stopHandler();
		}

		targetPoint = pos;
		mapPosFrom = gamePrimitive.getMapPosition();
		layerPosFrom = layerPosition();
		layerPosTo = gamePrimitive.getLevelCtrl().mapToLayer(targetPoint, gamePrimitive);
		this.time = 0;
		this.timeout = time;

		Integer dir = getDirrectionToPointEx(targetPoint);
		// The skin faces opposite to the direction of flight.
		dir = inverseDirrection(dir);
		switchSkinToState("PUSH", dir, time);

		subscribeForTick();
		bActive = true;
	}

	public void stopHandler() {
		bActive = false;
		unsubscribeForTick();

		time = 0;
		timeout = 0;
	}

	public void interrupt() {
		// Interruption ends the throw at once and leaves the primitive wherever the last tick put
		// it.
		completeWithEvent("COMPLETE");
	}

	public void gameTick(double dt) {
		// A handler stopped within a tick pass is still ticked once in that pass; it leaves the
		// primitive where it is.
		if (!bActive) {
			return;
		}
		time += dt;
		if (time > timeout) {
			// Clamping keeps t at most 1, so the last tick lands exactly on the target.
			time = timeout;
		}
		float t = time / timeout;

		float x = layerPosFrom.x + (layerPosTo.x - layerPosFrom.x) * t;
		float y = layerPosFrom.y + (layerPosTo.y - layerPosFrom.y) * t;
		CGPoint pos = CGPoint.make(x, y);

		float k = 2 * t - 1;
		// z is 0 at both ends of the flight and -40 halfway; at t=0.25, k=-0.5 and z=-30.
		float z = 40 * k * k - 40;

		// The cast truncates, so going from x=2 to x=5 at t=0.5 gives 3.5, which is stored as cell
		// 3.
		Integer mapX = (int) (mapPosFrom.x + (targetPoint.x - mapPosFrom.x) * t);
		Integer mapY = (int) (mapPosFrom.y + (targetPoint.y - mapPosFrom.y) * t);
		Types.ARPointInt mapPos = new Types.ARPointInt(mapX, mapY);

		gamePrimitive.setMapPosition(mapPos);
		gamePrimitive.setLayerPosition(pos, z);

		if (time >= timeout) {
			completeWithEvent("COMPLETE");
		}
	}
}
