/*
 * Keeps a history list in memory and mirrors it in a named RMS record store, one record per entry.
 * The constructor loads every record into HistoryEntry objects and sorts them. addEntry,
 * updateRecord, deleteAt and clearAll change the list and the store together, and each opens and
 * closes the store on every call. The list is re-sorted after each add or update, so an index
 * handed out earlier may point at another entry afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HistoryStore implements UiConstants {
    private String storeName;
    /**
     * In-memory entries in display order; positions here are the indexes every public accessor
     * takes.
     */
    private Vector records = new Vector(8);
    /**
     * Limit checked in addEntry; zero or less turns trimming off.
     */
    private int maxRecords;
    /**
     * 0 sorts newest first, 1 oldest first, 2 by lower-cased url field ascending; any other value
     * leaves the order as loaded.
     */
    private int sortMode;

    public static final void deleteAllRecords(RecordStore rs) throws RecordStoreException {
        // Record ids are collected first and the enumeration destroyed before deleting, so no
        // record is deleted while the enumeration walks the store.
        Vector enums = new Vector();
        RecordEnumeration re = rs.enumerateRecords(null, null, false);

        while (re.hasNextElement()) {
            enums.addElement(new Integer(re.nextRecordId()));
        }

        re.destroy();

        for (int i = 0; i < enums.size(); i++) {
            // An id that is already gone is skipped, so the remaining records are still deleted.
            try {
                rs.deleteRecord(((Integer) enums.elementAt(i)).intValue());
            } catch (InvalidRecordIDException e) {
            }
        }
    }

    public HistoryStore(String name, int max, int sort) {
        storeName = name;
        maxRecords = max;
        sortMode = sort;

        // Any failure while opening or reading is swallowed, leaving the list with whatever was
        // loaded before it.
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            HistoryEntry entry;
            RecordEnumeration e = rs.enumerateRecords(null, null, false);

            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                byte[] data = rs.getRecord(id);
                entry = new HistoryEntry(id, data);
                records.addElement(entry);
            }

            e.destroy();
            rs.closeRecordStore();
            sortRecords();
        } catch (Exception exc) {
        }
    }

    private void sortRecords() {
        // Insertion sort: the element at i is swapped backward one step at a time while it belongs
        // before its neighbour. Example in mode 0 with timestamps [5, 9]: at i=1, 9 > 5, so they
        // swap, giving [9, 5].
        for (int i = 0; i < records.size(); i++) {
            int j = i;
            while (j > 0) {
                HistoryEntry a = (HistoryEntry) records.elementAt(j);
                HistoryEntry b = (HistoryEntry) records.elementAt(j - 1);
                switch (sortMode) {
                    case 0:
                        if ((a.timestamp > b.timestamp)) {
                            VectorUtil.swap(records, j, j - 1);
                        }
                        break;

                    case 1:
                        if ((a.timestamp < b.timestamp)) {
                            VectorUtil.swap(records, j, j - 1);
                        }
                        break;

                    case 2:
                        // Equal strings after lower-casing do not swap, so such entries keep their
                        // relative order.
                        String strA = a.url.toLowerCase();
                        String strB = b.url.toLowerCase();
                        if (strA.compareTo(strB) < 0) {
                            VectorUtil.swap(records, j, j - 1);
                        }
                        break;
                }
                j--;
            }
        }
    }

    public final void updateRecord(int arg0, String arg1, String arg2) {
        String str1 = arg1;

        // An empty first string falls back to the second; an empty second string returns before
        // anything changes.
        if (((str1 == null) || (str1.length() < 1))) {
            str1 = arg2;
        }

        if (((arg2 == null) || (arg2.length() < 1))) {
            return;
        }

        HistoryEntry entry = (HistoryEntry) records.elementAt(arg0);
        // The url field gets the fallback-adjusted first argument and the title field gets the
        // second.
        entry.url = str1;
        entry.title = arg2;
        entry.timestamp = System.currentTimeMillis();
        // Re-sorting may move this entry, but the local reference keeps entry.id right for the
        // store write below.
        sortRecords();

        RecordStore rs = null;
        try {
            // str1 and arg2 go in as encodeRecord's title and url parameters, in that order.
            byte[] data = encodeRecord(str1, arg2, entry.timestamp);
            rs = RecordStore.openRecordStore(storeName, true);
            rs.setRecord(entry.id, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            // The store is closed even when encoding or writing fails; errors are dropped, so the
            // in-memory change stays even if the store was not updated.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Both sides are compared in lower case.
     */
    public final int indexOfEntry(String arg0) {
        // A null argument throws NullPointerException. Returns the first index whose url field or
        // title field matches, or -1.
        String str1 = arg0.toLowerCase();

        for (int i = 0; i < records.size(); i++) {
            if (getTitle(i).toLowerCase().equals(str1) || (getUrl(i).toLowerCase().equals(str1))) {
                return i;
            }
        }

        return -1;
    }

    public final int indexOfEntryPair(String arg0, String arg1) {
        // arg0 is matched against each entry's url field (through getTitle) and arg1 against its
        // title field (through getUrl); both must match.
        String title = arg0.toLowerCase();
        String url = arg1.toLowerCase();

        for (int i = 0; i < records.size(); i++) {
            if ((getTitle(i).toLowerCase().equals(title)) && (getUrl(i).toLowerCase().equals(url))) {
                return i;
            }
        }

        return -1;
    }

    private byte[] encodeRecord(String title, String url, long timestamp) {
        // The lower-cased copy is only used for the scheme check; the url is written as given.
        String url2 = url.toLowerCase();

        StringBuffer sbuf = new StringBuffer();
        sbuf.append(timestamp);
        sbuf.append(' ');

        if ((!url2.startsWith("http://") && (!url2.startsWith("https://")))) {
            sbuf.append("http://");
        }

        sbuf.append(url);
        sbuf.append(' ');
        sbuf.append(title);

        String temp = sbuf.toString();
        // getBytes uses the platform default character encoding.
        byte[] data = temp.getBytes();

        return data;
    }

    public final int addEntry(String title, String url, boolean arg2) {
        // title falls back to url before url is checked, so an empty url returns -1 whatever the
        // title.
        if ((title == null) || (title.length() < 1)) {
            title = url;
        }

        if (((url == null) || (url.length() < 1))) {
            return -1;
        }

        url = StringUtil.normalizeUrl(url);

        // With arg2 true, an existing match by title returns its index and nothing is stored;
        // otherwise an exact title/url pair match is deleted, so the new entry replaces it.
        if (arg2) {
            int idx = indexOfEntry(title);
            if (idx != -1) {
                return idx;
            }
        } else {
            int idx = indexOfEntryPair(title, url);
            if (idx != -1) {
                deleteAt(idx);
            }
        }

        long time = System.currentTimeMillis();
        byte[] data = encodeRecord(title, url, time);
        RecordStore rs = null;
        int id = 0;

        try {
            rs = RecordStore.openRecordStore(storeName, true);
            id = rs.addRecord(data, 0, data.length);

            // Size is checked before the new entry is inserted, so with maxRecords 3 the list
            // grows to 4 and then stays at 4, as each later add removes one and inserts one.
            if (maxRecords > 0 && records.size() > maxRecords) {
                // In mode 0 the oldest kept entry sits at index maxRecords; in mode 1 and any
                // other mode index 0 is removed.
                if (sortMode == 0) {
                    removeAt(rs, maxRecords);
                } else if (sortMode == 1) {
                    removeAt(rs, 0);
                } else {
                    removeAt(rs, 0);
                }

            }

            rs.closeRecordStore();

            HistoryEntry entry = new HistoryEntry(id, title, url, time);
            // Inserted at the front, then re-sorted into place.
            records.insertElementAt(entry, 0);
            sortRecords();
        } catch (Exception e) {
        }
        // Returns -1 after adding and also when storing fails; only the arg2 duplicate case
        // returns a real index.
        return -1;
    }

    public final void clearAll() {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            try {
                deleteAllRecords(rs);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception localException) {
        }

        // The list is emptied even if the store could not be cleared.
        records.removeAllElements();
    }

    public final boolean isEmpty() {
        return records.isEmpty();
    }

    public final String getUrl(int arg0) {
        // Returns the entry's title field, or null for an empty list; an out-of-range index on a
        // non-empty list throws.
        if (isEmpty()) {
            return null;
        }

        HistoryEntry entry = (HistoryEntry) records.elementAt(arg0);
        return entry.title;
    }

    private void removeAt(RecordStore rs, int arg1) throws Exception {
        // Uses the caller's open store and lets failures propagate; the entry leaves the list
        // before the store delete is tried.
        HistoryEntry entry = (HistoryEntry) records.elementAt(arg1);
        records.removeElementAt(arg1);
        rs.deleteRecord(entry.id);
    }

    public final void deleteAt(int arg0) {
        try {
            // The entry leaves the list first, so it stays removed even when the store delete
            // fails; every error, a bad index included, is swallowed.
            HistoryEntry entry = (HistoryEntry) records.elementAt(arg0);
            records.removeElementAt(arg0);
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            try {
                rs.deleteRecord(entry.id);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public final String getTitle(int arg0) {
        // Returns the entry's url field and, unlike getUrl, does no empty-list check.
        HistoryEntry entry = (HistoryEntry) records.elementAt(arg0);
        return entry.url;
    }

    public final String[] getTitles() {
        String[] str = new String[records.size()];

        for (int i = 0; i < records.size(); i++) {
            // Labels come from the url field; anything over 30 chars is cut to 27 plus "...", so
            // 35 chars become 30.
            String entry = ((HistoryEntry) records.elementAt(i)).url;

            if (entry.length() > 30) {
                entry = new StringBuffer().append(entry.substring(0, 27)).append("...").toString();
            }

            str[i] = entry;
        }

        return str;
    }
}
