/*
 * Plain holder of per-view flags, two timers, a retry counter and a snapshot image; it has no
 * behaviour of its own.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Image;

public final class BrowserState
{
    public OffscreenBuffer parent;
    public Timer timer;
    public Timer secondaryTimer;
    public int retryCount;
    public boolean visible;
    public boolean loading;
    public boolean enabled = true;
    public boolean needsRepaint;
    public boolean paused = false;
    public Image snapshot = null;

    public BrowserState()
    {
    }
}
