/*
 * Tracks running WorkerThreads in a static list guarded by lock, against a budget of four slots,
 * and hands out a lazily created ConfigLoader as the shared instance. Tasks register with addTask
 * and leave with removeTask, which then tells RequestDispatcher about the task's owner; stopAll
 * only cancels tasks and leaves them in the list.
 */
package unnamed;

import java.util.Vector;

public abstract class TaskManager implements UiConstants {
    private static TaskManager instance = null;
    private static Vector activeTasks = new Vector();
    private static Object lock = new Object();

    public static final void addTask(WorkerThread task) {
        synchronized (lock) {
            activeTasks.addElement(task);
        }
    }

    public static final void removeTask(WorkerThread task) {
        synchronized (lock) {
            activeTasks.removeElement(task);
        }

        // Called outside the lock, after the task is gone from the list.
        RequestDispatcher.getInstance().onStart(task.owner);
    }

    public static final void cancelTask(WorkerThread task) {
        removeTask(task);
    }

    public static final synchronized int getFreeSlots() {
        // Can go below zero, since addTask does not check the limit.
        return 4 - activeTasks.size();
    }

    public static final synchronized boolean isTaskActive(int arg) {
        synchronized (lock) {
        if (activeTasks.isEmpty()) {
            return false;
        }

        WorkerThread task = null;
        int total = activeTasks.size();

        for (int i = 0; i < total; i++) {
            task = (WorkerThread) activeTasks.elementAt(i);
            // True for any active task whose owner has the given ownerId.
            if ((task.owner.ownerId == arg)) {
                return true;
            }
        }

        return false;
        }
    }

    public static final synchronized void stopAll() {
        WorkerThread thread = null;

        for (int i = 0; i < activeTasks.size(); i++) {
            thread = (WorkerThread) activeTasks.elementAt(i);
            thread.cancel();
        }
    }

    public abstract void process(Page arg0);

    public final String stripFragment(String str) {
        String result = str;

        if (str == null) {
            return null;
        }

        int idx = result.indexOf('#');

        // A trailing '#' is kept: "a#b" becomes "a" but "a#" is returned unchanged.
        if ((idx > -1) && (idx < result.length() - 1)) {
            result = result.substring(0, idx);
        }

        return result;
    }

    public final static TaskManager getDefault() {
        if (instance == null) {
            instance = new ConfigLoader();
        }
        return instance;
    }

    public static final TaskManager getByName(String name) {
        // The name is not used; every call returns the default instance.
        if (name == null) {
            return getDefault();
        }

        TaskManager chain = getDefault();
        return chain;
    }
}
