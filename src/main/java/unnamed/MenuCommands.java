/*
 * Creates the shared softkey commands once, in initCommands. The command type and priority for
 * next, previous and select depend on the device maker and model ids. Each field stays null until
 * initCommands runs. Where several commands share a type, the MIDP implementation orders them by
 * priority, lower numbers first.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

public final class MenuCommands 
{
 public static Command backCommand = null;
 public static Command homeCommand = null;
 public static Command bookmarksCommand = null;
 public static Command reloadCommand = null;
 public static Command stopCommand = null;
 public static Command exitCommand = null;
 
 public static Command titleCommand = null;
 public static Command helpCommand = null;
 public static Command aboutCommand = null;
 public static Command openCommand = null;
 public static Command saveCommand = null;
 
 public static Command nextCommand = null;
 public static Command prevCommand = null;
 public static Command selectCommand = null;
 
 
 public static final void initCommands()
 {
  backCommand        = new Command(Strings2.get(21), Command.BACK, 0);
  new Command(Strings2.get(113), Command.BACK, 0);
  new Command(Strings2.get(28), Command.BACK, 0);
  homeCommand        = new Command(Strings2.get(116), Command.OK, 0);
  new Command(Strings2.get(118), Command.OK, 0);
  new Command(Strings2.get(181), Command.OK, 0);
  bookmarksCommand   = new Command(Strings2.get(147), Command.OK, 1000);
  reloadCommand      = new Command(Strings2.get(146), Command.OK, 1001);
  stopCommand        = new Command(Strings2.get(128), Command.OK, 1002);
  exitCommand        = new Command(Strings2.get(44), Command.BACK, 0);
  // The title command combines the MIDlet-Name application property with a localized string.
  titleCommand       = new Command(((MIDlet)nWeb.instance).getAppProperty("MIDlet-Name") + " " + Strings2.get(66), Command.OK, 1004);
  helpCommand        = new Command(Strings2.get(112), Command.OK, 998);
  aboutCommand       = new Command(Strings2.get(131), Command.OK, 999);
  openCommand        = new Command(Strings2.get(149), Command.OK, 1000);
  saveCommand        = new Command(Strings2.get(36), Command.OK, 1001);
  
  // For maker 1, models below 100 put next on OK and previous on BACK, while other models swap
  // them. Model 25 also gives select the OK type with priority 100.
  if (BrowserCanvas.deviceMakerId == 1)
  {
   int nextCmdType = Command.BACK;
   int nextCmdPriority = 0;
   
   if (BrowserCanvas.deviceModelId < 100)
   {
    nextCommand = new Command(Strings2.get(118), Command.OK, 1);
    prevCommand = new Command(Strings2.get(28), Command.BACK, 2);
    
    if (BrowserCanvas.deviceModelId == 25)
    {
     nextCmdType = Command.OK;
     nextCmdPriority = 100;
    }
   }
   else
   {
    nextCommand = new Command(Strings2.get(118), Command.BACK, 0);
    prevCommand = new Command(Strings2.get(28), Command.OK, 2);
    nextCmdType = Command.OK;
   }

   // Even model ids get a SCREEN select; odd ones use the chosen type and priority, so model 25
   // gets OK with priority 100 and model 31 gets BACK with priority 0.
   if (BrowserCanvas.deviceModelId % 2 == 0)
   {
    selectCommand = new Command(Strings2.get(130), Command.SCREEN, 0);
   }
   else
   {
    selectCommand = new Command(Strings2.get(130), nextCmdType, nextCmdPriority);
   }
  }
  else
  {
   // Maker 3, and maker 2 with model 1, share the OK-next and BACK-previous layout; select is
   // SCREEN on maker 3 except model 7.
   if (	(BrowserCanvas.deviceMakerId == 3) || 
        (
         (BrowserCanvas.deviceMakerId == 2) 
         && 
         (BrowserCanvas.deviceModelId == 1)
        )
      )
   {
    nextCommand = new Command(Strings2.get(118), Command.OK, 1);

    if ((BrowserCanvas.deviceMakerId == 3) && (BrowserCanvas.deviceModelId != 7))
    {
     selectCommand = new Command(Strings2.get(130), Command.SCREEN, 0);
    }
    else
    {
     selectCommand = new Command(Strings2.get(130), Command.BACK, 0);
    }
    
    prevCommand = new Command(Strings2.get(28), Command.BACK, 2);
   }
   else
   {
    nextCommand = new Command(Strings2.get(118), Command.BACK, 0);
    selectCommand = new Command(Strings2.get(130), Command.OK, 0);
    prevCommand = new Command(Strings2.get(28), Command.OK, 2);
   }
  }
  
  // Maker 2 replaces the home and back commands made above, so this step must come last.
  if (BrowserCanvas.deviceMakerId == 2)
  {
   homeCommand = new Command(Strings2.get(116), Command.BACK, 0);
   backCommand = new Command(Strings2.get(21), Command.OK, 1);
  }
 }
}
