/*
 * Groups five shared vectors and a count; each vector starts null until assigned.
 */
package unnamed;

import java.util.Vector;

public final class ListHolder {
	public Vector headers = null;
	public Vector cookies = null;
	public Vector history = null;
	public Vector bookmarks = null;
	public Vector queue = null;
	public int count = 0;

	public ListHolder() {
	}
}
