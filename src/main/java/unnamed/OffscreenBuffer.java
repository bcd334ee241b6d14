/*
 * Plain rectangle of x, y, width and height with geometry helpers: point tests, intersection
 * written into a caller-supplied result, union into a new rectangle, and growth in place. The
 * point tests count the right and bottom edges as inside, while the intersection tests exclude
 * rectangles that only touch.
 */
package unnamed;

public final class OffscreenBuffer
{

    public int height;
    public int width;
    public int x;
    public int y;

    public OffscreenBuffer()
    {
    }

    public OffscreenBuffer(int x, int y, int width, int height)
    {
        this.height = height;
        this.width = width;
        this.x = x;
        this.y = y;
    }

    /**
     * Edges count as inside: for x 0 and width 10, both pointX 0 and pointX 10 pass.
     */
    public static final boolean containsPoint(int pointX, int pointY, int x, int y, int width, int height)
    {
        return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
    }

    public final boolean contains(int pointX, int pointY)
    {
        return pointX >= this.x && pointX <= this.x + this.width && pointY >= this.y && pointY <= this.y + this.height;
    }

    /**
     * Both coordinates must lie on an edge, so only the four corners match; for (0,0,10,10),
     * (10,0) gives true and (5,0) gives false.
     */
    public static final boolean onRectBorder(int pointX, int pointY, int x, int y, int width, int height)
    {
        return (pointX == x || pointX == x + width) && (pointY == y || pointY == y + height);
    }

    /**
     * Comparisons are strict, so rectangles that only share an edge, such as (0,0,10,10) and
     * (10,0,5,5), do not intersect.
     */
    public static final boolean rectsIntersect(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2)
    {
        if (x2 < x1 + width1 && x1 < x2 + width2 && y2 < y1 + height1 && y1 < y2 + height2)
        {
            return true;
        }
        return false;
    }

    /**
     * Writes the overlap into result and returns whether it has area. Example: this (0,0,10,10)
     * and (5,5,10,10) give result (5,5,5,5) and true. Without overlap, result gets zero width and
     * height but keeps its old x and y.
     */
    public final boolean intersect(int x, int y, int width, int height, OffscreenBuffer result)
    {
        if (x < this.x + this.width && this.x < x + width && y < this.y + this.height && this.y < y + height)
        {
            if (this.x > x)
            {
                result.x = this.x;
            }
            else
            {
                result.x = x;
            }

            // Width is measured from result.x to the nearer right edge, so result.x has to be set
            // before this step.
            if (this.x + this.width > x + width)
            {
                result.width = x + width - result.x;
            }
            else
            {
                result.width = this.x + this.width - result.x;
            }

            if (this.y > y)
            {
                result.y = this.y;
            }
            else
            {
                result.y = y;
            }

            if (this.y + this.height > y + height)
            {
                result.height = y + height - result.y;
            }
            else
            {
                result.height = this.y + this.height - result.y;
            }

            if (result.height != 0 && result.width != 0)
            {
                return true;
            }
            else
            {
                return false;
            }

        }
        else
        {
            result.width = 0;
            result.height = 0;
            return false;
        }
    }

    /**
     * Smallest rectangle holding both; (0,0,10,10) and (20,5,5,5) give (0,0,25,10).
     */
    public final OffscreenBuffer union(OffscreenBuffer other)
    {
        OffscreenBuffer result;
        (result = new OffscreenBuffer()).x = Math.min(other.x, this.x);
        result.y = Math.min(other.y, this.y);
        result.width = Math.max(this.x + this.width, other.x + other.width) - result.x;
        result.height = Math.max(this.y + this.height, other.y + other.height) - result.y;
        return result;
    }

    public final void include(int x, int y, int width, int height)
    {
        // The extents are computed before x and y change, because both max terms read the old
        // origin.
        int minX = Math.min(this.x, x);
        int minY = Math.min(this.y, y);
        this.width = Math.max(this.x + this.width, x + width) - minX;
        this.height = Math.max(this.y + this.height, y + height) - minY;
        this.x = minX;
        this.y = minY;
    }

    public final void clear()
    {
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
    }
}
