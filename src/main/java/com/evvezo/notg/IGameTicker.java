package com.evvezo.notg;

/**
 * Implemented by objects that advance once per game tick.
 */
public interface IGameTicker {
	/**
	 * Tick the game
	 */
	public void gameTick(double dt);
}
