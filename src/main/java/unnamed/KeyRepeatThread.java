/*
 * Background thread that repeats a scroll or focus move while a direction key is held. setKeyCode
 * stores the action code and wakes the thread; run loops forever, calling handleKeyAction and
 * sleeping a delay from BrowserCanvas until the canvas sets repeatStopped. It then sends
 * keyReleased to the current view and waits on its own monitor. Every Throwable is caught so the
 * loop keeps going, and an OutOfMemoryError also asks nWeb to free memory.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

public final class KeyRepeatThread extends Thread {
	/**
	 * 999 matches no repeat case, so nothing repeats before setKeyCode is called.
	 */
	private int keyCode = 999;
	
	public final void run() {
		BrowserCanvas browserCanvas = BrowserCanvas.getInstance();
		while (true) {
			try {
				while (true) {
					if (!browserCanvas.repeatStopped) {
						switch (keyCode) {
						case 1030:
							// 1030 and 1031 move by scrollStep along x, 1032 and 1033 along y.
							this.handleKeyAction(-RootWidget.scrollStep, 0, -1, 1030);
							break;
						case 1031:
							this.handleKeyAction(RootWidget.scrollStep, 0, 1, 1031);
							break;
						case 1032:
							this.handleKeyAction(0, -RootWidget.scrollStep, -2, 1032);
							break;
						case 1033:
							this.handleKeyAction(0, RootWidget.scrollStep, 2, 1033);
							break;
						default:
							break;
						}
						// The sleep runs while holding the canvas monitor, so other code
						// synchronizing on browserCanvas waits out the delay.
						synchronized (browserCanvas) {
							try {
								if (keyCode == 1031 || keyCode == 1030) {
									if (browserCanvas.panMode) {
										Thread.sleep(BrowserCanvas.panRepeatDelay);
									} else {
										Thread.sleep(BrowserCanvas.horizontalRepeatDelay);
									}
								} else {
									Thread.sleep(BrowserCanvas.verticalRepeatDelay);
								}
							} catch (InterruptedException ex) {
								// An interrupt ends repeating as if the key had been released.
								browserCanvas.repeatStopped = true;
							}
						}
					} else {
						if (browserCanvas.currentView != null) {
							// The stored action code is turned back into a key code for the view.
							browserCanvas.currentView.keyReleased(BrowserCanvas.toKeyCode(keyCode));
						}
						synchronized (this) {
							// Rechecked under the lock before waiting; after a wake-up the thread
							// repeats only if repeatStopped is false, otherwise it sends
							// keyReleased again and waits again.
							if (browserCanvas.repeatStopped) {
								this.wait();
							}
						}
					}
				}
			} catch (Throwable e) {
				// Let the application recover from running out of memory
				if (e instanceof OutOfMemoryError) {
					try {
						nWeb.getInstance().freeMemory();
					} catch (Throwable t) {
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing while the overlay is shown. In pan mode, or in state 199 after more than 7
	 * focus moves, the viewport scrolls by the deltas; otherwise left and right scroll the view
	 * and up and down move focus and bump repeatCount, so a held vertical key in state 199
	 * switches to scrolling after 8 moves.
	 */
	private void handleKeyAction(int deltaX, int deltaY, int direction, int keyCode) {
		BrowserCanvas browserCanvas;
		if (!(browserCanvas = BrowserCanvas.getInstance()).
				isOverlayShown(BrowserCanvas.getInstance().overlay)) {
			if (browserCanvas.repeatCount > 7 && browserCanvas.state == 199 || browserCanvas.panMode) {
				browserCanvas.currentView.viewport.scrollBy(deltaX, deltaY);
			} else {
				switch (keyCode) {
				case 1031:
					browserCanvas.currentView.scrollRight(false);
					return;
				case 1030:
					browserCanvas.currentView.scrollLeft(false);
					return;
				case 1032:
					browserCanvas.currentView.moveFocus(-1, 1);
					++browserCanvas.repeatCount;
					return;
				case 1033:
					browserCanvas.currentView.moveFocus(1, 1);
					++browserCanvas.repeatCount;
					return;
				}
			}
		}
	}
	
	public final void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
		synchronized (this) {
			this.notifyAll();
		}
	}
}
