/*
 * Lazily creates four shared objects, each kept in a static instance field on its own class. Every
 * getter uses double-checked locking: an unlocked fast read, then a check and creation inside a
 * block synchronized on that class. Concurrent first calls therefore still create one instance.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import executors.FirstSingleton;
import executors.MainThreadDispatcher;
import executors.MainThreadDispatcherHolder;
import executors.SecondSingleton;
import executors.ThirdSingleton;

public abstract class SingletonProvider {
    public static FirstSingleton getFirstSingleton() {
        if (FirstSingleton.instance != null) {
            return FirstSingleton.instance;
        }
        synchronized (FirstSingleton.class) {
            // The check is repeated under the lock because another thread may have created the
            // instance between the first read and taking the lock.
            if (FirstSingleton.instance == null) {
                FirstSingleton.instance = new FirstSingleton(0);
            }
        }
        return FirstSingleton.instance;
    }

    public static SecondSingleton getSecondSingleton() {
        if (SecondSingleton.instance != null) {
            return SecondSingleton.instance;
        }
        synchronized (SecondSingleton.class) {
            if (SecondSingleton.instance == null) {
                SecondSingleton.instance = new SecondSingleton();
            }
        }
        return SecondSingleton.instance;
    }

    public static ThirdSingleton getThirdSingleton() {
        if (ThirdSingleton.instance != null) {
            return ThirdSingleton.instance;
        }
        synchronized (ThirdSingleton.class) {
            if (ThirdSingleton.instance == null) {
                ThirdSingleton.instance = new ThirdSingleton(0);
            }
        }
        return ThirdSingleton.instance;
    }

    public static MainThreadDispatcher getMainThreadDispatcher() {
        if (MainThreadDispatcherHolder.instance != null) {
            return MainThreadDispatcherHolder.instance;
        }
        synchronized (MainThreadDispatcherHolder.class) {
            if (MainThreadDispatcherHolder.instance == null) {
                // The dispatcher wraps a Handler on the main Looper, so it can be created from any
                // thread and still posts to the main thread.
                MainThreadDispatcherHolder.instance = new MainThreadDispatcher(new Handler(Looper.getMainLooper()));
            }
        }
        return MainThreadDispatcherHolder.instance;
    }
}
