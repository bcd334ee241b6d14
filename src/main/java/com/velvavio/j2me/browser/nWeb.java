/*
 * Runs the browser MIDlet's lifecycle. startApp puts the full-screen canvas on the display and
 * starts a StartupTask thread, which ends by calling reclaimMemory. reclaimMemory measures free
 * heap, derives chunkLimit from it, then runs handleLaunchAction to pick the first page from a
 * saved option. The static instance, display and ui fields are set here and read by other classes.
 * destroyApp saves state, then waits until a three-second timer has fired before it reports
 * destruction.
 */
package com.velvavio.j2me.browser;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BrowserCanvas;
import unnamed.TextUtil;
import unnamed.Drawable;
import unnamed.History;
import unnamed.SessionState;
import unnamed.StartupTask;
import unnamed.Strings;
import unnamed.Strings2;

public class nWeb extends MIDlet implements Drawable {

    public static nWeb              instance                = null;

    public static Display           display                 = null;

    public static BrowserCanvas     ui                      = null;

    /**
     * Set by pauseApp and never cleared in this class; once it is true, startApp returns at once
     * and skips the whole startup sequence.
     */
    private static boolean          paused                  = false;

    public int                      freeMemoryKb            = 0;                                // Current free memory in KB.

    public int                      chunkLimit              = 0;                                // Chunk size limit in KB.

    public boolean                  timedOut                = false;                            // Flag when exit timer expires.

    /**
     * Starts at 0 and handleLaunchAction sets it to 2; reclaimMemory skips the launch action only
     * when it is 1.
     */
    public int                      state                   = 0;

    public final void exit() {
        this.destroyApp(true);
    }

    public static final nWeb getInstance() {
    	return instance;
    }

    public nWeb() {
        instance = this;
    }

    public final void startApp() {
        if (paused) {
            return;
        }
        display = Display.getDisplay(this);
        ui = BrowserCanvas.getInstance();
        ui.setFullScreenMode(true);
        // Shows the canvas first; the thread started next runs StartupTask, so the rest of startup
        // happens off this call.
        display.setCurrent(ui);
        (new Thread(new StartupTask())).start();
    }

    /**
     * Tries one allocation of sz bytes and returns the next size to try; -99 stops the caller's
     * loop. On success, the heap growth since totalKb, in KB, is added to freeMemoryKb and the
     * probe ends. On OutOfMemoryError, a size of at least 100 KB is halved and a smaller one ends
     * the probe: from 2 MB the sizes tried are 2048, 1024, 512, 256, 128 and 64 KB.
     */
    private int tryAllocate(int sz, long totalKb, Runtime runtime) {
        byte buf[] = null;
        try {

            buf = new byte[sz];
            long endTotal = runtime.totalMemory() >> 10;
            freeMemoryKb += (int) (endTotal - totalKb);
            buf[0] = 0x63;
            sz = -99;

        } catch (OutOfMemoryError e) {
            if (sz < 100 * 1024) {
                sz = -99;
            } else {
                sz = sz >> 1;
            }

        }
        return sz;
    }

    /**
     * A failure in history pruning is ignored, so the close request is still made; the result is
     * whatever handleCloseRequest returns.
     */
    public final boolean canContinue() {
        try {
            History.INSTANCE.pruneStates(true);
        } catch (Exception ex) {
        }
        return BrowserCanvas.getInstance().handleCloseRequest();
    }

    public final void reclaimMemory() {
        System.gc();

        Runtime runtime = Runtime.getRuntime();
        freeMemoryKb = (int) (runtime.freeMemory() >> 10);
        if (BrowserCanvas.isSymbian) {
            long totalKb = runtime.totalMemory() >> 10;
            // Start at 2MB and halve until an allocation succeeds or the size drops below 100KB.
            for (int try_sz = (2 * 1024 * 1024); try_sz > 0; try_sz = tryAllocate(try_sz, totalKb, runtime)) {
                // do nothing
            }
        }
        // Zero makes setChunkLimit derive the limit from the freeMemoryKb just measured.
        setChunkLimit(0);

        if (state != 1) {
            handleLaunchAction();
        }
    }

    // Reads settings to perform an auto-launch at startup.

    public final void handleLaunchAction() {
        state = 2;
        String key = null;
        String url = null;
        // Option 24 holds the launch mode; a value that is not a decimal integer makes parseInt
        // throw NumberFormatException.
        switch (Integer.parseInt(Strings.getOption(24))) {

            // Mode 0 opens the URL in option 0; when that option is null or empty, it sets screen
            // state 199 and shows a dialog instead.
            case 0:
                ui.releaseSplash();
                if ((url = Strings.getOption(0)) != null && !url.equals("")) {
                    ui.loadUrl(url, 0);
                } else {
                    ui.setScreenState(199);
                    ui.showDialog(351, 50, Strings2.get(52));
                }
                break;
            // Mode 1 opens the address menu and does not call releaseSplash here.
            case 1:
                ui.openAddressMenu();
                break;
            // Mode 2 loads option 9 and falls back to startPageUrl when that option is null or
            // empty.
            case 2:
                key = Strings.getOption(9);
                ui.releaseSplash();
                if (key != null && !key.equals(""))
                    ui.loadUrl(key, 0);
                else
                    ui.loadUrl(BrowserCanvas.startPageUrl, 0);
                break;
            // Mode 3 loads the start page, then sets screen state 199, also without releasing the
            // splash.
            case 3:
                ui.loadUrl(BrowserCanvas.startPageUrl, 0);
                ui.setScreenState(199);
                break;
            default:
                ui.releaseSplash();

        }
    }

    public final void pauseApp() {
        BrowserCanvas.getInstance().closePage();
        paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        try {
            // After 3000 ms the task sets timedOut and notifies on its own monitor. The wait below
            // uses the same object, so shutdown lasts until the timer fires even when saving
            // finishes sooner.
            TimerTask exit_timertask = new TimerTask() {
                public final void run() {
                    synchronized (this) {
                        nWeb.this.timedOut = true;
                        this.notify();
                    }
                }
            };
            (new Timer()).schedule(exit_timertask, 3000L);
            BrowserCanvas.getInstance().serviceRepaints();
            // Save failures are swallowed, so the page is still closed and the wait still happens.
            try {
                SessionState.saveSessions();
                // Its return value is ignored on this path; the history pruning still runs.
                canContinue();
                if (Strings.isDirty()) {
                    Strings.save();
                }
                if (ui != null) {
                    if (ui.currentPage != null)
                    	ui.currentPage.reset();
                    if (ui.currentPageLayer != null)
                    	ui.currentPageLayer.reset();
                }
            } catch (Exception ex) {
            }
            BrowserCanvas.getInstance().closePage();
            synchronized (exit_timertask) {
                // timedOut is checked under the task's lock, so a notify that has already happened
                // is not missed and wait does not block forever.
                if (!timedOut) {
                    exit_timertask.wait();
                }
            }
            SessionState.getInstance().shutdown();
            notifyDestroyed();
        } catch (Throwable ex) {
        }
    }

    /**
     * A positive argument is stored as it is. Zero or less derives the limit as freeMemoryKb minus
     * 125, so 1125 KB free gives 1000.
     */
    public final void setChunkLimit(int chunkLimit) {
        if (chunkLimit <= 0) {
            this.chunkLimit = freeMemoryKb - 125;
            // The property is used as a percentage. Any value other than 100 scales the limit and
            // skips the device adjustment, so 1000 with a scale of 80 becomes 800.
            int mem_scale = TextUtil.parseInt(getInstance().getAppProperty("Velvavio-Chunk-Scale"), 100);
            if (mem_scale != 100) {
                this.chunkLimit = this.chunkLimit * mem_scale / 100;
                return;
            }
            // Raise the limit on some platforms.
            if (BrowserCanvas.deviceMakerId != 3 || BrowserCanvas.deviceModelId == 1) {
                return;
            }
            // Reached only when deviceMakerId is 3 and deviceModelId is not 1.
            if (BrowserCanvas.deviceModelId == 3) {
                return;
            } else if (BrowserCanvas.deviceModelId == 2
                    || BrowserCanvas.deviceModelId == 4
                    || BrowserCanvas.deviceModelId == 5
                    || BrowserCanvas.deviceModelId == 9
                    || BrowserCanvas.deviceModelId == 6) {
                // Raises the limit by 43 percent, so 1000 becomes 1430.
                this.chunkLimit = this.chunkLimit * 143 / 100;
            }
        } else {
            this.chunkLimit = chunkLimit;
        }
    }

    /**
     * Help page for the tools menu, from the descriptor; null when the descriptor names none.
     */
    public static final String getHelpUrl() {
        return instance.getAppProperty("Velvavio-HelpUrl");
    }

    /**
     * Saves cookies and changed options, as destroyApp does; the canvas calls it when memory
     * runs out.
     */
    public final void saveAll() {
        // Exceptions are swallowed. Unlike destroyApp, this does not prune history or close the
        // page.
        try {
            SessionState.saveSessions();
            if (Strings.isDirty()) {
                Strings.save();
            }
        } catch (Exception ex) {
        }
    }
}
