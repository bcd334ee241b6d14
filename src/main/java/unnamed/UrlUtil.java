/*
 * Static URL helpers: resolving a link against the page it came from, trimming a URL to its
 * directory, and testing for an https scheme. resolveUrl and stripQuery share one directory rule:
 * the last slash before any query ends the directory, unless that slash belongs to the scheme's
 * double slash or already ends the string.
 */
package unnamed;

public final class UrlUtil implements Theme {
    /**
     * Three-letter English abbreviations; day index 0 is Sunday, month index 0 is January.
     */
    private static final String[] dayStrings;
    private static final String[] monthStrings;

    static {
        dayStrings = new String[]{
                "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
        };
        monthStrings = new String[]{
                "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
        };
    }

    public static final String resolveUrl(String givenUrl, String referrer) {

        if (givenUrl == null || givenUrl.length() == 0) {
            return null;
        }

        String resolvedUrl = givenUrl;

        if (!givenUrl.startsWith("http://") && !givenUrl.startsWith("https://")) {
            if (givenUrl.startsWith("//")) {
                resolvedUrl = "http:" + givenUrl;
            } else if (referrer != null && referrer.length() != 0) {
                String base = referrer;
                // The query is located first so slashes inside it are not taken as path
                // separators.
                int queryIndex = referrer.indexOf('?');

                if (queryIndex == -1) {
                    queryIndex = base.length();
                }

                int lastSlash = base.lastIndexOf('/', queryIndex);
                boolean doubleSlash = lastSlash > 0 && base.charAt(lastSlash - 1) == '/';
                int baseLength = base.length();

                if (lastSlash != baseLength - 1 && !doubleSlash) {
                    baseLength = lastSlash + 1;
                    base = base.substring(0, baseLength);
                }
                // hostEnd is the first slash after the host; -1 means the base has no path, so an
                // absolute link is simply appended to it.
                int hostEnd = base.indexOf(47, base.indexOf(':') + 3);

                if (givenUrl.charAt(0) == '/') {
                    if (hostEnd == -1) {
                        resolvedUrl = base + givenUrl;
                    } else {
                        String host = base.substring(0, hostEnd);
                        resolvedUrl = host + givenUrl;
                    }
                } else {
                    if (base.charAt(baseLength - 1) == '/') {
                        base = base.substring(0, --baseLength);
                    }

                    if (hostEnd == -1) {
                        hostEnd = baseLength;
                    }

                    // Skip leading "../" and "./" segments, going up one level for each "../"
                    int skipped = 0;
                    int slash;
                    while (skipped < givenUrl.length() && givenUrl.charAt(skipped) == '.') {
                        if (skipped + 1 < givenUrl.length() && givenUrl.charAt(skipped + 1) == '.') {
                            skipped += 3;
                            slash = base.lastIndexOf('/');

                            if (slash == -1) {
                                slash = base.lastIndexOf('\\');
                            }
                            if (slash >= hostEnd) {
                                base = base.substring(0, slash);
                            }
                        } else {
                            skipped += 2;
                        }
                    }

                    resolvedUrl = base + '/' + givenUrl.substring(Math.min(skipped, givenUrl.length()));
                }
            }
        }

        return resolvedUrl;
    }

    public static final String stripQuery(String url) {

        // Cut the URL after its last slash before any query string
        int indexOfParam = url.indexOf('?');

        if (indexOfParam == -1) {
            indexOfParam = url.length() - 1;
        }

        int indexOfSlash = url.lastIndexOf('/', indexOfParam);

        boolean powered = indexOfSlash > 0 && url.charAt(indexOfSlash - 1) == '/';

        if (indexOfSlash != url.length() - 1 && !powered) {
            url = url.substring(0, indexOfSlash + 1);
        }

        return url;
    }

    public static final boolean isHttps(String url) {
        boolean isHttps = false;

        if (url != null) {
            // lowercase the url
            url = url.toLowerCase();
            // Check for https;
            if (url.startsWith("http://")) {
                isHttps = false;
            } else if (url.startsWith("https://")) {
                isHttps = true;
            }
        }
        return isHttps;
    }
}
