/*
 * Plain record of one entry's index, count, flags, text and link fields and level; selected starts
 * false.
 */
package unnamed;

public final class EntryInfo {
	public int index;
	public int count;
	public boolean enabled;
	public String name;
	public String title;
	public String url;
	public String path;
	public String description;
	public int level;
	public boolean hidden;
	public boolean selected = false;
}
