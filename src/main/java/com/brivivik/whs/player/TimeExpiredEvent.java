package com.brivivik.whs.player;

/**
 * Base timer callback: a no-op until it is overridden, as the constructor does.
 */
class TimeExpiredEvent {

    /**
     * Called when the operation timer expires
     * 
     * @param time
     *            time that has expired
     */
    public void onTimeExpired(int time) {
        // Do nothing
    }
}
