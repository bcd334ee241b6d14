/*
 * Keeps one shared browser instance and a static list of background jobs with a budget of four
 * slots. getInstance creates a BrowserController on its first call and returns that same object
 * afterwards, and getInstanceFor returns it whatever URL it is given. Jobs are queued with
 * addTask, polled through updateTasks, looked up by request id, and removed with removeTask or
 * cancelTask, which also pass the job's request to CacheManager.release.
 */
package unnamed;

import java.util.Vector;

public abstract class BrowserBase implements Theme{


    static final int maxTasks = 4;
    public abstract void dispatch(FetchRequest request);


    private static BrowserBase instance = null;

    
    public final static BrowserBase getInstance(){
        
        if(instance == null){
            instance = new BrowserController();
        }

        return instance;
    }


    public static final BrowserBase getInstanceFor(String url){

        if(url == null){
            return getInstance();
        }

        BrowserBase instance = BrowserBase.getInstance();
        
        return instance;
    }


    /**
     * Cuts off '#' and everything after it only when something follows the '#': "a.html#top"
     * becomes "a.html", while "a.html#" is returned unchanged.
     */
    public final String stripFragment(String url){

        if(url == null){
            return null;
        }

        int queryIndex = url.indexOf('#');

        if(queryIndex > -1 && queryIndex < url.length() - 1){
            url = url.substring(0, queryIndex);
        }

        return url;
    }

    
    private static Vector pendingTasks = new Vector();
    private static Object taskLock = new Object();


    public static final void addTask(BackgroundJob task){

        synchronized(taskLock){
            pendingTasks.addElement(task);
        }
    }


    public static final void removeTask(BackgroundJob task){

        synchronized(taskLock){
            pendingTasks.removeElement(task);
        }

        // Runs on every removal, whether or not the job was in the list.
        CacheManager.getInstance().release(task.request);
    }


    public static final void cancelTask(BackgroundJob task){

        removeTask(task);
    }


    /**
     * Goes negative once more than maxTasks jobs are queued, because addTask adds without checking
     * the limit.
     */
    public static final synchronized int availableSlots(){
        return maxTasks - pendingTasks.size();
    }


    /**
     * Matches on the id of each job's request and returns false for an empty list.
     */
    public static final synchronized boolean isTaskPending(int id){

        synchronized(taskLock){
            if(pendingTasks.isEmpty()){
                return false;
            }

            int sz = pendingTasks.size();
            for(int taskIndex = 0; taskIndex < sz; taskIndex++){

                BackgroundJob task = (BackgroundJob)pendingTasks.elementAt(taskIndex);

                if(task.request.id == id){
                    return true;
                }
            }
            return false;
        }
    }


    public static final synchronized void updateTasks(){

        for(int taskIndex = 0; taskIndex < pendingTasks.size(); taskIndex++){

            BackgroundJob pendingTask = (BackgroundJob)pendingTasks.elementAt(taskIndex);
            pendingTask.update();
        }
    }
}
