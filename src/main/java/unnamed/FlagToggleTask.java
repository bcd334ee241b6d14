/*
 * Each run flips flag 4096 on the owning field and repaints it, so a repeating timer makes that
 * flag alternate on and off.
 */
package unnamed;

import java.util.TimerTask;

public final class FlagToggleTask extends TimerTask {

    public TextField2 owner;

    public FlagToggleTask(TextField2 cursor) {
        this.owner = cursor;
    }

    public final void run() {
        if (((Item2) this.owner).hasFlag(4096)) {
            ((Item2) this.owner).setFlag(4096, false);
        } else {
            ((Item2) this.owner).setFlag(4096, true);
        }
        ((Item2) this.owner).repaintAll();
    }
}
