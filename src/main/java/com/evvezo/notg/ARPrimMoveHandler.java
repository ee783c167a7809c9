package com.evvezo.notg;

import org.cocos2d.types.CGPoint;

/**
 * Walks the primitive along mapPath one cell at a time. It dispatches COMPLETE when the path is
 * finished, and FAILURE when interrupted or when the next cell is still taken after a wait.
 */
public class ARPrimMoveHandler extends ARPrimStateHandler {

	private ArLogging			log					= new ArLogging();

	private final float			AR_MOVESTATE_OBTACLE_TOUT		= 0.75f;	// время ожидания при препятствии
	private final float			AR_MOVESTATE_OBTACLE_TOUT_DELTA = 0.50f;	// разброс времени ожидания при препятствии
	private final int 			AR_EN_MOVESTATE_IDLE			= 0;		// примитив остановлен
	private final int			AR_EN_MOVESTATE_MOVING			= 1;		// идет движение
	private final int			AR_EN_MOVESTATE_OBSTACLE		= 2;		// примитив остановлен препятствием
	private Integer				state				= AR_EN_MOVESTATE_IDLE;		// текущее состояние движения
	private CGPoint				layerPosFrom;							// откуда идет движение в координатах слоя
	private CGPoint				layerPosTo;								// куда идет движение в координатах слоя
	private ARMapPath			mapPath;								// путь по карте
	private Types.ARPointInt	nextCell;								// следующая ячейка, если занято, то нельзя туда идти, будем стоять и играть в idle
	private double				time;									// сколько времени прошло с начала текущего шага или ожидания
	private double				timeout;								// текущий таймаут ожидания
	private float				speed;									// клеток в sec
	private double				soundFXnextTime;						// через сколько должен сыграть следующий шаг

	public ARPrimMoveHandler(ARGamePrimitive prim) {
		super(prim);
		state = AR_EN_MOVESTATE_IDLE;
	}

	public boolean active() {
		return state != AR_EN_MOVESTATE_IDLE;
	}

	
	public void startWithPath(ARMapPath path) {
		startWithPath(path, gamePrimitive.getSpeed());
	}

	
	public void startWithPath(ARMapPath path, float speed) {
		soundFXnextTime = 0;
		// Restarting stops the current walk first, so a cell reserved for an unfinished step is
		// released.
		if (active()) {
			stopHandler();
		}
		layerPosFrom = layerPosition();
		layerPosTo = layerPosFrom;

		mapPath = path;
		this.speed = speed;
		tryMoveToNext();

		if (active()) {
			subscribeForTick();
		}
	}

	
	public void stopHandler() {
		boolean wasMoving = (state == AR_EN_MOVESTATE_MOVING);
		state = AR_EN_MOVESTATE_IDLE;
		time = 0;
		timeout = 0;
		interrupted = false;

		// Releases the reservation from tryMoveToNext when the walk stops before the primitive
		// reaches nextCell.
		if (wasMoving && !mapPath.finished() && (nextCell.x != gamePrimitive.getMapPosition().x || nextCell.y != gamePrimitive.getMapPosition().y)) {
			gamePrimitive.getLevelCtrl().decrementCellUsage(nextCell);
		}

		unsubscribeForTick();
	}

	
	public void interrupt() {
		super.interrupt();
		// While waiting at an obstacle, fail at once. While moving, the interrupted flag is
		// checked in tryMoveToNext at the next cell.
		if (state == AR_EN_MOVESTATE_OBSTACLE) {
			completeWithEvent("FAILURE");
		} else if (state == AR_EN_MOVESTATE_IDLE) {
		}
	}

	
	public void gameTick(double dt) {
		time += dt;
		// Timeout is 0 while moving, so updatePosition runs every tick. It only delays the retry
		// after an obstacle.
		if (time < timeout) {
			return;
		}

		if (state == AR_EN_MOVESTATE_OBSTACLE) {
			tryMoveToNext();
			// The retry is made once. If the cell is still taken, the walk fails.
			if (state == AR_EN_MOVESTATE_OBSTACLE) {
				completeWithEvent("FAILURE");
			}
		} else if (state == AR_EN_MOVESTATE_MOVING) {
			updatePosition();
		} else {
			if (state != AR_EN_MOVESTATE_IDLE) {
				state = AR_EN_MOVESTATE_IDLE;
			}
		}
	}

	private void tryMoveToNext() {

		if (interrupted) {
			completeWithEvent("FAILURE");
		} else if (mapPath.finished()) {
			completeWithEvent("COMPLETE");
		} else {
			// получим следующую ячейку
			nextCell = mapPath.nextPosition();
			Integer dir = getDirrectionToPoint(nextCell);
			if (isOccupied(nextCell)) {
				// если занято, то остаемся стоять значит
				if (state != AR_EN_MOVESTATE_OBSTACLE) {
					// дернем анимацию остановки
					float duration = 1 / speed;
					switchSkinToState("Idle", dir, duration);
					state = AR_EN_MOVESTATE_OBSTACLE;
					time = 0;
					timeout = AR_MOVESTATE_OBTACLE_TOUT;
					// If random()/RAND_MAX lies in 0..1, the wait is 0.75 to 1.25 s.
					timeout += AR_MOVESTATE_OBTACLE_TOUT_DELTA * ((float)Types.random() / Types.RAND_MAX);
				}
			} else {
				// если не занято то пытаемся пойти
				time = 0;
				timeout = 0;
				// Reserves the target cell for the whole step.
				gamePrimitive.getLevelCtrl().incrementCellUsage(nextCell);

				layerPosTo = gamePrimitive.getLevelCtrl().mapToLayer(nextCell, gamePrimitive);
				state = AR_EN_MOVESTATE_MOVING;
				float duration = 1 / speed;
				switchSkinToState("MOVE", dir, duration);
			}
		}
	}

	private void updatePosition() {
		// Fraction of the current cell walked, e.g. speed 2 after 0.25 s gives 0.5. It is clamped
		// so the step ends exactly on the target.
		float t = (float) (speed * time);

		t = Math.min(t, 1.f);
		CGPoint pos = CGPoint.make(layerPosFrom.x + (layerPosTo.x - layerPosFrom.x) * t, layerPosFrom.y + (layerPosTo.y - layerPosFrom.y) * t);

		if (t >= 1) {
			// клетку уже прошли
			nextCell = mapPath.nextPosition();
			gamePrimitive.getLevelCtrl().decrementCellUsage(nextCell);
			movePrimToCell(nextCell);
			setLayerPosition(pos);
			gamePrimitive.playSoundForState("OnMove", soundFXnextTime);
			layerPosFrom = layerPosTo;
			mapPath.move();
			tryMoveToNext();

		} else {
			setLayerPosition(pos);
		}
	}

}
