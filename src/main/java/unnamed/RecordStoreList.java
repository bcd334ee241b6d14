package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps an in-memory copy of every record in one RMS store, ordered by sortMode, and mirrors each
 * change back to the store by reopening it per operation.
 */
public final class RecordStoreList implements Drawable {
    private String storeName;
    private Vector records = new Vector(8);
    private int maxRecords; // maximum number of entries allowed in this list
    private int sortMode; // sort mode of the list

    public static final void deleteAllRecords(RecordStore store) throws RecordStoreException {
        Vector ids;
        int i;
        // Ids are collected first and deleted after the enumeration is destroyed, so the
        // enumeration is never walked while its store is being changed.
        RecordEnumeration recordEnumeration = store.enumerateRecords(null, null, false);
        ids = new Vector();
        while (recordEnumeration.hasNextElement()) {
            int id = recordEnumeration.nextRecordId();
            ids.addElement(new Integer(id));
        }
        recordEnumeration.destroy();
        for (i = 0; i < ids.size(); i++)
            try {
                // A record already gone is skipped so the remaining ids are still deleted.
                store.deleteRecord(((Integer) ids.elementAt(i)).intValue());
            } catch (InvalidRecordIDException rse) {
            }
    }


    /**
     * Load each entry into the memory and sort it properly
     * 
     * @param name ;The record store name
     * @param max ;The maximum allowed entries
     * @param mode ;The current sorting mode
     * 
     */
    public RecordStoreList(String name, int max, int mode) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        int id;
        byte[] data;
        ResourcePacket entry;

        storeName = name;
        maxRecords = max;
        sortMode = mode;
        try {
            // The store is created if absent, so a new name gives an empty list rather than a
            // failure.
            store = RecordStore.openRecordStore(storeName, true);
            enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                id = enumeration.nextRecordId();
                data = store.getRecord(id);
                entry = new ResourcePacket(id, data);
                records.addElement(entry);
            }
            enumeration.destroy();
            store.closeRecordStore();
            // Any failure while loading leaves whatever entries were read so far, unsorted, and
            // the constructor still returns.
            sortRecords();
        } catch (Exception exception) {
            if (enumeration != null)
                enumeration.destroy();
            if (store != null)
                try {
                    store.closeRecordStore();
                } catch (Exception closeEx) {
                }
        }
    }


    /**
     * Sort all main data records based on the current sorting mode, using a simple insertion
     * sort.
     * 
     * Note: this method only operates over the list's Vector data, so further writing to record
     * stores must be proceeded if required.
     * 
     */
    private void sortRecords() {
        int i;
        int j;
        ResourcePacket entry, previous;

        // Insertion sort by adjacent swaps: the inner loop keeps swapping down while the pair is
        // out of order; it does not stop early, so each pass costs i comparisons.
        for (i = 0; i < records.size(); i++) {
            for (j = i; j > 0; j--) {
                entry = (ResourcePacket) records.elementAt(j);
                previous = (ResourcePacket) records.elementAt(j - 1);
                // An unknown sortMode leaves the load order untouched.
                switch (sortMode) {
                    case 0: // by serial, highest first
                        if (entry.serial > previous.serial)
                            VectorUtil.swap(records, j, j - 1);
                        break;
                    case 1: // by serial, lowest first
                        if (entry.serial < previous.serial)
                            VectorUtil.swap(records, j, j - 1);
                        break;
                    case 2: // alphabetical by label
                        // Case is ignored by lowering both labels; a null label would throw here.
                        if (entry.label.toLowerCase().compareTo(previous.label.toLowerCase()) < 0)
                            VectorUtil.swap(records, j, j - 1);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Set the data of a record of a given URL or label to be the given byte array (assuming that
     * the given URL/label has no data binded to it, otherwise the data will not be bound)
     * 
     * @param referer ;Check for the record with the url/name given
     * @param data ;The byte array to bind to the record with URL=url
     * 
     */
    public final void setRecordData(String referer, byte[] data) {
        int i;
        ResourcePacket entry;
        byte[] buffer;

        try {
            // A null referer matches nothing. Every matching entry without data is bound and
            // written, not only the first.
            for (i = 0; referer != null && i < records.size(); i++) {
                entry = (ResourcePacket) records.elementAt(i);
                if (entry != null)
                    if (referer.equals(entry.label) || referer.equals(entry.url))
                        if (entry.imageData == null) {
                            entry.imageData = data;
                            buffer = ResourcePacket.buildPacket(entry.label, entry.url,
                                    entry.serial, entry.imageData);
                            // The RMS record id is held in entry.kind, so the store is addressed
                            // by that, not by the list index.
                            writeRecord(entry.kind, buffer);
                        }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Update the label and URL fields of a record with new entries and then flush the data back to
     * the record store.
     * 
     * YOU _MUST HAVE CHECKED_ THAT THE SIZE BOUND IS VALID BEFORE CALLING THIS METHOD!
     * 
     */
    public final void updateRecord(int index, String alt, String src) {
        ResourcePacket entry;

        // An out-of-range index throws from here before anything is changed; only the store write
        // swallows errors.
        entry = (ResourcePacket) records.elementAt(index);
        entry.label = alt;
        entry.url = src;
        try {
            byte[] buffer = ResourcePacket.buildPacket(alt, src, entry.serial, entry.imageData);
            writeRecord(entry.kind, buffer);
        } catch (Exception ex) {
        }
    }


    /**
     * Write a byte array into the specific index position. This method works only when the record
     * exists.
     * 
     */
    private void writeRecord(int id, byte[] data) throws Exception {
        // setRecord fails on an id not in the store; the caller's catch hides that.
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            store.setRecord(id, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }


    /**
     * Get the index of a given URL/label in the list. If not found, return -1.
     * 
     * @param name ;The URL/label to check in the list
     * @return ;If found this URL/label, return its index, otherwise return -1
     * 
     */
    public final int indexOfName(String name) {
        int i;
        // A null name throws here.
        String localName = name.toLowerCase();

        for (i = 0; i < records.size(); i++)
            if (getTitle(i).toLowerCase().equals(localName) || getName(i).toLowerCase().equals(localName))
                return i;
        return -1;
    }


    /**
     * Get the index of the entry whose label and URL both match the given values. If not found,
     * return -1. Difference between this one and the previous version: this method will check if
     * label and URL are matching in one entry instance, rather than matching either of them.
     * 
     * @param name ;The label to check in the list
     * @param title ;The URL to check in the list
     * @return ;If found such an entry, return its index, otherwise return -1
     * 
     */
    public final int indexOfNameAndTitle(String name, String title) {
        int i;
        // Despite the parameter names, name is compared to the label and title to the URL.
        String localName = name.toLowerCase();
        String localTitle = title.toLowerCase();

        for (i = 0; i < records.size(); i++)
            if (getTitle(i).toLowerCase().equals(localName))
                if (getName(i).toLowerCase().equals(localTitle))
                    return i;
        return -1;
    }


    /**
     * Add a new record to the list. A null or empty title falls back to the URL; a null or empty
     * URL is rejected. When looking up by filename and the title is already present, nothing is
     * added and the existing index is returned; otherwise an existing entry with the same title
     * and URL is replaced, keeping its data if no new data is given.
     * 
     * @param title ;Record's label value
     * @param url ;Record's URL value
     * @param byFilename ;If the current value is the filename instead of URL
     * @param data ;The byte array to write with the new record
     * @return ;The index of an already present record, otherwise -1
     * 
     */
    public final int addRecord(String title, String url, boolean byFilename, byte[] data) {
        ResourcePacket previous = null;
        int foundIndex;

        // Checked before the URL test, so a title falling back to a null URL is then rejected
        // below.
        if (title == null || title.length() < 1)
            title = url;
        if (url == null || url.length() < 1)
            return -1;
        else
            url = TextUtil.normalizeUrl(url);

        if (byFilename) {
            // With byFilename the URL is ignored and a label (or URL) match wins, returning the
            // existing index.
            if ((foundIndex = indexOfName(title)) != -1)
                return foundIndex;
        } else {
            if ((foundIndex = indexOfNameAndTitle(title, url)) != -1) {
                // The old entry is removed from list and store first so its data can be carried
                // over and the new copy gets a fresh serial.
                previous = (ResourcePacket) records.elementAt(foundIndex);
                removeAt(foundIndex);
            }
        }

        try {
            if (data == null && previous != null)
                data = previous.imageData;

            // create a record for the new entry
            byte[] recordData = ResourcePacket.buildPacket(title, url, System.currentTimeMillis(), data);
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            int recordId;
            try {
                // Must run before addRecord so the count never exceeds maxRecords; it is not checked
                // after the insert.
                trimToLimit(store); // delete old entries if reaching the limit

                recordId = store.addRecord(recordData, 0, recordData.length);
            } finally {
                store.closeRecordStore();
            }

            // create the corresponding item and add it at the head of the main list
            ResourcePacket entry = new ResourcePacket(recordId, recordData);
            // Inserted at the head, then re-sorted; the return is -1 whether or not this succeeds.
            records.insertElementAt(entry, 0);

            // sort the main record
            sortRecords();
        } catch (Exception ex) {
        }
        return -1;
    }


    /**
     * if the current length reaches the limit, delete one old entry to save space for new items.
     * This method is called only when adding a new item.
     * 
     * @param store ;The reference to the current record store
     * 
     */
    private void trimToLimit(RecordStore store) throws Exception {
        // A maxRecords of 0 or less means no limit. Each pass removes one entry, so the loop ends
        // once size drops below the limit.
        while (maxRecords > 0 && records.size() >= maxRecords) {
            // Under mode 0 the oldest sits at index maxRecords - 1 when size equals the limit;
            // under other modes index 0 is dropped.
            deleteEntry(store, (sortMode == 0 ? maxRecords - 1 : 0));
        }
    }


    // delete the whole strings list
    public final void clear() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);

            try {
                deleteAllRecords(store);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        // The list is emptied even if the store could not be cleared.
        records.removeAllElements();
    }


    // Get the total number of URL records
    public final int size() {
        return records.size();
    }


    // If the records list is empty or not
    public final boolean isEmpty() {
        return records.isEmpty();
    }


    // Get the URL string of the selected record
    public final String getName(int index) {
        ResourcePacket entry = getEntry(index);
        return (entry == null) ? null : entry.url;
    }


    // get a data entry of the current parameter
    private ResourcePacket getEntry(int index) {
        if (isEmpty())
            return null;
        // An empty list gives null, but an out-of-range index on a non-empty list still throws.
        return (ResourcePacket) records.elementAt(index);
    }


    // delete an entry
    private void deleteEntry(RecordStore store, int index) throws Exception {
        ResourcePacket entry = (ResourcePacket) records.elementAt(index);

        // The list entry is removed before the store delete, so a failing delete leaves the two
        // out of step.
        records.removeElementAt(index);
        store.deleteRecord(entry.kind);
    }


    /**
     * Delete a record from the record store
     * 
     * @param index ;The index of the record in the list
     * 
     */
    public final void removeAt(int index) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                deleteEntry(store, index);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Swap the sorting index of two items, also in this version the serial information will be
     * preserved by swaping them too.
     * 
     * @param index ;The index of the first item to be switched
     * @param next ;The index of the second item to be switched
     * 
     */
    public final void swap(int index, int next) {
        byte[] data;
        long serial;

        // first swap, then switch values behind the objects
        VectorUtil.swap(records, index, next);
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                ResourcePacket entry = (ResourcePacket) records.elementAt(index);
                serial = entry.serial;

                ResourcePacket other = (ResourcePacket) records.elementAt(next);
                entry.serial = other.serial;
                other.serial = serial;
                data = ResourcePacket.buildPacket(entry.label, entry.url, entry.serial, entry.imageData);
                store.setRecord(entry.kind, data, 0, data.length);
                data = ResourcePacket.buildPacket(other.label, other.url, other.serial, other.imageData);
                store.setRecord(other.kind, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }


    // get the title part of the entry in the vector
    public final String getTitle(int index) {
        ResourcePacket entry = (ResourcePacket) records.elementAt(index);
        String temp = entry.label;
        return temp;
    }


    // Generate a displayable Image[] listing array
    public final Image[] getImages() {
        ResourcePacket entry;
        Image[] output = new Image[records.size()];

        for (int i = 0; i < records.size(); i++) {
            entry = (ResourcePacket) records.elementAt(i);
            // One Image per entry in list order, matching getNames indexes.
            output[i] = entry.getImage();
        }
        return output;
    }


    // Generate a displayable String[] listing array of the labels
    public final String[] getNames() {
        ResourcePacket entry;
        String[] output = new String[records.size()];

        for (int i = 0; i < records.size(); i++) {
            entry = (ResourcePacket) records.elementAt(i);
            String temp = entry.label;
            output[i] = temp;
        }
        return output;
    }
}
