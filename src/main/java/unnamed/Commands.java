package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Holds the shared soft-key commands, with labels taken from StringTable. Every field stays null
 * until init runs. init picks command types and priorities per device, so the same action can land
 * on a different soft key depending on BrowserCanvas.deviceMakerId and deviceModelId.
 */
public final class Commands {
   public static Command backCommand;
   public static Command okCommand;
   public static Command exitCommand;
   public static Command helpCommand;
   public static Command menuCommand;
   public static Command settingsCommand;
   public static Command toggleCommand;
   public static Command selectCommand;
   public static Command homeCommand;

   public static final void init() {
      backCommand = new Command(StringTable.getString(14), 2, 0);
      okCommand = new Command(StringTable.getString(104), 2, 0);
      new Command(StringTable.getString(21), 2, 0);
      exitCommand = new Command(StringTable.getString(108), 4, 0);
      new Command(StringTable.getString(110), 4, 0);
      helpCommand = new Command(StringTable.getString(169), 4, 0);
      menuCommand = new Command(StringTable.getString(140), 4, 1000);
      settingsCommand = new Command(StringTable.getString(29), 4, 1001);
      // For the maker and model ids listed here, toggle and select swap types. Toggle becomes OK
      // (4) with priority 1 and select becomes BACK (2); on other devices it is the reverse.
      if(BrowserCanvas.deviceMakerId != 1 
         && BrowserCanvas.deviceMakerId != 3
         && (BrowserCanvas.deviceMakerId != 2 || BrowserCanvas.deviceModelId != 1)) {
         toggleCommand = new Command(StringTable.getString(110), 2, 0);
         selectCommand = new Command(StringTable.getString(21), 4, 1);
      } else {
         toggleCommand = new Command(StringTable.getString(110), 4, 1);
         selectCommand = new Command(StringTable.getString(21), 2, 0);
      }

      homeCommand = new Command(StringTable.getString(121), 4, 1000);
      // Maker id 2 also swaps exit to BACK and back to OK with priority 1, replacing the commands
      // created above.
      if(BrowserCanvas.deviceMakerId == 2) {
         exitCommand = new Command(StringTable.getString(108), 2, 0);
         backCommand = new Command(StringTable.getString(14), 4, 1);
      }

   }
}
