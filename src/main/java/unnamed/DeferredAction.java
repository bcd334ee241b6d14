/*
 * Wraps a RequestThread so its execute(true) can be handed off as a Runnable.
 */
package unnamed;

public final class DeferredAction implements Runnable 
{
    
    public RequestThread owner;
    
    public DeferredAction(RequestThread owner)
    {
        this.owner = owner;
    }
    
    public final void run() 
    {
        this.owner.execute(true);
    }
}
