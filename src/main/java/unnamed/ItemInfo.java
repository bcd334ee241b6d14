/*
 * Holds a named item's index, start and end offsets, flags and its document name or PageResponse;
 * the shorter constructors set the numbers to 0.
 */
package unnamed;

public final class ItemInfo {
	public PageResponse doc;

	public String docName;

	public int endOffset;

	public int flags;

	public int index;

	public String name;

	public int startOffset;

	public ItemInfo(String name) {
		this(name, 0, 0, 0, 0);
	}

	public ItemInfo(String name, int index, int startOffset,
			int endOffset, int flags) {
		this.name = name;
		this.index = index;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.flags = flags;
	}


	public ItemInfo(String name, String docName) {
		this(name);
		this.docName = docName;
	}

	/**
	 * Fields are joined with ';', but "doc=" follows flags directly, e.g. "a;1;0;5;2doc=null".
	 */
	public final String toString() {
		return new StringBuffer().append(this.name).append(";")
				.append(this.index).append(";").append(
						this.startOffset).append(";").append(
						this.endOffset).append(";").append(
						this.flags).append("doc=").append(
						this.doc).toString();
	}
}
