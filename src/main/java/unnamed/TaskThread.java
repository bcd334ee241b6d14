/*
 * Drives the marquee animations of a ReaderView on a background thread. Every 100 ms it advances
 * each unpainted marquee that is in view, relayouts the owner when an advance reports a change,
 * and parks itself once nothing is left to animate. pause and resume come from other threads and
 * coordinate through this object's monitor. stop ends the loop, after which the owner's listener
 * list is emptied and its paused flag is cleared.
 */
package unnamed;

/**
 * Thread that advances the animated items of the view.
 */
public final class TaskThread extends Thread {

    public boolean running = true;
    private boolean paused;
    /**
     * Set by resume and cleared right after each timed wait, so a resume that arrives while the
     * marquees are being advanced stops the loop from pausing itself at the end of that pass.
     */
    private boolean woken;

    private ReaderView owner;

    public TaskThread(ReaderView view) {
        owner = view;
    }

    /**
     * Stop this thread.
     */
    public final synchronized void stop() {
        if (running) {
            running = false;
            notifyAll();
        }
    }

    /**
     * Pauses the thread unless visible items still wait to be painted;
     * with waitForDraw those items are reset instead.
     */
    public final synchronized void pause(boolean waitForDraw) {
        if (paused) {
            return;
        }
        if (owner.listeners != null) {
            int size = owner.listeners.size();
            // are there unpainted items in the scene which need to be animated?
            for (int i = 0; i < size; i++) {
                MarqueeBox marquee = ((MarqueeBox)owner.listeners.elementAt(i));
                // Marquees that are off screen or already painted do not keep the thread running.
                if (!owner.scene.isInView(marquee) || marquee.painted) {
                    continue;
                }
                if (waitForDraw) {
                    marquee.resetNotified();
                    continue;
                }
                // A visible marquee that still waits to be painted keeps the thread running, so
                // the pause request is dropped.
                return;
            }
        }
        paused = true;
        notifyAll();
    }

    public final synchronized void resume() {
        woken = true;
        if (paused) {
            paused = false;
            notifyAll();
        }
    }

    public final void run() {
        // The owner is flagged paused for as long as this loop runs; the flag is cleared only
        // after the loop exits.
        owner.paused = true;
        while (running) {
            if (paused) {
                try {
                    synchronized (this) {
                        // Rechecked under the lock so that a resume or stop arriving between the
                        // outer test and wait() is not missed.
                        if (paused && running) {
                            wait();
                        }
                    }
                } catch (InterruptedException ignore) {
                }
                continue;
            }
            try {
                synchronized (this) {
                    wait(100L);
                    woken = false;
                }
            } catch (InterruptedException ignore) {
            }

            // 1) ADVANCE ALL
            // 2) REPAINT ALL OR RELAYOUT

            boolean doLayout = false;
            boolean animate = false;
            if (owner.listeners != null) {
                int size = owner.listeners.size();
                for (int index = 0; index < size; index++) {
                    MarqueeBox marquee;
                    if ((marquee = (MarqueeBox)owner.listeners.elementAt(index)).painted) {
                        continue;
                    }
                    if (!owner.scene.isInView(marquee)) {
                        marquee.resetNotified();
                        continue;
                    }
                    animate = true;
                    if (marquee.advance(System.currentTimeMillis())) {
                        doLayout = true;
                    }
                }
            }

            if (doLayout) {
                owner.relayout();
                // After a relayout the idle check is skipped, so the thread stays active for the
                // next pass.
                continue;
            }
            if (!animate) {
                // nothing left to animate
                synchronized (this) {
                    if (!woken) {
                        paused = true;
                    }
                }
            }
        }

        if (owner.listeners != null) {
            owner.listeners.removeAllElements();
        }
        owner.paused = false;
    }
}
