package unnamed;

import java.util.Vector;

public final class VectorUtil {
	/**
	 * Swaps two members of a vector.
	 */
	public static final void swap(final Vector vector, final int i, final int j) {
		// Throws if either index is out of range; equal indices leave the vector unchanged.
		final Object o = vector.elementAt(i);
		vector.setElementAt(vector.elementAt(j), i);
		vector.setElementAt(o, j);
	}
}
