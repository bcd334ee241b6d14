/*
 * Swaps two Vector elements in place; equal indexes change nothing.
 */
package unnamed;

import java.util.Vector;

public final class VectorUtils{


    public static final void swap(Vector v, int i, int j){
        
        Object tmp = v.elementAt(i);
        v.setElementAt(v.elementAt(j), i);
        v.setElementAt(tmp, j);
    }
}
