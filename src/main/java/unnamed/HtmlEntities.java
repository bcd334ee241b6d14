/*
 * Turns tag names into integer codes and entity names into characters. hashTagName folds the first
 * three letters, lowercased, and the length into one int. It then moves a few colliding codes to
 * neighbouring values and rejects false matches on two codes. hashTagNameWithSeed uses the same
 * formula on letters one, three and five. isTrackedCode and isIgnoredCode test codes against fixed
 * lists, and decodeEntity looks names up in the static entityTable.
 */
package unnamed;

import java.util.Hashtable;

public final class HtmlEntities {
    
    private static HtmlEntities instance = null;


    /**
     * Created lazily; all lookups go through the static table, so every caller shares the same
     * data.
     */
    public static final HtmlEntities getInstance(){
        if(instance == null){
            instance = new HtmlEntities();
        }
        return instance;
    }


    /**
     * Letters missing from a short name count as a space, so the formula works for any length.
     * Lowercasing makes the code independent of letter case. The first character is read even when
     * length is 0, so buf must hold a char at offset.
     */
    public final int hashTagName(final char[] buf, int offset, int length){

        char c1 = ' ';
        char c2 = ' ';
        char c3 = ' ';

        c1 = Character.toLowerCase(buf[offset + 0]);

        if(length >= 2){
            c2 = Character.toLowerCase(buf[offset + 1]);
        }

        if(length >= 3){
            c3 = Character.toLowerCase(buf[offset + 2]);
        }

        // Worked example: "script" gives 's' 115 times 'c' 99 = 11385, plus length 6 plus 'r' 114
        // = 11505. "STYLE" gives 115 times 116 = 13340, plus 5 plus 'y' 121 = 13466.
        int hash = (c1 * c2) + length + c3;

        // split into separate tags
        if(hash == 12557 && c1 == 'o'){
            // Only names starting with 'o' move to 12556; any other name hashing to 12557 keeps
            // that code.
            return 12556;
        }

        // split into separate tags
        if(hash == 11634 && c1 == 't'){
            // Same scheme: a name starting with 't' moves up to 11635.
            return 11635;
        }

        // split into separate tags
        if(hash == 11454 && c1 == 'l'){
            // A name starting with 'l' moves to 11455.
            return 11455;
        }

        // split into separate tags
        if(hash == 11206 && c1 == 'd'){
            // A name starting with 'd' moves to 11207.
            return 11207;
        }

        // be more specific with hash
        if((hash == 11505 && (length != 6
                                            || !TextUtil.charsEqual(buf[offset + 0], 's', false)
                                            || !TextUtil.charsEqual(buf[offset + 1], 'c', false)
                                            || !TextUtil.charsEqual(buf[offset + 2], 'r', false)
                                            || !TextUtil.charsEqual(buf[offset + 3], 'i', false)
                                            || !TextUtil.charsEqual(buf[offset + 4], 'p', false)
                                            || !TextUtil.charsEqual(buf[offset + 5], 't', false)))){
            // A name that lands on 11505 keeps it only if it has six letters matching s, c, r, i,
            // p, t through TextUtil.charsEqual; otherwise the result is -1. The length test comes
            // first, so the six reads never run past a shorter name.
            return -1;
        }

        // be more specific with hash
        if((hash == 13466 && (length != 5
                                           || !TextUtil.charsEqual(buf[offset + 0], 's', false)
                                           || !TextUtil.charsEqual(buf[offset + 1], 't', false)
                                           || !TextUtil.charsEqual(buf[offset + 2], 'y', false)
                                           || !TextUtil.charsEqual(buf[offset + 3], 'l', false)
                                           || !TextUtil.charsEqual(buf[offset + 4], 'e', false)))){
            // The same guard for 13466, which survives only for a five-letter name matching s, t,
            // y, l, e.
            return -1;
        }

        return hash;
    }


    /**
     * Builds the code from the characters at offsets 0, 2 and 4 plus the length, with a space for
     * positions past the end. For example, a four-letter name uses its first and third letters and
     * a space.
     */
    public final int hashTagNameWithSeed(final int hash, final char[] buf, int offset, int length){

        char c1 = ' ';
        char c2 = ' ';
        char c3 = ' ';

        c1 = Character.toLowerCase(buf[offset + 0]);

        if(length >= 3){
            c2 = Character.toLowerCase(buf[offset + 2]);
        }

        if(length >= 5){
            c3 = Character.toLowerCase(buf[offset + 4]);
        }

        int newHash = (c1 * c2) + length + c3;

        // be more specific with hash
        if((newHash == 10811 && (length > 5))){
            // Names longer than five letters that land on 10811 move to 10812, so 10811 stays with
            // names of five letters or fewer.
            return 10812;
        }

        // be more specific with hash
        if((newHash == 10808 && c1 == 'l')){
            // A name starting with 'l' that lands on 10808 moves to 10809.
            return 10809;
        }

        return newHash;
    }


    /**
     * Looks up the exact slice, so matching is case-sensitive: "Eacute" and "eacute" are different
     * keys. An unknown name or an empty mapping yields '?'. Only the first char of the mapped
     * string is returned, so "amp" gives '&'.
     */
    public final char decodeEntity(final char[] buf, final int offset, final int length){

        char value = '?';

        String entity = new String(buf, offset, length);
        String entityChar = null;

        if((entityChar = (String)entityTable.get(entity)) != null && entityChar.length() > 0){
            value = entityChar.charAt(0);
        }

        return value;
    }


    /**
     * True only for the nine listed codes. Two of them, 12556 and 11635, are values that
     * hashTagName remaps colliding names to.
     */
    public final boolean isTrackedCode(int region){

        if((region == 3137
            || region == 11374
            || region == 10579
            || region == 12554
            || region == 12556
            || region == 3617
            || region == 13258
            || region == 11635
            || region == 12098
        )){
            return true;
        }

        return false;
    }


    /**
     * An inverted test: false only for 10540 and 11420, and true for every other code, including
     * the -1 that hashTagName returns for rejected names.
     */
    public final boolean isIgnoredCode(int tagHash){

        if(tagHash == 10540 || tagHash == 11420){
            return false;
        }

        return true;
    }


    /**
     * Keys are entity names, matched case-sensitively, and each value is a one-character string.
     * The table is public and mutable, and starts with capacity 139 for the 103 entries added
     * below.
     */
    public static final Hashtable entityTable = new Hashtable(139);
    static{
        int[] unusedHashes = {11733, 10982};
        (new byte[1])[0] = 0;
        entityTable.put("nbsp", " ");
        entityTable.put("amp", "&");
        entityTable.put("lt", "<");
        entityTable.put("gt", ">");
        entityTable.put("quot", "\"");
        entityTable.put("apos", "'");
        entityTable.put("iexcl", "¡");
        entityTable.put("cent", "¢");
        entityTable.put("pound", "£");
        entityTable.put("curren", "¤");
        entityTable.put("yen", "¥");
        entityTable.put("brvbar", "¦");
        entityTable.put("sect", "§");
        entityTable.put("uml", "¨");
        entityTable.put("copy", "©");
        entityTable.put("ordf", "ª");
        entityTable.put("laquo", "«");
        entityTable.put("not", "¬");
        entityTable.put("shy", "\u00ad");
        entityTable.put("reg", "®");
        entityTable.put("macr", "¯");
        entityTable.put("deg", "°");
        entityTable.put("plusmn", "±");
        entityTable.put("sup2", "²");
        entityTable.put("sup3", "³");
        entityTable.put("acute", "´");
        entityTable.put("micro", "µ");
        entityTable.put("para", "¶");
        entityTable.put("middot", "·");
        entityTable.put("cedil", "¸");
        entityTable.put("sup1", "¹");
        entityTable.put("ordm", "º");
        entityTable.put("raquo", "»");
        entityTable.put("frac14", "¼");
        entityTable.put("frac12", "½");
        entityTable.put("frac34", "¾");
        entityTable.put("iquest", "¿");
        entityTable.put("Agrave", "À");
        entityTable.put("Aacute", "Á");
        entityTable.put("Acirc", "Â");
        entityTable.put("Atilde", "Ã");
        entityTable.put("Auml", "Ä");
        entityTable.put("Aring", "Å");
        entityTable.put("AElig", "Æ");
        entityTable.put("Ccedil", "Ç");
        entityTable.put("Egrave", "È");
        entityTable.put("Eacute", "É");
        entityTable.put("Ecirc", "Ê");
        entityTable.put("Euml", "Ë");
        entityTable.put("Igrave", "Ì");
        entityTable.put("Iacute", "Í");
        entityTable.put("Icirc", "Î");
        entityTable.put("Iuml", "Ï");
        entityTable.put("ETH", "Ð");
        entityTable.put("Ntilde", "Ñ");
        entityTable.put("Ograve", "Ò");
        entityTable.put("Oacute", "Ó");
        entityTable.put("Ocirc", "Ô");
        entityTable.put("Otilde", "Õ");
        entityTable.put("Ouml", "Ö");
        entityTable.put("times", "×");
        entityTable.put("Oslash", "Ø");
        entityTable.put("Ugrave", "Ù");
        entityTable.put("Uacute", "Ú");
        entityTable.put("Ucirc", "Û");
        entityTable.put("Uuml", "Ü");
        entityTable.put("Yacute", "Ý");
        entityTable.put("THORN", "Þ");
        entityTable.put("szlig", "ß");
        entityTable.put("agrave", "à");
        entityTable.put("aacute", "á");
        entityTable.put("acirc", "â");
        entityTable.put("atilde", "ã");
        entityTable.put("auml", "ä");
        entityTable.put("aring", "å");
        entityTable.put("aelig", "æ");
        entityTable.put("ccedil", "ç");
        entityTable.put("egrave", "è");
        entityTable.put("eacute", "é");
        entityTable.put("ecirc", "ê");
        entityTable.put("euml", "ë");
        entityTable.put("igrave", "ì");
        entityTable.put("iacute", "í");
        entityTable.put("icirc", "î");
        entityTable.put("iuml", "ï");
        entityTable.put("eth", "ð");
        entityTable.put("ntilde", "ñ");
        entityTable.put("ograve", "ò");
        entityTable.put("oacute", "ó");
        entityTable.put("ocirc", "ô");
        entityTable.put("otilde", "õ");
        entityTable.put("ouml", "ö");
        entityTable.put("divide", "÷");
        entityTable.put("oslash", "ø");
        entityTable.put("ugrave", "ù");
        entityTable.put("uacute", "ú");
        entityTable.put("ucirc", "û");
        entityTable.put("uuml", "ü");
        entityTable.put("yacute", "ý");
        entityTable.put("thorn", "þ");
        entityTable.put("yuml", "ÿ");
        entityTable.put("euro", "€");
        entityTable.put("bull", "•");
    }
}
