/*
 * Callbacks for a game primitive entering or leaving a zone.
 */
package com.evvezo.notg;

interface ARMapCellMonitorProtocol {
	public void onPrimitiveEnteredZone(ARGamePrimitive primitive);
	public void onPrimitiveLeftZone(ARGamePrimitive primitive);
}
