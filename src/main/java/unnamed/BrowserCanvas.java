package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds the browser's screen state. It is its own CommandListener for the address TextBox and the
 * shared alert, and it receives menu, list and dialog events through onItemChanged. The header,
 * footer and progress gradients step through Theme.paletteColors, stopping at the last entry when
 * the bar is taller than the table.
 */
public final class BrowserCanvas extends Canvas implements Theme, LayoutListener, CommandListener {
    /**
     * Url set aside when a load fails with message 82 and no url is already held (handleLoadEvent
     * case 100). The following event 8 loads it once more while pendingEventType is still 100;
     * otherwise event 8 drops it.
     */
    private String pendingUrl = null;
    /**
     * Fragment of the last answered url; the next page jumps to that anchor once it is registered.
     */
    public String pendingAnchor = null;
    public static String startPageUrl = "file://start.html";
    /**
     * Key-hold timings in milliseconds, each read from a descriptor property with the second
     * argument as the default. keyRepeatDelay is the wait before the first repeat. For horizontal
     * keys (1030/1031) the next wait is pageScrollPauseDelay and later ones pageScrollDelay;
     * vertical keys then repeat every lineScrollDelay. Worked with the defaults: holding key 1033
     * acts on the press, again 1000 ms later, then every 100 ms.
     */
    public static int keyRepeatDelay = TextUtil.parseInt(((MIDlet) nWeb.getInstance()).getAppProperty("Velvavio-Key_Repeat_Detect_Delay"), 1000);
    public static int pageScrollPauseDelay = TextUtil.parseInt(((MIDlet) nWeb.getInstance()).getAppProperty("Velvavio-Page_Scroll_Pause_Delay"), 500);
    public static int pageScrollDelay = TextUtil.parseInt(((MIDlet) nWeb.getInstance()).getAppProperty("Velvavio-Page_Scroll_Delay"), 500);
    public static int lineScrollDelay = TextUtil.parseInt(((MIDlet) nWeb.getInstance()).getAppProperty("Velvavio-Line_Scroll_Delay"), 100);
    /**
     * Code of the direction key being held, copied in dispatchKey; the initial 999 matches none of
     * the four direction codes that paint's repeat logic tests.
     */
    private int pendingKeyCode = 999;
    /**
     * Time at which paint's polling last acted on the held key; repeats fire once repeatInterval
     * has passed since then.
     */
    private long lastRepeatTime = 0L;
    /**
     * Wait before the next repeat. paint changes it after each repeat, and keyReleased puts it
     * back to keyRepeatDelay.
     */
    private int repeatInterval = BrowserCanvas.keyRepeatDelay;
    /**
     * Set by the press of a direction key and cleared by keyReleased; while set, paint keeps
     * scheduling tiny repaints so that it can poll for repeats.
     */
    private boolean keyHeld = false;
    /**
     * Lets the first horizontal repeat outside state 115 wait pageScrollPauseDelay before the
     * steady pageScrollDelay; keyReleased sets it again.
     */
    private boolean firstRepeat = true;
    /**
     * Set when a key step moved the focus or the view; keyReleased then calls setScroll once, with
     * -1 for keys 1030/1032 and 1 for the others.
     */
    private boolean scrollPending = false;
    /**
     * Vertical steps taken during one hold. scrollByKey moves the focus for the first 7 and
     * scrolls the view from the 8th; keyReleased resets it to 0.
     */
    private int repeatCount = 0;
    /**
     * Last load event kept by handleLoadEvent: -1 means none, 100 a reported error, 10 stays until
     * event 1 replaces it. Any value other than -1 makes the next load call closePage first.
     */
    private byte pendingEventType = -1;
    private Hashtable settings = null;
    /**
     * Shared alert for load errors; the help and previous commands are added only for message 15,
     * and commandAction removes them after either is used.
     */
    public Alert alert = new Alert(StringTable.getString(67));
    /**
     * Widest header title in pixels before showAddressText shortens it: screen width less 48 and
     * the width of "...". Worked: a 176-pixel screen with "..." 9 pixels wide gives 119.
     */
    private static int textLimitWidth;
    /**
     * Height of the top header bar; initLayout sets it equal to softKeyHeight, and the page origin
     * sits this far below the margin unless fullScreen.
     */
    short statusBarHeight = 16;
    private String headerTitle = "";
    /**
     * Flags of the last local or stored-page load, read by showPage and suspendPage in place of
     * the response options to decide the History step.
     */
    private int loadMode;
    /**
     * Guards clipRect and pagePending between repaint requests from any thread and paint.
     */
    private Object pageLock = new Object();
    /**
     * Dirty rectangle collected by requestRepaint and consumed by paint; a zero width or height
     * means nothing is pending, and paint resets it to zero after use.
     */
    public OffscreenBuffer clipRect = new OffscreenBuffer(0, 0, 0, 0);
    /**
     * True when the page just shown came from a response marked fromCache; showPage recomputes it
     * for every page.
     */
    public boolean needsRepaint = false;
    /**
     * Device traits set once in the static block from descriptor properties, class probes and the
     * platform string; layout, painting and key code below branch on these values.
     */
    public static boolean useCompactLayout;
    public static boolean isSpecialDevice;
    public static boolean needsSoftKeyFallback;
    public static int deviceMakerId;
    public static int deviceModelId;
    public static boolean hasMotorolaLnf;
    public static boolean isSymbian;
    /**
     * Scroll bars of the page view and the lists: topOffset is the bar's thickness, scrollMargin the
     * space the bar takes at each end of its track and beside a list's highlight, scrollBarWidth the
     * offset of a list's bar from its right edge.
     */
    public static int topOffset = 5;
    public static byte scrollMargin = 5;
    public static int scrollBarWidth = 4;
    /**
     * Non-zero shows the notice when a page jumps to a named anchor by itself.
     */
    public static int verbosity = 1;
    /**
     * Device make and model for the proxy (X-VELVAVIO-MAKE-MODEL), sent only when set.
     */
    public static String makeModel = null;
    /**
     * False: the proxy is reached over http and secure urls are flagged to it by a header.
     */
    public static boolean httpsEnabled = false;
    /**
     * Blank 16x16 icon for list rows that have no image of their own.
     */
    public Image blankImage = Image.createImage(16, 16);
    /**
     * Request id, incremented before each new load so that each request carries its own id;
     * startRequest also passes it with the load events.
     */
    public volatile int loadCounter = 0;
    /**
     * Element handed to handleNavigation in place of the focused item; openScreen(115) sets it to
     * the zoom copy and popScreen clears it. handleNavigation uses it once and drops it.
     */
    public Group pendingCache = null;
    /**
     * Page that is painted and receives scroll keys; while a screen is pushed it holds the
     * screen's container and savedPage holds the page.
     */
    public BrowserController currentPage = null;
    /**
     * Result of self() on currentPage; dispatchKey and keyReleased give it keys before any default
     * handling.
     */
    public BrowserController currentPageLayer = null;
    /**
     * Turns device key codes into the codes the handlers here compare against: 1000–1009 for the
     * digits, 1020 for '#', 1030–1033 for the four directions and 1099–1101 for the soft keys.
     */
    public KeyMapper keyMapper = new KeyMapper();
    /**
     * Address entry box, built lazily by showAddressBox and set to null after each command so that
     * the next use builds a new one.
     */
    public TextBox addressBox;
    private static BrowserCanvas instance;
    /**
     * Page view width: screen width less 2 pixels of margin on each side, set in initLayout.
     */
    private static int canvasWidth;
    /**
     * Page view height: screen height less the margins and, unless fullScreen, the header and the
     * footer; two device probes in initLayout reduce it further.
     */
    public static int canvasHeight;
    /**
     * Whether the next paint repaints the page background and view; requestRepaint sets it only in
     * the states isPaintableState accepts.
     */
    private boolean pagePending = false;
    /**
     * Response whose page is being built. showPage and suspendPage read its options for History,
     * and suspendPage clears it; goBack and goForward clear it when they show a kept page.
     */
    private FetchRequest pendingResponse;
    /**
     * Lock for the splash wait and for painting the page and overlays, so that they are not drawn
     * while cacheLock is held elsewhere.
     */
    private Object cacheLock = new Object();
    /**
     * While true, suspendPage schedules no timeout reload.
     */
    public boolean suspended;
    /**
     * Timer running a ReloadTask for the page's timeoutSeconds; cancelTimer stops it before any
     * new load starts.
     */
    private Timer loadTimer = null;
    /**
     * Session counters shown beside the stored totals (options 56 and 57) in buildStatsText.
     */
    private int visitCount = 0;
    private long bytesRead = 0L;
    /**
     * Url the alert's help command loads again after option 40 is set to "Enabled".
     */
    public String alertUrl;
    public boolean reloadOnResume = false;
    /**
     * A licensed build gives an input named "licensenum" the numeric keypad (TextField2).
     */
    public boolean licensed = false;
    /**
     * Lowest y the full-screen lists reach: the same value initLayout gives canvasHeight before
     * device reductions; list panels are bottomY + 4 high.
     */
    public int bottomY;
    /**
     * Key sequence that opens screen 121 when typed in state 199: '#', then 1, 2, 4, 5, 6; see
     * handleCheatKey.
     */
    private static final char[] cheatCodes;
    /**
     * Position reached in cheatCodes; a wrong key resets it to 0.
     */
    private int cheatIndex = 0;
    /**
     * Form2 stack, synchronised on itself. The last element is topmost: it is painted and it
     * receives keys.
     */
    private Vector overlays = new Vector(2);
    /**
     * Soft-key labels drawn by paintFooter; setScreenState and showDialog set them, and
     * handleKeyCommand compares the right one against StringTable entries to pick its action.
     */
    public String softLeftLabel;
    String softRightLabel;
    /**
     * Set only while startRequest forces one early footer paint; paintFooter then leaves out the
     * right label and the centre image.
     */
    private boolean inFooterPaint = false;
    /**
     * Makes the early footer paint in startRequest happen only once.
     */
    private boolean footerPainted = false;
    /**
     * When true, the header and footer are left out of the layout and, in states 199, 220 and 115,
     * out of painting.
     */
    private boolean fullScreen = false;
    /**
     * True while a screen is pushed; showPage then stores a newly built page in savedPage instead
     * of replacing the pushed screen.
     */
    private boolean inSubScreen = false;
    /**
     * Main popup menu and the submenu opened from it; both are built in initListeners and refilled
     * by buildMenu.
     */
    public PopupMenu menuCursor;
    private PopupMenu secondaryCursor;
    /**
     * Page kept under a pushed screen; popScreen puts it back as currentPage.
     */
    public BrowserController savedPage = null;
    /**
     * Current screen: 405 paints the splash, 406 paints nothing, and other values below 341 select
     * key handling, soft labels and whether the page view is painted.
     */
    public int screenState = 405;
    /**
     * State to go back to when a list or the address box closes; 406 marks "none", which makes the
     * bookmarks list load the start page when it closes.
     */
    public int returnScreen = 406;
    /**
     * Bookmark editor of state 110, opened from the bookmarks list with the selected entry.
     */
    private TextPair favoriteDialog;
    /**
     * Bookmarks list of state 215, filled from getBookmarksStore.
     */
    public ListPanel bookmarkList;
    private RecordStoreList bookmarksStore;
    private int selectedIndex;
    /**
     * List of state 210, filled from getFavoritesStore.
     */
    public ListPanel favoritesMenu;
    private RecordStoreList favoritesStore;
    /**
     * List of state 213, filled from getHistoryStore.
     */
    private ListPanel bookmarkMenu;
    private RecordStoreList historyStore;
    /**
     * Text panel reused for states 230, 232 and 233.
     */
    private ListPanel infoDialog;
    /**
     * Pushed screens: aboutScreen is the OptionsScreen of state 120, helpScreen the ConfigSettings
     * of 121, loaderScreen the ResponseHandler of 115 and settingsScreen the AboutPage of 122;
     * each is set to null when it is popped.
     */
    private OptionsScreen aboutScreen;
    private ConfigSettings helpScreen;
    private ResponseHandler loaderScreen;
    private AboutPage settingsScreen;
    /**
     * Forces the status bar to be painted by the next paint in states 199 and 115, even outside
     * the dirty area.
     */
    private boolean repaintPending = false;
    /**
     * Set by updateKeyMode(0) while a load runs and cleared by modes 1 and 2; it swaps the right
     * soft key to string 148, which stops the load.
     */
    private boolean hasPendingSignal = false;
    private Image splashImage;
    /**
     * Time of the last splash paint; the first later paint waits until 2 seconds have passed since
     * then.
     */
    private long splashStartTime;
    /**
     * Dialog currently shown by showDialog; onItemChanged dispatches on its deviceCode and sets
     * the field to null when it closes.
     */
    private ListPanel activeDialog = null;
    /**
     * Footer height: label font height plus 4, set in initLayout.
     */
    public short softKeyHeight = 16;
    /**
     * Main menu item 106 on most devices only sets this; keyReleased then closes the menu and
     * opens the address box, so the key release does not reach the new screen.
     */
    private boolean pendingEnter = false;
    /**
     * Bold system fonts: small for labels and text items, medium for larger text.
     */
    public static Font smallFont;
    public static Font labelFont;
    public static Font mediumFont;
    public static int accentColor;
    /**
     * One screen row of ARGB pixels drawn row by row with drawRGB over the main menu while a
     * submenu covers it; created only where the display has more than two alpha levels.
     */
    private int[] lineBuffer;
    /**
     * Request held back while dialog 361 asks the user; accepting that dialog submits it.
     */
    private FetchRequest queuedResponse = null;
    /**
     * Set by handleCloseRequest; popScreen then reloads the current History url instead of
     * restoring savedPage.
     */
    public boolean exitPending;
    /**
     * Page id that startLoad sends in place of getPageId; openScreen(115) sets it and popScreen
     * resets it to -1.
     */
    public int pendingLoadFlags = -1;
    /**
     * Status bar geometry, computed by initStatusBar and layoutStatusBar from the small italic
     * font.
     */
    private Font statusFont = null;
    private int statusFontHeight = 0;
    public int statusHeight = 0;
    public int statusWidth = 0;
    private int statusIconX = 0;
    public int statusY = 0;
    private int sizeTextX = 0;
    /**
     * Timer that runs statusTask every statusDelay ms; setRenderMode cancels it when a load ends.
     */
    public Timer statusTimer = null;
    /**
     * 103 hides the status bar; 0 and 1 animate the sprite; 5 and 6 draw the progress strip;
     * setRenderMode turns 4 and 7 straight into 103.
     */
    public int statusMode = 103;
    /**
     * Size text drawn at sizeTextX in modes 5 and 6, such as "12 KB".
     */
    public String statusText = null;
    private int statusTextY = 0;
    /**
     * Period of the status timer in ms; statusCycleLength is 3000 / 500 = 6 such periods.
     */
    private static int statusDelay;
    public static final int statusCycleLength;
    /**
     * Set when mode 5 starts before startupNoticeShown; the next status paint in a mode other than
     * 0 or 1 puts the sprite on frame 0, cancels the timer and clears the flag.
     */
    private static boolean animationStopped;
    /**
     * Set by showProgressDialog mode 3 and cleared by updateLoadState.
     */
    private static boolean startupNoticeShown;
    /**
     * 15×15 animation frames cut from /statusBarSprite.png, drawn at spriteX, spriteY.
     */
    private Sprite statusSprite = null;
    private Image statusSpriteImage = null;
    public int spriteY = 0;
    public int spriteX = 0;
    public IdleCheckTask statusTask = null;
    public int bytesPending = 0;
    /**
     * Url read from the stored start page record by parseRecord.
     */
    public String recordUrl = null;
    /**
     * Retry urls for handleLoadEvent: after event 8, fallbackUrl and then backupUrl are each tried
     * at most 3 times, and only when hasFallbackUrl or hasSecondaryUrl is set.
     */
    public boolean hasFallbackUrl = false;
    public String fallbackUrl = null;
    public int fallbackTries = 0;
    /**
     * Start page record kept for loadEmbeddedImage; suspendPage clears it, after which embedded
     * images come back null.
     */
    public byte[] recordData = null;
    /**
     * Offset of the page-length field in recordData, that is 2 plus the url length;
     * loadEmbeddedImage offsets count from here.
     */
    public int recordOffset = 0;
    public String secondaryUrl = null;
    public boolean hasSecondaryUrl = false;
    public String backupUrl = null;
    public int backupTries = 0;
    /**
     * While true, navigate and showStatusMessage return at once and state 402 leaves the right
     * soft key unchanged.
     */
    public boolean fallbackUsed = false;
    /**
     * Set by suspendPage and consumed by retryPendingLoad when a load ends, so the page is added
     * to getFavoritesStore once per load.
     */
    private boolean resumePending = false;
    /**
     * Copy of the clip of the current paint, taken under pageLock so intersectsRegion can test
     * bars and the status strip against it.
     */
    private static int clipX;
    private static int clipY;
    private static int clipHeight;
    private static int clipWidth;
    /**
     * Serialises updateKeyMode.
     */
    private Object menuLock = new Object();
    /**
     * Lets loadUrlFull add flag 0x40 to a load of the home url only once until clearBusy resets
     * it.
     */
    private boolean navigationBusy = false;
    /**
     * 0 idle, 1 answer awaited, 2 answer being handed to the renderer; onResponse dispatches on
     * it.
     */
    private int loadState;
    /**
     * Server option lines received while state 120 is shown; popScreen passes them to
     * onDataReceived again.
     */
    private byte[] pendingData = null;
    /**
     * Progress strip animation: scrollOffset is the drawn width, scrollIncrement the step,
     * scrollLimit the end, scrollTarget and scrollStep the steps of mode 6.
     */
    private int scrollOffset = 0;
    private int scrollTarget = 0;
    private int scrollStep = 0;
    private boolean scrollDone = false;
    private int scrollIncrement = 0;
    private boolean scrollReverse = false;
    private int scrollLimit = 0;
    /**
     * Footer centre image, loaded on first use when the page has no background image of its own.
     */
    private Image threeIconImage = null;

    static {
        useCompactLayout = false;
        isSpecialDevice = false;
        needsSoftKeyFallback = false;
        deviceMakerId = 0;
        deviceModelId = 0;
        hasMotorolaLnf = false;
        isSymbian = false;
        deviceMakerId = 0;
        deviceModelId = 0;
        // The maker id is the first word of one descriptor property and the model id the first
        // word of another; a failure keeps whatever was parsed before it.
        try {
            String makerProperty;
            if ((makerProperty = ((MIDlet) nWeb.instance).getAppProperty("Velvavio-Device-Maker-ID")) != null) {
                String maker;
                int space;
                if ((space = (maker = makerProperty.trim()).indexOf(' ')) >= 0) {
                    maker = maker.substring(0, space);
                }
                deviceMakerId = Integer.parseInt(maker);
                String model;
                int modelSpace;
                if ((modelSpace = (model = ((MIDlet) nWeb.instance).getAppProperty("Velvavio-Device-Model-ID")
                        .trim()).indexOf(' ')) >= 0) {
                    model = model.substring(0, modelSpace);
                }
                if (model != null) {
                    deviceModelId = Integer.parseInt(model);
                }
            }
        } catch (Throwable t) {
        }

        // Runs only when no maker id was configured. The class probes run in order and a later hit
        // overwrites an earlier one; the platform prefix test that follows overrides them all with
        // maker 3.
        String platform = System.getProperty("microedition.platform");
        if (deviceMakerId == 0) {
            // For one exact platform string the class probes are skipped.
            if (platform == null || !platform.equals("SonyEricssonP900/JAVASDK")) {
                try {
                    Class.forName("com.motorola.graphics.j3d.Graphics3D");
                    deviceMakerId = 1;
                } catch (Exception e) {
                }
                try {
                    // This prefix sets model 1 before the probe, so the model stays 1 even when
                    // the probed class is absent.
                    if (platform != null && platform.startsWith("Nokia6280")) {
                        deviceModelId = 1;
                    }
                    Class.forName("com.nokia.mid.ui.FullCanvas");
                    deviceMakerId = 2;
                    isSymbian = true;
                } catch (Exception e) {
                }
                try {
                    Class.forName("com.samsung.util.LCDLight");
                    deviceMakerId = 4;
                } catch (Exception e) {
                }
            }
            if (platform != null && platform.startsWith("SonyEricsson")) {
                deviceMakerId = 3;
                if (platform.startsWith("SonyEricssonK700i")) {
                    deviceModelId = 1;
                } else if (platform.startsWith("SonyEricssonK750i")) {
                    deviceModelId = 2;
                }
            }
        }

        // Maker 2, or a platform string containing the lower-cased word tested here, marks
        // isSymbian.
        if (deviceMakerId == 2 || (platform != null && platform.toLowerCase().indexOf("symbian") != -1)) {
            isSymbian = true;
        }
        // Compact layout only for maker 2 with model 2 or 3.
        if (deviceMakerId == 2 && (deviceModelId == 2 || deviceModelId == 3)) {
            useCompactLayout = true;
        }
        // Every maker other than 2, 3 and 4, including the unknown 0, gets needsSoftKeyFallback.
        if (deviceMakerId != 2 && deviceMakerId != 3 && deviceMakerId != 4) {
            needsSoftKeyFallback = true;
        }
        if (deviceMakerId == 5) {
            isSpecialDevice = true;
        }
        // handleCheatKey compares each key against this array in order.
        cheatCodes = new char[]{'#', '1', '2', '4', '5', '6'};
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        accentColor = 14084595;
        statusDelay = 500;
        // 3000 / 500 = 6.
        statusCycleLength = 3000 / statusDelay;
        animationStopped = false;
        startupNoticeShown = false;
    }

    /**
     * Creates the single canvas on first call, without synchronisation. The constructor only loads
     * the splash image; sizes, fonts, menus and the status bar come from initLayout.
     */
    public static final BrowserCanvas getInstance() {
        if (instance == null) {
            instance = new BrowserCanvas();
        }
        return instance;
    }

    /**
     * canvasWidth is the screen width less 4, so this is the full screen width.
     */
    public final int getContentWidth() {
        return canvasWidth + 4;
    }

    /**
     * Height above the footer before device reductions. Worked: a 208-pixel screen with 16-pixel
     * header and footer gives canvasHeight 172 and 172 + 4 + 16 = 192.
     */
    public final int getContentHeight() {
        if (fullScreen) {
            return canvasHeight + 4;
        }
        return canvasHeight + 4 + statusBarHeight;
    }

    /**
     * Width sent with requests as the rendering width: canvasWidth less 7.
     */
    public final int getLabelWidth() {
        return canvasWidth - 6 - 1;
    }

    /**
     * Height sent with requests: the page view less the status bar while it is visible.
     */
    public final int getVisibleHeight() {
        if (isStatusBarVisible()) {
            return canvasHeight - statusHeight;
        }
        return canvasHeight;
    }

    /**
     * Handles the address TextBox and the shared alert; other displayables are ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == addressBox) {
            // The typed address is stored in option 52 on every command, so showAddressInput
            // reopens with it even after going back.
            Strings.setOption(52, addressBox.getString());
            if (command == MenuCommands.backCommand) {
                setScreenState(returnScreen);
                restoreDisplay();
            } else if (command == MenuCommands.homeCommand) {
                // Loads the typed address through handleAddressEntry, which also switches the
                // display back to this canvas.
                handleAddressEntry(false);
            } else if (command == MenuCommands.aboutCommand) {
                // Shows the canvas and opens the history list in place of the address box.
                restoreDisplay();
                openAddressMenu();
            }
            // Set to null so that showAddressBox builds a new TextBox with its commands next time.
            addressBox = null;
        }
        if (displayable == alert) {
            if (command == MenuCommands.prevCommand) {
                showDisplayable(this);
            } else if (command == MenuCommands.helpCommand) {
                Strings.setOption(40, "Enabled");
                restoreDisplay();
                loadUrlWithTitle(alertUrl, 0, getPageTitle(), null);
            }
            // The commands are removed after use, so the next error alert shows no commands unless
            // case 100 adds them again.
            displayable.removeCommand(MenuCommands.helpCommand);
            displayable.removeCommand(MenuCommands.prevCommand);
            displayable.setCommandListener(null);
        }
    }

    /**
     * Marks the whole screen dirty whenever the canvas is shown again.
     */
    public final void showNotify() {
        updateViewport();
    }

    public final void showExitPrompt() {
        // Dialog 360 shows the session and stored counters, and the application exits in the same
        // call.
        showDialog(360, 158, buildStatsText());
        nWeb.instance.exit();
    }

    private BrowserCanvas() {
        splashImage = loadImage("threeSplash.png");
    }

    /**
     * Sets up menus and sizes; it must run after getInstance and before the first status call,
     * because setRenderMode and layoutStatusBar use the sprite created here.
     */
    public final void initLayout() {
        initListeners();
        // Loads the key/value settings that getSetting and putSetting work on.
        settings = TextUtil.parsePairs(Strings.getOption(49), '\u001e', '=');
        int numAlphaLevels;
        // The shading row for submenus is built only when the display has more than two alpha
        // levels and isSpecialDevice is false; otherwise paint draws no shade.
        if (!isSpecialDevice && (numAlphaLevels = nWeb.display.numAlphaLevels()) > 2) {
            int width = getWidth();
            lineBuffer = new int[width];
            for (int x = 0; x < width; x++) {
                lineBuffer[x] = -2030043137;
            }
        }
        int width = getWidth();
        int height = getHeight();
        // Layout derives from the screen: 2-pixel margins, footer and header each font height plus
        // 4. Worked: 176×208 with a 12-pixel font gives 16-pixel bars, canvasWidth 172,
        // canvasHeight 208 - 4 - 16 - 16 = 172.
        canvasWidth = width - 4;
        softKeyHeight = (short) (labelFont.getHeight() + 2 + 2);
        statusBarHeight = softKeyHeight;
        textLimitWidth = width - 48 - labelFont.stringWidth("...");
        if (fullScreen) {
            canvasHeight = height - 4;
        } else {
            canvasHeight = height - 4 - softKeyHeight - statusBarHeight;
        }
        // Computed before the probes below, so list panels keep their full height when the page
        // view is reduced.
        bottomY = height - 4 - softKeyHeight - statusBarHeight;
        try {
            // Presence of this look-and-feel class sets hasMotorolaLnf and removes 13 pixels; only
            // without it does the second probe remove 10.
            Class.forName("com.motorola.iden.lnf.LookAndFeel");
            hasMotorolaLnf = true;
            canvasHeight -= 13;
        } catch (Exception e) {
        }
        if (!hasMotorolaLnf) {
            try {
                Class.forName("com.motorola.iden.call.GenericCall");
                canvasHeight -= 10;
            } catch (Exception e) {
            }
        }
        // Runs after softKeyHeight is known, because the status bar sits directly above the
        // footer.
        initStatusBar();
    }

    /**
     * Installs a built page: saves the outgoing page's position, sizes and places the new one,
     * records it in History and repaints everything.
     */
    public final void showPage(BrowserController page) {
        // The outgoing page's focus point and view size go into History before the page reference
        // changes.
        syncPageState();
        // While a screen is pushed, the new page waits in savedPage and the pushed screen stays
        // visible.
        if (inSubScreen) {
            savedPage = page;
        } else {
            currentPage = page;
        }
        // Viewport is the page view, less the status bar while it is visible.
        if (isStatusBarVisible()) {
            page.setScrollPosition(canvasWidth, canvasHeight - statusHeight);
        } else {
            page.setScrollPosition(canvasWidth, canvasHeight);
        }
        // Origin is the 2-pixel margin, below the header unless fullScreen.
        if (fullScreen) {
            page.setOrigin(2, 2);
        } else {
            page.setOrigin(2, 2 + statusBarHeight);
        }
        if (page != null) {
            currentPageLayer = page.self();
            // History changes only for network responses or local files; pages built otherwise
            // leave it unchanged.
            if (pendingResponse != null || page.isLocalFile) {
                int pageFlags;
                if (page.isLocalFile) {
                    pageFlags = loadMode;
                } else {
                    pageFlags = pendingResponse.options;
                }
                // Flag 0x400 marks a forward step and 0x200 a back step; goForward loads with 1035
                // (0x40B) and goBack with 523 (0x20B), so their fetched pages step History instead
                // of pushing.
                if ((pageFlags & 0x400) != 0) {
                    History.INSTANCE.moveForward();
                    History.INSTANCE.setCurrentState(page);
                } else if ((pageFlags & 0x200) != 0) {
                    History.INSTANCE.moveBack();
                    History.INSTANCE.setCurrentState(page);
                } else if (UrlUtil.isHttps(currentPage.baseUrl) && !UrlUtil.isHttps(currentPage.url)) {
                    History.INSTANCE.push(page.baseUrl, currentPage.fragment, page);
                } else {
                    History.INSTANCE.push(getPageLocation(page), currentPage.fragment, page);
                }
            }
        }
        // needsRepaint marks a page that came from a cached response.
        if (pendingResponse != null && pendingResponse.fromCache) {
            needsRepaint = true;
        } else {
            needsRepaint = false;
        }
        updateViewport();
    }

    /**
     * Focus index values 5 to 8 store the base url in History; others store the page url.
     */
    private String getPageLocation(BrowserController page) {
        switch (page.focusIndex) {
            case 5:
            case 6:
            case 7:
            case 8:
                return page.baseUrl;
            default:
                return page.url;
        }
    }

    /**
     * Stops a scheduled timeout reload; every new load calls it first.
     */
    private void cancelTimer() {
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer = null;
        }
    }

    /**
     * Runs from setRenderMode when a load ends; only once per suspendPage, and only if the page
     * still reports loading.
     */
    public final void retryPendingLoad() {
        if (resumePending) {
            resumePending = false;
            if (currentPage != null && currentPage.loading) {
                // The current url is preferred over the page url, and a secure base with a
                // non-secure url records the base instead.
                String location = currentPage.currentUrl == null ? currentPage.url : currentPage.currentUrl;
                if (UrlUtil.isHttps(currentPage.baseUrl) && !UrlUtil.isHttps(location)) {
                    location = currentPage.baseUrl;
                }
                // Adds the page title and location to getFavoritesStore and counts one more page
                // in the session and stored totals.
                getFavoritesStore().addRecord(currentPage.title, location, false, null);
                incrementPageCount();
            }
        }
    }

    /**
     * Finishes handling of the pending response: arms a timeout reload, restores the History
     * position for back, forward and local pages, stores the url in option 9 and clears the
     * response.
     */
    public final void suspendPage() {
        resumePending = true;
        // A negative timeoutSeconds, or suspended, means no timeout reload is scheduled.
        if (pendingResponse != null && !suspended && pendingResponse.timeoutSeconds >= 0) {
            ReloadTask timeoutTask = new ReloadTask(pendingResponse);
            loadTimer = new Timer();
            loadTimer.schedule(timeoutTask, pendingResponse.timeoutSeconds * 1000);
        }
        if (currentPage != null && (pendingResponse != null || currentPage.isLocalFile)) {
            boolean restore = false;
            if (currentPage.isLocalFile) {
                restore = true;
            } else {
                int flags;
                if (((flags = pendingResponse.options) & 0x400) != 0 || (flags & 0x200) != 0) {
                    restore = true;
                }
            }
            // The focus point and view size that syncPageState saved are given to handleTap so
            // that the page returns to where it was.
            if (restore) {
                int focusX = History.INSTANCE.currentScrollX();
                int focusY = History.INSTANCE.currentScrollY();
                int scrollX = History.INSTANCE.currentScrollWidth();
                int scrollY = History.INSTANCE.currentScrollHeight();
                currentPage.handleTap(focusX, focusY, scrollX, scrollY);
            }
        }
        // The page url is stored in slot 9 (last loaded url, start-up action 2) only from a
        // status-200 response that is not a type-23 request.
        if (pendingResponse != null && pendingResponse.status == 200 && pendingResponse.type != 23
                && pendingResponse.url != null) {
            Strings.setOption(9, pendingResponse.url);
        }
        // Cleared here, so later showPage calls see no response until the next one arrives;
        // recordData is dropped as well.
        pendingResponse = null;
        recordData = null;
    }

    /**
     * In state 115 the first close request asks for the zoomed url as a type-23 request and
     * returns true; a second call, or another state, returns false.
     */
    public final boolean handleCloseRequest() {
        if (!exitPending && screenState == 115) {
            exitPending = true;
            String referrer = null;
            // The builder's page is cleared and savedPage is dropped; popScreen later reloads the
            // History url because exitPending is set.
            HtmlPageBuilder.getInstance().setPage((BrowserController) null);
            if (savedPage != null) {
                referrer = savedPage.source;
                savedPage = null;
            }
            // The 600×800 size replaces the screen size sent with ordinary requests.
            startRequest(new FetchRequest(loadCounter, 23, 0, loaderScreen.callback.getAbsoluteUrl(), null, referrer, 0,
                    600, 800, -1, -1));
            return true;
        }
        return false;
    }

    /**
     * Reacts to load events from startRequest and the loaders: updates the status bar or progress
     * strip, shows errors, and retries urls. On maker 5 the end events also cancel the session and
     * save dirty options.
     */
    public final void handleLoadEvent(byte eventType, int requestId, String url, String title) {
        switch (eventType) {
            case 0:
                // Event 0 is recorded unless event 10 is held.
                if (pendingEventType != 10) {
                    pendingEventType = eventType;
                }
                break;
            case 1:
                showStatusMessage(6);
                // Event 10 is kept through event 1 only when option 25 is "2"; otherwise event 1
                // replaces it.
                if (pendingEventType == 10 && !"2".equals(Strings.getOption(25))) {
                    pendingEventType = eventType;
                    break;
                }
                if (pendingEventType != 10) {
                    pendingEventType = eventType;
                }
                break;
            case 8:
                // Event 8 ends a load: the soft labels return to normal and the progress is closed
                // in mode 7 unless an error was reported.
                resetKeys();
                if (pendingEventType != 100) {
                    updateProgress(7, null, false);
                }
                // A url held by case 100 is loaded once more here; otherwise any held url is
                // dropped. Either way pendingEventType goes back to -1.
                if (pendingEventType == 100 && pendingUrl != null) {
                    loadUrlWithTitle(pendingUrl, 0, getPageTitle(), null);
                } else {
                    pendingUrl = null;
                }
                pendingEventType = -1;
                break;
            case 9:
                // Event 9 closes the progress in mode 4; the event state is reset only if no url
                // is held for retry.
                if (pendingEventType != 100) {
                    updateProgress(4, null, false);
                }
                if (pendingUrl == null) {
                    pendingEventType = -1;
                }
                break;
            case 11:
                // Events 11, 13, 14 and 16 start the progress display through navigate in modes 0,
                // 8 and 1; navigate strips the scheme from the url first.
                pendingEventType = eventType;
                navigate(0, url, null);
                break;
            case 12:
                // Event 12 only changes the status text when the status bar is already visible.
                if (isStatusBarVisible()) {
                    showStatusMessage(10);
                    break;
                }
                navigate(0, "", StringTable.getString(161));
                break;
            case 13:
                navigate(8, url, null);
                break;
            case 14:
                navigate(1, url, null);
                break;
            case 16:
                pendingEventType = eventType;
                if (isStatusBarVisible()) {
                    showStatusMessage(1);
                    break;
                }
                navigate(0, url, null);
                break;
            case 100:
                // A second error in a row is ignored until another event resets the state.
                if (pendingEventType == 100) {
                    break;
                }
                pendingEventType = eventType;
                // Without a message, string 50 is shown; the progress closes in mode 4 with the
                // text cleared.
                if (title == null) {
                    title = StringTable.getString(50);
                }
                updateProgress(4, title, true);
                // -2 is Alert.FOREVER, so the alert stays until dismissed.
                alert.setTimeout(-2);
                alert.setType(AlertType.WARNING);
                // Message 15 gets string 119 appended and the help and previous commands, whose
                // handling is in commandAction.
                if (title.equals(StringTable.getString(15))) {
                    alertUrl = url;
                    StringBuffer buffer;
                    (buffer = new StringBuffer(title)).append("  ");
                    buffer.append(StringTable.getString(119));
                    alert.setString(buffer.toString());
                    alert.addCommand(MenuCommands.helpCommand);
                    alert.addCommand(MenuCommands.prevCommand);
                    alert.setCommandListener(this);
                } else {
                    alert.setString(title);
                }
                // Message 82 is not shown the first time; its url is held and retried on event 8.
                if (title.equals(StringTable.getString(82)) && pendingUrl == null) {
                    pendingUrl = url;
                    break;
                }
                showDisplayable(alert);
                pendingUrl = null;
                break;
            default:
                break;
        }

        // After event 8, if no fallback is in progress, fallbackUrl is tried up to 3 times, then
        // backupUrl up to 3 times, with flag 8192 that PageLoader reads as a MyNweb/settings
        // fetch. fallbackUsed is set before loading, so navigate and showStatusMessage stay quiet
        // meanwhile.
        if (eventType == 8 && !fallbackUsed) {
            if (hasFallbackUrl && fallbackTries < 3) {
                fallbackUsed = true;
                loadUrl(fallbackUrl, 8192);
                fallbackTries++;
            } else if (hasSecondaryUrl && backupTries < 3) {
                fallbackUsed = true;
                loadUrl(backupUrl, 8192);
                backupTries++;
            }
        }

        // The rest applies only to maker id 5.
        if (deviceMakerId != 5) {
            return;
        }
        switch (eventType) {
            case 8:
            case 9:
            case 100:
                SessionState.cancelCurrent();
                if (Strings.isDirty()) {
                    Strings.save();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tests a rectangle against the clip that paint copied into the static clip fields.
     */
    private static boolean intersectsRegion(int x, int y, int w, int h) {
        return OffscreenBuffer.rectsIntersect(x, y, w, h, clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Paints the splash, or the bars, status strip, page and overlays that fall inside the
     * collected dirty area; its finally block also drives key repeats.
     */
    public final void paint(Graphics graphics) {
        // State 406 paints nothing, so the splash stays until a load switches to 199.
        if (screenState == 406) {
            return;
        }
        if (screenState == 405) {
            splashStartTime = System.currentTimeMillis();
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            // Model 4 leaves the splash after one paint.
            if (deviceModelId == 4) {
                screenState = 406;
            }
            return;
        }
        // The first paint after the splash waits for the rest of 2 seconds. Worked: splash painted
        // at t, next paint at t + 500 waits 1500 ms on cacheLock.
        if (splashStartTime != 0L) {
            long currentTimeMillis;
            if ((currentTimeMillis = System.currentTimeMillis()) - splashStartTime > 2000L) {
                splashStartTime = 0L;
            } else {
                // keep the splash screen up for at least two seconds
                synchronized (cacheLock) {
                    try {
                        cacheLock.wait(2000L + splashStartTime - currentTimeMillis);
                    } catch (Exception ex) {
                    }
                }
                splashStartTime = 0L;
            }
        }
        boolean paintPage;
        synchronized (pageLock) {
            // The clip of this paint joins the collected dirty area; an empty area cancels the
            // page paint, otherwise isPaintableState decides whether a page paint is needed.
            clipRect.include(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
            if (clipRect.width == 0 || clipRect.height == 0) {
                pagePending = false;
            }
            if (!pagePending) {
                pagePending = isPaintableState();
            }
            // The width is capped at 536870911 before being used as the clip.
            clipRect.width = Math.min(clipRect.width, 536870911);
            graphics.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
            if (pagePending) {
                paintBackground(graphics);
            }
            // The clip is copied for intersectsRegion and clipRect is emptied, so requests made
            // during painting start a new area.
            clipX = clipRect.x;
            clipY = clipRect.y;
            clipHeight = clipRect.height;
            clipWidth = clipRect.width;
            paintPage = pagePending;
            clipRect.x = 0;
            clipRect.y = 0;
            clipRect.width = 0;
            clipRect.height = 0;
            pagePending = false;
        }
        try {
            boolean paintBars = true;
            // In fullScreen the header and footer are left out in states 199, 220 and 115.
            if (fullScreen && (screenState == 199 || screenState == 220 || screenState == 115)) {
                paintBars = false;
            }
            if (paintBars && intersectsRegion(0, 0, getWidth(), statusBarHeight)) {
                paintHeader(graphics);
            }
            if (paintBars && intersectsRegion(0, getHeight() - softKeyHeight, getWidth(), softKeyHeight)) {
                paintFooter(graphics, softLeftLabel, softRightLabel);
            }
            boolean statusDirty = false;
            if (isStatusBarVisible()) {
                if (fullScreen) {
                    statusDirty = intersectsRegion(0, getHeight() - statusHeight, getWidth(), statusHeight);
                } else {
                    statusDirty = intersectsRegion(0, getHeight() - softKeyHeight - statusHeight, getWidth(), statusHeight);
                }
            }
            // The status strip is drawn in states 199 and 115 only, when its area is dirty or
            // repaintPending is set.
            if (((isStatusBarVisible() && statusDirty) || repaintPending) && (screenState == 199 || screenState == 115)) {
                if (isOverlayShown(menuCursor)) {
                    // With the main menu open, the status strip is clipped to the part right of
                    // the menu so the menu is not overdrawn.
                    graphics.clipRect(menuCursor.width + 1, getHeight() - softKeyHeight - statusHeight,
                            getWidth() - menuCursor.width - 1, statusHeight);
                }
                paintStatusBar(graphics);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                repaintPending = false;
            }
            synchronized (cacheLock) {
                // After a page repaint, both popup menus are flagged focused (full repaint) so they are drawn
                // again on top of the fresh page.
                if (paintPage) {
                    // The page is painted translated by the 2-pixel margin and, unless fullScreen
                    // in state 199, the header height.
                    if (currentPage != null) {
                        if (fullScreen && screenState == 199) {
                            graphics.translate(2, 2);
                        } else {
                            graphics.translate(2, 2 + statusBarHeight);
                        }
                        currentPage.paintView(graphics);
                        if (fullScreen && screenState == 199) {
                            graphics.translate(-2, -2);
                        } else {
                            graphics.translate(-2, -2 - statusBarHeight);
                        }
                    }
                    if (isOverlayShown(menuCursor)) {
                        menuCursor.focused = true;
                    }
                    if (isOverlayShown(secondaryCursor)) {
                        secondaryCursor.focused = true;
                    }
                }
                synchronized (overlays) {
                    // While the submenu is open, the main menu under it is repainted and, where
                    // lineBuffer exists, shaded row by row.
                    if (isOverlayShown(secondaryCursor) && menuCursor.focused) {
                        int left = ((Form2) menuCursor).x;
                        int top = menuCursor.y;
                        int w = menuCursor.width;
                        int h = menuCursor.height;
                        graphics.setColor(menuCursor.getDefaultColor());
                        graphics.fillRect(left + 1, top + 1, w + 1, h + 1);
                        graphics.setClip(left, top, w, h);
                        graphics.translate(left, top);
                        menuCursor.paintContent(graphics);
                        graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
                        if (!isSpecialDevice) {
                            try {
                                if (lineBuffer != null) {
                                    // translucent shade over the menu lying beneath the submenu
                                    graphics.drawRGB(lineBuffer, 0, 0, left, top, Math.min(w, lineBuffer.length), h, true);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                    // Only the last overlay in the stack is painted on top here.
                    if (overlays.size() > 0) {
                        Form2 overlay;
                        int left = ((Form2) (overlay = (Form2) overlays.elementAt(overlays.size() - 1))).x;
                        int top = overlay.y;
                        int w = overlay.width;
                        int h = overlay.height;
                        graphics.setClip(0, 0, getWidth(), getHeight());
                        if (overlay.visible) {
                            int fontHeight = labelFont.getHeight();
                            if (!overlay.focusable) {
                                // A visible non-focusable overlay gets a framed title bar 1.5 font
                                // heights tall. Worked: font 14, top 100 gives titleHeight 21,
                                // frame top at 77, frame bottom at 100 + h + 1 and sides 3 pixels
                                // outside the overlay.
                                int titleHeight = fontHeight * 3 / 2;
                                int titleTop = top - titleHeight - 1;
                                int frameLeft = left - 3;
                                int frameTop = top - titleHeight - 2;
                                int frameRight = frameLeft + w + 6;
                                int frameBottom = frameTop + titleHeight + h + 3;
                                graphics.setColor(355973);
                                graphics.drawLine(frameLeft, frameTop, frameRight, frameTop);
                                graphics.drawLine(frameLeft, frameTop, frameLeft, frameBottom);
                                graphics.drawLine(frameRight, frameTop, frameRight, frameBottom);
                                graphics.setColor(3178126);
                                graphics.fillRect(frameLeft + 1, titleTop, frameRight - frameLeft - 1, titleHeight);
                                if (frameBottom - 2 < getHeight()) {
                                    graphics.fillRect(frameLeft, frameBottom - 2, frameRight - frameLeft, 3);
                                }
                                frameLeft++;
                                frameRight--;
                                int innerTop = top - 1;
                                graphics.drawLine(frameLeft, innerTop, frameLeft, frameBottom);
                                graphics.drawLine(frameRight, innerTop, frameRight, frameBottom);
                                frameLeft++;
                                frameRight--;
                                graphics.setColor(355973);
                                graphics.drawLine(frameLeft, innerTop, frameRight, innerTop);
                                graphics.drawLine(frameLeft, innerTop, frameLeft, frameBottom);
                                graphics.drawLine(frameRight, innerTop, frameRight, frameBottom);
                                graphics.setColor(16777215);
                                // The title is centred over the overlay's width in white.
                                if (overlay.title != null) {
                                    graphics.setFont(labelFont);
                                    graphics.drawString(overlay.title, left + (w - labelFont.stringWidth(overlay.title)) / 2,
                                            top - titleHeight + (titleHeight - fontHeight) / 2, 0);
                                }
                            }
                        } else if (!overlay.focusable && overlay.focused) {
                            graphics.setColor(overlay.getDefaultColor());
                            graphics.fillRect(left + 1, top + 1, w + 1, h + 1);
                        }
                        // The overlay paints its content in its own coordinates inside its
                        // rectangle; the translation is then removed.
                        graphics.setClip(left, top, w, h);
                        graphics.translate(left, top);
                        overlay.paintContent(graphics);
                        graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
                    }
                }
            }
        } catch (Throwable ex) {
            // An OutOfMemoryError makes the application save its state before the paint is
            // abandoned.
            if (ex instanceof OutOfMemoryError) {
                nWeb.getInstance().saveAll();
            }
            return;
        } finally {
            // Key repeat polling: while a direction key is held and the interval has passed, one
            // step is taken and the next interval chosen; otherwise a 1×1 repaint asks for another
            // paint, so paint keeps running until the key is released.
            if (keyHeld) {
                if (System.currentTimeMillis() - lastRepeatTime >= repeatInterval) {
                    // Horizontal keys use the line delay on the zoom screen when the focused group
                    // lacks flag 128, the page delay otherwise; outside it, the first repeat waits
                    // the pause delay and later ones the page delay. Vertical keys use the line
                    // delay.
                    if (pendingKeyCode == 1031 || pendingKeyCode == 1030) {
                        if (screenState == 115) {
                            Group focused;
                            if ((focused = (Group) currentPage.getCurrentPage()) != null
                                    && !focused.hasFlag(128)) {
                                repeatInterval = lineScrollDelay;
                            } else {
                                repeatInterval = pageScrollDelay;
                            }
                        } else if (firstRepeat) {
                            repeatInterval = pageScrollPauseDelay;
                            firstRepeat = false;
                        } else {
                            repeatInterval = pageScrollDelay;
                        }
                    } else {
                        repeatInterval = lineScrollDelay;
                    }
                    // Vertical repeats step the page in states 199 and 115 when the main menu is
                    // closed, or move the highlight of the lists of states 215 and 210.
                    if (pendingKeyCode == 1032) {
                        if ((screenState == 199 || screenState == 115) && !isOverlayShown(menuCursor)) {
                            scrollByKey(-2);
                            scrollPending = true;
                        } else if (screenState == 215) {
                            bookmarkList.notifyListeners(2, 1032);
                        } else if (screenState == 210) {
                            favoritesMenu.notifyListeners(2, 1032);
                        }
                    } else if (pendingKeyCode == 1033) {
                        if ((screenState == 199 || screenState == 115) && !isOverlayShown(menuCursor)) {
                            scrollByKey(2);
                            scrollPending = true;
                        } else if (screenState == 215) {
                            bookmarkList.notifyListeners(2, 1033);
                        } else if (screenState == 210) {
                            favoritesMenu.notifyListeners(2, 1033);
                        }
                    } else if (pendingKeyCode == 1030) {
                        scrollByKey(-1);
                    } else if (pendingKeyCode == 1031) {
                        scrollByKey(1);
                    }
                    lastRepeatTime = System.currentTimeMillis();
                } else {
                    repaintRegion(0, 0, 1, 1);
                }
            }
        }
    }

    /**
     * Platform repeat events are ignored; repeats come from the polling in paint.
     */
    public final void keyRepeated(int keyCode) {
    }

    /**
     * Ends a hold: sends the final setScroll, resets the repeat state, opens a deferred address
     * box and lets the page layer act on a deferred key.
     */
    public final void keyReleased(int keyCode) {
        try {
            firstRepeat = true;
            if (scrollPending) {
                // Keys 1030 and 1032 scroll with -1, the others with 1.
                int direction = (pendingKeyCode == 1030 || pendingKeyCode == 1032) ? -1 : 1;
                currentPage.setScroll(direction);
                scrollPending = false;
            }
            repeatCount = 0;
            keyHeld = false;
            repeatInterval = keyRepeatDelay;
            // Maker 4 opened the address box at once in onItemChanged, so only other devices open
            // it here.
            if (deviceMakerId != 4 && pendingEnter) {
                removeOverlay(menuCursor);
                showAddressInput();
                pendingEnter = false;
            }
            // A key that handleKeyPress deferred on a text field opens its editor here, on release.
            if (currentPageLayer != null) {
                currentPageLayer.handlePendingKey(keyMapper.mapKeyCode(keyCode), keyCode);
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Maps the device key code to the browser's code and dispatches both.
     */
    public final void keyPressed(int keyCode) {
        dispatchKey(keyMapper.mapKeyCode(keyCode), keyCode);
    }

    /**
     * Routes a key in order: repeat tracking, roaming notice, key sequence, top overlay, soft
     * keys, the page layer, menu shortcuts in state 199, and finally scrolling. Any Throwable is
     * swallowed.
     */
    private void dispatchKey(int keyCode, int rawKey) {
        try {
            // Only the first press of a direction key starts a hold; another direction key pressed
            // during the hold does not change pendingKeyCode.
            if (!keyHeld && (keyCode == 1032 || keyCode == 1033 || keyCode == 1030 || keyCode == 1031)) {
                keyHeld = true;
                pendingKeyCode = keyCode;
                lastRepeatTime = System.currentTimeMillis();
            }
            // While CoverageMonitor reports a limit, keys in state 199 only bring up notice 362.
            if (screenState == 199 && CoverageMonitor.isLimited() && activeDialog == null) {
                showKeyNotice();
                return;
            }
            // A key that matches the next key of the sequence is consumed here.
            if (screenState == 199 && handleCheatKey(keyCode)) {
                return;
            }
            ListenerList target = null;
            synchronized (overlays) {
                if (overlays.size() > 0) {
                    target = (Form2) overlays.elementAt(overlays.size() - 1);
                }
            }
            if (target != null) {
                // Key 1021 on the lists of states 210 and 215 with entries clears the whole
                // state-210 list or asks, through dialog 341, to delete the selected bookmark.
                // When list 232 was opened from state 199, digit shortcuts act through
                // handleMenuKey instead.
                if (screenState != 232 || returnScreen != 199) {
                    if (keyCode == 1021 && !isOverlayShown(menuCursor)) {
                        if (screenState == 210 && getFavoritesStore().getNames().length > 0) {
                            cancelAddFavorite();
                            return;
                        }
                        if (screenState == 215 && getBookmarksStore().getNames().length > 0) {
                            showDialog(341, 162, StringTable.getString(27));
                            return;
                        }
                    }
                } else if (handleMenuKey(keyCode)) {
                    return;
                }
                // Event 0 passes the key to the top overlay; nothing beneath it receives the key.
                target.notifyListeners(0, keyCode);
                return;
            }
            // Codes 1099 to 1101 are the soft keys, handled per screen by handleKeyCommand.
            if (keyCode >= 1099 && keyCode <= 1101) {
                handleKeyCommand(keyCode);
                return;
            }
            // Raw codes ±21 to ±23 are dropped without any handling.
            if (rawKey == 21 || rawKey == 22 || rawKey == 23 || rawKey == -21 || rawKey == -22 || rawKey == -23) {
                return;
            }
            boolean handled = false;
            // The page layer sees the key first; if it handles the key, no menu shortcut or
            // scrolling applies.
            if (currentPageLayer != null) {
                handled = currentPageLayer.handleKeyPress(keyCode, rawKey);
            }
            if (handled) {
                return;
            }
            // Digit shortcuts work in state 199 only after the page layer declined the key.
            if (screenState == 199 && handleMenuKey(keyCode)) {
                return;
            }
            if (currentPage != null) {
                switch (keyCode) {
                    case 1030:
                        scrollByKey(-1);
                        break;
                    case 1031:
                        scrollByKey(1);
                        break;
                    case 1032:
                        scrollByKey(-2);
                        break;
                    case 1033:
                        scrollByKey(2);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Free scroll applies on the zoom screen while the focused item lacks flag 1: the view moves
     * by PageView.fontHeight2. Otherwise up and down move the focus for the first 7 steps of one hold
     * and scroll the view from the 8th, until release resets repeatCount.
     */
    private void scrollByKey(int direction) {
        // Arguments: -2 up, 2 down, -1 left, 1 right, as keys 1032, 1033, 1030 and 1031 pass them.
        boolean freeScroll = false;
        Group focused;
        // Free scroll is tested with flag 128 of the focused group, the same test paint uses to
        // pick the line delay.
        if (screenState == 115 && (focused = (Group) currentPage.getCurrentPage()) != null
                && !focused.hasFlag(128)) {
            freeScroll = true;
        }
        switch (direction) {
            case -2:
                if (freeScroll) {
                    currentPage.scrollBy(0, -PageView.fontHeight2);
                    return;
                }
                // Steps past the 7th in one hold scroll the view and leave setScroll for
                // keyReleased.
                if (++repeatCount > 7) {
                    currentPage.scrollBy(0, -PageView.fontHeight2);
                    scrollPending = true;
                    return;
                }
                // Up moves the focus by one item through handlePointer(-1, 1); down uses
                // handlePointer(1, 1).
                currentPage.handlePointer(-1, 1);
                break;
            case -1:
                if (freeScroll) {
                    currentPage.scrollBy(-PageView.fontHeight2, 0);
                    return;
                }
                // Horizontal keys outside free scroll call setFocusable(false) or
                // setInteractive(false) and leave the final setScroll to keyReleased.
                currentPage.setFocusable(false);
                scrollPending = true;
                return;
            case 1:
                if (freeScroll) {
                    currentPage.scrollBy(PageView.fontHeight2, 0);
                    return;
                }
                currentPage.setInteractive(false);
                scrollPending = true;
                return;
            case 2:
                if (freeScroll) {
                    currentPage.scrollBy(0, PageView.fontHeight2);
                    return;
                }
                if (++repeatCount > 7) {
                    currentPage.scrollBy(0, PageView.fontHeight2);
                    scrollPending = true;
                    return;
                }
                currentPage.handlePointer(1, 1);
                return;
            default:
                break;
        }
    }

    /**
     * Fills the current clip with the page's colour from getPageIndex, or the accent colour when
     * no page is shown, and restores the drawing colour.
     */
    public final void paintBackground(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int clipWidth = graphics.getClipWidth();
        int color = graphics.getColor();
        graphics.setColor(currentPage == null ? accentColor : currentPage.getPageIndex());
        graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(color);
    }

    /**
     * Marks the whole screen dirty: everything in fullScreen, otherwise the view, header and
     * footer together.
     */
    public final void updateViewport() {
        if (fullScreen) {
            repaintRegion(0, 0, canvasWidth + 4, canvasHeight + 4);
            return;
        }
        repaintRegion(0, 0, canvasWidth + 4, canvasHeight + 4 + statusBarHeight + softKeyHeight);
    }

    /**
     * Repaint request that may include the page view.
     */
    public final void repaintRegion(int x, int y, int w, int h) {
        requestRepaint(x, y, w, h, true);
    }

    /**
     * Adds a rectangle to the dirty area and asks the platform to repaint the merged area.
     * withPage false leaves the page out, so a footer-only paint does not redraw the page.
     */
    public final void requestRepaint(int x, int y, int w, int h, boolean withPage) {
        // Rectangles starting right of or below the screen are ignored.
        if (x <= getWidth() && y <= getHeight()) {
            synchronized (pageLock) {
                if (clipRect.width == 0 || clipRect.height == 0) {
                    clipRect.x = x;
                    clipRect.y = y;
                    clipRect.width = w;
                    clipRect.height = h;
                } else {
                    clipRect.include(x, y, w, h);
                }
                // Page painting is requested only in the states isPaintableState lists; otherwise
                // a previous page request is cancelled.
                if (isPaintableState() && withPage) {
                    pagePending = true;
                } else {
                    pagePending = false;
                }
            }
            // repaint is given the merged area, read after the lock is released.
            repaint(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        }
    }

    /**
     * States 220, 199, 120, 122, 115, 121 and 110 show a page view; the other states paint no
     * page.
     */
    private boolean isPaintableState() {
        if (screenState != 220 && screenState != 199 && screenState != 120 && screenState != 122 && screenState != 115
                && screenState != 121 && screenState != 110) {
            return false;
        }
        return true;
    }

    /**
     * Mode 0 marks a running load and, in state 199 with the menu closed, swaps the labels to
     * state 402; modes 1 and 2 clear the mark and refresh the labels of states 115 and 199.
     */
    public final void updateKeyMode(int mode) {
        synchronized (menuLock) {
            switch (mode) {
                case 0:
                    if (screenState == 199 && !isOverlayShown(menuCursor)) {
                        // States from 341 up only change labels, so screenState stays 199.
                        setScreenState(402);
                    }
                    hasPendingSignal = true;
                    break;
                case 1:
                case 2:
                    hasPendingSignal = false;
                    if (screenState == 115) {
                        setScreenState(115);
                    } else if (screenState == 199 && !isOverlayShown(menuCursor) && !isOverlayShown(activeDialog)) {
                        setScreenState(199);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows a displayable; when it is this canvas, the whole screen is marked dirty.
     */
    public final void showDisplayable(Displayable displayable) {
        nWeb.display.setCurrent(displayable);
        if (displayable instanceof BrowserCanvas) {
            ((BrowserCanvas) displayable).updateViewport();
        }
    }

    /**
     * Returns to this canvas from a native screen and repaints everything.
     */
    public final void restoreDisplay() {
        nWeb.display.setCurrent(this);
        updateViewport();
    }

    /**
     * Acts on the focused element, or on the zoom copy left in pendingCache: type 4, 5, or 3
     * without a link sends the page; 3 with a link follows it; 1 resets the builder's items; 2
     * fetches the element's form data.
     */
    public final void handleNavigation(int type) {
        try {
            Item2 focused;
            // The element's index travels with the request as its position value.
            int viewportY = (focused = currentPage.getCurrentPage()) == null ? -1 : focused.getIndex();
            Item2 target;
            if (pendingCache == null) {
                target = currentPage.getCurrentPage();
            } else {
                target = pendingCache;
                pendingCache = null;
            }
            if (target != null) {
                viewportY = target.getIndex();
            }
            // The zoom screen is closed before the page is sent.
            if (type == 4 || (type == 3 && target.getLabel2() == null) || type == 5) {
                if (screenState == 115) {
                    popScreen(loaderScreen);
                    loaderScreen = null;
                }
                FormTag submission;
                // Without a handler the page entries go out through startLoad; a handler in mode 0
                // becomes a plain load of url + '?' + query.
                if ((submission = currentPage.findHandler(target)) == null) {
                    startLoad(target, viewportY, type);
                } else if (submission.mode == 0) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer(submission.url)).append('?');
                    buffer.append(submission.buildQuery());
                    loadUrl(buffer.toString(), 0);
                }
            } else if (type == 3) {
                dispatchUrlScheme(target, viewportY);
            } else if (type == 1) {
                finishLoad(target, viewportY, type);
            } else if (type == 2) {
                // A new request id is taken, and flag 2048 is cleared on the group before its data
                // are requested.
                loadCounter++;
                ((Group) target).setFlag(2048, false);
                loadFormData(((Group) target).getAbsoluteUrl(), ((Group) target).tabIndex);
            }
        } catch (Throwable th) {
            if (th instanceof OutOfMemoryError) {
                nWeb.getInstance().saveAll();
            }
        }
    }

    public final void handleAddressEntry(boolean confirmed) {
        try {
            nWeb.display.setCurrent(this);
            String address;
            if ((address = addressBox.getString().trim()).equals("about://build")) {
                showDialog(350, 23, "Proxy only midp 2.0 small");
                return;
            }
            if (address.equals("about://creators")) {
                String encoded = "Hm}vp!3g(}/((8*{2Fum}r(1],'\"J^/7-pq~'Mp{*&BV'4|=l$7tkfsu:N#!$5]$)!**RCdil{+N%r(*\"H](-/COrrhq+Qt&\"v+z&2Nc4c#Qljs(>S'z'/;a\")+pus6K}$rv3h\"(-201RDdwl$+Zx}!v+H^$$,1f#RjQ\"tw@V}xz*e0Af{h4Jql!{v(5d~!'658u2Ih!p-fz(+\"H_~7,)!Nwvwqr{uBYx4|*\"5CQufiqlxp%BZ%z&-&Azfejy8Rn}x3a\"Hb1&*CKrmu|z{>X*07n*!3,,iw4Oj}v$y3k\".4~/$9ids6Rr|#1_z~z)^-,*o#Rh}wv}@]vz&;n6,3mls6Sl\"~!3`\"(Jg\"64o#R||~r#@]v0z%~3Apvwm|t}v$y#v'He~:$3ukn'[l{vr'v#z+Li(+g#Rhry%x}!zFc\"%'Avfu{p|~<Yv')29k(0&-0Mjz|p-Twy)()Jg*0CXhw~j!u>[$%x/%~/Ap/#Psnt{>\\x#x$+$?i&nlq{xy<Zv)v'9k~5(10Nj}ry-fr!#x|\"Lj,2!Vylysr}&$%Fe|,?q.oj%[x:Zp%~5X|%+&5RNdw{ry-Q}t*3|78,Ppbu~'Nwyt!3X()4~:Ppbwyon$-Sv%~|.Jj*&-bhq'clo#r\"*$$Jj*&-bhq'Vncpu.Dd$~'\"(1!Vjyml!>^|x!z\"+?t.myjz}}v>^|x!z\"+?SWy:%arxzt%\"v'Hh($+*moj'Y}nsr3Wx-}(&5.0Pnomt-er{z{$Jj*.*!Pn{lsr{}Bb($0'&Ajpujsrv<]r\"~-z;h65.bq4Unxn}{t5j/\"%\"14wlh6Wt!p}3h!&2+\"Prm|f'Pp!ry|\"(1Jm\"6-b#Rlutx$v)0x)Jm\":*m#Ght:]wz!5_~02*230Ufum&-Rr+v\"z+(Ns.dkfym+Qp~|*z#Jo0%.o#\\puwvp~Bg(\"\"1?e*dnjy8](p!3e|-/8Nt&nxjs)Nut(#|Fl|1\"+CGdypvl<bt$+-9^.57*s2Xjx!#/]x*x&Jp&$3!Sf{}p!$\"#Dj#|(--&!Gmy~#n>d|$();e6190Vyl!p-fy|+'~6Lr8*!Sfsvp!>et*!z;p&,9{2Yoxxn$1[v2*0'Nu-ppfz)Ynryuv+Ho(/$CCxxo8_||1e~-|%(&Pxed~'\\l{vr'Dm$+~:Agppf6`ty{zt$7]6$3P{jqklwr-\\rBm.~;p61";
                StringBuffer buffer = new StringBuffer(encoded.length());
                // Each character is lowered by a shift that runs through the odd values 7, 9, ...,
                // 35, 1, 3, 5 and then repeats; a result below 32 is raised by 94.
                int shift = 7;
                int length = encoded.length();
                for (int index = 0; index < length; index++) {
                    int ch;
                    if ((ch = encoded.charAt(index) - shift) < 32) {
                        ch = ch + 126 - 32;
                    }
                    buffer.append((char) ch);
                    shift = (shift + 1) % 36 + 1;
                }
                showDialog(350, 23, buffer.toString());
                return;
            }
            // Typed addresses are added to the history store and loaded with flag 32.
            if (!address.equals("http://") && address.length() > 0) {
                getHistoryStore().addRecord(address, address, true, null);
                loadUrl(address, 32);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the current page's entries one after another into a buffer, putting byte 38 ('&')
     * after each entry that wrote something and has more entries after it.
     */
    private ByteArrayOutputStream serializeEntries() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Enumeration fields = currentPage.history.elements();
        while (fields.hasMoreElements()) {
            BitStream field;
            if ((field = (BitStream) fields.nextElement()).writeTo(stream) && fields.hasMoreElements()) {
                stream.write(38);
            }
        }
        return stream;
    }

    /**
     * Sends the page's entries as a new request after stopping the current page; type 3 or 5 gives
     * request type 14, others 2.
     */
    public final void startLoad(Item2 target, int viewportY, int type) throws IOException {
        cancelTimer();
        closePage();
        loadCounter++;
        ByteArrayOutputStream stream = serializeEntries();
        History.INSTANCE.markNavigation();
        int requestType;
        if (type != 3 && type != 5) {
            requestType = 2;
        } else {
            requestType = 14;
        }
        // A page id held by the zoom screen replaces getPageId; the listener is this canvas, so
        // the answer reaches onResponse.
        FetchRequest request;
        (request = new FetchRequest(loadCounter, requestType, 1, null, stream.toString(), getReferrer(), 0,
                getLabelWidth(), getVisibleHeight(), pendingLoadFlags != -1 ? pendingLoadFlags : getPageId(),
                viewportY)).listener = this;
        startRequest(request);
    }

    /**
     * Arguments are unused; the page is reloaded through HtmlPageBuilder.
     */
    private void finishLoad(Item2 target, int viewportY, int type) throws IOException {
        HtmlPageBuilder.getInstance().resetItems();
    }

    /**
     * Chooses what a link does by its scheme and form before it is loaded as a page.
     */
    private void dispatchUrlScheme(Item2 target, int viewportY) throws IOException {
        String link;
        if ((link = target.getLabel2()) == null) {
            startLoad(target, viewportY, 3);
            return;
        }
        // MIDP's platformRequest returning true means the MIDlet must exit before the request is
        // served, so the application exits; a failure shows message 113.
        if (link.startsWith("tel:")) {
            try {
                if (((MIDlet) nWeb.getInstance()).platformRequest(link)) {
                    nWeb.instance.exit();
                }
                return;
            } catch (Exception ex) {
                DialogPrompt.showMessage(StringTable.getString(113));
                return;
            }
        }
        // mailto links only show an error alert with message 112, then return to the current
        // screen.
        if (link.startsWith("mailto:")) {
            Displayable current = nWeb.display.getCurrent();
            Alert featureAlert;
            (featureAlert = new Alert("Device Feature", "", null, AlertType.ERROR)).setString(StringTable.getString(112));
            featureAlert.setTimeout(-2);
            nWeb.display.setCurrent(featureAlert, current);
            return;
        }
        // A link ending in "/" plus this MIDlet's name and ".jad" goes to platformRequest, with
        // the same exit rule as tel links.
        if (link.endsWith(new StringBuffer().append("/").append(((MIDlet) nWeb.instance).getAppProperty("MIDlet-Name"))
                .append(".jad").toString())) {
            try {
                if (((MIDlet) nWeb.getInstance()).platformRequest(link)) {
                    nWeb.instance.exit();
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
        // Links with '#' may stay on the current page; the rest load normally.
        if (link.indexOf('#') != -1) {
            handleFragmentLink(target, viewportY);
            return;
        }
        loadLink(target, viewportY);
    }

    /**
     * Jumps within the page when a fragment link points to the current document, otherwise loads
     * it.
     */
    private void handleFragmentLink(Item2 target, int viewportY) throws IOException {
        if (target instanceof Labelled) {
            Labelled anchor;
            String href = (anchor = (Labelled) target).getLabel();
            String resolved;
            int length = (resolved = TextUtil.resolveUrl(anchor.getHint(), href)).length();
            int index;
            // Worked: href "#top" resolves against the hint to the page url plus "#top"; the base
            // equals getBaseUrl, so the page scrolls to "top" without loading. A '#' as the last
            // character falls through to a load.
            if ((index = resolved.indexOf('#')) < length - 1) {
                String fragment = resolved.substring(index + 1);
                if (resolved.substring(0, index).equals(getBaseUrl()) || href.startsWith("#")) {
                    if (currentPage != null) {
                        currentPage.navigateTo(fragment, false);
                    }
                    return;
                }
            }
        }
        loadLink(target, viewportY);
    }

    /**
     * The info screen (122) and the zoom screen are closed before loading. A target frame is taken
     * from LinkElement or Group.
     */
    private void loadLink(Item2 target, int viewportY) throws IOException {
        History.INSTANCE.markNavigation();
        if (screenState == 122) {
            handleKeyCommand(1100);
        }
        if (screenState == 115) {
            popScreen(loaderScreen);
            loaderScreen = null;
        }
        String linkTarget = null;
        if (target instanceof LinkElement) {
            linkTarget = ((LinkElement) target).rel;
        } else if (target instanceof Group) {
            linkTarget = ((Group) target).target;
        }
        // Loaded with the current referrer and, for LinkElement or Group targets, their target
        // frame.
        loadUrlWithTitle(target.getLabel2(), 0, getReferrer(), linkTarget);
    }

    /**
     * Loads the home url from option 0 with flags 96 (0x20 and 0x40).
     */
    public final void loadHomePage() {
        loadUrl(Strings.getOption(0), 96);
    }

    public final void showAddressInput() {
        showAddressBox(Strings.getOption(52));
    }

    private void showAddressBox(String text) {
        if (text == null || text.length() == 0) {
            text = "www.";
        }
        if (addressBox == null) {
            // 524292 is TextField.URL (4) plus NON_PREDICTIVE (0x80000). returnScreen is saved so
            // backCommand can go back.
            addressBox = new TextBox(StringTable.getString(4), text, TextField2.maxChars, 524292);
            addressBox.addCommand(MenuCommands.homeCommand);
            addressBox.addCommand(MenuCommands.backCommand);
            addressBox.addCommand(MenuCommands.aboutCommand);
            addressBox.setCommandListener(this);
        }
        // returnScreen records where back should go.
        returnScreen = screenState;
        addressBox.setString(text);
        nWeb.display.setCurrent(addressBox);
    }

    /**
     * Cancels the session; outside state 115 the page's loader is stopped too, then the labels
     * return to normal.
     */
    public final void closePage() {
        SessionState.cancelCurrent();
        if (currentPage != null && screenState != 115) {
            currentPage.stopLoader();
        }
        updateKeyMode(1);
    }

    /**
     * The current url comes from History, not from the page object.
     */
    public final String getCurrentUrl() {
        return History.INSTANCE.currentUrl();
    }

    /**
     * Reloads the History url with flags 12 and the current page title as referrer; nothing
     * happens when History has no current url.
     */
    public final void reloadCurrent() {
        String currentUrl;
        if ((currentUrl = getCurrentUrl()) != null) {
            restoreDisplay();
            loadUrlWithTitle(currentUrl, 12, getPageTitle(), null);
        }
    }

    /**
     * A kept page is shown directly and History steps back; otherwise the previous url is fetched
     * with flag 0x200, so showPage steps History when the page arrives.
     */
    public final void goBack() {
        if (History.INSTANCE.hasPrevious()) {
            History history;
            BrowserController page;
            if ((page = (history = History.INSTANCE).previousState()) != null) {
                pendingResponse = null;
                syncPageState();
                history.moveBack();
                showAddressText(page.title);
                showPage(page);
                updateKeyMode(1);
                return;
            }
            loadUrlWithTitle(history.previousUrl(), 523, history.previousTitle(), null);
        }
    }

    public final void goForward() {
        if (History.INSTANCE.hasNext()) {
            History history;
            BrowserController page;
            if ((page = (history = History.INSTANCE).nextState()) != null) {
                pendingResponse = null;
                syncPageState();
                history.moveForward();
                showAddressText(page.title);
                showPage(page);
                updateKeyMode(1);
                return;
            }
            // Forward mirror of goBack, with flag 0x400 in 1035.
            loadUrlWithTitle(history.nextUrl(), 1035, history.nextTitle(), null);
        }
    }

    /**
     * Returns the page url field, which handleFragmentLink compares against.
     */
    public final String getBaseUrl() {
        if (currentPage != null) {
            return currentPage.url;
        }
        return null;
    }

    /**
     * The page's fragment field is used as the title sent with requests.
     */
    public final String getPageTitle() {
        if (currentPage != null) {
            return currentPage.fragment;
        }
        return null;
    }

    /**
     * The page's source field serves as referrer and as the address of a new bookmark.
     */
    public final String getReferrer() {
        String referrer = null;
        if (currentPage != null) {
            referrer = currentPage.source;
        }
        return referrer;
    }

    /**
     * The page's selectedIndex is sent as its page id; -1 without a page.
     */
    public final int getPageId() {
        if (currentPage != null) {
            return currentPage.selectedIndex;
        }
        return -1;
    }

    /**
     * Both popup menus span the content area; loadFavorites then seeds bookmarks on first run.
     */
    public final void initListeners() {
        menuCursor = new PopupMenu(getContentWidth(), getContentHeight());
        menuCursor.addListener(this);
        secondaryCursor = new PopupMenu(getContentWidth(), getContentHeight());
        secondaryCursor.addListener(this);
        loadFavorites();
    }

    /**
     * Allows loadUrlFull to add flag 0x40 to a later home url load again.
     */
    public final void clearBusy() {
        navigationBusy = false;
    }

    /**
     * Response handling: state 1 means a response is awaited. On success the state becomes 2, a
     * LinkInfo is built and handed to the renderer chosen by mime type. Afterwards the state drops to
     * 0, but an error leaves it at 1. A successful reply in any other state throws.
     */
    public final void onResponse(FetchRequest response) {
        Throwable error = response.error;
        switch (loadState) {
            case 1:
                try {
                    // A successful answer in state 1 clears History's pending mark before the
                    // renderer starts.
                    if (error == null) {
                        History.INSTANCE.setPending(false);
                        loadState = 2;
                        LinkInfo node;
                        (node = new LinkInfo()).linkClass = response.contentType;
                        node.startOffset = response.id;
                        // the proxy's Velvavio-Page-Id (PageLoader keeps it in timeout) becomes the page id
                        node.endOffset = response.timeout;
                        node.linkText = response.originalUrl;
                        node.linkTarget = response.url;
                        node.isExternal = true;
                        node.linkTitle = response.referer;
                        node.linkRel = response.encoding;
                        node.isBroken = response.fromCache;
                        node.linkKind = response.type;
                        String mimeType = response.contentType;
                        boolean enabled = "Enabled".equals(Strings.getOption(5));
                        RequestForwarder forwarder;
                        (forwarder = LoaderFactory.getInstance().createStream(mimeType, enabled)).engine = this;
                        pendingResponse = response;
                        forwarder.forwardResponse(node);
                        // Image answers are only forwarded; other bodies are also streamed to
                        // dispatchTask, and their length becomes the page's byte count.
                        if (!response.isImage()) {
                            currentPage.bytesLoaded = response.streamLength;
                            forwarder.dispatchTask(response.stream, node);
                        }
                    } else {
                        // An error answer while waiting is reported as event 100 with the answer's
                        // message.
                        handleLoadEvent((byte) 100, response.id, response.url, response.message);
                    }
                } catch (Exception ex) {
                    handleLoadEvent((byte) 100, response.id, response.url, null);
                    return;
                } finally {
                    // State 2 falls back to 0, but a failure before state 2 leaves 1, so the next
                    // answer is still accepted.
                    if (loadState != 1) {
                        loadState = 0;
                    }
                }
                return;
            default:
                // Errors outside state 0 are reported as event 100; errors in state 0 are silent
                // unless option 25 is "2".
                if (error != null) {
                    if (loadState != 0) {
                        handleLoadEvent((byte) 100, response.id, response.url, response.message);
                        return;
                    }
                    // Errors outside a load are reported to HtmlPageBuilder only when slot 25 is "2" and
                    // the request is not silent.
                    if ("2".equals(Strings.getOption(25)) && !response.finished) {
                        HtmlPageBuilder.getInstance().notifyItems(response.id);
                        return;
                    }
                    return;
                }
                throw new IllegalStateException(new StringBuffer().append("response received in an invalid state: ")
                        .append(loadState).toString());
        }
    }

    /**
     * Shows the text in dialog 355.
     */
    public final void showMessage(StringBuffer buffer) {
        showDialog(355, 67, buffer.toString());
    }

    /**
     * Applies server option lines; while state 120 is shown, they are kept and replayed when that
     * screen is popped.
     */
    public final void onDataReceived(byte[] data) {
        if (screenState == 120) {
            pendingData = data;
            return;
        }
        pendingData = null;
        Vector lines;
        // Fewer than 4 lines are ignored.
        if ((lines = splitLines(data)).size() >= 4) {
            Strings.applyServerOptions(lines);
        }
    }

    /**
     * Splits bytes at CR LF pairs; empty lines are kept, lines starting with "//" are skipped and
     * text after the last CR LF is dropped. Worked: "a\r\n//x\r\n\r\nb" gives "a" and "".
     */
    private static Vector splitLines(byte[] bytes) {
        Vector lines = new Vector(4);
        int lineStart = 0;
        for (int index = 0; index < bytes.length; index++) {
            if (index != bytes.length - 1 && bytes[index] == 13 && bytes[index + 1] == 10) {
                if (lineStart == index) {
                    lines.addElement("");
                } else {
                    String line;
                    if (!(line = new String(bytes, lineStart, index - lineStart)).startsWith("//")) {
                        lines.addElement(line);
                    }
                }
                index++;
                lineStart = index + 1;
            }
        }
        return lines;
    }

    // record layout: 2-byte url length, url, 2-byte page length, page
    private ByteArrayInputStream parseRecord(byte[] bytes) {
        // Worked: a url length of 10 puts the url in bytes 2–11, sets recordOffset to 12, reads
        // the page length from bytes 12–13 and the page from byte 14.
        int urlLength = ByteUtil.getShort(ByteUtil.subArray(bytes, 0, 2), 0);
        recordUrl = new String(bytes, 2, urlLength);
        recordOffset = 2 + urlLength;
        int pageLength = ByteUtil.getShort(ByteUtil.subArray(bytes, recordOffset, 2), 0);
        return new ByteArrayInputStream(bytes, recordOffset + 2, pageLength);
    }

    /**
     * Builds the start page from the first record of store "MyNweb"; when the store is missing,
     * the record is read from the bundled /mynweb.obbml and copied into a new store.
     */
    public final void loadFromStore(int mode) {
        RecordStore store = null;
        byte[] lengthBytes = new byte[2];
        ByteArrayInputStream stream = null;
        loadMode = mode;
        // A held load event closes the current page first.
        if (pendingEventType != -1) {
            closePage();
        }
        try {
            // The first record the enumeration returns is the one used.
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("MyNweb", false))
                    .enumerateRecords(null, null, false);
            int nextRecordId = enumeration.nextRecordId();
            recordData = store.getRecord(nextRecordId);
            stream = parseRecord(recordData);
            return;
        } catch (RecordStoreNotFoundException e) {
            try {
                InputStream resourceAsStream;
                // The bundled file begins with a 2-byte length, followed by the record itself.
                if ((resourceAsStream = getClass().getResourceAsStream("/mynweb.obbml")).read(lengthBytes, 0, 2) != -1) {
                    recordData = new byte[ByteUtil.getShort(lengthBytes, 0)];
                    resourceAsStream.read(recordData);
                }
                resourceAsStream.close();
                try {
                    (store = RecordStore.openRecordStore("MyNweb", true)).addRecord(recordData, 0, recordData.length);
                } catch (Exception e1) {
                }
                stream = parseRecord(recordData);
                return;
            } catch (Exception e1) {
                return;
            }
        } catch (Throwable t) {
        } finally {
            // The parse runs in the finally block, so it also follows the returns above; the page
            // is parsed from the record stream and the screen switches to state 199.
            try {
                String startUrl = BrowserCanvas.startPageUrl;
                HtmlPageBuilder.getInstance().initialize();
                HtmlPageBuilder.getInstance().screen = this;
                RequestForwarder forwarder;
                (forwarder = LoaderFactory.getInstance().createStream("text/obbml", true)).engine = this;
                LinkInfo node;
                (node = new LinkInfo()).startOffset = loadCounter;
                node.isVisited = true;
                node.linkText = startUrl;
                node.linkTarget = startUrl;
                node.linkTitle = startUrl;
                forwarder.forwardResponse(node);
                HtmlTokenizer.parse(stream, 0, HtmlPageBuilder.getInstance(), node);
                setScreenState(199);
            } catch (Exception ex) {
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads the rest of a "text/mynweb" answer: a start page record laid out as parseRecord reads it
     * (2-byte url length, url, 2-byte page length, page, then its images). A record that holds that
     * layout replaces the stored one; true means it did not.
     */
    public final boolean verifyMynwebPacket(InputStream in) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int count;
            while ((count = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            byte[] record = buffer.toByteArray();
            // Worked: a url length of 10 puts the page length at bytes 12–13; a page length of 300
            // needs at least 314 bytes, otherwise the record is not stored and true is returned.
            int pageStart = 2 + ByteUtil.getShort(record, 0);
            if (record.length < pageStart + 2 + ByteUtil.getShort(record, pageStart)) {
                return true;
            }
            saveToStore(record);
            return false;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Replaces the stored start page: the new record is added before the old one is deleted, so a
     * failing add leaves the old record in place.
     */
    public final void saveToStore(byte[] data) {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("MyNweb", false))
                    .enumerateRecords(null, null, false);
            int nextRecordId = enumeration.nextRecordId();
            store.addRecord(data, 0, data.length);
            store.deleteRecord(nextRecordId);
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public final void loadUrl(String url, int flags) {
        loadUrlFull(url, flags, 0, null, null);
    }

    public final void loadUrlWithTitle(String url, int flags, String referrer, String target) {
        loadUrlFull(url, flags, 0, referrer, target);
    }

    /**
     * Central page load: local pages and the start page are built here directly; other urls become
     * a type-1 request with a new id.
     */
    public final void loadUrlFull(String url, int flags, int offset, String referrer, String target) {
        cancelTimer();
        if (url == null) {
            return;
        }
        // The start page url is built from the stored record instead of being fetched.
        if (url.equals(startPageUrl)) {
            loadFromStore(flags);
            return;
        }
        if (loadLocalFile(url, flags)) {
            return;
        }
        System.gc();
        // Loading the home url adds flag 0x40 only while navigationBusy is clear.
        if (url.equals(Strings.getOption(0)) && !navigationBusy) {
            flags |= 0x40;
            navigationBusy = true;
        }
        SessionState.getInstance().listener = this;
        try {
            loadCounter++;
            String normalized = TextUtil.normalizeUrl(url);
            FetchRequest request;
            (request = new FetchRequest(loadCounter, 1, 0, normalized, null, referrer, flags, getLabelWidth(),
                    getVisibleHeight(), -1, -1)).target = target;
            // Leaving the blank state 406 so that the page will be painted.
            if (screenState == 406) {
                screenState = 199;
            }
            // With flag 0x1000 the offset argument becomes the request's sequence.
            if ((flags & 0x1000) != 0) {
                request.sequence = offset;
            }
            request.listener = this;
            if (pendingEventType != -1) {
                closePage();
            }
            startRequest(request);
        } catch (Throwable t) {
            if (t instanceof OutOfMemoryError) {
                nWeb.getInstance().saveAll();
            }
            // Failures are written into the page builder as text.
            HtmlPageBuilder.getInstance().appendText(loadCounter, new StringBuffer().append("loadPage: ").append(t).toString());
        }
    }

    /**
     * Submits a request, first showing load progress unless it is a background type (10 or 23) or
     * held back by the roaming notice.
     */
    public final void startRequest(FetchRequest request) {
        // On maker 2 model 1 the footer is painted once at once, without the right label and the
        // image, before the first request.
        if (deviceMakerId == 2 && deviceModelId == 1 && !fullScreen && !footerPainted) {
            inFooterPaint = true;
            requestRepaint(0, getHeight() - softKeyHeight, getWidth(), softKeyHeight, false);
            serviceRepaints();
            inFooterPaint = false;
            footerPainted = true;
        }
        // When CoverageMonitor enters pending mode, dialog 361 is shown and the request waits in
        // queuedResponse.
        if (CoverageMonitor.markPendingMode() && activeDialog == null) {
            showStartupNotice();
            queuedResponse = request;
            return;
        }
        int type;
        // Types 10 and 23 leave the load state, labels and page builder alone.
        switch (type = request.type) {
            case 10:
            case 23:
                break;
            default:
                loadState = 1;
                updateKeyMode(0);
                int eventType = -1;
                // Request types 14, 2 and 13 raise load events 14, 13 and 12, which start the
                // progress display.
                if (type == 14) {
                    eventType = 14;
                } else if (type == 2) {
                    eventType = 13;
                } else if (type == 13) {
                    eventType = 12;
                }
                if (eventType != -1) {
                    handleLoadEvent((byte) eventType, loadCounter, request.url, null);
                }
                updateKeyMode(0);
                HtmlPageBuilder.getInstance().initialize();
                HtmlPageBuilder.getInstance().screen = this;
                break;
        }
        SessionState.getInstance().submit(request);
    }

    private boolean loadLocalFile(String url, int mode) {
        if (url != null && url.startsWith("file://")) {
            loadMode = mode;
            if (pendingEventType != -1) {
                closePage();
            }
            String path = url.substring(6);
            try {
                HtmlPageBuilder.getInstance().initialize();
                HtmlPageBuilder.getInstance().screen = this;
                RequestForwarder forwarder;
                (forwarder = LoaderFactory.getInstance().createStream("text/obbml", true)).engine = this;
                InputStream resourceAsStream = getClass().getResourceAsStream(path);
                LinkInfo node;
                (node = new LinkInfo()).startOffset = loadCounter;
                node.isVisited = true;
                node.linkText = url;
                node.linkTarget = url;
                node.linkTitle = url;
                forwarder.forwardResponse(node);
                HtmlTokenizer.parse(resourceAsStream, 0, HtmlPageBuilder.getInstance(), node);
                setScreenState(199);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Requests type 10 with flags 8 and the form id in errorCode; null urls are ignored. The
     * request id is not incremented here.
     */
    public final void loadFormData(String url, int formId) {
        if (url != null) {
            FetchRequest request;
            (request = new FetchRequest(loadCounter, 10, 0, url, null, getReferrer(), 8, getLabelWidth(),
                    getVisibleHeight(), getPageId(), -1)).errorCode = formId;
            startRequest(request);
        }
    }

    private void resetKeys() {
        updateKeyMode(1);
    }

    /**
     * Sends the page's entries as a type-13 request with the given page id and position; the data
     * argument is used only when no entry buffer exists.
     */
    public final void submitForm(int pageId, int viewportY, String data) {
        cancelTimer();
        loadCounter++;
        try {
            ByteArrayOutputStream stream = serializeEntries();
            FetchRequest request;
            (request = new FetchRequest(loadCounter, 13, 0, null, stream != null ? stream.toString() : data,
                    getPageTitle(), 0, getLabelWidth(), getVisibleHeight(), pageId, viewportY)).listener = this;
            loadState = 1;
            startRequest(request);
        } catch (IOException ex) {
        }
    }

    /**
     * Shows a native form for a choice field, with optional "previous" (string 114) and "next"
     * (string 97) check boxes around the current page of choices.
     */
    public final void showChoiceDialog(final OptionList choiceField, final Paginator choiceModel,
            final boolean multipleSelection) {
        try {
            final Form form = new Form("");
            String[] labels = choiceModel.getPage();
            // Choice type 2 is MULTIPLE and 1 is EXCLUSIVE.
            ChoiceGroup group = new ChoiceGroup("", multipleSelection ? 2 : 1, labels, null);
            if (choiceModel.canPage()) {
                form.append(new ChoiceGroup(null, 2, new String[]{StringTable.getString(114)}, null));
            }
            form.append(group);
            if (choiceModel.isPaged()) {
                form.append(new ChoiceGroup(null, 2, new String[]{StringTable.getString(97)}, null));
            }
            form.addCommand(MenuCommands.selectCommand);
            if (multipleSelection) {
                form.addCommand(MenuCommands.openCommand);
                form.addCommand(MenuCommands.saveCommand);
            }
            form.addCommand(MenuCommands.prevCommand);
            group.setSelectedFlags(choiceModel.getPageSelection(choiceField));
            // Both listeners hold the field, the model and the mode, and forward through the
            // static dispatch methods to the private handlers.
            form.setCommandListener(new CommandListener() {
                private final OptionList field;
                private final Paginator model;
                private final boolean multiple;
                private final BrowserCanvas owner;

                {
                    owner = BrowserCanvas.this;
                    field = choiceField;
                    model = choiceModel;
                    multiple = multipleSelection;
                }

                public final void commandAction(Command command, Displayable displayable) {
                    BrowserCanvas.dispatchCommand(owner, command, displayable, field, model, multiple);
                }
            });
            form.setItemStateListener(new ItemStateListener() {
                private final Form choiceForm;
                private final OptionList field;
                private final Paginator model;
                private final boolean multiple;
                private final BrowserCanvas owner;

                {
                    owner = BrowserCanvas.this;
                    choiceForm = form;
                    field = choiceField;
                    model = choiceModel;
                    multiple = multipleSelection;
                }

                public final void itemStateChanged(Item item) {
                    BrowserCanvas.dispatchItemState(owner, choiceForm, item, field, model, multiple);
                }
            });
            Display.getDisplay(nWeb.instance).setCurrent(form);
        } catch (Exception ex) {
        }
    }

    /**
     * Select saves the page's flags and commits; in multiple mode two commands select all or none;
     * previous closes without saving.
     */
    private void handleChoiceCommand(Command command, Displayable displayable, OptionList field, Paginator model,
            boolean multiple) {
        Choice choice = findChoice((Form) displayable);
        if (command == MenuCommands.selectCommand) {
            model.saveSelection(field, getSelectedFlags(choice, model));
            restoreDisplay();
            field.commit();
            return;
        }
        if (multiple && command == MenuCommands.openCommand) {
            setAllSelected(choice, true);
            return;
        }
        if (multiple && command == MenuCommands.saveCommand) {
            setAllSelected(choice, false);
            return;
        }
        if (command == MenuCommands.prevCommand) {
            restoreDisplay();
        }
    }

    /**
     * Ticking "previous" or "next" saves the current flags, moves a page and rebuilds the form; at
     * either end it only closes. In single mode any other change saves and commits at once.
     */
    private void handleChoiceItem(Form form, Item item, OptionList field, Paginator model, boolean multiple) {
        Choice choice = findChoice(form);
        Choice changed;
        String label;
        if ((label = (changed = (Choice) item).getString(0)).equals(StringTable.getString(114)) && changed.isSelected(0)) {
            if (model.canPage()) {
                model.goPrevious(field, getSelectedFlags(choice, model));
                showChoiceDialog(field, model, multiple);
                return;
            }
            restoreDisplay();
            return;
        }
        if (label.equals(StringTable.getString(97)) && changed.isSelected(0)) {
            if (model.isPaged()) {
                model.goNext(field, getSelectedFlags(choice, model));
                showChoiceDialog(field, model, multiple);
                return;
            }
            restoreDisplay();
            return;
        }
        if (!multiple) {
            model.saveSelection(field, getSelectedFlags(choice, model));
            restoreDisplay();
            field.commit();
        }
    }

    // finds the choice that is neither the "previous" nor the "next" entry
    private Choice findChoice(Form form) {
        // An empty List stands in when the form has no other choice, so callers never receive
        // null.
        Object fallback = new List(null, 1);
        int size;
        int lastIndex = (size = form.size()) - 1;
        for (int index = 0; index < size; index++) {
            Item item;
            Choice choice;
            if ((item = form.get(index)) instanceof Choice && (choice = (Choice) item).size() > 0) {
                String label = choice.getString(0);
                boolean isPrevious = index == 0 && label.equals(StringTable.getString(114));
                boolean isNext = index == lastIndex && label.equals(StringTable.getString(97));
                if (!isPrevious && !isNext) {
                    return choice;
                }
            }
        }
        return (Choice) fallback;
    }

    private boolean[] getSelectedFlags(Choice choice, Paginator model) {
        // Choice.getSelectedFlags needs an array at least as long as the choice, so model.getPageLength
        // must not be smaller than it.
        boolean[] flags = new boolean[model.getPageLength()];
        choice.getSelectedFlags(flags);
        return flags;
    }

    /**
     * Sets each entry of the choice to the given state.
     */
    private void setAllSelected(Choice choice, boolean selected) {
        int size;
        boolean[] flags = new boolean[size = choice.size()];
        for (int index = 0; index < size; index++) {
            flags[index] = selected;
        }
        choice.setSelectedFlags(flags);
    }

    /**
     * Digit shortcuts for state 199; returns false for keys it does not handle and for key 1008 on
     * a page without referrer. In state 232 these keys first close the shortcut list.
     */
    public final boolean handleMenuKey(int keyCode) {
        if (screenState == 232 && (keyCode == 1001 || keyCode == 1003 || keyCode == 1005 || keyCode == 1008
                || keyCode == 1000 || keyCode == 1002 || keyCode == 1004 || keyCode == 1006 || keyCode == 1007)) {
            setScreenState(199);
            removeOverlay(infoDialog);
            infoDialog = null;
        }
        switch (keyCode) {
            case 1000:
                loadUrl(startPageUrl, 0);
                break;
            case 1001:
                currentPage.scrollToTop();
                break;
            case 1002:
                loadHomePage();
                break;
            case 1003:
                goBack();
                break;
            // Zoom opens only for a focused group with priority bit 0x100 and without flag 2048.
            case 1004: {
                Item2 focused = null;
                if (currentPage != null) {
                    focused = currentPage.getCurrentPage();
                }
                if (focused instanceof Group && (focused.getPriority() & 0x100) > 0
                        && !((Group) currentPage.getCurrentPage()).hasFlag(2048)) {
                    openScreen(115);
                }
                break;
            }
            case 1005:
                goForward();
                break;
            case 1006:
                reloadCurrent();
                break;
            case 1007:
                currentPage.scrollToBottom();
                break;
            // A -1 result shows message 6 with the title in quotes in place of "<sitename>"; other
            // results show message 32.
            case 1008: {
                if (getReferrer() == null) {
                    return false;
                }
                if (getBookmarksStore().addRecord(currentPage.title, getReferrer(), true, null) == -1) {
                    showDialog(350, 23, TextUtil.replaceAll(StringTable.getString(6), "<sitename>",
                            new StringBuffer().append("'").append(currentPage.title).append("'").toString()));
                    break;
                }
                showDialog(350, 23, StringTable.getString(32));
                break;
            }
            default:
                return false;
        }
        return true;
    }

    public final void hideNotify() {
    }

    /**
     * Starts the progress display for a url shown without its scheme; does nothing while a
     * fallback load runs.
     */
    public final void navigate(int mode, String text, String message) {
        if (fallbackUsed) {
            return;
        }
        if (text != null) {
            int prefixLength;
            if (text.indexOf("http://www.") == -1) {
                if (text.indexOf("http://") == -1) {
                    if (text.indexOf("https://www.") == -1) {
                        if ((prefixLength = text.indexOf("https://")) != -1) {
                            prefixLength = 8;
                        }
                    } else {
                        prefixLength = 12;
                    }
                } else {
                    prefixLength = 7;
                }
            } else {
                prefixLength = 11;
            }
            if (prefixLength != -1) {
                text = text.substring(prefixLength);
            }
        }
        if (currentPage != null) {
            currentPage.setScrollPosition(canvasWidth, canvasHeight - statusHeight);
        }
        showProgressDialog(mode, text, message);
    }

    /**
     * Resizes the shown page (or the page under a pushed screen) to the full view, then ends the
     * progress display if the status bar is visible.
     */
    public final void updateProgress(int mode, String text, boolean clearText) {
        if (inSubScreen && savedPage != null && screenState != 115) {
            savedPage.setScrollPosition(canvasWidth, canvasHeight);
        } else if (currentPage != null) {
            currentPage.setScrollPosition(canvasWidth, canvasHeight);
        }
        if (isStatusBarVisible()) {
            updateLoadState(mode, text, clearText);
        }
    }

    /**
     * done makes the next mode-5 paint jump to the end; a positive byte count becomes whole KB,
     * such as 5000 bytes giving "4 KB".
     */
    public final void setLoadProgress(boolean done, int bytes) {
        scrollDone = done;
        if (bytes > 0) {
            statusText = new StringBuffer().append(bytes / 1024).append(" KB").toString();
        }
        repaintStatus();
        serviceRepaints();
    }

    /**
     * Repaints the status strip area.
     */
    public final void repaintStatus() {
        pagePending = true;
        repaintRegion(0, statusY, statusWidth, statusHeight);
        if (!isStatusBarVisible()) {
            repaintRegion(0, statusY, statusWidth, statusHeight);
        }
    }

    /**
     * The status font is Font.getFont(0, 2, 8): system face, italic, small. The strip sits above
     * the footer unless fullScreen.
     */
    public final void initStatusBar() {
        statusFont = Font.getFont(0, 2, 8);
        statusHeight = statusFontHeight = statusFont.getHeight();
        if (fullScreen) {
            layoutStatusBar(getWidth(), getHeight());
            return;
        }
        layoutStatusBar(getWidth(), getHeight() - softKeyHeight);
    }

    /**
     * The strip is at least 17 pixels: font height raised to 15 if smaller, plus 2. Worked: a
     * 12-pixel font gives 17 and statusY = bottom - 17.
     */
    public final void layoutStatusBar(int width, int bottom) {
        if (statusHeight < 15) {
            statusHeight = 15;
        }
        statusHeight += 2;
        statusWidth = width;
        statusY = bottom - statusHeight;
        statusIconX = 15;
        spriteY = statusY + 2;
        spriteX = 0;
        statusTextY = (statusHeight - statusFontHeight) / 2 + statusY + 1;
        if (deviceMakerId == 2 && deviceModelId == 4) {
            statusTextY += 3;
        }
        if (statusSpriteImage == null) {
            try {
                statusSpriteImage = Image.createImage("/statusBarSprite.png");
                if (statusSpriteImage != null) {
                    statusSprite = new Sprite(statusSpriteImage, 15, 15);
                    statusSprite.setFrame(0);
                    statusSprite.defineReferencePixel(0, 0);
                }
            } catch (Exception ex) {
            }
        }
        statusSprite.setRefPixelPosition(spriteX, spriteY);
        // Room is kept at the right for the widest size text "999 KB".
        sizeTextX = statusWidth - statusFont.stringWidth("999 KB") - 3;
    }

    /**
     * Sets the status mode and text for a load phase; modes 5 and 6 do nothing while SessionState
     * is registering.
     */
    public final void showStatusMessage(int mode) {
        if (fallbackUsed) {
            return;
        }
        switch (mode) {
            case 0:
                setStatusText(StringTable.getString(24), null);
                return;
            case 1:
                setRenderMode(mode);
                setStatusText(StringTable.getString(80), null);
                return;
            case 5:
                if (SessionState.registering) {
                    return;
                }
                if (!startupNoticeShown) {
                    animationStopped = true;
                }
                setRenderMode(mode);
                setStatusText(StringTable.getString(25), "0 KB");
                return;
            case 6:
                if (SessionState.registering) {
                    return;
                }
                setRenderMode(mode);
                return;
            case 9:
                setStatusText(StringTable.getString(116), "");
                break;
            case 10:
                setRenderMode(mode);
                setStatusText(StringTable.getString(161), null);
                return;
            default:
                break;
        }
    }

    /**
     * Only the size text is stored; the message argument is not drawn.
     */
    public final void setStatusText(String message, String sizeText) {
        if (sizeText != null) {
            statusText = sizeText;
        }
        repaintStatus();
    }

    /**
     * Sets the progress strip for a body of total bytes: each 768-byte chunk moves it by
     * scrollIncrement. Worked: width 176 and 3072 bytes give 4 chunks of 44 pixels; in reverse
     * mode the strip ends at half width.
     */
    public final void setScrollParams(boolean reverse, int total, ResponseStream progress) {
        int divisor = 1;
        scrollReverse = reverse;
        if (reverse) {
            divisor = 2;
        }
        scrollLimit = statusWidth / divisor;
        int chunks;
        if ((chunks = total / 768) == 0) {
            chunks = 1;
        }
        scrollIncrement = scrollLimit / chunks;
        // When chunks outnumber pixels, the step is 1 and the stream reports every total/limit
        // bytes. Worked: 200000 bytes over 176 pixels reports every 1136 bytes.
        if (scrollIncrement == 0) {
            scrollIncrement = 1;
            progress.reportInterval = total * scrollIncrement / scrollLimit;
        }
        showStatusMessage(5);
    }

    /**
     * Switches to the stepped mode 6 for target steps and returns the steps beyond the strip
     * width. Worked: width 176, target 4 gives 22 pixels per step; target 200 over a limit of 176
     * returns 24 with 1-pixel steps.
     */
    public final int scrollToPosition(int target) {
        scrollTarget = target;
        int overflow = 0;
        if (target == 0) {
            scrollLimit = statusWidth;
        }
        setLoadProgress(true, 0);
        showStatusMessage(6);
        if (target > scrollLimit) {
            overflow = target - scrollLimit;
            scrollIncrement = 1;
        } else if (target != 0) {
            scrollIncrement = statusWidth / (2 * target);
        }
        return overflow;
    }

    /**
     * Draws the sprite and the strip; mode 5 grows by scrollIncrement per paint, mode 6 by one
     * step per paint until the target, then fills the width and clears the text.
     */
    public final void paintStatusBar(Graphics graphics) {
        try {
            if (statusSprite != null) {
                if (statusMode != 0 && statusMode != 1) {
                    if (animationStopped) {
                        statusSprite.setFrame(0);
                        statusTimer.cancel();
                        animationStopped = false;
                        statusIconX = 0;
                    }
                } else {
                    statusSprite.paint(graphics);
                    statusSprite.nextFrame();
                }
            }
            graphics.setColor(16777215);
            graphics.setStrokeStyle(0);
            graphics.fillRect(statusIconX, statusY, statusWidth - statusIconX, statusHeight);
            graphics.setFont(statusFont);
            graphics.setColor(0);
            graphics.drawLine(0, statusY, statusWidth, statusY);
            graphics.drawLine(0, statusY + 1, statusWidth, statusY + 1);
            int top = statusY + 2;
            if (statusMode != 4 && statusMode != 7) {
                if (statusMode == 5) {
                    if (!scrollDone) {
                        if (scrollReverse && scrollOffset + scrollIncrement > scrollLimit) {
                            scrollOffset += scrollLimit - scrollOffset;
                        } else {
                            scrollOffset += scrollIncrement;
                        }
                    } else {
                        scrollOffset = scrollLimit;
                        scrollDone = false;
                    }
                    paintScrollGradient(graphics, scrollOffset, top);
                } else if (statusMode == 6) {
                    if (scrollTarget > 0 && scrollStep < scrollTarget) {
                        scrollStep++;
                        scrollOffset += scrollIncrement;
                        paintScrollGradient(graphics, scrollOffset, top);
                    } else if (scrollStep == scrollTarget) {
                        paintScrollGradient(graphics, statusWidth, top);
                        scrollTarget = 0;
                        statusText = "";
                    }
                }
            } else {
                scrollOffset = 0;
            }
            graphics.setColor(0);
            if (statusText != null && (statusMode == 5 || statusMode == 6)) {
                graphics.drawString(statusText, sizeTextX, statusTextY, 20);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws rows from row to the strip's bottom in palette colours up to width, with a 2-pixel tip
     * beyond it; the last palette colour repeats when rows outnumber the table.
     */
    private void paintScrollGradient(Graphics graphics, int width, int row) {
        int colorIndex = 0;
        for (; row < statusY + statusHeight; row++) {
            graphics.setColor(Theme.paletteColors[colorIndex]);
            graphics.drawLine(0, row, width, row);
            graphics.setColor(12961479);
            graphics.drawLine(width + 1, row, width + 2, row);
            if (colorIndex < Theme.paletteColors.length - 1) {
                colorIndex++;
            }
        }
    }

    /**
     * Resets the strip and starts a mode with its text; modes 0, 2, 3, 5, 8 and 9 also restart the
     * status timer.
     */
    public final void showProgressDialog(int mode, String text, String message) {
        scrollDone = false;
        scrollStep = 0;
        statusIconX = 15;
        if (text == null) {
            text = "";
        }
        switch (mode) {
            case 0:
                setRenderMode(mode);
                if (message == null) {
                    new StringBuffer().append(StringTable.getString(24)).append(" ").append(text).toString();
                }
                startProgressTimer();
                setStatusText(null, "");
                return;
            case 1:
                setRenderMode(mode);
                if (message == null) {
                    new StringBuffer().append(StringTable.getString(80)).append(" ").append(text).toString();
                }
                setStatusText((String) null, (String) null);
                return;
            case 2:
                setRenderMode(mode);
                startProgressTimer();
                setStatusText(StringTable.getString(65), null);
                return;
            case 3:
                setRenderMode(mode);
                startupNoticeShown = true;
                startProgressTimer();
                setStatusText(StringTable.getString(13), null);
                return;
            case 5:
                startProgressTimer();
                return;
            case 8:
                setRenderMode(mode);
                startProgressTimer();
                setStatusText(StringTable.getString(151), null);
                return;
            case 9:
                setRenderMode(mode);
                startProgressTimer();
                setStatusText(StringTable.getString(116), "");
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any running status timer with a new IdleCheckTask run every statusDelay ms after a
     * 500 ms wait.
     */
    public final void startProgressTimer() {
        if (statusTimer != null) {
            statusText = "";
            statusTimer.cancel();
            statusTimer = null;
            statusTask = null;
        }
        if (statusTask == null) {
            statusTask = new IdleCheckTask();
            statusTimer = new Timer();
            statusTimer.schedule(statusTask, 500L, statusDelay);
        }
    }

    /**
     * Clears the strip and the size text before setting the mode.
     */
    public final void updateLoadState(int mode, String text, boolean clearText) {
        startupNoticeShown = false;
        statusText = "";
        scrollOffset = 0;
        scrollDone = false;
        setRenderMode(mode);
        if (clearText) {
            statusText = "";
        }
    }

    /**
     * Modes 4 and 7 end a load: sprite reset, timer stopped, status bar hidden (103), the strip
     * repainted at once and retryPendingLoad run.
     */
    public final void setRenderMode(int mode) {
        statusMode = mode;
        if (statusMode == 4 || statusMode == 7) {
            statusSprite.setFrame(0);
            if (statusTimer != null) {
                statusTimer.cancel();
            }
            statusMode = 103;
            repaintStatus();
            serviceRepaints();
            retryPendingLoad();
        }
    }

    /**
     * The status bar counts as shown for every mode except 103.
     */
    public final boolean isStatusBarVisible() {
        if (statusMode == 103) {
            return false;
        }
        return true;
    }

    /**
     * True while the shown page reports it is still loading.
     */
    public final boolean hasPendingLoad() {
        if (currentPage != null) {
            return currentPage.loading;
        }
        return false;
    }

    /**
     * Clears the whole store behind the state-210 list, rebuilds the main menu and returns to
     * state 199.
     */
    public final void cancelAddFavorite() {
        getFavoritesStore().clear();
        buildMenu(1, menuCursor);
        setScreenState(199);
        removeOverlay(favoritesMenu);
        favoritesMenu = null;
    }

    /**
     * Form2 events: 5 carries the chosen itemId, 6 closes the overlay, 7 opens that list's
     * options menu. For the main menu, 9 opens a submenu in the same way as choosing it.
     */
    public final void onItemChanged(ListenerList source, int event, int itemId) {
        if (source == menuCursor) {
            if (event == 5) {
                // Main menu choices: 106 opens the address box, 53, 44, 160 and 155 open submenus
                // 10, 12, 13 and 14, 57 the list of state 210, 43 exits.
                switch (menuCursor.selectedItemOffset) {
                    case 1:
                        if (itemId == 106) {
                            if (deviceMakerId == 4) {
                                removeOverlay(menuCursor);
                                showAddressInput();
                                break;
                            }
                            pendingEnter = true;
                            break;
                        }
                        if (itemId == 53) {
                            buildMenu(10, secondaryCursor);
                            addOverlay(secondaryCursor);
                            break;
                        }
                        if (itemId == 57) {
                            removeOverlay(menuCursor);
                            openFavoritesMenu();
                            break;
                        }
                        if (itemId == 44) {
                            buildMenu(12, secondaryCursor);
                            addOverlay(secondaryCursor);
                            break;
                        }
                        if (itemId == 160) {
                            buildMenu(13, secondaryCursor);
                            addOverlay(secondaryCursor);
                            break;
                        }
                        if (itemId == 155) {
                            buildMenu(14, secondaryCursor);
                            addOverlay(secondaryCursor);
                            break;
                        }
                        if (itemId == 43) {
                            showExitPrompt();
                        }
                        break;
                    // Options menus of the lists: 20 for state 210, 25 for the history list, 30
                    // for bookmarks and 40 for the options screen.
                    case 20:
                        if (itemId == 104) {
                            removeOverlay(menuCursor);
                            favoritesMenu.fireSelect();
                            break;
                        }
                        if (itemId == 17) {
                            removeOverlay(menuCursor);
                            cancelAddFavorite();
                        }
                        break;
                    case 25:
                        if (itemId == 104) {
                            removeOverlay(menuCursor);
                            bookmarkMenu.fireSelect();
                            break;
                        }
                        if (itemId == 35) {
                            buildMenu(1, menuCursor);
                            setScreenState(199);
                            removeOverlay(menuCursor);
                            removeOverlay(bookmarkMenu);
                            int selected = bookmarkMenu.selectedIndex;
                            bookmarkMenu = null;
                            showAddressBox(getHistoryStore().getName(selected));
                            break;
                        }
                        if (itemId == 19) {
                            getHistoryStore().clear();
                            buildMenu(1, menuCursor);
                            setScreenState(199);
                            removeOverlay(menuCursor);
                            removeOverlay(bookmarkMenu);
                            bookmarkMenu = null;
                            showAddressInput();
                        }
                        break;
                    case 30:
                        removeOverlay(menuCursor);
                        if (itemId == 33) {
                            removeOverlay(bookmarkList);
                            openScreen(110);
                            break;
                        }
                        if (itemId == 104) {
                            bookmarkList.fireSelect();
                            break;
                        }
                        if (itemId == 5) {
                            // A -1 result also adds the title to the shown list before returning
                            // to state 215.
                            if (getBookmarksStore().addRecord(currentPage.title, getReferrer(), true, null) == -1) {
                                bookmarkList.addItem(currentPage.title, -1);
                            }
                            setScreenState(215);
                            break;
                        }
                        if (itemId == 28) {
                            showDialog(341, 162, StringTable.getString(27));
                            removeOverlay(menuCursor);
                        }
                        break;
                    case 40:
                        setScreenState(120);
                        // 131 saves the options and closes the screen; 128 reverts the changes and
                        // reloads the screen's values.
                        if (itemId == 131) {
                            aboutScreen.saveSettings();
                            popScreen(aboutScreen);
                            aboutScreen = null;
                        } else if (itemId == 128) {
                            Strings.resetChanges();
                            aboutScreen.loadSettings();
                            setScreenState(120);
                            updateViewport();
                        }
                        removeOverlay(menuCursor);
                        break;
                    default:
                        break;
                }
                return;
            }
            // Closing the main menu restores the labels of the current state, or the loading
            // labels while a load runs.
            if (event == 6) {
                switch (menuCursor.selectedItemOffset) {
                    case 1:
                        if (hasPendingSignal) {
                            setScreenState(402);
                            repaintPending = true;
                            break;
                        }
                        setScreenState(screenState);
                        break;
                    default:
                        setScreenState(screenState);
                        break;
                }
                removeOverlay(menuCursor);
                return;
            }
            if (event == 9) {
                if (itemId == 53) {
                    buildMenu(10, secondaryCursor);
                    addOverlay(secondaryCursor);
                    return;
                }
                if (itemId == 44) {
                    buildMenu(12, secondaryCursor);
                    addOverlay(secondaryCursor);
                    return;
                }
                if (itemId == 160) {
                    buildMenu(13, secondaryCursor);
                    addOverlay(secondaryCursor);
                    return;
                }
                if (itemId == 155) {
                    buildMenu(14, secondaryCursor);
                    addOverlay(secondaryCursor);
                    return;
                }
            }
        } else if (source == secondaryCursor) {
            if (event == 5) {
                switch (secondaryCursor.selectedItemOffset) {
                    case 10:
                        setScreenState(199);
                        removeOverlay(secondaryCursor);
                        removeOverlay(menuCursor);
                        if (itemId == 47) {
                            goForward();
                        }
                        if (itemId == 9) {
                            goBack();
                            break;
                        }
                        if (itemId == 87) {
                            loadUrl(startPageUrl, 0);
                            break;
                        }
                        if (itemId == 58) {
                            loadHomePage();
                            break;
                        }
                        if (itemId == 123) {
                            reloadCurrent();
                        }
                        break;
                    case 12:
                        removeOverlay(secondaryCursor);
                        removeOverlay(menuCursor);
                        setScreenState(199);
                        if (itemId == 5) {
                            if (getReferrer() != null) {
                                if (getBookmarksStore().addRecord(currentPage.title, getReferrer(), true, null) == -1) {
                                    showDialog(350, 23, TextUtil.replaceAll(StringTable.getString(6), "<sitename>",
                                            new StringBuffer().append("'").append(currentPage.title).append("'")
                                                    .toString()));
                                    break;
                                }
                                showDialog(350, 23, StringTable.getString(32));
                            }
                            break;
                        }
                        if (itemId == 139) {
                            openFormMenu();
                        }
                        break;
                    case 13:
                        removeOverlay(secondaryCursor);
                        removeOverlay(menuCursor);
                        setScreenState(199);
                        if (itemId == 165) {
                            openScreen(115);
                            break;
                        }
                        if (itemId == 52) {
                            handleNavigation(2);
                        }
                        break;
                    case 14:
                        removeOverlay(secondaryCursor);
                        removeOverlay(menuCursor);
                        if (itemId == 56) {
                            String helpUrl;
                            if ((helpUrl = nWeb.getHelpUrl()) != null) {
                                loadUrl(helpUrl, 0);
                            }
                            break;
                        }
                        if (itemId == 110) {
                            openDialog(230);
                            break;
                        }
                        if (itemId == 136) {
                            openScreen(120);
                            break;
                        }
                        if (itemId == 138) {
                            openDialog(232);
                            break;
                        }
                        if (itemId == 158) {
                            openDialog(233);
                            break;
                        }
                        if (itemId == 0) {
                            openScreen(122);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // Closing a submenu reopens the main menu, flagged focused so that it is fully
            // repainted.
            if (event == 6 || event == 8) {
                switch (secondaryCursor.selectedItemOffset) {
                    case 10:
                    case 12:
                    case 13:
                    case 14:
                        pagePending = true;
                        menuCursor.focused = true;
                        removeOverlay(secondaryCursor);
                        addOverlay(menuCursor);
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (source == favoritesMenu) {
            if (event == 5) {
                removeOverlay(favoritesMenu);
                favoritesMenu = null;
                screenState = 199;
                loadUrl(getFavoritesStore().getName(itemId), 0);
                return;
            }
            if (event == 7) {
                if (softLeftLabel != null) {
                    buildMenu(20, menuCursor);
                    addOverlay(menuCursor);
                    return;
                }
            } else if (event == 6) {
                removeOverlay(favoritesMenu);
                favoritesMenu = null;
                setScreenState(returnScreen);
                returnScreen = 406;
                return;
            }
        } else if (source == bookmarkMenu) {
            if (event == 5) {
                // Entries with ids 35 and 19 behave like the options menu's edit and clear items.
                if (itemId != 35 && itemId != 19) {
                    removeOverlay(bookmarkMenu);
                    bookmarkMenu = null;
                    screenState = 199;
                    loadUrl(getHistoryStore().getName(itemId), 0);
                    return;
                }
                buildMenu(1, menuCursor);
                setScreenState(199);
                removeOverlay(menuCursor);
                removeOverlay(bookmarkMenu);
                if (itemId == 35) {
                    int selected = bookmarkMenu.selectedIndex;
                    bookmarkMenu = null;
                    showAddressBox(getHistoryStore().getName(selected));
                    return;
                }
                if (itemId == 19) {
                    bookmarkMenu = null;
                    showAddressInput();
                    return;
                }
            } else if (event == 7) {
                if (softLeftLabel != null) {
                    buildMenu(25, menuCursor);
                    addOverlay(menuCursor);
                    return;
                }
            } else if (event == 6) {
                buildMenu(1, menuCursor);
                setScreenState(199);
                removeOverlay(menuCursor);
                removeOverlay(bookmarkMenu);
                bookmarkMenu = null;
                showAddressInput();
                return;
            }
        } else if (source == bookmarkList) {
            if (event == 5) {
                removeOverlay(bookmarkList);
                bookmarkList = null;
                screenState = 199;
                loadUrl(getBookmarksStore().getName(itemId).trim(), 0);
                return;
            }
            if (event == 7) {
                buildMenu(30, menuCursor);
                addOverlay(menuCursor);
                return;
            }
            if (event == 6) {
                removeOverlay(bookmarkList);
                bookmarkList = null;
                if (returnScreen == 406) {
                    loadUrl(startPageUrl, 0);
                } else {
                    setScreenState(returnScreen);
                }
                returnScreen = 406;
                return;
            }
        } else if (source == infoDialog) {
            if (event == 6) {
                removeOverlay(infoDialog);
                infoDialog = null;
                if (screenState == 232) {
                    setScreenState(returnScreen);
                    returnScreen = 406;
                    return;
                }
                setScreenState(199);
                return;
            }
            // Event 7 on the statistics screen zeroes the stored totals and rebuilds the text.
            if (screenState == 233 && event == 7) {
                resetStats();
                openDialog(233);
                return;
            }
        } else if (source == activeDialog) {
            switch (activeDialog.deviceCode) {
                case 341:
                    if (event == 7) {
                        getBookmarksStore().removeAt(bookmarkList.selectedIndex);
                        bookmarkList.removeItem(bookmarkList.selectedIndex);
                        setScreenState(215);
                        removeOverlay(activeDialog);
                        activeDialog = null;
                        return;
                    }
                    if (event == 6) {
                        setScreenState(215);
                        removeOverlay(activeDialog);
                        activeDialog = null;
                        return;
                    }
                    break;
                case 342:
                    if (event == 7) {
                        getBookmarksStore().updateRecord(selectedIndex, favoriteDialog.getName(), favoriteDialog.getValue());
                        bookmarkList.setItem(favoriteDialog.getName(), selectedIndex);
                        if (selectedIndex != bookmarkList.selectedIndex) {
                            getBookmarksStore().removeAt(bookmarkList.selectedIndex);
                            bookmarkList.clearItems();
                            String[] names = getBookmarksStore().getNames();
                            for (int index = 0; index < names.length; index++) {
                                bookmarkList.addItem(names[index], -1);
                            }
                        }
                        removeOverlay(activeDialog);
                        activeDialog = null;
                        popScreen(favoriteDialog);
                        favoriteDialog = null;
                        addOverlay(bookmarkList);
                        return;
                    }
                    if (event == 6) {
                        setScreenState(110);
                        removeOverlay(activeDialog);
                        activeDialog = null;
                        return;
                    }
                    break;
                case 345:
                    if (event == 7) {
                        aboutScreen.saveSettings();
                        removeOverlay(activeDialog);
                        activeDialog = null;
                        popScreen(aboutScreen);
                        aboutScreen = null;
                        return;
                    }
                    if (event == 6) {
                        removeOverlay(activeDialog);
                        activeDialog = null;
                        popScreen(aboutScreen);
                        aboutScreen = null;
                        return;
                    }
                    break;
                case 346:
                    if (event == 7) {
                        helpScreen.saveSettings();
                        removeOverlay(activeDialog);
                        activeDialog = null;
                        popScreen(helpScreen);
                        helpScreen = null;
                        return;
                    }
                    if (event == 6) {
                        removeOverlay(activeDialog);
                        activeDialog = null;
                        popScreen(helpScreen);
                        helpScreen = null;
                        return;
                    }
                    break;
                case 350:
                case 355:
                    if (event == 6) {
                        setScreenState(screenState);
                        removeOverlay(activeDialog);
                        activeDialog = null;
                        return;
                    }
                    break;
                case 351:
                case 352:
                    setScreenState(199);
                    removeOverlay(activeDialog);
                    activeDialog = null;
                    return;
                case 353:
                    removeOverlay(activeDialog);
                    activeDialog = null;
                    showExitPrompt();
                    break;
                case 361:
                case 362: {
                    if (event != 6 && event != 7) {
                        break;
                    }
                    int dialogId = activeDialog.deviceCode;
                    setScreenState(199);
                    removeOverlay(activeDialog);
                    activeDialog = null;
                    boolean accepted;
                    // Event 7 accepts and 6 declines; only accepting 361 submits the held request.
                    CoverageMonitor.setVolumeMode(accepted = event == 7);
                    if (accepted && dialogId == 361 && queuedResponse != null) {
                        startRequest(queuedResponse);
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Soft keys per screen: 1099 is the left key, 1100 and 1101 the right; 1101 always means back
     * in state 199.
     */
    private void handleKeyCommand(int keyCode) {
        boolean leftKey = keyCode == 1099;
        switch (screenState) {
            // Left in the bookmark editor stores a valid entry; -1 rebuilds the list from the
            // store, 0 or more asks through dialog 342. Right closes the editor.
            case 110:
                if (leftKey) {
                    if (favoriteDialog.isValid()) {
                        selectedIndex = getBookmarksStore().addRecord(favoriteDialog.getName(), favoriteDialog.getValue(), true, null);
                        if (selectedIndex == -1) {
                            getBookmarksStore().removeAt(bookmarkList.selectedIndex);
                            bookmarkList.clearItems();
                            String[] names = getBookmarksStore().getNames();
                            for (int index = 0; index < names.length; index++) {
                                bookmarkList.addItem(names[index], -1);
                            }
                            popScreen(favoriteDialog);
                            favoriteDialog = null;
                            addOverlay(bookmarkList);
                            return;
                        }
                        if (selectedIndex >= 0) {
                            showDialog(342, 162, new StringBuffer().append(StringTable.getString(32)).append(" ")
                                    .append(StringTable.getString(108)).toString());
                            return;
                        }
                    }
                    break;
                }
                popScreen(favoriteDialog);
                favoriteDialog = null;
                addOverlay(bookmarkList);
                return;
            // Right on the zoom screen stops a running load, otherwise closes the screen.
            case 115:
                if (!leftKey) {
                    if (hasPendingSignal) {
                        closePage();
                        return;
                    }
                    popScreen(loaderScreen);
                    loaderScreen = null;
                    if (fullScreen) {
                        layoutStatusBar(getWidth(), getContentHeight());
                        return;
                    }
                }
                break;
            case 120:
                if (leftKey) {
                    buildMenu(40, menuCursor);
                    addOverlay(menuCursor);
                    return;
                }
                // Unsaved changes ask through dialog 345 before closing.
                if (aboutScreen.hasPendingChanges()) {
                    showDialog(345, 162, StringTable.getString(137));
                    return;
                }
                popScreen(aboutScreen);
                aboutScreen = null;
                return;
            case 121:
                if (leftKey) {
                    helpScreen.saveSettings();
                    popScreen(helpScreen);
                    helpScreen = null;
                    return;
                }
                if (helpScreen.isDirty()) {
                    showDialog(346, 162, StringTable.getString(137));
                    return;
                }
                popScreen(helpScreen);
                helpScreen = null;
                return;
            case 122:
                if (!leftKey) {
                    popScreen(settingsScreen);
                    settingsScreen = null;
                }
                break;
            // Left opens the main menu; the right key's action follows its label: stop and reload,
            // exit, zoom, form data or back.
            case 199:
                if (leftKey) {
                    buildMenu(1, menuCursor);
                    addOverlay(menuCursor);
                    return;
                }
                if (softRightLabel.equals(StringTable.getString(148))) {
                    closePage();
                    if (currentPage != null) {
                        currentPage.reloadCurrent();
                        return;
                    }
                    break;
                }
                if (softRightLabel.equals(StringTable.getString(43))) {
                    showExitPrompt();
                    return;
                }
                if (!softRightLabel.equals(StringTable.getString(9)) && keyCode != 1101) {
                    if (softRightLabel.equals(StringTable.getString(164))) {
                        openScreen(115);
                        return;
                    }
                    if (softRightLabel.equals(StringTable.getString(52))) {
                        handleNavigation(2);
                        return;
                    }
                    break;
                }
                goBack();
                return;
            default:
                break;
        }
    }

    /**
     * Dialog 361 shows CoverageMonitor's outbound message and answers through onItemChanged.
     */
    private void showStartupNotice() {
        showDialog(361, 23, CoverageMonitor.roamingOutMessage);
    }

    private void showKeyNotice() {
        showDialog(362, 23, CoverageMonitor.roamingInMessage);
    }

    /**
     * Sets screen state and soft labels; states from 341 up only change labels. The footer is
     * repainted unless fullScreen, the header when the title changed.
     */
    public final void setScreenState(int state) {
        boolean headerChanged = false;
        if (state < 341) {
            screenState = state;
        }
        switch (state) {
            case 110:
                headerTitle = StringTable.getString(34);
                headerChanged = true;
                softLeftLabel = StringTable.getString(130);
                softRightLabel = StringTable.getString(21);
                break;
            case 115:
                headerTitle = StringTable.getString(165);
                headerChanged = true;
                softLeftLabel = null;
                if (hasPendingSignal) {
                    softRightLabel = StringTable.getString(148);
                    break;
                }
                softRightLabel = StringTable.getString(21);
                break;
            case 120:
                headerTitle = StringTable.getString(136);
                headerChanged = true;
                softLeftLabel = StringTable.getString(86);
                softRightLabel = StringTable.getString(21);
                break;
            case 121:
                headerTitle = StringTable.getString(136);
                headerChanged = true;
                softLeftLabel = StringTable.getString(130);
                softRightLabel = StringTable.getString(21);
                break;
            case 122:
                headerTitle = StringTable.getString(0);
                headerChanged = true;
                softLeftLabel = null;
                softRightLabel = StringTable.getString(21);
                break;
            // State 199 shows the page title, else its source, in the header; the right key
            // prefers stop while loading, then zoom, form data, back and finally exit.
            case 199:
                if (currentPage != null) {
                    if (currentPage.title == null) {
                        if (currentPage.source != null) {
                            showAddressText(currentPage.source);
                        } else {
                            headerTitle = "";
                            headerChanged = true;
                        }
                    } else {
                        showAddressText(currentPage.title);
                    }
                } else {
                    headerTitle = "";
                    headerChanged = true;
                }
                softLeftLabel = StringTable.getString(86);
                if (hasPendingSignal) {
                    softRightLabel = StringTable.getString(148);
                    break;
                }
                if (currentPage != null && currentPage.getCurrentPage() instanceof Group
                        && (currentPage.getCurrentPage().getPriority() & 0x100) > 0
                        && !((Group) currentPage.getCurrentPage()).hasFlag(2048)) {
                    softRightLabel = StringTable.getString(164);
                    break;
                }
                if (currentPage != null && currentPage.getCurrentPage() instanceof Group
                        && (currentPage.getCurrentPage().getPriority() & 8) > 0) {
                    softRightLabel = StringTable.getString(52);
                    break;
                }
                if (History.INSTANCE.hasPrevious()) {
                    softRightLabel = StringTable.getString(9);
                    break;
                }
                softRightLabel = StringTable.getString(43);
                break;
            case 210:
                headerTitle = StringTable.getString(57);
                headerChanged = true;
                if (getFavoritesStore().getNames().length > 0) {
                    softLeftLabel = StringTable.getString(86);
                } else {
                    softLeftLabel = null;
                }
                softRightLabel = StringTable.getString(21);
                break;
            case 213:
                headerTitle = new StringBuffer().append(StringTable.getString(115)).append(" ").toString();
                headerChanged = true;
                if (!getHistoryStore().isEmpty()) {
                    softLeftLabel = StringTable.getString(86);
                } else {
                    softLeftLabel = null;
                }
                softRightLabel = StringTable.getString(9);
                break;
            case 215:
                headerTitle = StringTable.getString(44);
                headerChanged = true;
                softLeftLabel = StringTable.getString(86);
                softRightLabel = StringTable.getString(21);
                break;
            case 220:
                softLeftLabel = StringTable.getString(166);
                softRightLabel = StringTable.getString(21);
                break;
            case 230:
                headerTitle = StringTable.getString(120);
                headerChanged = true;
                softLeftLabel = null;
                softRightLabel = StringTable.getString(21);
                break;
            case 232:
                headerTitle = StringTable.getString(138);
                headerChanged = true;
                softLeftLabel = null;
                softRightLabel = StringTable.getString(21);
                break;
            case 233:
                headerTitle = StringTable.getString(158);
                headerChanged = true;
                softLeftLabel = StringTable.getString(16);
                softRightLabel = StringTable.getString(21);
                break;
            case 401:
                softLeftLabel = StringTable.getString(133);
                softRightLabel = StringTable.getString(21);
                break;
            // State 402 is ignored on screen 220; on the zoom screen the left label is removed.
            case 402:
                if (screenState == 220) {
                    return;
                }
                if (screenState == 115) {
                    softLeftLabel = null;
                } else {
                    softLeftLabel = StringTable.getString(86);
                    if (currentPage != null) {
                        if (currentPage.title == null) {
                            headerTitle = "";
                            headerChanged = true;
                        } else {
                            showAddressText(currentPage.title);
                        }
                    } else {
                        headerTitle = "";
                        headerChanged = true;
                    }
                }
                if (!fallbackUsed) {
                    softRightLabel = StringTable.getString(148);
                }
                break;
            default:
                break;
        }
        if (!fullScreen) {
            repaintRegion(0, getHeight() - softKeyHeight, getWidth(), softKeyHeight);
        }
        if (headerChanged) {
            repaintRegion(0, 0, getWidth(), statusBarHeight);
        }
    }

    /**
     * Rebuilds a popup menu and switches the labels to menu mode (401). The second addItem
     * argument enables the entry. The third is true exactly for entries that open a submenu in
     * onItemChanged. Submenus open at the main menu's anchor.
     */
    private void buildMenu(int menuId, PopupMenu menu) {
        // Each menu is rebuilt from nothing, so entry states follow the current page and History.
        menu.clearItems();
        menu.selectedItemOffset = menuId;
        setScreenState(401);
        switch (menuId) {
            case 1:
                menu.addItem(106, true, false);
                menu.addItem(53, true, true);
                menu.addItem(57, true, false);
                menu.addItem(44, true, true);
                // Submenu 13 is enabled only when the focused group can zoom or carries priority
                // bit 8.
                if (hasSpecialMenu()) {
                    menu.addItem(160, true, true);
                } else {
                    menu.addItem(160, false, true);
                }
                menu.addItem(155, true, true);
                menu.addItem(43, true, false);
                menu.moveHighlight(3, 0);
                menu.showAt(0, 0, fullScreen);
                return;
            case 10:
                menuCursor.focused = true;
                if (History.INSTANCE.hasNext()) {
                    menu.addItem(47, true, false);
                } else {
                    menu.addItem(47, false, false);
                }
                if (History.INSTANCE.hasPrevious()) {
                    menu.addItem(9, true, false);
                } else {
                    menu.addItem(9, false, false);
                }
                menu.addItem(87, true, false);
                menu.addItem(58, true, false);
                if (getCurrentUrl() != null) {
                    menu.addItem(123, true, false);
                } else {
                    menu.addItem(123, false, false);
                }
                menu.moveHighlight(2, 0);
                menu.showAt(menuCursor.arrowOffset, menuCursor.scrollTarget, fullScreen);
                return;
            case 12:
                if (getReferrer() != null) {
                    menu.addItem(5, true, false);
                } else {
                    menu.addItem(5, false, false);
                }
                menu.addItem(139, true, false);
                menu.moveHighlight(0, 0);
                menu.showAt(menuCursor.arrowOffset, menuCursor.scrollTarget, fullScreen);
                return;
            case 13: {
                menuCursor.focused = true;
                Item2 focused = null;
                if (currentPage != null) {
                    focused = currentPage.getCurrentPage();
                }
                if (focused instanceof Group) {
                    int flags = focused.getPriority();
                    menu.addItem(165, (flags & 0x100) > 0 && !((Group) focused).hasFlag(2048), false);
                    if ((flags & 8) > 0) {
                        menu.addItem(52, true, false);
                    } else {
                        menu.addItem(52, false, false);
                    }
                } else {
                    menu.addItem(165, false, false);
                    menu.addItem(52, false, false);
                }
                menu.moveHighlight(2, 0);
                menu.showAt(menuCursor.arrowOffset, menuCursor.scrollTarget, fullScreen);
                return;
            }
            case 14:
                menuCursor.focused = true;
                if (currentPage.isLocalFile) {
                    menu.addItem(110, false, false);
                } else {
                    menu.addItem(110, true, false);
                }
                menu.addItem(56, true, false);
                menu.addItem(136, true, false);
                menu.addItem(138, true, false);
                menu.addItem(158, true, false);
                menu.addItem(0, true, false);
                menu.moveHighlight(2, 0);
                menu.showAt(menuCursor.arrowOffset, menuCursor.scrollTarget, fullScreen);
                return;
            case 20:
                if (getFavoritesStore().getNames().length > 0) {
                    menu.addItem(104, true, false);
                    menu.addItem(17, true, false);
                    menu.moveHighlight(0, 0);
                    menu.showAt(0, 0, false);
                    return;
                }
                break;
            case 25:
                if (!getHistoryStore().isEmpty()) {
                    menu.addItem(104, true, false);
                    menu.addItem(35, true, false);
                    menu.addItem(19, true, false);
                    menu.moveHighlight(0, 0);
                    menu.showAt(0, 0, false);
                    return;
                }
                break;
            case 30:
                if (getBookmarksStore().getNames().length > 0) {
                    menu.addItem(33, true, false);
                    menu.addItem(104, true, false);
                    if (returnScreen == 199 && getReferrer() != null) {
                        menu.addItem(5, true, false);
                    } else {
                        menu.addItem(5, false, false);
                    }
                    menu.addItem(28, true, false);
                } else {
                    menu.addItem(33, false, false);
                    menu.addItem(104, false, false);
                    if (returnScreen == 199 && getReferrer() != null) {
                        menu.addItem(5, true, false);
                    } else {
                        menu.addItem(5, false, false);
                    }
                    menu.addItem(28, false, false);
                }
                menu.moveHighlight(1, 1033);
                menu.showAt(0, 0, false);
                return;
            case 40:
                menu.addItem(131, true, false);
                menu.addItem(128, true, false);
                menu.moveHighlight(0, 0);
                menu.showAt(0, 0, false);
                break;
            default:
                break;
        }
    }

    /**
     * Pushes a full screen: 110 bookmark editor, 115 zoom, 120 options, 121 settings, 122 info.
     */
    public final void openScreen(int state) {
        switch (state) {
            case 110:
                favoriteDialog = new TextPair(this, getBookmarksStore().getTitle(bookmarkList.selectedIndex),
                        getBookmarksStore().getName(bookmarkList.selectedIndex));
                pushScreen(favoriteDialog);
                return;
            case 115: {
                // The zoom screen works on a copy of the focused group, and pendingCache and
                // pendingLoadFlags make later navigation use that copy and the page's id.
                Group zoomTarget = ((Group) currentPage.getCurrentPage()).duplicate();
                loaderScreen = new ResponseHandler(this, zoomTarget);
                pendingCache = zoomTarget;
                pendingLoadFlags = getPageId();
                if (fullScreen) {
                    layoutStatusBar(getWidth(), getHeight());
                }
                updateKeyMode(0);
                pushScreen(loaderScreen);
                startRequest(new FetchRequest(loadCounter, 23, 0, zoomTarget.getAbsoluteUrl(), null, getReferrer(), 0,
                        600, 800, -1, -1));
                return;
            }
            case 120:
                aboutScreen = new OptionsScreen(this);
                pushScreen(aboutScreen);
                return;
            case 121:
                helpScreen = new ConfigSettings(this);
                pushScreen(helpScreen);
                return;
            case 122:
                settingsScreen = new AboutPage(this);
                pushScreen(settingsScreen);
                break;
            default:
                break;
        }
    }

    /**
     * Dialog ids pick the ListPanel style: 341-346 use 1, 350-355 use 0, 360 uses 2, 361 uses 3
     * and 362 uses 4. The soft labels come from the dialog.
     */
    public final void showDialog(int dialogId, int height, String text) {
        switch (dialogId) {
            case 341:
            case 342:
            case 345:
            case 346:
                activeDialog = ListPanel.createDialog(height, text, 1, this, dialogId);
                break;
            case 350:
            case 351:
            case 352:
            case 353:
            case 355:
                activeDialog = ListPanel.createDialog(height, text, 0, this, dialogId);
                break;
            case 360:
                updateViewport();
                activeDialog = ListPanel.createDialog(height, text, 2, this, dialogId);
                break;
            case 361:
                activeDialog = ListPanel.createDialog(height, text, 3, this, dialogId);
                break;
            case 362:
                activeDialog = ListPanel.createDialog(height, text, 4, this, dialogId);
                break;
            default:
                break;
        }
        // The dialog supplies both soft labels.
        softLeftLabel = ((Form2) activeDialog).hint;
        softRightLabel = ((Form2) activeDialog).subtitle;
        addOverlay(activeDialog);
    }

    /**
     * Sizes a page for the full view at the top margin; an empty controller is created if no page
     * is shown.
     */
    public final void showPageLayer(BrowserController page) {
        page.setScrollPosition(canvasWidth, canvasHeight);
        page.setOrigin(2, 2);
        if (currentPage == null) {
            currentPage = new BrowserController();
            currentPage.setScrollPosition(canvasWidth, canvasHeight);
        }
    }

    /**
     * An overlay already on the stack is not added twice; the stack order decides painting and key
     * routing.
     */
    public final void addOverlay(Form2 overlay) {
        synchronized (overlays) {
            if (!overlays.contains(overlay)) {
                overlays.addElement(overlay);
            }
        }
        updateViewport();
    }

    /**
     * Repaints the footer and the area the overlay covered.
     */
    public final void removeOverlay(Form2 overlay) {
        synchronized (overlays) {
            overlays.removeElement(overlay);
        }
        repaintRegion(0, getHeight() - softKeyHeight, getWidth(), softKeyHeight);
        repaintRegion(overlay.x, overlay.y, overlay.width, overlay.height);
    }

    public final boolean isOverlayShown(Form2 overlay) {
        boolean contains;
        synchronized (overlays) {
            contains = overlays.contains(overlay);
        }
        return contains;
    }

    /**
     * Opens the bookmarks list with all stored names and remembers the previous state.
     */
    public final void openFormMenu() {
        bookmarkList = new ListPanel(0, statusBarHeight, getContentWidth(), bottomY + 4);
        bookmarkList.addListener(this);
        String[] names = getBookmarksStore().getNames();
        for (int index = 0; index < names.length; index++) {
            bookmarkList.addItem(names[index], -1);
        }
        returnScreen = screenState;
        setScreenState(215);
        addOverlay(bookmarkList);
    }

    /**
     * Factories for elements of the built-in screens, placed at the given origin and focused when
     * asked.
     */
    public final Section createTextItem(String text, Font font, int left, int top, boolean focusable) {
        Section item;
        (item = new Section()).text = text.toCharArray();
        item.style = new TextStyle(font, accentColor, 0, 0);
        if (focusable) {
            item.requestFocus();
        }
        item.originX = left;
        item.originY = top;
        return item;
    }

    public final TextField2 createLabel(String text, int width, int top, boolean focusable) {
        TextField2 label;
        (label = new TextField2(smallFont, text)).originX = width;
        label.originY = top;
        ((Item2) label).requestFocus();
        return label;
    }

    public final CheckBox createList(Vector lines, boolean wrap, boolean useFontSize) {
        CheckBox item;
        if (useFontSize) {
            item = new CheckBox(wrap, smallFont.getSize(), lines);
        } else {
            item = new CheckBox(wrap, 10, lines);
        }
        return item;
    }

    public final OptionList createChoice(String[] labels, int left, int top) {
        OptionList field;
        (field = new OptionList(labels, left)).requestFocus();
        return field;
    }

    public final LinkElement createLink(String text, String url, int left, int top, boolean focusable) {
        LinkElement link = new LinkElement(text, url);
        // Font.getFont(0, 4, 8): system face, underlined, small; the colour is 0xFFFFFF.
        link.style = new TextStyle(Font.getFont(0, 4, 8), 16777215, 0, 0);
        if (focusable) {
            link.requestFocus();
        }
        link.originX = left;
        link.originY = top;
        return link;
    }

    public final Group createCursor(int width, int height, boolean focusable) {
        Group element = new Group(width, height);
        if (focusable) {
            element.requestFocus();
        }
        return element;
    }

    public final int centerX(int width) {
        return (getWidth() - width) / 2;
    }

    /**
     * Passes a request to the zoom screen's handler.
     */
    public final void forwardToLoader(FetchRequest request) throws IOException {
        loaderScreen.handleResponse(request);
    }

    /**
     * Draws the footer: a black bar with a palette gradient, the left and right labels, a centre
     * image and separators beside the labels.
     */
    private void paintFooter(Graphics graphics, String leftLabel, String rightLabel) {
        int height = getHeight();
        int width = getWidth();
        graphics.setColor(0);
        graphics.fillRect(0, height - softKeyHeight, width, softKeyHeight);
        // Gradient rows run from 2 below the footer's top to 2 above the screen's bottom, leaving
        // a black border.
        int row = softKeyHeight - 2;
        int colorIndex = 0;
        for (; row > 1; row--) {
            graphics.setColor(Theme.paletteColors[colorIndex]);
            graphics.drawLine(1, height - row, width - 2, height - row);
            if (colorIndex < Theme.paletteColors.length - 1) {
                colorIndex++;
            }
        }
        graphics.setFont(labelFont);
        graphics.setColor(16777215);
        int labelWidth = 0;
        int textY = getHeight() - softKeyHeight + 2;
        if (deviceMakerId == 2 && deviceModelId == 4) {
            textY += 2;
        }
        if (leftLabel != null) {
            labelWidth = labelFont.stringWidth(leftLabel);
            graphics.drawString(leftLabel, 3, textY, 20);
        }
        if (rightLabel != null && !inFooterPaint) {
            labelWidth = Math.max(labelWidth, labelFont.stringWidth(rightLabel));
            graphics.drawString(rightLabel, getWidth() - 3, textY, 24);
        }
        // The centre image is the page's background image in state 199, otherwise the bundled icon
        // loaded on first use.
        boolean onPage = screenState == 199;
        Image image = null;
        if (onPage && currentPage != null) {
            image = currentPage.backgroundImage;
        }
        if (image == null) {
            if (threeIconImage == null) {
                threeIconImage = loadImage("ThreeIcon.png");
            }
            image = threeIconImage;
        }
        if (image != null && !inFooterPaint) {
            graphics.drawImage(image, (getWidth() - image.getWidth()) / 2,
                    getHeight() - (softKeyHeight + image.getHeight()) / 2, 20);
        }
        if (labelWidth > 0) {
            // separators next to the left and right soft key labels
            int separatorX = labelWidth + 3 + 3;
            // Separators sit 6 pixels beyond the widest label on both sides. Worked: a 40-pixel
            // label puts dark bars at x 46 and 50 and the accent bar at 48.
            int barHeight = softKeyHeight - 1;
            int darkX = separatorX;
            int darkY = height - softKeyHeight;
            graphics.setColor(0);
            graphics.fillRect(darkX, darkY, 2, barHeight);
            darkX += 4;
            graphics.fillRect(darkX, darkY, 2, barHeight);
            int lineX = separatorX - 1;
            darkY += 2;
            graphics.drawLine(lineX, darkY, lineX + 7, darkY);
            int lightX = separatorX + 2;
            int lightY = height - softKeyHeight;
            graphics.setColor(accentColor);
            graphics.fillRect(lightX, lightY, 2, barHeight);
            int capX = separatorX;
            graphics.drawLine(capX, lightY, capX + 5, lightY);
            graphics.drawLine(capX + 1, lightY + 1, capX + 4, lightY + 1);
            int rightDarkX = width - separatorX - 6;
            graphics.setColor(0);
            graphics.fillRect(rightDarkX, lightY, 2, barHeight);
            rightDarkX += 4;
            graphics.fillRect(rightDarkX, lightY, 2, barHeight);
            int rightLineX = width - separatorX - 7;
            lightY += 2;
            graphics.drawLine(rightLineX, lightY, rightLineX + 7, lightY);
            int rightLightX = width - separatorX - 4;
            int rightLightY = height - softKeyHeight;
            graphics.setColor(accentColor);
            graphics.fillRect(rightLightX, rightLightY, 2, barHeight);
            int rightCapX = width - separatorX - 6;
            graphics.drawLine(rightCapX, rightLightY, rightCapX + 5, rightLightY);
            graphics.drawLine(rightCapX + 1, rightLightY + 1, rightCapX + 4, rightLightY + 1);
        }
    }

    /**
     * Saves the page's focused item centre and view size to History under its url, or under the
     * secure base url when the page url is not secure.
     */
    void syncPageState() {
        if (currentPage != null) {
            Item2 focused = currentPage.getCurrentPage();
            int focusX = 0;
            int focusY = 0;
            if (focused != null) {
                focusX = focused.translateX(focused.width / 2);
                focusY = focused.translateY(focused.height / 2);
            }
            int scrollY = currentPage.getViewHeight();
            int scrollX = currentPage.getViewWidth();
            if (UrlUtil.isHttps(currentPage.baseUrl) && !UrlUtil.isHttps(currentPage.url)) {
                History.INSTANCE.setScrollState(currentPage.baseUrl, focusX, focusY, scrollX, scrollY);
                return;
            }
            History.INSTANCE.setScrollState(currentPage.url, focusX, focusY, scrollX, scrollY);
        }
    }

    /**
     * Draws the header gradient and the title centred, or the MIDlet name right-aligned when no
     * title is set.
     */
    private void paintHeader(Graphics graphics) {
        graphics.setFont(labelFont);
        int width = getWidth();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, statusBarHeight);
        // Rows from 4 above the bottom up to row 1 take palette colours; row 0 and the bottom rows
        // stay black.
        int row = statusBarHeight - 2 - 2;
        int colorIndex = 0;
        for (; row >= 1; row--) {
            graphics.setColor(Theme.paletteColors[colorIndex]);
            graphics.drawLine(0, row, width, row);
            if (colorIndex < Theme.paletteColors.length - 1) {
                colorIndex++;
            }
        }
        graphics.setColor(16777215);
        if (headerTitle.length() > 0) {
            graphics.drawString(headerTitle, centerX(labelFont.stringWidth(headerTitle)), 2, 20);
            return;
        }
        graphics.drawString(((MIDlet) nWeb.instance).getAppProperty("MIDlet-Name"), getWidth() - 2, 2, 24);
    }

    /**
     * Opens the list of state 210 from getFavoritesStore and remembers the previous state.
     */
    private void openFavoritesMenu() {
        favoritesMenu = new ListPanel(0, statusBarHeight, getContentWidth(), bottomY + 4);
        favoritesMenu.addListener(this);
        String[] names = getFavoritesStore().getNames();
        for (int index = 0; index < names.length; index++) {
            favoritesMenu.addItem(names[index], -1);
        }
        returnScreen = screenState;
        setScreenState(210);
        addOverlay(favoritesMenu);
    }

    /**
     * Opens the history list of state 213 and remembers the previous state.
     */
    private void openBookmarksMenu() {
        bookmarkMenu = new ListPanel(0, statusBarHeight, getContentWidth(), bottomY + 4);
        bookmarkMenu.addListener(this);
        String[] names = getHistoryStore().getNames();
        for (int index = 0; index < names.length; index++) {
            bookmarkMenu.addItem(names[index], -1);
        }
        returnScreen = screenState;
        setScreenState(213);
        addOverlay(bookmarkMenu);
    }

    public final void openAddressMenu() {
        removeOverlay(menuCursor);
        openBookmarksMenu();
    }

    /**
     * The screen remembers the state to return to in spacing, and its container takes the page's
     * place until popScreen.
     */
    private void pushScreen(ComponentFactory screen) {
        screen.spacing = screenState;
        inSubScreen = true;
        savedPage = currentPage;
        currentPage = screen.container;
        currentPageLayer = currentPage.self();
        setScreenState(screen.indent);
        currentPage.setScrollPosition(canvasWidth, bottomY);
        currentPage.setOrigin(2, 2 + statusBarHeight);
        updateViewport();
    }

    /**
     * Restores the page under the screen and the screen's previous state; pending server options
     * are applied afterwards.
     */
    private void popScreen(ComponentFactory screen) {
        if (currentPage != null) {
            currentPage = null;
            currentPageLayer = null;
        }
        pendingCache = null;
        pendingLoadFlags = -1;
        // After a close request from the zoom screen, the current History page is reloaded instead
        // of restored.
        if (exitPending && screen != null && screen instanceof ResponseHandler) {
            exitPending = false;
            loadUrlWithTitle(History.INSTANCE.currentUrl(), 0, History.INSTANCE.currentTitle(), null);
        } else {
            currentPage = savedPage;
            currentPageLayer = currentPage.self();
        }
        inSubScreen = false;
        savedPage = null;
        if (screen != null) {
            setScreenState(screen.spacing);
        }
        updateViewport();
        if (pendingData != null) {
            onDataReceived(pendingData);
        }
    }

    /**
     * Fills the reused text panel: 230 page information, 232 the digit shortcuts, 233 statistics.
     */
    private void openDialog(int dialogId) {
        String text = "";
        if (infoDialog == null) {
            infoDialog = new ListPanel(0, statusBarHeight, getContentWidth(), bottomY + 4);
            infoDialog.flags = 1;
            infoDialog.addListener(this);
        } else {
            infoDialog.clearItems();
        }
        switch (dialogId) {
            case 230: {
                text = text + "\n" + StringTable.getString(88) + ": " + currentPage.title + "\n\n";
                text = text + StringTable.getString(142) + ": " + currentPage.bytesLoaded + " " + StringTable.getString(12) + "\n\n";
                text = text + StringTable.getString(159) + ": "
                        + (currentPage.currentUrl == null ? currentPage.url : currentPage.currentUrl) + "\n\n";
                String serverInfo;
                int index;
                // Text before the first "/" of the builder's base url and the text after it are
                // shown as two separate values.
                if ((serverInfo = HtmlPageBuilder.getInstance().getBaseUrl()) != null && (index = serverInfo.indexOf("/")) > 0) {
                    text = text + StringTable.getString(96) + " " + serverInfo.substring(0, index) + " "
                            + StringTable.getString(100) + " " + serverInfo.substring(index + 1) + "\n\n";
                }
                text = text + StringTable.getString(122) + ": "
                        + (currentPage.fragment == null ? StringTable.getString(99) : currentPage.fragment) + "\n\n";
                break;
            }
            // The nine lines match the shortcuts handleMenuKey gives keys 1000 to 1008.
            case 232:
                returnScreen = screenState;
                text = text + "1 " + StringTable.getString(87) + "\n";
                text = text + "2 " + StringTable.getString(55) + "\n";
                text = text + "3 " + StringTable.getString(58) + "\n";
                text = text + "4 " + StringTable.getString(9) + "\n";
                text = text + "5 " + StringTable.getString(165) + "\n";
                text = text + "6 " + StringTable.getString(47) + "\n";
                text = text + "7 " + StringTable.getString(123) + "\n";
                text = text + "8 " + StringTable.getString(54) + "\n";
                text = text + "9 " + StringTable.getString(7) + "\n";
                break;
            case 233:
                returnScreen = screenState;
                text = buildStatsText();
                break;
            default:
                break;
        }
        infoDialog.setText(text);
        setScreenState(dialogId);
        addOverlay(infoDialog);
    }

    /**
     * Digit keys 1000 to 1009 stand for '1' to '9' and '0', key 1020 for '#'. A match advances the
     * position and the last one opens screen 121; any other key resets the position and is not
     * consumed.
     */
    private boolean handleCheatKey(int keyCode) {
        boolean matched = false;
        switch (keyCode) {
            case 1000:
                matched = cheatCodes[cheatIndex] == '1';
                break;
            case 1001:
                matched = cheatCodes[cheatIndex] == '2';
                break;
            case 1002:
                matched = cheatCodes[cheatIndex] == '3';
                break;
            case 1003:
                matched = cheatCodes[cheatIndex] == '4';
                break;
            case 1004:
                matched = cheatCodes[cheatIndex] == '5';
                break;
            case 1005:
                matched = cheatCodes[cheatIndex] == '6';
                break;
            case 1006:
                matched = cheatCodes[cheatIndex] == '7';
                break;
            case 1007:
                matched = cheatCodes[cheatIndex] == '8';
                break;
            case 1008:
                matched = cheatCodes[cheatIndex] == '9';
                break;
            case 1009:
                matched = cheatCodes[cheatIndex] == '0';
                break;
            case 1020:
                matched = cheatCodes[cheatIndex] == '#';
                break;
            default:
                break;
        }
        if (matched) {
            if (++cheatIndex >= cheatCodes.length) {
                openScreen(121);
                cheatIndex = 0;
            }
        } else {
            cheatIndex = 0;
        }
        return matched;
    }

    /**
     * When the bookmarks store does not exist yet, it is seeded from a descriptor property of
     * comma-separated "title=url" pairs.
     */
    private void loadFavorites() {
        try {
            RecordStore existing = RecordStore.openRecordStore(StringTable.getString(44), false);
            try {
                existing.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        } catch (RecordStoreException ex) {
            String appProperty;
            if ((appProperty = ((MIDlet) nWeb.getInstance()).getAppProperty("Velvavio-Favorites")) != null) {
                String[] entries = TextUtil.split(appProperty, ',');
                for (int index = 0; index < entries.length; index++) {
                    String[] pair = TextUtil.split(entries[index], '=');
                    getBookmarksStore().addRecord(pair[0], pair[1], false, null);
                }
            }
        }
    }

    /**
     * Record lists are created on first use.
     */
    public final RecordStoreList getFavoritesStore() {
        if (favoritesStore == null) {
            favoritesStore = new RecordStoreList(StringTable.getString(57), 24, 0);
        }
        return favoritesStore;
    }

    public final RecordStoreList getHistoryStore() {
        if (historyStore == null) {
            historyStore = new RecordStoreList(StringTable.getString(115), 24, 0);
        }
        return historyStore;
    }

    public final RecordStoreList getBookmarksStore() {
        if (bookmarksStore == null) {
            bookmarksStore = new RecordStoreList(StringTable.getString(44), 24, 1);
        }
        return bookmarksStore;
    }

    // shortens the title with "..." until it fits the header
    public final void showAddressText(String text) {
        if (text == null) {
            return;
        }
        int start = 0;
        int length = text.length();
        int cut = 20;
        boolean found = false;
        // Worked: with a 119-pixel limit and a 30-character title whose first 20 characters
        // measure 100, prefixes from 21 characters up are measured; if 25 characters first exceed
        // 119, the header shows 24 characters plus "...".
        if (length > 20) {
            int stringWidth;
            if ((stringWidth = labelFont.stringWidth(text.substring(0, 20))) < textLimitWidth) {
                start = 21;
            } else if (stringWidth > textLimitWidth) {
                start = 19;
            } else {
                found = true;
            }
        } else if (labelFont.stringWidth(text) > textLimitWidth) {
            start = length - 1;
        } else {
            found = true;
            cut = length;
        }
        if (!found) {
            if (start > 20) {
                for (int end = start; end < length; end++) {
                    if (labelFont.stringWidth(text.substring(0, end)) > textLimitWidth) {
                        found = true;
                        cut = end - 1;
                        end = length;
                    }
                }
            } else {
                // A title too wide at 20 characters, or a short one too wide altogether, is
                // shortened from the end until a prefix fits.
                for (int end = start; end > 0; end--) {
                    if (labelFont.stringWidth(text.substring(0, end)) < textLimitWidth) {
                        found = true;
                        cut = end;
                        end = 0;
                    }
                }
            }
        }
        if (found && cut != length) {
            headerTitle = new StringBuffer().append(text.substring(0, cut)).append("...").toString();
        } else {
            headerTitle = text;
        }
        repaintRegion(0, 0, getWidth(), statusBarHeight);
    }

    /**
     * Returns null for a null key or before initLayout.
     */
    public final String getSetting(String key) {
        if (key != null && settings != null) {
            return (String) settings.get(key);
        }
        return null;
    }

    public final void putSetting(String key, String value) {
        String previous;
        if (key != null && value != null && settings != null
                && ((previous = (String) settings.put(key, value)) == null || !previous.equals(value))) {
            StringBuffer buffer;
            int length = (buffer = new StringBuffer(settings.toString())).length();
            for (int index = 0; index < length; index++) {
                char ch;
                if ((ch = buffer.charAt(index)) != '{' && ch != '}') {
                    if (ch == ',') {
                        buffer.setCharAt(index, '\u001e');
                    }
                } else {
                    buffer.setCharAt(index, ' ');
                }
            }
            Strings.setOption(49, buffer.toString());
        }
    }

    /**
     * Frees the splash; state 406 paints nothing until a load switches to 199.
     */
    public final void releaseSplash() {
        splashImage = null;
        screenState = 406;
    }

    /**
     * True when the focused group can zoom or carries priority bit 8.
     */
    private boolean hasSpecialMenu() {
        boolean special = false;
        Item2 focused;
        if (currentPage != null && (focused = currentPage.getCurrentPage()) instanceof Group
                && ((focused.getPriority() & 0x100) > 0 && !((Group) focused).hasFlag(2048)
                || (focused.getPriority() & 8) > 0)) {
            special = true;
        }
        return special;
    }

    /**
     * Names are loaded from the resource root; a missing image gives null.
     */
    public static final Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/").append(name).toString());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return image;
    }

    /**
     * Page text font: size 10 is small, 15 medium and 20 large; style holds Font.STYLE_* bits.
     */
    public static final Font createFont(int size, int style) {
        int fontSize = Font.SIZE_SMALL;
        if (size >= 20) {
            fontSize = Font.SIZE_LARGE;
        } else if (size >= 15) {
            fontSize = Font.SIZE_MEDIUM;
        }
        return Font.getFont(Font.FACE_SYSTEM, style, fontSize);
    }

    /**
     * Same face and size with another style.
     */
    public static final Font deriveFont(Font font, int style) {
        return Font.getFont(font.getFace(), style, font.getSize());
    }

    /**
     * The small italic face the status bar uses.
     */
    public static final Font getItalicFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    }

    /**
     * Paints a vertical scroll bar topOffset wide at the translated origin: the shaded track, the
     * thumb in the accent colours from thumbStart for thumbLength, then the dark outline.
     */
    public static final void drawVerticalBar(Graphics graphics, int thumbStart, int height, int thumbLength) {
        for (int index = 1; index <= shadeColors.length; index++) {
            graphics.setColor(shadeColors[shadeColors.length - index]);
            graphics.drawLine(index, 0, index, height - 1);
        }
        graphics.setColor(accentColors[3]);
        graphics.drawLine(1, thumbStart + 1, 1, thumbStart + thumbLength - 2);
        graphics.setColor(accentColors[2]);
        graphics.drawLine(2, thumbStart + 1, 2, thumbStart + thumbLength - 1);
        graphics.setColor(accentColors[1]);
        graphics.drawLine(3, thumbStart + 1, 3, thumbStart + thumbLength - 1);
        graphics.setColor(accentColors[0]);
        graphics.drawLine(4, thumbStart + 1, 4, thumbStart + thumbLength - 2);
        graphics.setColor(0);
        graphics.drawLine(1, thumbStart, 4, thumbStart);
        graphics.drawLine(1, thumbStart + thumbLength - 1, 2, thumbStart + thumbLength);
        graphics.drawLine(3, thumbStart + thumbLength, 4, thumbStart + thumbLength - 1);
        graphics.drawLine(0, 0, 0, height - 1);
        graphics.drawLine(0, height - 1, topOffset - 1, height - 1);
    }

    /**
     * Horizontal twin of drawVerticalBar: shaded rows, the thumb in rows 1–4 and an outline along
     * the left edge and the bottom row.
     */
    public static final void drawHorizontalBar(Graphics graphics, int thumbStart, int width, int thumbLength) {
        for (int index = 0; index < shadeColors.length; index++) {
            graphics.setColor(shadeColors[index]);
            graphics.drawLine(1, index, width, index);
        }
        graphics.setColor(accentColors[3]);
        graphics.drawLine(thumbStart + 1, 1, thumbStart + thumbLength - 2, 1);
        graphics.setColor(accentColors[2]);
        graphics.drawLine(thumbStart + 1, 2, thumbStart + thumbLength - 1, 2);
        graphics.setColor(accentColors[1]);
        graphics.drawLine(thumbStart + 1, 3, thumbStart + thumbLength - 1, 3);
        graphics.setColor(accentColors[0]);
        graphics.drawLine(thumbStart + 1, 4, thumbStart + thumbLength - 2, 4);
        graphics.setColor(0);
        graphics.drawLine(thumbStart, 0, thumbStart, 3);
        graphics.drawLine(thumbStart + thumbLength - 1, 0, thumbStart + thumbLength, 1);
        graphics.drawLine(thumbStart + thumbLength, 2, thumbStart + thumbLength - 1, 3);
        graphics.drawLine(0, 0, 0, topOffset - 1);
        graphics.drawLine(0, topOffset - 1, width - 1, topOffset - 1);
    }

    /**
     * Drops the stored start page, so the next loadFromStore copies the bundled /mynweb.obbml into
     * store "MyNweb" again. Strings calls it when the descriptor's version changes.
     */
    public final void loadBundle() {
        try {
            RecordStore.deleteRecordStore("MyNweb");
        } catch (Exception ex) {
        }
    }

    /**
     * offset counts from recordOffset; a 2-byte length precedes the image bytes. Worked:
     * recordOffset 12 and offset 300 read the length at 312 and the image from 314; any failure
     * gives null.
     */
    public final Image loadEmbeddedImage(int offset) {
        Image image = null;
        try {
            int imageLength = ByteUtil.getShort(ByteUtil.subArray(recordData, recordOffset + offset, 2), 0);
            image = Image.createImage(recordData, recordOffset + offset + 2, imageLength);
        } catch (Throwable t) {
        }
        return image;
    }

    /**
     * Counts a page for the session and in stored option 56.
     */
    public final void incrementPageCount() {
        visitCount++;
        Strings.setOption(56, Integer.toString(Strings.getIntOption(56) + 1));
    }

    /**
     * Adds bytes to the session total and to stored option 57.
     */
    public final void addBytesRead(int bytes) {
        bytesRead += (long) bytes;
        Strings.setOption(57, Long.toString(Strings.getIntOption(57) + bytes));
    }

    /**
     * Only the stored totals are reset; the session counters keep their values.
     */
    private void resetStats() {
        Strings.setOption(56, "0");
        Strings.setOption(57, "0");
    }

    /**
     * String 135 formats the session counts, string 157 the stored totals.
     */
    private String buildStatsText() {
        return new StringBuffer().append(TextUtil.format(StringTable.getString(135), visitCount, bytesRead)).append('\n')
                .append(TextUtil.format(StringTable.getString(157), Strings.getIntOption(56), Strings.getIntOption(57)))
                .toString();
    }

    /**
     * Static bridges that let the anonymous listeners of showChoiceDialog call the private choice
     * handlers.
     */
    public static final void dispatchCommand(BrowserCanvas canvas, Command command, Displayable displayable,
            OptionList field, Paginator model, boolean multiple) {
        canvas.handleChoiceCommand(command, displayable, field, model, multiple);
    }

    public static final void dispatchItemState(BrowserCanvas canvas, Form form, Item item, OptionList field,
            Paginator model, boolean multiple) {
        canvas.handleChoiceItem(form, item, field, model, multiple);
    }
}
