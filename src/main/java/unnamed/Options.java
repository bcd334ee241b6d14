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
 * Option table of 71 string slots addressed by number. Defaults come from code and the app
 * property; changed slots are persisted in the RMS store "ChangedOptions".
 */
public final class Options implements UiConstants
{
	// data store index offsets
	private static int indexOffset = 0;
	/**
	 * Record layout: 4-byte option index, 4-byte length, then the string bytes starting at offset
	 * 8.
	 */
	private static int lengthOffset = indexOffset + 4;
	private static int dataOffset = lengthOffset + 4;

	/** OTA configuration */
	public static Hashtable overrides = null;

	/** Language ID (option 20) */
	private static int languageId = -1;

	/** Options values */
	private static String[] values = null;
	private static boolean[] changed = null;

	private static boolean dirty = false;

	/** Returns true if any options have changed */
	public static final boolean isDirty() { return dirty; }

	/** Sets default option values and reads saved values from RMS */
	private Options()
	{
		dirty = false;
		// The 71 here must match the changed array size and the loop bound in saveChanges.
		values = new String[71];
		// Defaults load first so that saved changes overwrite them.
		loadDefaults();
		loadChanges();
	}	
	static { new Options(); }

	/** Save changed values to RMS       */
	/** RecordStore "ChangedOptions"     */
	/** Record:                          */
	/**	 int indexOffset (identifies the  */
	/**		 option), int datalength,        */
	/**		 String value                    */
	public static final void saveChanges()
	{
		// Null means nothing was loaded or set, so the store is not touched.
		if (changed == null) return;

		try
		{
			// The store is rewritten completely: all records are deleted, then one record is added
			// per changed slot. Any exception silently drops the save and leaves dirty set.
			RecordStore rs = RecordStore.openRecordStore("ChangedOptions", true);

			// delete all records
			HistoryStore.deleteAllRecords(rs);
			// add records from list of changed values
			for (int i = 0; i < 71; ++i)
			{
				if (changed[i])
				{
					byte[] data = encodeRecord(i, values[i]);
					rs.addRecord(data, 0, data.length);
				}
			}

			rs.closeRecordStore();
			dirty = false;

		} catch(Exception e) {}
	}

	/** Convert a saved Options key/vale pair into
	 *  a data store record. */
	public static final byte[] encodeRecord(int index, String value)
	{
		// Allocates one byte per char. For example, index 2 with "8827" gives 8 + 4 = 12 bytes.
		byte[] data = new byte[dataOffset + value.length()];
		int offset = 0;

		// setup indexOffset and datalength
		offset = ByteUtil.writeInt(index, data, offset);
		offset = ByteUtil.writeInt(value.length(), data, offset);

		// add data
		ByteUtil.writeString(value, data, offset);

		return data;
	}

	/** Reads saved values from RMS into the options values */
	private static void loadChanges()
	{
		try
		{
			// false: if no store exists this throws before changed is allocated, so changed stays
			// null.
			RecordStore rs = RecordStore.openRecordStore("ChangedOptions", false);
			changed = new boolean[71];

			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			while (e.hasNextElement())
			{
				int recordId = e.nextRecordId();
				byte[] data = rs.getRecord(recordId);
				int index = ByteUtil.readInt(data, indexOffset);
				int dataLength = ByteUtil.readInt(data, lengthOffset);

				// Empty values are not restored, so an option saved as "" returns to its default
				// on the next load.
				if (index < 71 && dataLength > 0)
				{
					values[index] = ByteUtil.bytesToString(data, dataOffset, dataLength);
					changed[index] = true;
				}
			}
			e.destroy();
			if (rs != null) rs.closeRecordStore();

		} catch(RecordStoreNotFoundException nf) {
		} catch(Exception e) {
		}
	}

	/** Removes all persistent settings */
	public static final void resetStore()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("ChangedOptions", false);
			HistoryStore.deleteAllRecords(rs);
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {}
		// Defaults are written in place; the changed flags are left as they were.
		loadDefaults();
	}

	/** Initializes options with null, "" or default values */
	private static void loadDefaults()
	{
		// get OTA configuration options
		String ota = ((MIDlet)nWeb.getInstance()).getAppProperty("Velvavio-Configuration");
		// The property holds space-separated key=value pairs. Any key present replaces the
		// built-in default for its slot.
		if (ota != null) {
			overrides = StringUtil.parseKeyValues(ota, ' ', '=');
		}
	
		// Prefs
		values[0] = (overrides!=null && overrides.get("Home")!=null) ? (String)overrides.get("Home") : "http://home.example/3gsm/p.htm";
		values[1] = (overrides!=null && overrides.get("Host")!=null) ? (String)overrides.get("Host") : "demo1.example";
		values[2] = (overrides!=null && overrides.get("Port")!=null) ? (String)overrides.get("Port") : "8827";
		values[3] = (overrides!=null && overrides.get("SecurePort")!=null) ? (String)overrides.get("SecurePort") : "8775";
		values[4] = (overrides!=null && overrides.get("Tables")!=null) ? (String)overrides.get("Tables") : "Disabled";
		values[5] = (overrides!=null && overrides.get("JavaScript")!=null) ? (String)overrides.get("JavaScript") : "Enabled";
		values[37] = (overrides!=null && overrides.get("JavaScriptChanged")!=null) ? (String)overrides.get("JavaScriptChanged") : "Enabled";
		values[6] = (overrides!=null && overrides.get("Cookies")!=null) ? (String)overrides.get("Cookies") : "Enabled";
		// Slots filled without an overrides lookup cannot be set from the app property.
		values[7] = "";
		values[8] = (overrides!=null && overrides.get("AppTitle")!=null) ? (String)overrides.get("AppTitle") : "Mobile Browser";     
		values[9] = (overrides!=null && overrides.get("LastLoadedUrl")!=null) ? (String)overrides.get("LastLoadedUrl") : "";  // No default last loaded URL
	
		// Admin
		values[10] = (overrides!=null && overrides.get("LockHost")!=null) ? (String)overrides.get("LockHost") : "Disabled";  // Host locking
		values[11] = (overrides!=null && overrides.get("LockHomePage")!=null) ? (String)overrides.get("LockHomePage") : "";  // No default home page locking
		values[12] = (overrides!=null && overrides.get("DeviceId")!=null) ? (String)overrides.get("DeviceId") : "";
		values[13] = (overrides!=null && overrides.get("ConfigUpdateId")!=null) ? (String)overrides.get("ConfigUpdateId") : "";
	
		values[14] = (overrides!=null && overrides.get("MaxPduSize")!=null) ? (String)overrides.get("MaxPduSize") : "0";
		values[15] = "";
	
		values[16] = (overrides!=null && overrides.get("Location")!=null) ? (String)overrides.get("Location") : "Enabled";
		values[17] = "";
		values[18] = (overrides!=null && overrides.get("TransferEncodingChunked")!=null) ? (String)overrides.get("TransferEncodingChunked") : "Enabled";
		values[19] = (overrides!=null && overrides.get("Proxy")!=null) ? (String)overrides.get("Proxy") : "Enabled";
	
		// UI language
		values[20] = (overrides!=null && overrides.get("Language")!=null) ? (String)overrides.get("Language") : UiConstants.idSeed;
		values[21] = (overrides!=null && overrides.get("LanguageChanged")!=null) ? (String)overrides.get("LanguageChanged") : "Enabled";
		values[22] = (overrides!=null && overrides.get("ProxylessUrlList")!=null) ? (String)overrides.get("ProxylessUrlList") : "http://home.example/3gsm/xhtml";
	
		values[23] = (overrides!=null && overrides.get("Cache")!=null) ? (String)overrides.get("Cache") : "Disabled";
	
		values[24] = (overrides!=null && overrides.get("StartupScreen")!=null) ? (String)overrides.get("StartupScreen") : Integer.toString(3);
		values[25] = (overrides!=null && overrides.get("ImageScreen")!=null) ? (String)overrides.get("ImageScreen") : "2";
	
		values[26] = (overrides!=null && overrides.get("BitDepth")!=null) ? (String)overrides.get("BitDepth") : "0";
		values[27] = (overrides!=null && overrides.get("PageScroll")!=null) ? (String)overrides.get("PageScroll") : "1";
		values[28] = (overrides!=null && overrides.get("PopUpMenu")!=null) ? (String)overrides.get("PopUpMenu") : "Enabled";  // Default to PopUpMenu
	
		values[39] = (overrides!=null && overrides.get("NavFolder")!=null) ? (String)overrides.get("NavFolder") : "Enabled";
	
		values[53] = (overrides!=null && overrides.get("SnapshotView")!=null) ? (String)overrides.get("SnapshotView") : "Disabled";
		values[69] = (overrides!=null && overrides.get("SnapshotViewHidden")!=null) ? (String)overrides.get("SnapshotViewHidden") : "Enabled";  // hide snapshot view

		values[29] = (overrides!=null && overrides.get("InlineText")!=null) ? (String)overrides.get("InlineText") : "Disabled";  // In-line text character input
		values[30] = (overrides!=null && overrides.get("QuickViewOption")!=null) ? (String)overrides.get("QuickViewOption") : "Disabled";

		// Initial starting viewport layout on a fresh load
		values[38] = (overrides!=null && overrides.get("InitialViewLayout")!=null) ? (String)overrides.get("InitialViewLayout") : new String("0");
		values[40] = (overrides!=null && overrides.get("DisableSecurity")!=null) ? (String)overrides.get("DisableSecurity") : "Disabled";

		values[51] = "";
		values[52] = "";
		values[54] = "";
	
		values[56] = "0";
		values[57] = "0";
	
		// ACN SDF options
		values[58] = (overrides!=null && overrides.get("AcnSdfHost")!=null)          ? (String)overrides.get("AcnSdfHost")          : "sdc.example";
		values[59] = (overrides!=null && overrides.get("AcnSdfPort")!=null)          ? (String)overrides.get("AcnSdfPort")          : "80";
		values[60] = (overrides!=null && overrides.get("AcnSdfPath")!=null)          ? (String)overrides.get("AcnSdfPath")          : "/p-sdc/client1";
		values[61] = (overrides!=null && overrides.get("AcnSdcAuthHost")!=null)      ? (String)overrides.get("AcnSdcAuthHost")      : "sdcf.example";
		values[62] = (overrides!=null && overrides.get("AcnSdcAuthPort")!=null)      ? (String)overrides.get("AcnSdcAuthPort")      : "80";
		values[63] = (overrides!=null && overrides.get("AcnSdcAuthSecurePort")!=null)? (String)overrides.get("AcnSdcAuthSecurePort") : "81";
		values[64] = (overrides!=null && overrides.get("AcnSdcAuthPath")!=null)      ? (String)overrides.get("AcnSdcAuthPath")      : "/accesscontrol/client2";
		values[65] = (overrides!=null && overrides.get("AcnSdcNoAuthHost")!=null)    ? (String)overrides.get("AcnSdcNoAuthHost")    : "sdcf.example";
		values[66] = (overrides!=null && overrides.get("AcnSdcNoAuthPort")!=null)    ? (String)overrides.get("AcnSdcNoAuthPort")    : "80";
		values[67] = (overrides!=null && overrides.get("AcnSdcNoAuthSecurePort")!=null)? (String)overrides.get("AcnSdcNoAuthSecurePort") : "81";
		values[68] = (overrides!=null && overrides.get("AcnSdcNoAuthPath")!=null)    ? (String)overrides.get("AcnSdcNoAuthPath")    : "/accesscontrol/client1";
		values[70] = (overrides!=null && overrides.get("OTASettingsVersionId")!=null)? (String)overrides.get("OTASettingsVersionId") : "1.0";
}

	/** @param which		index of option to return
	 *  @return option value */
	public static final String getValue(int which)	{
		// Slots never assigned in loadDefaults (31-36, 41-50, 55) stay null unless loaded or set,
		// so this can return null. Indexes of 71 or more give "".
		return (which < values.length) ? values[which] : "";
	}

	/** @return language ID (option 20) */
	public static final int getLanguageId() {
		return languageId;
	}
	
	public static final void parseLanguage() {
		try {
			// A non-numeric language falls back to 0; StringLoader.init runs in either case.
			languageId = Integer.parseInt(values[20]);
		} catch (NumberFormatException nfe) {
			languageId = 0; 
		} finally {
			StringLoader.init();
		}
	}

	/** Setup a value
	 *  @param which	index of option to set
	 *  @param value	value to assign option */
	public static final void setValue(int which, String value) {
		updateValue(which, value, false);
	}

	/** Internal method to update a value */
	public static final void updateValue(int which, String value, boolean direct)	{
		// Out-of-range indexes are not stored, but the language check below still runs.
		if (which >= 0 && which < values.length)
		{
			// only update changed values
			if (values[which] != null && values[which].equals(value)) return;

			values[which] = value;
			// create 'changed' array if necessary
			if (changed == null) changed = new boolean[71];
			changed[which] = true;
			dirty = true;
		}
		if (which == 20) {
			if(!direct) {
				parseLanguage();
			} else {
				// The direct path skips StringLoader.init. The value must be numeric, or
				// NumberFormatException propagates.
				languageId = Integer.parseInt(values[20]);
			}
		}
	}

	/** @param which index of option to return
	 *  @return option value as an integer */
	public static final int getIntValue(int which)	{
		String value = getValue(which);
		// -1 stands for both a missing value and a non-numeric one.
		int ret = -1;

		try {
			ret = Integer.parseInt(value);	
		} catch (NumberFormatException e) {
			return -1;
		}
		return ret;
	}
	
	/** Apply OTA config settings that were pushed from server
	 *  @param settings	groups of four strings per setting: id, value, flag, message */
	public static final synchronized void applyServerConfig(Vector settings)
	{
		StringBuffer errorBuf = null;
		boolean applied = false;
		// The settings come as a flat list of id, value, flag and message per group of four.
		// Non-empty messages are collected and shown together.
		for (int i=0; i<settings.size(); i+=4) 
		{
			try 
			{
				int id =0;
				String setting = null;
				String sideEffect = null;
				String scope = null;
				id = Integer.parseInt((String)settings.elementAt(i)); 
				setting = (String)settings.elementAt(i+1);
				scope = (String)settings.elementAt(i+3);
				if (!scope.equals(""))
				{
					if (errorBuf==null) errorBuf = new StringBuffer();
					errorBuf.append(scope+"\n");
				}
				sideEffect = (String)settings.elementAt(i+2);
				// The flag is compared case-insensitively. "noforce" skips only slots already
				// changed; with changed null, the setting is always applied.
				if (sideEffect != null && sideEffect.toLowerCase().equals("noforce") && changed != null && id >= 0 && id < changed.length && changed[id])
				{
					// ignore this override since the noforce flag is set and the setting is already changed
				}
				else
				{
					Options.setValue(id, setting);
					applied = true;
				}
			} catch (NumberFormatException nfe) {
			}
		}
		if(errorBuf!=null)
		{
			UnnamedCanvas.getInstance().showErrorText(errorBuf);
		}
		if (applied) // If an override was applied then rev the unused url
		{
			Options.setValue(70, UnnamedCanvas.getInstance().unusedUrl);
		}
	}
}
