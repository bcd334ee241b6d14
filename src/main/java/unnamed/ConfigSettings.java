/*
 * Builds a settings screen of label and text-field pairs, each field filled from a numbered
 * setting slot, followed by read-only lines for the session's party id, msisdn, flat or volume
 * mode and roaming state. isDirty reports whether any field was edited and saveSettings writes
 * every field back to its slot, so a field added to the form must be added to both. The chunk size
 * is the one value not stored as a setting: it is read from and written to the transport instance
 * directly. Slots 58 to 60 are the host, port and path CoverageMonitor uses for its registration
 * request.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

public final class ConfigSettings extends ComponentFactory
{
    /**
     * Each field is saved to the same slot it was read from in the constructor, for example
     * sdfHost to 58.
     */
    public TextField2 primarySetting; // 0
    public TextField2 secondarySetting;// 1
    public TextField2 tertiarySetting; // 2
    public TextField2 chunkSize;// 3
    public TextField2 sdfHost;// 4
    public TextField2 sdfPort;// 5
    public TextField2 sdfPath; // 6
    public TextField2 sdcAuthHost;// 7
    public TextField2 sdcAuthPort;// 8
    public TextField2 sdcAuthSecurePort;// 9
    public TextField2 sdcAuthPath;// 10
    public TextField2 sdcNoAuthHost;  // 11
    public TextField2 sdcNoAuthPort;// 12
    public TextField2 sdcNoAuthSecurePort;// 13
    public TextField2 sdcNoAuthPath; // 14
    public TextField2 accDownloadFullPath;
    public TextField2 accDownloadFullSecurePath;

    /**
     * Lays out each setting as a small-font label followed by its editable field, in the order
     * shown; the labels of the first three come from the string table.
     */
    public ConfigSettings(BrowserCanvas browserCanvas)
    {
        super(browserCanvas, 121);
        super.marginAfter = 2;
        super.marginBefore = 4;

        this.addText(Strings2.get(70), BrowserCanvas.smallFont);
        this.primarySetting = this.addTitle(getSetting(1));
        this.addText(Strings2.get(71), BrowserCanvas.smallFont);
        this.secondarySetting = this.addTitle(getSetting(2));
        this.addText(Strings2.get(72), BrowserCanvas.smallFont);
        this.tertiarySetting = this.addTitle(getSetting(3));
        this.addText("Chunk Size", BrowserCanvas.smallFont);
        // Chunk size is shown from the live transport value rather than a stored setting, so it
        // round-trips through text.
        this.chunkSize = this.addTitle(nWeb.instance.chunkLimit + "");
        this.addText("sdf host", BrowserCanvas.smallFont);
        this.sdfHost = this.addTitle(getSetting(58));
        this.addText("sdf port", BrowserCanvas.smallFont);
        this.sdfPort = this.addTitle(getSetting(59));
        this.addText("sdf path", BrowserCanvas.smallFont);
        this.sdfPath = this.addTitle(getSetting(60));
        this.addText("sdc auth host", BrowserCanvas.smallFont);
        this.sdcAuthHost = this.addTitle(getSetting(61));
        this.addText("sdc auth port", BrowserCanvas.smallFont);
        this.sdcAuthPort = this.addTitle(getSetting(62));
        this.addText("sdc auth secure port", BrowserCanvas.smallFont);
        this.sdcAuthSecurePort = this.addTitle(getSetting(63));
        this.addText("sdc auth path", BrowserCanvas.smallFont);
        this.sdcAuthPath = this.addTitle(getSetting(64));
        this.addText("sdc no auth host", BrowserCanvas.smallFont);
        this.sdcNoAuthHost = this.addTitle(getSetting(65));
        this.addText("sdc no auth port", BrowserCanvas.smallFont);
        this.sdcNoAuthPort = this.addTitle(getSetting(66));
        this.addText("sdc no auth secure port", BrowserCanvas.smallFont);
        this.sdcNoAuthSecurePort = this.addTitle(getSetting(67));
        this.addText("sdc no auth path", BrowserCanvas.smallFont);
        this.sdcNoAuthPath = this.addTitle(getSetting(68));

        this.addText("acc download full path", BrowserCanvas.smallFont);
        this.accDownloadFullPath = this.addTitle(getSetting(81));
        this.addText("acc download full secure path", BrowserCanvas.smallFont);
        this.accDownloadFullSecurePath = this.addTitle(getSetting(82));

         // These lines are plain text, not fields, so they show the state at the time the screen
         // is built and are never saved; the mode line follows SessionState.flatMode, which
         // CoverageMonitor.setOperative keeps up to date.
         this.addText("party id : " + SessionState.partyId, BrowserCanvas.smallFont);
         this.addText("msisdn id : " + SessionState.msisdn, BrowserCanvas.smallFont);
         if(SessionState.flatMode)
         {
                this.addText("Mode : flat", BrowserCanvas.smallFont);
         }
         else
         {
                this.addText("Mode : volume", BrowserCanvas.smallFont);
         }

         if(CoverageMonitor.isRoaming())
         {
                this.addText("Roaming : yes", BrowserCanvas.smallFont);
         }
         else
         {
                this.addText("Roaming : no", BrowserCanvas.smallFont);
         }

        ((Item2) this.primarySetting).activateSelf();
    }

    /**
     * True when any field that saveSettings writes was edited.
     */
    public final boolean isDirty()
    {
        if(this.primarySetting.isModified()) return true;
        if(this.secondarySetting.isModified()) return true;
        if(this.tertiarySetting.isModified()) return true;
        if(this.chunkSize.isModified()) return true;
        // The checks stop at the first edited field, so isModified is not called on later fields
        // once one reports a change.
        if(this.sdfHost.isModified() || this.sdfPort.isModified() || this.sdfPath.isModified() || this.sdcAuthHost.isModified() || this.sdcAuthPort.isModified() || this.sdcAuthSecurePort.isModified() || this.sdcAuthPath.isModified() || this.sdcNoAuthHost.isModified() || this.sdcNoAuthPort.isModified() || this.sdcNoAuthSecurePort.isModified() || this.sdcNoAuthPath.isModified()) return true;
        if(this.accDownloadFullPath.isModified() || this.accDownloadFullSecurePath.isModified()) return true;
        return false;
    }

    /**
     * Writes every field back, edited or not, so a save rewrites all sixteen slots plus the chunk
     * size; isDirty is the way to tell whether a save changes anything.
     */
    public final void saveSettings()
    {
        setSetting(this.primarySetting.getText(), 1);
        setSetting(this.secondarySetting.getText(), 2);
        setSetting(this.tertiarySetting.getText(), 3);

        // Empty or non-numeric text gives 0, which setChunkLimit takes as the automatic size, as at
        // start.
        int newSize = TextUtil.parseInt(this.chunkSize.getText(), 0);
        nWeb.instance.setChunkLimit(newSize);


        // The host, port and path in 58 to 60 take effect on CoverageMonitor's next fetch, since
        // it reads them each time it builds its URL.
        setSetting(this.sdfHost.getText(), 58);
        setSetting(this.sdfPort.getText(), 59);
        setSetting(this.sdfPath.getText(), 60);
        setSetting(this.sdcAuthHost.getText(), 61);
        setSetting(this.sdcAuthPort.getText(), 62);
        setSetting(this.sdcAuthSecurePort.getText(), 63);
        setSetting(this.sdcAuthPath.getText(), 64);
        setSetting(this.sdcNoAuthHost.getText(), 65);
        setSetting(this.sdcNoAuthPort.getText(), 66);
        setSetting(this.sdcNoAuthSecurePort.getText(), 67);
        setSetting(this.sdcNoAuthPath.getText(), 68);
        setSetting(this.accDownloadFullPath.getText(), 81);
        setSetting(this.accDownloadFullSecurePath.getText(), 82);
    }
}
