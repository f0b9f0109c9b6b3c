package com.eltevio.nightlynews.analyticssuppot;

/*
 * This interface is used to notify listeners when they are "active" or not.
 *
 * One class can implement its methods and notify the system of its state.
 *
 * If an activity or a fragment wants to know if the system is active,
 * they add themselves as a listener with 'addListenerForActiveState' and
 * it should toggle some local bool.
 *
 */
public interface ActiveListenerInterface {

    /**
     * Called on device unlock, after the tracker has already set isActive to true.
     */
    void becameActive();
    void becameDeactive();

}
