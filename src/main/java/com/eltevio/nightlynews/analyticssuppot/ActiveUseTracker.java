package com.eltevio.nightlynews.analyticssuppot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/*
 * This class is used by system at the top level to track state of the
 * system, the state is usually whether the user is looking at or using some
 * part of Android.
 *
 * It notifies its listener when the user unlocks the device or the screen turns off.
 *
 * Register with the Android Context via the 'register' method
 * Look up call back methods via the ActiveListnerInterface.java file
 * Make sure to udsubscribe from changes via the 'addListenerForActiveState' method
 *
 */
public class ActiveUseTracker {

    /**
     * Starts true, so the state reads active before any broadcast has arrived.
     */
    public Boolean isActive = true;

    private List<ActiveListenerInterface> listeners = new ArrayList<ActiveListenerInterface>();


    /**
     * Holder idiom: the instance is created on first call, and class loading makes that creation
     * thread-safe.
     */
    public static ActiveUseTracker getInstance() {
        return ActiveUseTrackerHolder.INSTANCE;
    }

    private static class ActiveUseTrackerHolder {
             public static final ActiveUseTracker INSTANCE = new ActiveUseTracker();
    }

    private ActiveUseTracker() {}

    // Pass in the system level context from the top level activity.
    public void register(Context c){

        // Each call registers two new receivers, so calling register twice delivers every event
        // twice.
        c.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The flag is set before listeners run, so they see the new state.
                isActive = true;
                for(ActiveListenerInterface ali : listeners){
                    ali.becameActive();
                }
            }
        }, new IntentFilter(Intent.ACTION_USER_PRESENT));

        c.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isActive = false;
                for(ActiveListenerInterface ali : listeners){
                    ali.becameDeactive();
                }

            }
        }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }


    // Sets the active state directly; listeners are not notified.
    public void suggestActive(Boolean tf){
        isActive = tf;
    }


    // Closers and Fragments that need to be notified of the current active state
    // can use this method to subscribe to active state changes
    public void addListenerForActiveState(ActiveListenerInterface i){

        // Only the most recently added listener is kept
        // This app only needs to have one active at a time
        listeners.clear();
        // Replaces any earlier listener; only the most recent one is ever notified.
        listeners.add(i);

    }
}
