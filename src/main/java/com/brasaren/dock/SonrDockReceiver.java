package com.brasaren.dock;

/**
 * The interface for capturing Sonr dock signal
 * Deriving classes need to implement the onReceive() method to process the input signal
 */
public abstract class SonrDockReceiver {
	/**
	 * Implements this method to react on the signal originating from the dock
	 * @param sigType
	 * 			The signal input from Sonr dock
	 * @see SonrDockSignal
	 */
	public abstract void onReceive( int sigType );
}
