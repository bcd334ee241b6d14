/*
 * String helpers for http URLs: resolving a link against the page URL, cutting a URL back to its
 * directory, and testing for an https scheme. Resolution works purely on slashes, colons and dots,
 * without parsing the URL into parts.
 */
package unnamed;

public final class UrlUtil2 implements UiConstants {
   static {
      String[] dayNames = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
      String[] monthNames = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
   }

   public static final String resolveUrl(String url, String baseUrl) {
      boolean doubleSlash = false;
      String result;
      if(url != null && url.length() != 0) {
         if(!url.startsWith("http://") && !url.startsWith("https://")) {
            if(url.startsWith("//")) {
               result = new StringBuffer().append("http:").append(url).toString();
            } else if(baseUrl != null && baseUrl.length() != 0) {
               String base = baseUrl;
               int queryStart;
               if((queryStart = base.indexOf(63)) == -1) {
                  queryStart = base.length();
               }

               int lastSlash;
               // A last slash preceded by another slash belongs to the scheme's double slash. A
               // base holding only scheme and host is therefore kept whole instead of being cut.
               if((lastSlash = base.lastIndexOf(47, queryStart)) > 0 && base.charAt(lastSlash - 1) == 47) {
                  doubleSlash = true;
               }

               int baseLength = base.length();
               if(lastSlash != baseLength - 1 && !doubleSlash) {
                  base = base.substring(0, lastSlash + 1);
                  baseLength = lastSlash + 1;
               }

               // pathStart is the first slash after the scheme's colon and two slashes, or -1 when
               // the base has no path.
               int pathStart = base.indexOf(47, base.indexOf(58) + 3);
               if(url.charAt(0) != 47) {
                  if(base.charAt(baseLength - 1) == 47) {
                     base = base.substring(0, --baseLength);
                  }

                  if(pathStart == -1) {
                     pathStart = baseLength;
                  }

                  int skip = 0;

                  // each leading "../" removes one path segment of the base, "./" is skipped
                  while(skip < url.length() && url.charAt(skip) == 46) {
                     if(skip + 1 < url.length() && url.charAt(skip + 1) == 46) {
                        skip += 3;
                        int parentSlash;
                        if((parentSlash = base.lastIndexOf(47)) == -1) {
                           // Backslash serves as the separator when no slash is left.
                           parentSlash = base.lastIndexOf(92);
                        }

                        // A parent step removes a segment only when its slash is at or after
                        // pathStart, so resolution never climbs past the host. Example: base path
                        // /x/y/p.html?q=1 with link ../i.png trims to /x/y, steps up to /x and
                        // gives /x/i.png.
                        if(parentSlash >= pathStart) {
                           base = base.substring(0, parentSlash);
                        }
                     } else {
                        skip += 2;
                     }
                  }

                  String prefix = new StringBuffer().append(base).append('/').toString();
                  return new StringBuffer().append(prefix).append(url.substring(Math.min(skip, url.length()))).toString();
               } else {
                  // A link starting with '/' replaces the whole path, keeping only scheme and
                  // host.
                  if(pathStart == -1) {
                     result = new StringBuffer().append(base).append(url).toString();
                  } else {
                     String host = base.substring(0, pathStart);
                     result = new StringBuffer().append(host).append(url).toString();
                  }

                  return result;
               }
            } else {
               result = url;
            }
         } else {
            result = url;
         }
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Cuts the URL after the last slash before any query, so path /d/p.html becomes /d/. A URL
    * ending in a slash, or whose last slash follows another slash, comes back whole. url must not
    * be null.
    */
   public static final String getBaseUrl(String url) {
      int queryStart;
      if((queryStart = url.indexOf(63)) == -1) {
         queryStart = url.length() - 1;
      }

      boolean doubleSlash = false;
      int lastSlash;
      if((lastSlash = url.lastIndexOf(47, queryStart)) > 0 && url.charAt(lastSlash - 1) == 47) {
         doubleSlash = true;
      }

      if(lastSlash != url.length() - 1 && !doubleSlash) {
         url = url.substring(0, lastSlash + 1);
      }

      return url;
   }

   /**
    * Case-insensitive https check; null counts as not secure.
    */
   public static final boolean isSecureUrl(String url) {
      if(url != null) {
         String lower = url.toLowerCase();
         if(lower.startsWith("http://")) {
            return false;
         } else {
            return lower.startsWith("https://");
         }
      } else {
         return false;
      }
   }
}
