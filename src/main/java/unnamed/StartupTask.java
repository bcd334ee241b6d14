/*
 * Runs startup on a background thread: preferred id, then canvas layout, then memory measurement
 * and launch.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

public final class StartupTask implements Drawable, Runnable {

    public StartupTask() {
    }

    public final void run() {
        Strings.refreshPreferredId();
        nWeb.ui.initLayout();
        nWeb.instance.reclaimMemory();
    }
}
