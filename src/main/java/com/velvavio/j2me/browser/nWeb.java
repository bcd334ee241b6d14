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

/**
 * MIDlet entry point; the constructor stores the single instance in the static field so other
 * classes can reach it through getInstance().
 */
public class nWeb extends MIDlet implements Drawable {

    public static nWeb              instance                = null;

    public static Display           display                 = null;

    public static BrowserCanvas     ui                      = null;

    private static boolean          paused                  = false;

    public int                      freeMemoryKb            = 0;                                // Current free memory in KB.

    public int                      chunkLimit              = 0;                                // Chunk size limit in KB.

    public boolean                  timedOut                = false;                            // Flag when exit timer expires.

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
        // Once pauseApp has set paused, nothing in this class clears it, so every later start
        // returns here. The canvas and startup thread are therefore set up only on the first
        // start.
        if (paused) {
            return;
        }
        display = Display.getDisplay(this);
        ui = BrowserCanvas.getInstance();
        ui.setFullScreenMode(true);
        display.setCurrent(ui);
        (new Thread(new StartupTask())).start();
    }

    /**
     * Returns -99 to end the probe loop, either on success or when a failing size is already under
     * 100KB; otherwise it returns half the size, so 2MB fails to 1MB. On success, heap growth
     * since totalKb (in KB) is added to freeMemoryKb.
     */
    private int tryAllocate(int sz, long totalKb, Runtime runtime) {
        byte buf[] = null;
        try {

            buf = new byte[sz];
            long endTotal = runtime.totalMemory() >> 10;
            freeMemoryKb += (int) (endTotal - totalKb);
            // Writes into the new array so the allocation is actually used.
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
     * A failure while pruning history is ignored; only the canvas decides whether closing may go
     * on.
     */
    public final boolean canContinue() {
        try {
            History.INSTANCE.pruneStates(true);
        } catch (Exception ex) {
        }
        return BrowserCanvas.getInstance().canClose();
    }

    public final void reclaimMemory() {
        // Collects first so the free-memory reading does not count garbage that could be
        // reclaimed.
        System.gc();

        Runtime runtime = Runtime.getRuntime();
        freeMemoryKb = (int) (runtime.freeMemory() >> 10);
        if (BrowserCanvas.probeMemory) {
            // totalKb is taken once, before probing, so each successful allocation reports growth
            // from this baseline.
            long totalKb = runtime.totalMemory() >> 10;
            // Start at 2MB and halve until an allocation succeeds or the size drops below 100KB.
            for (int try_sz = (2 * 1024 * 1024); try_sz > 0; try_sz = tryAllocate(try_sz, totalKb, runtime)) {
                // do nothing
            }
        }
        // Must follow the measurement because a chunk limit of 0 is derived from freeMemoryKb.
        setChunkLimit(0);

        // State 1 suppresses the auto-launch; handleLaunchAction sets state 2.
        if (state != 1) {
            handleLaunchAction();
        }
    }

    // Reads settings to perform an auto-launch at startup.

    public final void handleLaunchAction() {
        state = 2;
        String key = null;
        String url = null;
        // Option 24 selects the launch action; a value that is not numeric throws
        // NumberFormatException.
        switch (Integer.parseInt(Strings.getOption(24))) {

            case 0:
                if ((url = Strings.getOption(0)) != null && url != "") {
                    ui.openUrl(url, 0);
                } else {
                    ui.showMessage(351, 50, Strings2.get(52));
                }
                break;
            case 1:
                ui.showHistoryLoaded();
                break;
            case 2:
                key = Strings.getOption(9);
                ui.openPageByKey();
                if (key != null && key != "")
                    ui.openUrl(key, 0);
                else
                    ui.openUrl(BrowserCanvas.startPage, 0);
                break;
            case 3:
                ui.openUrl(BrowserCanvas.startPage, 0);
                ui.handleCommand(199);
                break;
            default:
                ui.openPageByKey();

        }
    }

    public final void pauseApp() {
        BrowserCanvas.getInstance().stopCurrentLoad();
        paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        try {
            // run() locks on the task itself, which is the same object destroyApp waits on below,
            // so notify wakes that wait.
            TimerTask exit_timertask = new TimerTask() {
                public final void run() {
                    synchronized (this) {
                        nWeb.this.timedOut = true;
                        this.notify();
                    }
                }
            };
            (new Timer()).schedule(exit_timertask, 3000L);
            // Cleanup failures are swallowed so shutdown still reaches notifyDestroyed.
            BrowserCanvas.getInstance().serviceRepaints();
            try {
                SessionState.saveSessions();
                canContinue();
                if (Strings.isDirty()) {
                    Strings.save();
                }
                if (ui != null) {
                    if (ui.firstView != null)
                    	ui.firstView.release();
                    if (ui.secondView != null)
                    	ui.secondView.release();
                }
            } catch (Exception ex) {
            }
            BrowserCanvas.getInstance().stopCurrentLoad();
            synchronized (exit_timertask) {
                // Checking timedOut under the lock avoids waiting forever if the timer fired
                // before this point. Exit therefore waits until about 3 seconds after scheduling.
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
     * A positive argument is used as given. Zero or negative derives the limit from free memory
     * minus 125KB. Example: 1125KB free gives 1000. A scale property of 50 then gives 500, and the
     * 143 factor would give 1430.
     */
    public final void setChunkLimit(int chunkLimit) {
        if (chunkLimit <= 0) {
            this.chunkLimit = freeMemoryKb - 125;
            int mem_scale = TextUtil.parseInt(getInstance().getAppProperty("Velvavio-Chunk-Scale"), 100);
            // A scale other than the default 100 replaces the platform adjustment below.
            if (mem_scale != 100) {
                this.chunkLimit = this.chunkLimit * mem_scale / 100;
                return;
            }
            // Raise the limit on some platforms.
            if (BrowserCanvas.systemType != 3 || BrowserCanvas.platformType == 1) {
                return;
            }
            // Reached only when systemType is 3 and platformType is not 1.
            if (BrowserCanvas.platformType == 3) {
                return;
            } else if (BrowserCanvas.platformType == 2
                    || BrowserCanvas.platformType == 4
                    || BrowserCanvas.platformType == 5
                    || BrowserCanvas.platformType == 9
                    || BrowserCanvas.platformType == 6) {
                this.chunkLimit = this.chunkLimit * 143 / 100;
            }
        } else {
            this.chunkLimit = chunkLimit;
        }
    }
}
