package unnamed;

/**
 * One wrapped line of a Section: the first and last character index and the line's x and y.
 */
public final class LineSpan
{
	public int start;
	public int end;
	public int x;
	public int y;

	public LineSpan(int start, int end, int x, int y) {
		this.set(start, end, x, y);
	}

	public final void set(int start, int end, int x, int y) {
		this.start = start;
		this.end = end;
		this.x = x;
		this.y = y;
	}
}
