/*
 * Keeps the browser's 83 option values as strings in one static array, indexed by option number.
 * Loading the class runs the private constructor once: loadDefaults fills built-in values, some
 * overridden by pairs from the descriptor's configuration property, then loadChangedOptions
 * overlays values saved in the ChangedOptions record store, and finally a version check may reset
 * option 78 and reload the bundle. setOption records each real change in changedFlags and the
 * dirty flag; save rewrites the store from changedFlags, and applyServerOptions consults it to
 * keep changed options marked noforce.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Option values, taken from the defaults, the application descriptor
 * and the changed options kept in the record store.
 */
public final class Strings implements Drawable {
    /**
     * Byte layout of a saved record: option key at offset 0, value length at 4, value data from 8;
     * encodeOption writes it and loadChangedOptions reads it back.
     */
    private static int KEY_OFFSET = 0;
    private static int LENGTH_OFFSET = 4;
    private static int DATA_OFFSET = 8;

    /**
     * Name/value pairs parsed from the configuration property; null while that property has never
     * been present, and every override in loadDefaults checks for that.
     */
    public static Hashtable appProperties;
    /**
     * Negative means not computed yet, so the first getPreferredId call fills it through
     * refreshPreferredId.
     */
    private static int cachedPreferredId = -1;
    /**
     * Indexed by option number 0..82; getOption bounds-checks against its length.
     */
    private static String[] values = null;
    /**
     * Marks options that differ from their defaults; null until a saved store is read or setOption
     * changes something, and save writes nothing while it is null.
     */
    private static boolean[] changedFlags = null;
    /**
     * Set by any setOption that changes a value and cleared only by a save that completes without
     * an exception.
     */
    private static boolean dirty = false;

    /** Pending version id. */
    private static String pendingVersion;

    /** @return true if options were changed since the last save */
    public static final boolean isDirty() {
        return dirty;
    }


    static {
        // The instance is not kept; constructing it only fills the static fields. The next line
        // runs after the constructor and so drops the copy of option 78 that loadDefaults left in
        // pendingVersion.
        new Strings();
        pendingVersion = null;
    }

    private Strings() {
        dirty = false;
        values = new String[83];

        // Defaults first, so the saved values read next replace them.
        loadDefaults();

        loadChangedOptions();

        // check version id against app descriptor. If it's different, store it,
        // set option OTAMynwebVersionId and initialise the bundle
        BrowserCanvas canvas = BrowserCanvas.getInstance();
        // The descriptor's version property is compared with option 80, which loadDefaults sets to
        // an empty string; on a first run any non-empty version differs, so it is stored and
        // option 78 is reset to the default kept in pendingVersion, even over a saved value,
        // before the bundle is reloaded.
        String id = ((MIDlet)nWeb.instance).getAppProperty("Velvavio-Version");
        if (id != null && !getOption(80).equals(id)) {
            setOption(80, id);
            setOption(78, pendingVersion);
            pendingVersion = null;
            canvas.loadBundle();
        }
        // Done on every start, whether or not the version changed.
        canvas.recordUrl = getOption(78);
    }

    /***
     * Saves the changed options to persistent storage
     */

    public static final void save() {
        // No option has been loaded or changed, so the store is left untouched.
        if (changedFlags == null) {
            return;
        }

        RecordStore store = null;
        try {
            store  = RecordStore.openRecordStore("ChangedOptions", true);

            // Clearing first makes the store hold exactly the options flagged now, one record
            // each.
            RecordStoreList.deleteAllRecords(store);

            for (int i = 0; i < 83; i = i + 1) {
                if (changedFlags[i]) {
                    byte[] encodedOption = encodeOption(i, values[i]);
                    store.addRecord(encodedOption, 0, encodedOption.length);
                }
            }

            store.closeRecordStore();
            // Reached only if every write succeeded; on an exception dirty stays true and the
            // store is closed below, ignoring a failing close.
            dirty = false;
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignore) {
                }
            }
        }
    }


    /***
     * @return encoded option, for saving in a record
     */
    public static final byte[] encodeOption(int key, String value) {
        // Example: key 20 with value "it" gives a 10-byte array, 20 at offset 0, length 2 at 4 and
        // the characters from 8. A null value throws NullPointerException here.
        byte[] encodedOption = new byte[DATA_OFFSET + value.length()];
        int offset = ByteUtil.putInt(key, encodedOption, 0);
        offset = ByteUtil.putInt(value.length(), encodedOption, offset);
        ByteUtil.putString(value, encodedOption, offset);

        return encodedOption;
    }


    /***
     * Loads the options from recordstore..
     */
    private static void loadChangedOptions() {
        RecordStore store;
        try {
            // Opened without create, so a first run throws RecordStoreNotFoundException, caught
            // below, and leaves the defaults with changedFlags still null.
            store = RecordStore.openRecordStore("ChangedOptions", false);
            changedFlags = new boolean[83];
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] option = store.getRecord(recordId);
                int optionKey = ByteUtil.getInt(option, KEY_OFFSET);
                int optionLength = ByteUtil.getInt(option, LENGTH_OFFSET);
                // Records with a key outside 0..82 or a negative length are skipped, leaving the
                // default.
                if (optionKey >= 0 && optionKey < 83 && optionLength >= 0) {
                    // The saved value replaces the default and is flagged, so the next save writes
                    // it again.
                    values[optionKey] = ByteUtil.getString(option, DATA_OFFSET, optionLength);
                    changedFlags[optionKey] = true;
                }
            }
            enumeration.destroy();
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
        }
    }

    /** Deletes the saved options and reloads the defaults. */
    public static final void resetChanges() {
        try {
            // A missing store raises RecordStoreException, which is ignored; otherwise the finally
            // block closes the store even if deleting fails.
            RecordStore store = RecordStore.openRecordStore("ChangedOptions", false);
            try {
                RecordStoreList.deleteAllRecords(store);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ignore) {
        }
        // With the flags gone, save writes nothing until setOption changes an option again.
        changedFlags = null;
        loadDefaults();
    }

    /** Fills in the default option values, some taken from the Velvavio-Configuration property. */
    private static void loadDefaults() {
        // The configuration property is split by TextUtil.parsePairs with space and '=' as
        // separators; when the property is absent appProperties keeps whatever it held before.
        String configuration = ((MIDlet)nWeb.getInstance()).getAppProperty("Velvavio-Configuration");
        if (configuration != null) {
            appProperties = TextUtil.parsePairs(configuration, ' ', '=');
        }

        // Each override below takes the pair's value when the key is present and falls back to the
        // built-in default otherwise.
        values[0] =
            (appProperties != null && appProperties.get("Home") != null)
            ? (String) appProperties.get("Home")
            : "http://portal.example/3gsm/p.htm" ;

        values[1] =
            (appProperties != null && appProperties.get("Host") != null)
            ? (String) appProperties.get("Host")
            : "proxy.example";

        values[2] =  "8827";
        values[3] =  "8775";

        values[4] =  "Disabled";
        values[5] =  "Enabled";
        values[37] =  "Enabled";
        values[6] =  "Enabled";

        values[7] =  "";
        values[8] =  "Example Browser";
        values[9] =  "";
        values[10] =  "Disabled";
        values[11] =  "";
        values[12] =  "";
        values[13] =  "";

        values[14] = "0";
        values[15] =  "";
        values[16] =  "Enabled";

        values[17] =  "";

        values[18] =  "Enabled";
        values[19] =  "Enabled";

        values[20] =  "it";
        values[21] =  "Enabled";

        values[22] =  (appProperties != null && appProperties.get("ProxylessUrlList") != null )
            ? (String)appProperties.get("ProxylessUrlList")
            : "http://portal.example/3gsm/xhtml";

        values[23] =  "Disabled";

        values[24] =  Integer.toString(3);

        values[25] =  "2";
        values[26] =  "0";

        values[27] =  "1";

        values[28] =  "Enabled";
        values[39] =  "Enabled";
        values[50] =  "Enabled";
        values[75] = Integer.toString(5);
        values[53] = "Disabled";
        // SHOW HIDDEN SNAPSHOT VIEW OPTION
        values[69] =  (appProperties != null && appProperties.get("SnapshotViewHidden") != null)
                                                     ? (String) appProperties.get("SnapshotViewHidden")
                                                     : "Enabled";

        values[29] =  "Disabled";
        values[30] =  "Disabled";

        values[38] =  new String("0");
        values[51] =  "";
        values[52] =  "";

        values[54] =  "";
        values[56] =  "0";
        values[57] =  "0";

        // SDF
        values[58] = (appProperties != null && appProperties.get("AcnSdfHost") != null)
                                        ? (String) appProperties.get("AcnSdfHost")
                                            : "sdc.example";

        values[59] = (appProperties != null && appProperties.get("AcnSdfPort") != null)
                                        ? (String) appProperties.get("AcnSdfPort")
                                            : "80";

        values[60] = (appProperties != null && appProperties.get("AcnSdfPath") != null)
                                        ? (String) appProperties.get("AcnSdfPath")
                                            : "/p-sdc/client1";

        // Authenticated SDC
        values[61] = (appProperties != null && appProperties.get("AcnSdcAuthHost") != null)
                                        ? (String) appProperties.get("AcnSdcAuthHost")
                                            : "sdcf.example";

        values[62] = (appProperties != null && appProperties.get("AcnSdcAuthPort") != null)
                                        ? (String) appProperties.get("AcnSdcAuthPort")
                                            : "80";

        values[63] = (appProperties != null && appProperties.get("AcnSdcAuthSecurePort") != null)
                                        ? (String) appProperties.get("AcnSdcAuthSecurePort")
                                            : "81";

        values[64] =
            (appProperties != null && appProperties.get("AcnSdcAuthPath") != null)
            ? (String) appProperties.get("AcnSdcAuthPath")
            : "/accesscontrol/client2";

        // Unauthenticated SDC
        values[65] = (appProperties != null && appProperties.get("AcnSdcNoAuthHost") != null)
                                        ? (String) appProperties.get("AcnSdcNoAuthHost")
                                            : "sdcf.example";

        values[66] = (appProperties != null && appProperties.get("AcnSdcNoAuthPort") != null)
                                        ? (String) appProperties.get("AcnSdcNoAuthPort")
                                            : "80";

        values[67] = (appProperties != null && appProperties.get("AcnSdcNoAuthSecurePort") != null)
                                        ? (String) appProperties.get("AcnSdcNoAuthSecurePort")
                                            : "81";

        values[68] =
            (appProperties != null && appProperties.get("AcnSdcNoAuthPath") != null)
            ? (String) appProperties.get("AcnSdcNoAuthPath")
            : "/accesscontrol/client1";

        values[81] =  (appProperties != null && appProperties.get("AcnDownloadFullPath") != null)
                                               ? (String) appProperties.get("AcnDownloadFullPath")
                                               : "http://sdcf.example/accesscontrol/df/clientDWL/sdcdownload";

        values[82] =
            (appProperties != null && appProperties.get("AcnDownloadFullSecurePath") != null)
            ? (String) appProperties.get("AcnDownloadFullSecurePath")
            : "https://sdcf.example:81/accesscontrol/df/clientDWL/sdcdownload";

        values[73] =
            (appProperties != null && appProperties.get("AcnRoamingIntervalInSeconds") != null)
            ? (String) appProperties.get("AcnRoamingIntervalInSeconds")
            : "600";

        values[74] =
            (appProperties != null && appProperties.get("Acn10MIntervalInSeconds") != null)
            ? (String) appProperties.get("Acn10MIntervalInSeconds")
            : "3600";

        values[70] = "1.0";

        values[72] = "2";

        values[78] =
            (appProperties != null && appProperties.get("OTAMynwebVersionId") != null)
            ? (String) appProperties.get("OTAMynwebVersionId")
            : "";

        // Kept before saved options overwrite values[78], so the constructor can restore this
        // default when the version changes.
        pendingVersion = values[78];

        values[79] =
            (appProperties != null && appProperties.get("OTAMynwebFormatId") != null)
            ? (String) appProperties.get("OTAMynwebFormatId")
            : "";

        values[80] = "";
    }

    /**
     * Gets an option's value.
     */
    public final static String getOption(int option) {
        // An out-of-range option returns an empty string, but an in-range index that has no
        // default, such as 31, stays null unless it was loaded or set.
        if (option >= 0 && option < values.length) {
            return values[option];
        } else {
            return "";
        }
    }

    /**
     * The ID of the preferred language, as set by the user
     */
    public final static int getPreferredId(boolean force_italian) {
        // The cache is filled on the first call; after that force_italian returns the index of
        // "it" without touching the cached id.
        if (cachedPreferredId < 0) {
            refreshPreferredId();
        } else if(force_italian) {
            return LocaleStrings.indexOfLanguage("it");
        }
        return cachedPreferredId;
    }

    /**
     * Call this method after changing the preferred language.
     */
    public final static void refreshPreferredId() {
        try {
            // Option 20 holds the language code; a NumberFormatException falls back to index 0,
            // and the default strings are reloaded in either case.
            cachedPreferredId = LocaleStrings.indexOfLanguage(values[20]);
        } catch (NumberFormatException ignore) {
            cachedPreferredId = 0;
        } finally {
            LocaleStrings.loadDefaultStrings();
        }
    }

    /**
     * Sets an option's value and marks it as changed.
     */
    public final static void setOption(int option, String value) {
        // Non-local, so a language change also reloads the default strings through
        // refreshPreferredId.
        setOption(option, value, false);
    }

    /**
     * Sets an option's value and marks it as changed.
     */
    public final static void setOption(int option, String value, boolean local) {
        if (option >= 0 && option < values.length) {
            // compare with old values, mark dirty only if they differ
            if (values[option] != null && values[option].equals(value)) {
                return;
            }
            values[option] = value;
            if (changedFlags == null) {
                changedFlags = new boolean[83];
            }
            changedFlags[option] = true;
            dirty = true;
        }
        // A local language change only recomputes the cached index and skips reloading the default
        // strings.
        if (option == 20 && !local) {
            refreshPreferredId();
        } else if (option == 20 && local) {
            cachedPreferredId = LocaleStrings.indexOfLanguage(values[20]);
        }
    }

    /** Shorthand method for retrieving parsed integer options. */
    public final static int getIntOption(int option) {
        String s = getOption(option);
        try {
            // A non-numeric value gives -1, and so does a null one, since Integer.parseInt(null)
            // throws NumberFormatException.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Load options sent from the server.
     */
    public final static synchronized void applyServerOptions(Vector options) {
        // Static synchronized, so it locks the Strings class; no other method here takes that
        // lock.
        StringBuffer notices = null;
        boolean saveVersion = false;

        // The vector holds groups of four strings: option id, value, flags and notice.
        for (int i = 0; i < options.size(); i += 4) {
            try {
                // A non-numeric id throws NumberFormatException and the whole group is skipped,
                // notice included.
                int optionId = Integer.parseInt((String)options.elementAt(i));
                String optionValue = (String)options.elementAt(i + 1);

                String optionNotice = (String)options.elementAt(i + 3);
                // Non-empty notices are joined with newlines and shown together once the loop
                // ends.
                if (!optionNotice.equals("")) {
                    if (notices == null) {
                        notices = new StringBuffer();
                    }
                    notices.append(optionNotice + "\n");
                }

                // don't set options flagged as non-forceable if they have been changed
                String flags = (String)options.elementAt(i + 2);
                // A group flagged noforce, in any letter case, leaves an option already flagged as
                // changed alone.
                if (flags != null && flags.toLowerCase().equals("noforce") &&
                    changedFlags != null && optionId >= 0 && optionId < changedFlags.length &&
                    changedFlags[optionId] == true)
                    continue;

                setOption(optionId, optionValue);
                // Set once any group reaches setOption, even when the value was unchanged or the
                // id was out of range.
                saveVersion = true;
            } catch(NumberFormatException e) {
                continue;
            }
        }
        if (notices != null) {
            BrowserCanvas.getInstance().showMessage(notices);
        }
        if (saveVersion) {
            // Option 70 is then set to the canvas's secondaryUrl.
            setOption(70, BrowserCanvas.getInstance().secondaryUrl);
        }
    }
}
