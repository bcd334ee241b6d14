/*
 * Global lookup of 167 strings by id; unset slots return null.
 */
package unnamed;

public final class StringTable{


    public static String strings[] = new String[167];


    public static final void setString(int textId, String aString){
        strings[textId] = aString;
    }


    public static final String getString(int textId){
        return strings[textId];
    }
}
