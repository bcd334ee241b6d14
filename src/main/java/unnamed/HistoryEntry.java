/*
 * One history record holding an id, a timestamp, a title and a url, built either from its fields
 * or by parsing a stored byte record.
 */
package unnamed;

public final class HistoryEntry {
    public int id = 0;
    public long timestamp = 0L;
    public String title = null;
    public String url = null;
    
    /**
     * The record reads "timestamp title url". The first space ends the timestamp and the second
     * ends the title, so the title cannot contain a space while the url takes every remaining
     * byte, spaces included. With fewer than two spaces, a negative length reaches the String
     * constructor and it throws. Example: "42 Home a b" has spaces at 2 and 7, giving title "Home"
     * and url "a b".
     */
    public HistoryEntry(int id, byte[] recordData) {
        this.id = id;
        
        int firstSpace = -1;
        int secondSpace = -1;
        int i = 0;
        
        while (i < recordData.length) {
            char c = (char)recordData[i];
            if (c == ' ') {
                if (firstSpace == -1) {
                    firstSpace = i;
                } else {
                    secondSpace = i;
                    break;
                }
            }
            i++;
        }
        
        String timestampStr = new String(recordData, 0, firstSpace);
        long timestamp = Long.parseLong(timestampStr);
        this.timestamp = timestamp;
        
        int titleLength = secondSpace - firstSpace - 1;
        this.title = new String(recordData, firstSpace + 1, titleLength);
        
        int urlLength = recordData.length - secondSpace - 1;
        this.url = new String(recordData, secondSpace + 1, urlLength);
    }
    
    public HistoryEntry(int id, String url, String title, long timestamp) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.timestamp = timestamp;
    }
}
