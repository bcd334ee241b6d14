/*
 * Holds a form's target url and label, read from tag attributes, and collects its fields in two
 * vectors. addParam and addExtraParam fill them while the form is built, and hasParam checks both.
 * buildQuery turns only the params vector into a query string joined with '&'.
 */
package unnamed;

import java.util.Vector;

/* Class to store a form
 *
 */

public final class FormTag
{
    public int mode;
    public String url;
    public String label;
    // Fields whose values make up the query
    private Vector params;
    private Vector extraParams;

    /**
     * Both vectors start small and grow by the same step; params holds 4 fields, then 8, then 12.
     */
    public FormTag(Attributes attributes)
    {
        this.mode = 0;
        this.url = attributes.stringByKey(11369);
        this.label = attributes.stringByKey(12026);
        this.params = new Vector(4, 4);
        this.extraParams = new Vector(2, 2);
    }

    /**
     * Fields whose appendDebug writes nothing are skipped. Example: three fields producing "a=1",
     * "" and "b=2" yield "a=1&b=2"; an empty params vector yields "".
     */
    public final String buildQuery()
    {
        StringBuffer buffer = new StringBuffer(256);
        StringBuffer buffer1 = new StringBuffer(128);
        if (this.params.size() > 0)
        {
            // The first value is appended without a leading separator
            ((Item2) this.params.elementAt(0)).appendDebug(buffer1);
            if (buffer1.length() > 0)
            {
                buffer.append(buffer1);
            }
            for (int i = 1; i < this.params.size(); ++i)
            {
                buffer1.setLength(0);
                ((Item2) this.params.elementAt(i)).appendDebug(buffer1);
                if (buffer1.length() > 0)
                {
                    // Checking buffer rather than the index keeps a leading '&' out when every
                    // earlier field wrote nothing.
                    if (buffer.length() > 0)
                    {
                        buffer.append('&');
                    }
                    buffer.append(buffer1);
                }
            }
        }
        return buffer.toString();

    }

    /**
     * A null field is refused with false; the same field can be appended more than once.
     */
    public final boolean addParam(Item2 field)
    {
        if (field != null)
        {
            this.params.addElement(field);
            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean addExtraParam(Item2 field)
    {
        if (this.extraParams != null)
        {
            this.extraParams.addElement(field);
            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean hasParam(Item2 field)
    {
        return this.params.contains(field) || this.extraParams.contains(field);
    }
}
