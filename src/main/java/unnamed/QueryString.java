/*
 * Collects form widgets as parameters and joins what they write into an ampersand-separated query
 * string, with action and target read from the given TextIndex when it is built. Only the primary
 * list feeds toQueryString; hasParam checks both lists.
 */
package unnamed;

import java.util.Vector;

public final class QueryString
{
    public int index;
    public String action;
    public String target;

    private Vector params, secondaryParams;

    public QueryString(TextIndex anIni)
    {
        index = 0;
        action = anIni.getStringByKey(11369);
        target = anIni.getStringByKey(12026);
        params = new Vector(4, 4);
        secondaryParams = new Vector(2, 2);
    }

    public final String toQueryString()
    {
        final StringBuffer buf = new StringBuffer(256);
        final StringBuffer pairs = new StringBuffer(128);
        // Each widget writes into the reused pairs buffer, and output that stays empty is skipped,
        // so no empty or doubled '&' appears: outputs a=1, nothing, b=2 give a=1&b=2.
        if (params.size() > 0) {
            ((Widget)params.elementAt(0)).appendTo(pairs);
            if (pairs.length() > 0) buf.append(pairs);
            for (int i = 1; i < params.size(); i++) {
                pairs.setLength(0);
                ((Widget)params.elementAt(i)).appendTo(pairs);
                if (pairs.length() > 0) {
                    if (buf.length() > 0) buf.append('&');
                    buf.append(pairs);
                }
            }
        }
        return buf.toString();
    }

    public final boolean addParam(Widget aWidget)
    {
        // A null widget is not added, and false tells the caller so.
        if (aWidget != null) {
            params.addElement(aWidget);
            return true;
        }
        return false;
    }

    public final boolean addSecondaryParam(Widget aWidget)
    {
        if (secondaryParams != null) {
            secondaryParams.addElement(aWidget);
            return true;
        }
        return false;
    }

    public final boolean hasParam(Widget aWidget)
    {
        return params.contains(aWidget) || secondaryParams.contains(aWidget);
    }
}
