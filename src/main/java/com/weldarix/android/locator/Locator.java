package com.weldarix.android.locator;

/**
 * A source of position readings of type L (scans of a radio) for its listeners.
 */
public interface Locator<L> {
	/**
	 * Starts listening to the radio.
	 */
	public void init();

	/**
	 * Stops listening to the radio and releases it.
	 */
	public void shutdown();

	/**
	 * Real time asks for readings as often as the radio allows, at the cost of power.
	 */
	public void setRealTime(boolean realTime);

	public void addListener(LocatorListener listener);

	public boolean removeListener(LocatorListener listener);
}
