package com.evvezo.notg;

/**
 * Receives value changes from an ARSlider.
 *
 */
 interface ARSliderProtocol {
	/**
	 * Called only when a drag changes the value, never from setCurrentValue. The value is in the
	 * range 0..maxValue.
	 */
	public void sliderView( ARSlider slider, Integer value );

}
