/*
 * Parses one cookie header of the form name=value followed by optional ';' attributes, and keeps
 * the shared PageLoader.cookies map in step with it. Only max-age is read: a positive lifetime
 * stores the cookie with an absolute expiry, while a zero, negative, unparsable or value-less one
 * removes any stored cookie of that name. A header with no max-age stores the cookie with expiry
 * -1. serialize flattens a cookie into one string.
 */
package unnamed;

public final class Cookie {

    public static boolean enabled = false;
    public long expiryTime = 0L;
    public String value = null;
    public String name = null;

    public Cookie() {
    }

    /**
     * The header must contain '=', since the name is cut at the first one; the value runs from
     * there to the first ';' or the end.
     */
    public Cookie(String header) {
        String lower = header.toLowerCase();
        long expiry = -1L;
        int maxAgeIndex = lower.indexOf("max-age");
        this.name = header.substring(0, header.indexOf('=')).trim();
        // a header without attributes has no ';' after the value
        int valueEnd = header.indexOf(';');
        this.value = header
                .substring(header.indexOf('=', 0) + 1, valueEnd == -1 ? header.length() : valueEnd)
                .trim();
        if (maxAgeIndex != -1) {
            boolean shouldRemove = PageLoader.cookies.containsKey(this.name);
            int equalsIndex;
            if ((equalsIndex = lower.indexOf('=', maxAgeIndex)) != -1) {
                int semiIndex;
                if ((semiIndex = lower.indexOf(';', equalsIndex)) == -1) {
                    semiIndex = lower.length();
                }

                long lifetime;
                try {
                    lifetime = Long
                            .parseLong(lower.substring(equalsIndex + 1, semiIndex));
                } catch (NumberFormatException e) {
                    lifetime = 0L;
                }

                if (lifetime > 0L) {
                    // Seconds become an absolute time in milliseconds, e.g. max-age=60 gives the
                    // current time plus 60000.
                    lifetime = lifetime * 1000L + System.currentTimeMillis();
                    PageLoader.cookies.put(this.name, this);
                } else if (shouldRemove) {
                    PageLoader.cookies.remove(this.name);
                }

                this.expiryTime = lifetime;
            } else {
                if (shouldRemove) {
                    PageLoader.cookies.remove(this.name);
                }

                this.expiryTime = 0L;
            }
        } else {
            PageLoader.cookies.put(this.name, this);
            this.expiryTime = expiry;
        }

    }

    /**
     * Joins expiry, value and name in that order, separated by U+001E.
     */
    public final String serialize() {
        StringBuffer buf = new StringBuffer(30);
        buf.append(this.expiryTime);
        buf.append('\u001e');
        buf.append(this.value);
        buf.append('\u001e');
        buf.append(this.name);
        return buf.toString();
    }
}
