/*
 * Axis-aligned rectangle with point, corner, overlap, clip and bounding-box tests. Point tests
 * include all four edges. Overlap tests are strict, so rectangles that only touch do not overlap.
 * intersect writes its clip into a caller-supplied Rect, while union returns a new Rect and
 * expandTo grows this one in place.
 */
package unnamed;

public final class Rect {
	public int h;
	public int w;
	public int x;
	public int y;

	public Rect() {
	}

	public Rect(int x, int y, int w, int h) {
		this.h = h;
		this.w = w;
		this.x = x;
		this.y = y;
	}

	public final void set(int x, int y, int w, int h) {
		this.h = h;
		this.w = w;
		this.x = x;
		this.y = y;
	}

	/**
	 * Inclusive on every edge: with rx = 0 and rw = 10, px = 10 is inside.
	 */
	public static final boolean intersects(int px, int py, int rx, int ry, int rw, int rh) {
		if (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh) {
			return true;
		}
		return false;
	}

	public final boolean contains(int px, int py) {
		if (px >= x && px <= x + w && py >= y && py <= y + h) {
			return true;
		}
		return false;
	}

	/**
	 * True only on a corner: x must equal the left or right edge and y the top or bottom. (0,0)
	 * against (0,0,10,10) is true; (5,0) is false.
	 */
	public static final boolean touchesEdge(int px, int py, int rx, int ry, int rw, int rh) {
		if ((px != rx && px != rx + rw) || (py != ry && py != ry + rh)) {
			return false;
		}
		return true;
	}

	public static final boolean overlapsRect(int ax, int ay, int aw, int ah,
											int bx, int by, int bw, int bh) {
		if (bx < ax + aw && ax < bx + bw && by < ay + ah && ay < by + bh) {
			return true;
		}
		return false;
	}

	/**
	 * For this = (0,0,10,10) and (5,5,10,10), result becomes (5,5,5,5) and true is returned.
	 * Without overlap, result w and h are zeroed and x and y are left as they were.
	 */
	public final boolean intersect(int px, int py, int pw, int ph, Rect result) {
		if (px < x + w && x < px + pw && py < y + h && y < py + ph) {
			if (x > px) {
				result.x = x;
			} else {
				result.x = px;
			}
			if (x + w > px + pw) {
				result.w = px + pw - result.x;
			} else {
				result.w = x + w - result.x;
			}
			if (y > py) {
				result.y = y;
			} else {
				result.y = py;
			}
			if (y + h > py + ph) {
				result.h = py + ph - result.y;
			} else {
				result.h = y + h - result.y;
			}
			if (result.h == 0 || result.w == 0) {
				return false;
			}
			return true;
		}
		result.w = 0;
		result.h = 0;
		return false;
	}

	/**
	 * Neither rectangle is changed; the bounding box is returned as a new Rect.
	 */
	public final Rect union(Rect other) {
		Rect retVal = new Rect();
		retVal.x = Math.min(other.x, x);
		retVal.y = Math.min(other.y, y);
		retVal.w = Math.max(x + w, other.x + other.w) - retVal.x;
		retVal.h = Math.max(y + h, other.y + other.h) - retVal.y;
		return retVal;
	}

	public final void expandTo(int nx, int ny, int nw, int nh) {
		int newX = Math.min(x, nx);
		int newY = Math.min(y, ny);
		// Width and height are computed from the old x and y before those are overwritten;
		// reversing the order would give the wrong size.
		w = Math.max(x + w, nx + nw) - newX;
		h = Math.max(y + h, ny + nh) - newY;
		x = newX;
		y = newY;
	}

	public final void clear() {
		x = 0;
		y = 0;
		w = 0;
		h = 0;
	}
}
