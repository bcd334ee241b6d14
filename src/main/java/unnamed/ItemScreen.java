/*
 * Full-screen image viewer that shows one Group at a time from a list taken from a
 * BrowserController, with a counter line along the bottom. Painting first prunes entries that are
 * flagged unusable or whose image will not decode, then centres the current group in the area
 * above the counter. Keys move the selection backwards or forwards with wrap-around, and an
 * optional Timer advances it on its own at a fixed interval. The selection index is volatile
 * because the timer thread also changes it through the static accessors.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ItemScreen extends Form2 implements LayoutListener, Drawable {
	private java.util.Vector items;
	/**
	 * Index into items, or -1 for none; hasSelection checks it against the current size because
	 * pruning and replacing the list can shrink it.
	 */
	private volatile int selected = -1;
	private static ItemScreen instance = null;
	/**
	 * Extra shift added to the image position when painting; loadFrom resets both to 0 for
	 * non-local pages.
	 */
	private static int offsetX = 0;
	private static int offsetY = 0;
	private OffscreenBuffer renderer;
	public Font font = BrowserCanvas.getItalicFont();
	public int fontHeight;

	private int padding = 2;

	private java.util.Timer timer;
	private int intervalMillis;
	public boolean autoPlay;
	public int selectedId;

	/**
	 * Creates the shared screen with zero position and size on the first call and returns the same
	 * object afterwards.
	 */
	public final static ItemScreen getInstance() {
		if (instance == null) {
			instance = new ItemScreen(0, 0, 0, 0);
		}

		return instance;
	}

	public ItemScreen(int x, int y, int width, int height) {
		super(x, y, width, height, "");
		this.items = null;
		this.selected = -1;
		this.fontHeight = font.getHeight();
		this.padding = 2;
		// Option 72 is read in seconds and stored in milliseconds.
		this.intervalMillis = Strings.getIntOption(72) * 1000;
		this.autoPlay = false;
		this.selectedId = 0;
		// Registers itself so that key events arriving through onItemChanged reach onKey.
		this.addListener(this);
	}

	/**
	 * Keeps a single OffscreenBuffer, clearing it before each overlay instead of allocating
	 * another.
	 */
	private void ensureRenderer() {
		if (this.renderer == null) {

			this.renderer = new OffscreenBuffer();

		} else {
			this.renderer.clear();
		}
	}

	/**
	 * Only a negative index yields null; the upper bound is left to callers such as hasSelection.
	 */
	public final Group getCurrent() {
		if (this.selected >= 0) {
			return ((Group) ((Group) this.items.elementAt(this.selected)));
		} else {
			return null;
		}
	}

	/**
	 * True when nothing is selected or the selected group has no decoded images.
	 */
	public final boolean isEmpty() {
		if (!this.hasSelection()) {
			return true;
		}

		Group current;
		if ((current = this.getCurrent()) == null) {
			return true;
		} else {
			if (current.images == null) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Decodes the current group's image on demand so it is ready before painting.
	 */
	public final void prepareCurrent() {
		Group current;
		if ((current = this.getCurrent()) != null && current.images == null) {
			current.decodeImage();
		}
	}

	public final boolean hasItems() {
		return this.items != null && this.items.size() > 0;
	}

	public final void paintContent(Graphics g) {
		// White fills the whole screen, including the counter strip.
		g.setColor(16777215);
		int ix = this.width;
		int iy = this.height;
		g.fillRect(0 + 0, 0 + 0, ix, iy);
		int extraY = 0;
		BrowserCanvas.getInstance();

		// Pruning comes first so the selection points at a group whose image decoded.
		this.pruneInvalid();
		this.prepareCurrent();
		Group current = this.getCurrent();

		if (!this.isEmpty()) {
			// The image area leaves out the counter strip: with height 320, fontHeight 16 and
			// padding 2 it is 302 pixels, and a group 200 high gets ty 51.
			int imgHeight = iy - this.fontHeight - this.padding;

			int tx;
			// Centers the image: a width of 240 with a group width of 200 gives tx 20.
			if (ix > current.width) {
				tx = (ix - current.width) / 2;
			} else
				tx = 0;

			int ty;
			if (imgHeight > current.height) {
				ty = (imgHeight - current.height) / 2;
			} else
				ty = 0;

			// Clipping keeps the image out of the counter strip.
			g.setClip(0, 0, ix, imgHeight);
			tx += offsetX;
			ty += offsetY;
			g.translate(tx, ty);

			current.paint(g);

			// Groups with flag 128 and area map headers get an overlay, sized through the shared
			// renderer and drawn in black.
			if (current.hasFlag(128) && (current.areaMap != null) && (current.areaMap.headers != null)) {
				this.ensureRenderer();
				current.fillSize(this.renderer);
				g.setColor(0);
				current.paintContent(g, true);
			}

			// Undoes the translation and clip so the counter is drawn in screen coordinates.
			tx = -tx;
			ty = -ty;
			g.translate(tx, ty);
			g.setClip(0, 0, this.width, this.height);
		}
		this.drawCounter(g);
	}

	public final void refresh() {
		this.requestRepaint();
	}

	public final void loadFrom(BrowserController bc) {
		// Local files keep the current list, selection and offsets; other pages replace the list
		// and clear the selection, so the next pruning pass starts from the first entry.
		if (!bc.isLocalFile) {
			offsetX = 0;
			offsetY = 0;
			this.items = bc.getHandlers();
			this.selected = -1;
		}
	}

	public final void onKey(int key) {
		switch (key) {
		// Keys 1100 and 1099 are handed to listeners as events 6 and 7.
		case 1100:
			this.notifyListeners(6, -1);
			break;
		case 1099:
			this.notifyListeners(7, -1);
			break;

		// Previous item with wrap-around: a selection of 0 or -1 goes to the last index. The timer
		// restarts, so autoplay waits a full interval after a manual move.
		case 1030:
		case 1032: {
			this.restartTimer();
			if (this.items != null) {
				this.selected = this.selected > 0 ? this.selected - 1 : this.items.size() - 1;
			}
			this.refresh();
		}
			break;
		// Next item with wrap-around: with 3 items, index 2 goes back to 0.
		case 1031:
		case 1033: {
			this.restartTimer();
			if (this.items != null && this.items.size() > 0) {
				this.selected = this.selected < this.items.size() - 1 ? this.selected + 1 : 0;
			}
			this.refresh();
		}
			break;
		}
	}

	/**
	 * Replaces the list with the controller's handlers and adds the given group if it qualifies;
	 * it does not select that group.
	 */
	public final void loadAndSelect(BrowserController bc, Group selectedGroup) {
		this.items = bc.getHandlers();
		this.selectItem(selectedGroup);
	}

	private void selectItem(Group group) {

		this.addItem(group);

		// The group is appended but not selected; only when no valid selection exists is the first
		// entry chosen.
		if (!this.hasSelection() && this.items.size() > 0) {
			this.selected = 0;
		}

		this.refresh();
	}

	/**
	 * Both sides must be at least 20 pixels, so a group 19 wide and 100 high is rejected.
	 */
	public final boolean isLargeEnough(Group group) {
		if (group == null)
			return false;
		int w = group.getWidth2();
		int h = group.getHeight3();
		if (w < 20 || h < 20)
			return false;
		return true;
	}

	public final void addItem(Group group) {
		// contains compares with equals, so a group already in the list is not added twice.
		if (this.isLargeEnough(group) && !this.items.contains(group)) {
			this.items.addElement(group);
		}
	}

	public final boolean hasSelection() {
		return this.selected >= 0 && this.items != null && this.selected < this.items.size();
	}

	public final void drawCounter(Graphics g) {
		// With no selection the index -1 shows as "Image 0 of n".
		String s = "Image " + (this.selected + 1) + " of " + this.items.size();
		int w = this.font.stringWidth(s);
		int x = (this.width - w) / 2;
		// The two-pixel separator sits at the top of the padding above the text row; anchor 20 is
		// TOP|LEFT, and x centres the text.
		int y = this.height - this.fontHeight - this.padding;
		int ty = this.height - this.fontHeight;

		g.setColor(0);
		g.drawLine(0, y, this.width, y);
		g.drawLine(0, y + 1, this.width, y + 1);
		g.setFont(this.font);
		g.drawString(s, x, ty, 20);
	}

	/**
	 * Events 0 and 2 carry a key code in param and are handled like direct key presses.
	 */
	public final void onItemChanged(ListenerList listenerList, int event, int param) {
		if (event == 0 || event == 2) {
			this.onKey(param);
		}
	}

	/**
	 * Chooses the entry that is the same object as the item found from selectedId, or else the
	 * first entry; a null or empty list gives -1.
	 */
	public final void restoreSelection() {
		if (this.items != null && this.items.size() > 0) {
			if (this.selectedId != 0) {
				BrowserCanvas canvas = BrowserCanvas.getInstance();
				Container rootContainer = canvas.currentPage.view;
				// selectedId is passed as findItem's direction argument, so only its sign affects
				// which item is found.
				Item2 target = this.findItem(rootContainer, this.selectedId);

				if (target != null) {
					for (int index = 0; index < this.items.size(); ++index) {
						if (this.items.elementAt(index) == target) {
							this.selected = index;
							return;
						}
					}
				}
			}

			this.selected = 0;
		} else {
			this.selected = -1;
		}
	}

	/**
	 * Finds the first selectable Group of at least 20 by 20 in the container tree. A positive
	 * direction searches forward from the focused child, otherwise backward down to it; with no
	 * focused child all children are searched. With 5 children and focus at index 2, a positive
	 * direction checks 2 to 4. Any exception gives null.
	 */
	private Item2 findItem(Container container, int direction) {
		Item2 first = null;

		try {
			int count;
			if ((count = container.getChildCount()) == 0) {
				return null;
			}

			Item2 focused = container.getFocusedChild();

			int firstCandidate = 0;
			int lastCandidate = count - 1;
			if (focused != null) {
				if (direction > 0) {
					firstCandidate = focused.childIndex;
				} else {
					lastCandidate = focused.childIndex;
				}
			}

			first = this.findItemIn(container, direction, firstCandidate, lastCandidate);
		} catch (Exception ignored) {
			;
		}

		return first;
	}

	/**
	 * Clamps both bounds into 0..count-1, then walks from start to end by step and stops at the
	 * first hit; nested containers are searched through findItem in the same direction, and an
	 * exception returns whatever was found so far.
	 */
	private Item2 findItemIn(Container container, int direction, int firstCandidate, int lastCandidate) {
		Item2 target = null;

		try {
			int count;
			if ((count = container.getChildCount()) == 0) {
				return null;
			}

			int step;
			if (direction > 0) {
				step = 1;
			} else {
				step = -1;
			}

			if (firstCandidate < 0) {
				firstCandidate = 0;
			} else if (firstCandidate >= count) {
				firstCandidate = count - 1;
			}

			if (lastCandidate < 0) {
				lastCandidate = 0;
			} else if (lastCandidate >= count) {
				lastCandidate = count - 1;
			}

			int start = step < 0 ? lastCandidate : firstCandidate;
			int end = step < 0 ? firstCandidate : lastCandidate;

			// The two bound checks let one loop run either way: step 1 stops after end, and step
			// -1 stops before going below end.
			for (int idx = start; null == target && (step <= 0 || idx <= end) && (step >= 0 || idx >= end); idx += step) {
				Item2 child;
				if ((child = container.getChild(idx)) != null && child.isSelectable()) {
					if (child instanceof Container) {
						target = this.findItem((Container) child, step);
					} else if (child instanceof Group && this.isLargeEnough((Group) child)) {
						target = (Group) child;
					}
				}
			}

			return target;
		} catch (Exception ignored) {
			return target;
		}
	}

	// removes unusable entries and selects the first usable one from the current position on
	private void pruneInvalid() {
		if (this.items != null) {
			// Scanning starts at the current selection, or 0 when there is none, and the selection
			// stays -1 unless a usable group is found.
			int cursor = Math.max(this.selected, 0);
			this.selected = -1;

			while (this.items.size() > 0) {
				// Removing an entry shifts the next one into cursor, so cursor is not advanced,
				// and the modulo wraps to 0 after the last entry. For example, [A, B, C] with B
				// selected and unusable leaves [A, C] and selects C.
				cursor %= this.items.size();
				Group group;
				// A usable group is non-null, lacks flag 2048, has flag 1048576 and has images
				// that decode.
				if ((group = (Group) this.items.elementAt(cursor)) != null && !group.hasFlag(2048) && group.hasFlag(1048576)) {
					if (null == group.images) {
						group.decodeImage();
					}

					if (null != group.images) {
						this.selected = cursor;
						return;
					}
				}
				// removeElement drops the first equal entry, or the first null when group is null;
				// if every entry fails, the list ends up empty.
				this.items.removeElement(group);
			}
		}
	}

	/**
	 * Acts only while autoplay is on: cancels any running timer and schedules a new one, so the
	 * first automatic step comes a full interval after this call.
	 */
	private void restartTimer() {
		if (this.autoPlay) {
			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}

			TimerTask task = new TimerTask() {
				private final ItemScreen screen = ItemScreen.this;

				public final void run() {
					// Advances with the same wrap-around as the next key, through the static
					// accessors, then repaints.
					if (ItemScreen.getItems(this.screen) != null && ItemScreen.getItems(this.screen).size() > 0) {
						ItemScreen.setSelected(this.screen, ItemScreen.getSelected(this.screen) < ItemScreen.getItems(this.screen).size() - 1 ? ItemScreen.getSelected(this.screen) + 1 : 0);
					}

					this.screen.refresh();
				}
			};
			this.timer = new java.util.Timer();
			this.timer.schedule(task, (long) this.intervalMillis, (long) this.intervalMillis);
		}
	}

	/**
	 * Turning autoplay off cancels the timer; turning it on starts one only if none is running, so
	 * an existing schedule is kept.
	 */
	public final void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
		if (!this.autoPlay) {
			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}
		} else {
			if (null == this.timer) {
				TimerTask task = new TimerTask() {
					private final ItemScreen screen = ItemScreen.this;

					public final void run() {
						if (ItemScreen.getItems(this.screen) != null && ItemScreen.getItems(this.screen).size() > 0) {
							ItemScreen.setSelected(this.screen, ItemScreen.getSelected(this.screen) < ItemScreen.getItems(this.screen).size() - 1 ? ItemScreen.getSelected(this.screen) + 1 : 0);
						}

						this.screen.refresh();
					}
				};
				this.timer = new java.util.Timer();
				this.timer.schedule(task, (long) this.intervalMillis, (long) this.intervalMillis);
			}

		}
	}

	/**
	 * Affects only timers scheduled after this call; a running timer keeps its period.
	 */
	public final void setIntervalSeconds(int seconds) {
		this.intervalMillis = seconds * 1000;
	}

	/**
	 * Static accessors through which the timer tasks read and change the list and the selection.
	 */
	public final static java.util.Vector getItems(ItemScreen screen) {
		return screen.items;
	}

	public final static int setSelected(ItemScreen screen, int value) {
		return screen.selected = value;
	}

	public final static int getSelected(ItemScreen screen) {
		return screen.selected;
	}
}
