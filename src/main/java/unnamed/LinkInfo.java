/*
 * A plain holder for one link: its text offsets, text and attribute strings, kind and status
 * flags; only isBroken has an explicit initial value.
 */
package unnamed;

public final class LinkInfo
{
	public int startOffset;
	public int endOffset;
	public boolean isVisited;

	public String linkText;
	public String linkTarget;
	public String linkTitle;
	public String linkRel;
	public String linkClass;

	public int linkKind;

	public boolean isExternal;
	public boolean isBroken = false;
}
