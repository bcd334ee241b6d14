package unnamed;

import java.util.Hashtable;

/**
 * This class implements a static table of values that
 * represent parsed strings (either tags, attribute names
 * or attribute values).  Tags are not case sensitive so
 * this lookup table is used to determine if the tag equals
 * a given code.  A code is computed from a few characters
 * of the name and its length; colliding codes are checked
 * explicitly.
 *
 */
public final class TagTable {
    private static TagTable instance = null;
    /**
     * 139 slots for the roughly one hundred entity names below.
     */
    public static final Hashtable entities = new Hashtable(139);
    static {
		// unused
		int[] spareCodes = {11733, 10982};
		(new byte[1])[0] = 0;
		// Keys are case-sensitive, so "Auml" and "auml" are separate entries; nbsp maps to a plain
		// space, not U+00A0.
		entities.put("nbsp", " ");
		entities.put("amp", "&");
		entities.put("lt", "<");
		entities.put("gt", ">");
		entities.put("quot", "\"");
		entities.put("apos", "'");
		entities.put("iexcl", "\u00a1"); /* 161 a1 */
		entities.put("cent", "\u00a2"); /* 162 a2 */
		entities.put("pound", "\u00a3"); /* 163 a3 */
		entities.put("curren", "\u00a4"); /* 164 a4 */
		entities.put("yen", "\u00a5"); /* 165 a5 */
		entities.put("brvbar", "\u00a6"); /* 166 a6 */
		entities.put("sect", "\u00a7"); /* 167 a7 */
		entities.put("uml", "\u00a8"); /* 168 a8 */
		entities.put("copy", "\u00a9"); /* 169 a9 */
		entities.put("ordf", "\u00aa"); /* 170 aa */
		entities.put("laquo", "\u00ab"); /* 171 ab */
		entities.put("not", "\u00ac"); /* 172 ac */
		entities.put("shy", "\u00ad"); /* 173 ad */
		entities.put("reg", "\u00ae"); /* 174 ae */
		entities.put("macr", "\u00af"); /* 175 af */
		entities.put("deg", "\u00b0"); /* 176 b0 */
		entities.put("plusmn", "\u00b1"); /* 177 b1 */
		entities.put("sup2", "\u00b2"); /* 178 b2 */
		entities.put("sup3", "\u00b3"); /* 179 b3 */
		entities.put("acute", "\u00b4"); /* 180 b4 */
		entities.put("micro", "\u00b5"); /* 181 b5 */
		entities.put("para", "\u00b6"); /* 182 b6 */
		entities.put("middot", "\u00b7"); /* 183 b7 */
		entities.put("cedil", "\u00b8"); /* 184 b8 */
		entities.put("sup1", "\u00b9"); /* 185 b9 */
		entities.put("ordm", "\u00ba"); /* 186 ba */
		entities.put("raquo", "\u00bb"); /* 187 bb */
		entities.put("frac14", "\u00bc"); /* 188 bc */
		entities.put("frac12", "\u00bd"); /* 189 bd */
		entities.put("frac34", "\u00be"); /* 190 be */
		entities.put("iquest", "\u00bf"); /* 191 bf */
		entities.put("Agrave", "\u00c0"); /* 192 c0 */
		entities.put("Aacute", "\u00c1"); /* 193 c1 */
		entities.put("Acirc", "\u00c2"); /* 194 c2 */
		entities.put("Atilde", "\u00c3"); /* 195 c3 */
		entities.put("Auml", "\u00c4"); /* 196 c4 */
		entities.put("Aring", "\u00c5"); /* 197 c5 */
		entities.put("AElig", "\u00c6"); /* 198 c6 */
		entities.put("Ccedil", "\u00c7"); /* 199 c7 */
		entities.put("Egrave", "\u00c8"); /* 200 c8 */
		entities.put("Eacute", "\u00c9"); /* 201 c9 */
		entities.put("Ecirc", "\u00ca"); /* 202 ca */
		entities.put("Euml", "\u00cb"); /* 203 cb */
		entities.put("Igrave", "\u00cc"); /* 204 cc */
		entities.put("Iacute", "\u00cd"); /* 205 cd */
		entities.put("Icirc", "\u00ce"); /* 206 ce */
		entities.put("Iuml", "\u00cf"); /* 207 cf */
		entities.put("ETH", "\u00d0"); /* 208 d0 */
		entities.put("Ntilde", "\u00d1"); /* 209 d1 */
		entities.put("Ograve", "\u00d2"); /* 210 d2 */
		entities.put("Oacute", "\u00d3"); /* 211 d3 */
		entities.put("Ocirc", "\u00d4"); /* 212 d4 */
		entities.put("Otilde", "\u00d5"); /* 213 d5 */
		entities.put("Ouml", "\u00d6"); /* 214 d6 */
		entities.put("times", "\u00d7"); /* 215 d7 */
		entities.put("Oslash", "\u00d8"); /* 216 d8 */
		entities.put("Ugrave", "\u00d9"); /* 217 d9 */
		entities.put("Uacute", "\u00da"); /* 218 da */
		entities.put("Ucirc", "\u00db"); /* 219 db */
		entities.put("Uuml", "\u00dc"); /* 220 dc */
		entities.put("Yacute", "\u00dd"); /* 221 dd */
		entities.put("THORN", "\u00de"); /* 222 de */
		entities.put("szlig", "\u00df"); /* 223 df */
		entities.put("agrave", "\u00e0"); /* 224 e0 */
		entities.put("aacute", "\u00e1"); /* 225 e1 */
		entities.put("acirc", "\u00e2"); /* 226 e2 */
		entities.put("atilde", "\u00e3"); /* 227 e3 */
		entities.put("auml", "\u00e4"); /* 228 e4 */
		entities.put("aring", "\u00e5"); /* 229 e5 */
		entities.put("aelig", "\u00e6"); /* 230 e6 */
		entities.put("ccedil", "\u00e7"); /* 231 e7 */
		entities.put("egrave", "\u00e8"); /* 232 e8 */
		entities.put("eacute", "\u00e9"); /* 233 e9 */
		entities.put("ecirc", "\u00ea"); /* 234 ea */
		entities.put("euml", "\u00eb"); /* 235 eb */
		entities.put("igrave", "\u00ec"); /* 236 ec */
		entities.put("iacute", "\u00ed"); /* 237 ed */
		entities.put("icirc", "\u00ee"); /* 238 ee */
		entities.put("iuml", "\u00ef"); /* 239 ef */
		entities.put("eth", "\u00f0"); /* 240 f0 */
		entities.put("ntilde", "\u00f1"); /* 241 f1 */
		entities.put("ograve", "\u00f2"); /* 242 f2 */
		entities.put("oacute", "\u00f3"); /* 243 f3 */
		entities.put("ocirc", "\u00f4"); /* 244 f4 */
		entities.put("otilde", "\u00f5"); /* 245 f5 */
		entities.put("ouml", "\u00f6"); /* 246 f6 */
		entities.put("divide", "\u00f7"); /* 247 f7 */
		entities.put("oslash", "\u00f8"); /* 248 f8 */
		entities.put("ugrave", "\u00f9"); /* 249 f9 */
		entities.put("uacute", "\u00fa"); /* 250 fa */
		entities.put("ucirc", "\u00fb"); /* 251 fb */
		entities.put("uuml", "\u00fc"); /* 252 fc */
		entities.put("yacute", "\u00fd"); /* 253 fd */
		entities.put("thorn", "\u00fe"); /* 254 fe */
		entities.put("yuml", "\u00ff"); /* 255 ff */
		entities.put("euro", "\u20ac"); /* 8364 20ac euro sign, = euro sign */
		entities.put("bull", "\u2022"); /* 8226 2022, bullet, = black small circle */
    }
    
    /**
     * Returns an instance of the singleton.
     */
    public static final TagTable getInstance() {
		if (instance == null) {
		    instance = new TagTable();
		}
		return instance;
    }
    
    
    /**
     * Returns true if the tag is one that should be skipped.
     *
     * @param code The code to check
     * @return True if the skippable
     */
    public final boolean isSkippableCode(final int code) {
		// These are values from lookupCode, including its collision-adjusted returns such as 12556
		// and 11635.
		return code == 3137 ||
			code == 11374 ||
			code == 10579 ||
			code == 12554 ||
			code == 12556 ||
			code == 3617 ||
			code == 13258 ||
			code == 11635 ||
			code == 12098;
    }


    /**
     * Returns an int code that identifies the tag type for
     * contexts like tag names, attr names and attr text values.
     *
     */
    public final int lookupCode(final char[] value, final int offset, final int count) {    
		// first char times second char, plus the length and the third char
		final char first = Character.toLowerCase(value[offset + 0]);
	
		// Missing characters count as a space (32), so short names still hash.
		char second = ' '; // default in case it's just a 1 char desc
		char third = ' '; // default in case there is no third char
	
		if (count >= 2) {
		    second = Character.toLowerCase(value[offset + 1]);
		}
		
		if (count >= 3) {
		    third = Character.toLowerCase(value[offset + 2]);
		}
		
		// Case-insensitive; e.g. "ab" or "AB": 97 * 98 + 2 + 32 = 9540.
		int hash = first * second + count + third;
	
		// for collisions, we need to explicitly check the value associated with the
		// stored index.
		// Colliding values:
	
		// 1
		if (hash == 12557 && first == 'o') {
		    // Colliding names are moved one above or below the natural hash; only the first
		    // character is compared, so any name with this hash and first letter is moved too.
		    return 12556;
		} else
	
		// 2
		if (hash == 11634 && first == 't') {
		    return 11635;
		} else
	
		// 3
		if (hash == 11454 && first == 'l') {
		    return 11455;
		} else
	
		// 4
		if (hash == 11206 && first == 'd') {
		    return 11207;
		} else
	
		// 5:  only script itself keeps this code
		if (hash == 11505 && (count != 6
				|| !TextUtil.charsEqual(value[offset + 0], 's', false)
				|| !TextUtil.charsEqual(value[offset + 1], 'c', false)
				|| !TextUtil.charsEqual(value[offset + 2], 'r', false)
				|| !TextUtil.charsEqual(value[offset + 3], 'i', false)
				|| !TextUtil.charsEqual(value[offset + 4], 'p', false)
				|| !TextUtil.charsEqual(value[offset + 5], 't', false))) {
			hash = -1;
		}
	
		// 6:  only style itself keeps this code
		if (hash == 13466 && (count != 5
				|| !TextUtil.charsEqual(value[offset + 0], 's', false)
				|| !TextUtil.charsEqual(value[offset + 1], 't', false)
				|| !TextUtil.charsEqual(value[offset + 2], 'y', false)
				|| !TextUtil.charsEqual(value[offset + 3], 'l', false)
				|| !TextUtil.charsEqual(value[offset + 4], 'e', false))) {
			hash = -1;
		}
		return hash;
    }
    
    
    /**
	 * Returns an int code that identifies the attr type for
	 * contexts like attr names and attr text values.
	 *
	 */
    public final int lookupAttrCode(final int tagCode, final char[] value, final int offset, final int count) {
		// first char times third char, plus the length and the fifth char
		final char first = Character.toLowerCase(value[offset + 0]);
	
		char second = ' '; // default in case it's shorter than 3 chars
		char third = ' '; // default in case it's shorter than 5 chars
	
		if (count >= 3) {
		    second = Character.toLowerCase(value[offset + 2]);
		}
		
		if (count >= 5) {
		    third = Character.toLowerCase(value[offset + 4]);
		}
		
		// E.g. "abcde": 97 * 99 + 5 + 101 = 9709.
		int hash = first * second + count + third;
	
		// for collisions, we need to explicitly check it
		
		// 1
		if (hash == 10811 && count > 5) {
		    // Only the length decides this split: any name over five characters with this hash
		    // gets 10812.
		    return 10812;
		// 2
		} else if (hash == 10808 && first == 'l') {
		    return 10809;
		}
	
		return hash;
    }
    

    /**
     * Decodes the given character entity.
     *
     * @param chars The series of chars representing the entity
     * @param offset The offset into the array to start at
     * @param count The number of chars to check
     * @return The decoded character or question mark if it wasn't decoded
     */
    public final char decodeEntity(final char[] chars, final int offset, final int count) {
    	// The lookup is exact and case-sensitive; unknown names and numeric references such as
    	// "#169" yield '?'. Only the first character of a mapped string is returned.
    	final String ref = (String)TagTable.entities.get(new String(chars, offset, count));
    	char ret = '?';
    	if (ref != null && ref.length() > 0) {
    		ret = ref.charAt(0);
    	}
    	return ret;
    }    
    
    
    /**
     * Returns false if the given code is associated with
     * non-visible content.
     *
     * @param code The code of the element to check
     * @return False if it is non-visible
     */
    public final boolean isVisibleCode(final int code) {
		// Every other code, including -1, counts as visible.
		return code != 10540 && code != 11420;
    }
}
