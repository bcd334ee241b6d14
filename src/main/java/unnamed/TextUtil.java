package unnamed;

/**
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
}
