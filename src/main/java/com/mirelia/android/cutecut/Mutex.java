package com.mirelia.android.cutecut;

import android.util.Log;

// simple lock that starts locked; lock() waits until unlock() is called
public class Mutex {
    /**
     * Starts locked, so the first lock() blocks until some thread calls unlock().
     */
    private boolean syncLock = true;

    /**
     * Waits until unlocked, then relocks. notifyAll wakes every waiter, but the while loop lets
     * only one get past before the lock is set again. Interrupts are logged and the wait resumes.
     */
    public synchronized void lock() {
        // Wait while locked.
        while(syncLock) {
            try {
                wait();
            }catch(Exception e) {
                Log.e("CC-Mutex", "Mutex exception: " + e.getMessage());
            }
        }

        syncLock = true;
    }

    public synchronized void unlock() {
        syncLock = false;
        // Wake up all threads waiting on this object
        notifyAll();
    }
}
