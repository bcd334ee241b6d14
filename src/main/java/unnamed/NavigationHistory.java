package unnamed;

import java.util.Vector;

/**
 * Back/forward list of Option entries. In each entry, description holds the URL, text the title,
 * doc the saved view, and value/rank/count/level the scroll x, y, width and height. index is the
 * current entry and lastIndex the last forward entry; -1 means empty.
 */
public final class NavigationHistory implements UiConstants
{
	public static NavigationHistory INSTANCE = new NavigationHistory();

	private Vector entries;
	private int index, lastIndex;
	/**
	 * Set by add(null). While set, going back returns to the current entry itself instead of the
	 * one before it.
	 */
	private boolean nullPending;

	/** Navigation history constructor */
	private NavigationHistory()
	{
		this.entries = new Vector();
		this.index = this.lastIndex = -1;
		this.nullPending = false;
	}

	/** Discard any forward navigation data */
	public final void truncateForward()
	{
		// Nothing lies past the current entry. With index -1 the entries are left as they are.
		if (entries.size() <= index + 1) return;

		if (index > -1)
		{
			entries.setSize(index + 1);
			lastIndex = index;
		}


	}

	/** Checks to see if a previous entry exists */
	public final boolean canGoBack()
	{
		// At index 0, going back is possible only after add(null), and it targets entry 0 again.
		return (index > 0 || (index == 0 && nullPending));
	}

	/** Checks to see if the next entry exists */
	public final boolean canGoForward()
	{
		return (index < lastIndex);
	}

	/** @return the previous Option object or null if none exists */
	public final Option getPrevious()
	{
		Option entry = null;

		// A pending null targets the current index, not index - 1.
		if (canGoBack())
			entry = getEntry(!nullPending ? index - 1 : index);

		return entry;
	}

	/** @return the next Option object or null if none exists */
	public final Option getNext()
	{
		Option entry = null;

		if (canGoForward())
			entry = getEntry(index + 1);

		return entry;
	}

	/** @return the url of the previous entry or null
	 *  if no such entry exists. */
	public final String getPreviousUrl()
	{
		Option o = getPrevious();

		return (o == null) ? null : o.description;
	}

	/** @return the url of the next entry or null
	 *  if no such entry exists. */
	public final String getNextUrl()
	{
		Option o = getNext();

		return (o == null) ? null : o.description;
	}

	/** @return the url of current entry or null
	 *  if no such entry exists. */
	public final String getCurrentUrl()
	{
		Option o = getCurrentEntry();

		return (o == null) ? null : o.description;
	}

	/** Add an entry to navigation history.
	 *  If the new url mactches the current one,
	 *  then just update title and State if needed.
	 *  Passing null dosedn't add an entry but enables
	 *  advancing to the next anchored entry when present. */
	public final void add(String url, String title, ReaderView state)
	{
		// special case for anchored urls
		if (url == null)
		{
			nullPending = true;
			return;
		}

		nullPending = false;

		if (matchesCurrent(url))
		{
			setCurrentState(state);
		}
		else
		{
			// Adding always discards forward entries: setSize trims everything past the new index.
			++index;
			lastIndex = index;
			entries.setSize(index + 1);

			Option newOption = new Option(url, title);
			newOption.doc = state;

			entries.setElementAt(newOption, index);
		}
	}

	/** Sets current scroll position */
	public final void setScroll(String url, int x, int y, int width, int height)
	{
		// Scroll updates are ignored while a null add is pending, so the entry keeps its stored
		// position.
		if (url == null || nullPending)
			return;

		if (matchesCurrent(url))
		{
			Option entry = getEntry(this.index);
			entry.value = x;
			entry.rank = y;
			entry.count = width;
			entry.level = height;
		}
	}

	/** @return true if the current entry matches the passed-in Url. */
	private boolean matchesCurrent(String url)
	{
		boolean match = false;
		// Compares against the current entry's title (text), not its description.
		String current = getCurrentTitle();

		if (current != null)
			match = (current.compareTo(url) == (int)0);

		return match;
	}

	/** @return the title of the previous entry or null
	 *  if no such entry exists. */
	public final String getPreviousTitle()
	{
		Option o = getPrevious();

		return (o == null) ? null : o.text;
	}

	/** @return the title of the next entry or null
	 *  if no such entry exists. */
	public final String getNextTitle()
	{
		Option o = getNext();

		return (o == null) ? null : o.text;
	}

	/** @return the title of the current entry or null
	 *  if no such entry exists. */
	public final String getCurrentTitle()
	{
		Option o = getCurrentEntry();

		return (o == null) ? null : o.text;
	}

	/** Goes back one entry in the navigation history */
	public final void goBack()
	{
		if (canGoBack())
		{
			// With a pending null the index stays and only the flag is cleared.
			if (!nullPending) --index;
			nullPending = false;
		}
	}

	/** Goes forward one entry in the nagivation history */
	public final void goForward()
	{
		if (canGoForward())
		{
			++index;
			nullPending = false;
		}
	}

	/** Save current state */
	public final void setCurrentState(ReaderView state)
	{
		Option e = getCurrentEntry();
		if (e != null)
			e.doc = state;
		// Every state save also prunes the saved states held by other entries.
		releaseStates(false);
	}

	/** Releases saved States
	 *  if number of referenced States is
	 *  bigger than 2 making an exception
	 *  for the current one. */
	public final void releaseStates(boolean all)
	{
		// Keeps at most two saved states, releasing the oldest non-current entries first. With
		// states at 0..4 and index 4, entries 0, 1 and 2 are released and 3 and 4 remain.
		int size = entries.size();
		int numRefs = 0;
		int overflow = 0;


		// check if counts and overflow limit exceeded
		for (int i = 0; i < size; ++i)
		{
			Option e = getEntry(i);
			if (e != null && e.doc != null)
			{
				if (all) {
					e.doc = null;
				} else {
					++numRefs;
				}
			}
		}

		if (all)
			return;

		// discard all but current and recent references
		for (int i = 0; i < size; ++i)
		{
			// discard doc if not current
			// and maximum allowed references exceeded
			// (count recent only when exceeding max)
			boolean didRelease = false;
			boolean isCurrent = (i == index);
			if (!isCurrent && numRefs - overflow > 2)
			{
				didRelease = releaseState(i);
			}
			// Only entries that really held a state count toward the release total.
			if (didRelease) ++overflow;
		}
	}

	/** Release state of the entry at the given index if present.
	 *  @return true if state content was discarded */
	public final boolean releaseState(int index)
	{
		boolean content = false;

		Option e = getEntry(index);
		if (e != null)
		{
			content = (e.doc != null);
			e.doc = null;
		}

		return content;
	}

	/** Get an Option entry from the entries vector at given index
	 *  @return an entry or null if none exists */
	private Option getEntry(int index)
	{
		Option entry = null;

		// Out-of-range indexes, including -1, give null.
		if (index >= 0 && index < entries.size())
			entry = (Option) entries.elementAt(index);

		return entry;
	}

	/** Get the current entry */
	private Option getCurrentEntry()
	{
		return (index > -1) ? getEntry(index) : null;
	}

	/** @return the previous saved State or null if none exists. */
	public final ReaderView getPreviousState()
	{
		Option o = getPrevious();

		return (o == null) ? null : o.doc;
	}

	/** @return the next saved State or null if none exists. */
	public final ReaderView getNextState()
	{
		Option o = getNext();

		return (o == null) ? null : o.doc;
	}

	/** @return the current x scroll value. */
	public final int getCurrentScrollX()
	{
		Option o = getCurrentEntry();
		return (o == null) ? -1 : o.value;
	}

	/** @return the current y scroll value. */
	public final int getCurrentScrollY()
	{
		Option o = getCurrentEntry();
		return (o == null) ? -1 : o.rank;
	}

	/** @return the stored document height. */
	public final int getCurrentHeight()
	{
		Option o = getCurrentEntry();
		return (o == null) ? 0 : o.level;
	}

	/** @return the stored document width. */
	public final int getCurrentWidth()
	{
		Option o = getCurrentEntry();
		return (o == null) ? 0 : o.count;
	}
}
