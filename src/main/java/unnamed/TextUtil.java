package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Static string and URL helpers shared by the whole browser.
 * The digit table is local to the static block and used nowhere.
 */
public final class TextUtil {
    static {
        // char table of HEX digit chars
        char[] hexDigits = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E'
        };
    }

    // encode some unsafe characters for URL HTTP reference
    public static final String encodeUrl(String s) {
        if (s == null)
            return null;
        int n = s.length();
        StringBuffer sb = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            switch (s.charAt(i)) {
                case ' ':
                    sb.append("%20");
                    break;
                case ';':
                    // A ';' closing "&amp" stays literal so the entity survives; "i > 3" needs the
                    // four chars before it.
                    if (i > 3 && s.startsWith("&amp", i - 4)) {
                        sb.append(s.charAt(i));
                    } else
                        sb.append("%3B");
                    break;
                case '{':
                    sb.append("%7B");
                    break;
                case '}':
                    sb.append("%7D");
                    break;
                case '|':
                    sb.append("%7C");
                    break;
                case '^':
                    sb.append("%5E");
                    break;

                // Line breaks are dropped rather than encoded.
                case '\r':
                case '\n':
                    break;
                default:
                    sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }


    /**
     * Replace all occurrences of string "find" in the string pointed by "src" with the string
     * "replace".
     * 
     */
    public static final String replaceAll(String src, String find, String replace) {
        String tempStr0, tempStr1;
        int pos = 0;
        // An empty find would match at the same spot forever when replace is empty as well.
        while ((pos = src.indexOf(find, pos)) != -1) {
            tempStr0 = src.substring(0, pos);
            tempStr1 = src.substring(pos + find.length());
            src = tempStr0.concat(replace + tempStr1);
            // continue searching after the inserted replacement
            pos = src.length() - tempStr1.length();
        }
        return src;
    }

    /**
     * Parses a decimal int; null or a value that is not a number gives the default.
     */
    public static final int parseInt(String s, int defaultValue) {
        if (s == null)
            return defaultValue;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Splits s at every separator. Empty pieces are kept, so "a,,b," gives "a", "", "b" and "".
     */
    public static final String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(separator, start)) != -1) {
            parts.addElement(s.substring(start, pos));
            start = pos + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Reads "key=value" pairs that stand between separators into a table. Keys and values are
     * trimmed, a value runs to the next separator and may hold further '=', and pieces without a
     * key or without '=' are skipped. Null gives an empty table.
     */
    public static final Hashtable parsePairs(String s, char separator, char equals) {
        Hashtable table = new Hashtable();
        if (s == null)
            return table;
        String[] pairs = split(s, separator);
        for (int i = 0; i < pairs.length; i++) {
            int pos = pairs[i].indexOf(equals);
            if (pos > 0) {
                String key = pairs[i].substring(0, pos).trim();
                if (key.length() > 0)
                    table.put(key, pairs[i].substring(pos + 1).trim());
            }
        }
        return table;
    }

    /**
     * Resolves url against baseUrl (note the order); UrlUtil.resolveUrl does the work.
     */
    public static final String resolveUrl(String baseUrl, String url) {
        // A url that names its own scheme (tel:, mailto:, file:) is already absolute: the canvas
        // tests those prefixes on the resolved link.
        int colon = url == null ? -1 : url.indexOf(':');
        int letters = 0;
        while (letters < colon && Character.isLowerCase(Character.toLowerCase(url.charAt(letters)))) {
            letters++;
        }
        if (colon > 0 && letters == colon) {
            return url;
        }
        return UrlUtil.resolveUrl(url, baseUrl);
    }

    /**
     * Trims the url, puts "http://" in front of one without a scheme and adds the "/" path to a
     * bare host, so "example.com" becomes "http://example.com/".
     */
    public static final String normalizeUrl(String url) {
        if (url == null)
            return null;
        url = url.trim();
        int hostStart = url.indexOf("://");
        if (hostStart == -1) {
            url = "http://" + url;
            hostStart = 7;
        } else {
            hostStart += 3;
        }
        if (url.indexOf('/', hostStart) == -1 && url.indexOf('?', hostStart) == -1)
            url = url + '/';
        return url;
    }

    /**
     * The host part of a url (with a port if it has one), without scheme and path:
     * "http://example.com:8080/a/b" gives "example.com:8080".
     */
    public static final String hostOf(String url) {
        int start = url.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int end = url.indexOf('/', start);
        if (end == -1)
            end = url.indexOf('?', start);
        return end == -1 ? url.substring(start) : url.substring(start, end);
    }

    /**
     * Form encoding of a name or value: letters, digits and "-_.*" stay, a space becomes '+', and
     * every other char is written as %XX for each of its UTF-8 bytes. Null gives null.
     */
    public static final String escape(String s) {
        if (s == null)
            return null;
        String hex = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append(c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                byte[] bytes;
                try {
                    bytes = String.valueOf(c).getBytes("UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    bytes = String.valueOf(c).getBytes();
                }
                for (int j = 0; j < bytes.length; j++) {
                    sb.append('%').append(hex.charAt((bytes[j] >> 4) & 0xF)).append(hex.charAt(bytes[j] & 0xF));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Base64 of "user:password", the value of HTTP basic authentication.
     */
    public static final String encodeCredentials(String s) {
        String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        byte[] data = s.getBytes();
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length)
                n |= (data[i + 1] & 0xFF) << 8;
            if (i + 2 < data.length)
                n |= data[i + 2] & 0xFF;
            sb.append(table.charAt((n >> 18) & 63)).append(table.charAt((n >> 12) & 63));
            sb.append(i + 1 < data.length ? table.charAt((n >> 6) & 63) : '=');
            sb.append(i + 2 < data.length ? table.charAt(n & 63) : '=');
        }
        return sb.toString();
    }

    /**
     * True when s has at least one char that is not whitespace.
     */
    public static final boolean isNonBlank(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!isWhitespace(s.charAt(i)))
                return true;
        }
        return false;
    }

    public static final boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    /**
     * Letters and digits, the chars of an entity name.
     */
    public static final boolean isNameChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    public static final boolean charsEqual(char a, char b, boolean ignoreCase) {
        return a == b || (ignoreCase && Character.toLowerCase(a) == Character.toLowerCase(b));
    }

    /**
     * Cuts s to fit width pixels in font, ending the cut text with "...".
     */
    public static final String truncate(int width, String s, Font font) {
        if (s == null || font.stringWidth(s) <= width)
            return s;
        int end = s.length();
        while (end > 0 && font.stringWidth(s.substring(0, end)) + font.stringWidth("...") > width)
            end--;
        return s.substring(0, end) + "...";
    }

    /**
     * List numbers: 1 is "a", 26 "z", 27 "aa".
     */
    public static final String toLowerLetters(int n) {
        return toUpperLetters(n).toLowerCase();
    }

    public static final String toUpperLetters(int n) {
        StringBuffer sb = new StringBuffer();
        while (n > 0) {
            n--;
            sb.insert(0, (char) ('A' + n % 26));
            n /= 26;
        }
        return sb.toString();
    }

    public static final String toLowerRoman(int n) {
        return toUpperRoman(n).toLowerCase();
    }

    /**
     * Roman list numbers: 4 is "IV", 1999 "MCMXCIX". Zero or less gives "".
     */
    public static final String toUpperRoman(int n) {
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] digits = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            while (n >= values[i]) {
                sb.append(digits[i]);
                n -= values[i];
            }
        }
        return sb.toString();
    }

    /**
     * Puts the two numbers in place of "{0}" and "{1}" in the pattern.
     */
    public static final String format(String pattern, long arg0, long arg1) {
        return replaceAll(replaceAll(pattern, "{0}", Long.toString(arg0)), "{1}", Long.toString(arg1));
    }
}
