/*
 * Splits a list of item strings into fixed-size pages for an OptionList, tracking the page that
 * holds position. getPage derives pageStart from position and returns a copy of that page; goNext
 * and goPrevious first write the page's checkbox states back through saveSelection, then move
 * pageStart with wrap-around. pageStart starts at 0 and is derived from position only in getPage,
 * so callers get a page before using the other methods.
 */
package unnamed;

public final class Paginator {
	public int pageStart = 0;
	private int position = 0;
	private String[] items = null;
	private int pageSize = 10;
	
	public Paginator(final int position, final String[] items, final int pageSize) {
		this.items = items;
		this.pageSize = pageSize;
		this.position = position;
	}
	
	public final String[] getPage() {
		// Rounds position down to a page boundary: position 23 with size 10 gives 20.
		this.pageStart = this.pageSize * (this.position / this.pageSize);
		if (this.pageStart + this.pageSize < this.items.length) {
			return this.copySlice(this.pageStart, this.pageSize);
		}
		// The last page is shorter: 25 items from start 20 give 5.
		return this.copySlice(this.pageStart, this.items.length - this.pageStart);
	}
	
	private String[] copySlice(final int start, final int length) {
		final String[] array = new String[length];
		System.arraycopy(this.items, start, array, 0, length);
		return array;
	}
	
	public final boolean isPaged() {
		// True only when the items need more than one page; canPage below gives the same answer.
		if (this.items.length <= this.pageSize) {
			return false;
		}
		return true;
	}
	
	public final void goNext(final OptionList selectList, final boolean[] selection) {
		this.saveSelection(selectList, selection);
		// Past the end wraps to the first page: 25 items, size 10, start 20 moves to 30 and back
		// to 0.
		this.position = (this.pageStart += this.pageSize);
		if (this.pageStart >= this.items.length) {
			this.position = (this.pageStart = 0);
		}
	}
	
	public final boolean canPage() {
		if (this.items.length <= this.pageSize) {
			return false;
		}
		return true;
	}
	
	public final void goPrevious(final OptionList selectList, final boolean[] selection) {
		this.saveSelection(selectList, selection);
		this.position = (this.pageStart -= this.pageSize);
		if (this.pageStart < 0) {
			// Before the start wraps to the last page: 25 items give 24 - 24 % 10 = 20.
			this.position = (this.pageStart = (this.items.length - 1) - (this.items.length - 1) % this.pageSize);
		}
	}
	
	public final boolean[] getPageSelection(final OptionList selectList) {
		// Copies this page's slice of the list-wide checked states, as long as getPage's slice.
		final boolean[] checkedStates = selectList.getCheckedStates();
		int pageSize;
		if (this.pageStart + this.pageSize > this.items.length) {
			pageSize = this.items.length - this.pageStart;
		} else {
			pageSize = this.pageSize;
		}
		final boolean[] selection = new boolean[pageSize];
		System.arraycopy(checkedStates, this.pageStart, selection, 0, pageSize);
		return selection;
	}
	
	/**
	 * selection[i] is written to list index pageStart + i, then position advances by the index of
	 * the first checked entry. goNext and goPrevious overwrite position right after, so that
	 * advance lasts only when this is called alone.
	 */
	public final void saveSelection(final OptionList selectList, final boolean[] selection) {
		final int length = selection.length;
		final int pageStart = this.pageStart;
		for (int i = 0; i < length; ++i) {
			selectList.setChecked(i + pageStart, selection[i]);
		}
		for (int j = 0; j < length; ++j) {
			if (selection[j]) {
				this.position += j;
				break;
			}
		}
	}
	
	public final int getPageLength() {
		// 25 items from start 20 give 5; a full page gives pageSize.
		if (this.pageStart + this.pageSize > this.items.length - 1) {
			return this.items.length - this.pageStart;
		}
		return this.pageSize;
	}
}
