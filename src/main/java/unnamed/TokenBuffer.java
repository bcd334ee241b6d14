/*
 * Holds a name with an index, start, end and line number, plus an optional value; the shorter
 * constructors zero the numbers and leave value null.
 */
package unnamed;

public final class TokenBuffer
{

    public String name;

    public int index;

    public int start;

    public int end;

    public int line;

    /**
     * None of the constructors sets entityTable.
     */
    public BrowserController entityTable;

    public String value;

    public TokenBuffer(String s, int i, int j, int k, int l)
    {
        name = s;
        index = i;
        start = j;
        end = k;
        line = l;
    }

    public TokenBuffer(String s)
    {
		this(s,0,0,0,0);
    }

    public TokenBuffer(String s, String s1)
    {
        this(s);
        value = s1;
    }
}
