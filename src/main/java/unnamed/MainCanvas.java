/*
 * Runs the client's single Canvas. Every view is painted according to the static currentScreenId:
 * the splash, the contact list and chat tabs, forms, web pages, the camera, the file picker and
 * the emoticon browser. When screenState is non-zero, a list panel is drawn over the view. Every
 * softkey and the fire key end in commandAction, which reads screenState, currentScreenId and the
 * multi-purpose pendingAction code, updates them, and opens TextBoxes or calls ServerLink
 * requests. A worker thread, woken through this object's monitor, builds the UI after the first
 * paint, tests camera resolutions, clears caches and blinks the header. Settings and small data
 * persist in one-record stores.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.quavovia.Roshan.ClientState;

import multime.MultiME;
import multime.misc.PublicKeys;

public class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys
{
    /**
     * Canvas width, captured once in the constructor. paint centres the splash image and overlay
     * panels on it, and the worker thread uses it to repaint only the header strip.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Height of the top header strip: the measured small-font height plus 4 pixels. The worker
     * thread repaints only this strip while blinking.
     */
    public static int headerHeight;

    /**
     * Screen height left below the header. Overlay panels are centred vertically inside it, and
     * the contact list frame is drawn to fill it.
     */
    public static int contentHeight;

    /**
     * Pending contact requests, each a String array. Element 0 is passed to the accept or reject
     * request, and element 1 is opened as a web page by View User. Only the first entry is ever
     * shown. paint switches to the request screen while the Vector is not empty and the contact
     * list or a conversation is visible. Readers synchronize on the Vector itself.
     */
    public Vector contactRequests = new Vector();

    /**
     * Owner object, used to get the Display, to hand links to the platform and to quit the
     * application.
     */
    private ClientState clientState;

    /**
     * Created by initUi on the worker thread, so null until the splash phase ends. A selected
     * index of -1 means the contact list is showing rather than one of the chat tabs.
     */
    public ChatTabs chatTabs = null;

    /**
     * Also created in initUi. Its selected index and the kind of the selected entry decide which
     * menu Menu, fire and Back open.
     */
    public ContactList contactList = null;

    /**
     * Exists only while the camera screen is used. It is created when From Camera is chosen, and
     * released and set to null by Close on that screen.
     */
    private PhotoCaptureThread cameraCapture = null;

    /**
     * Created and started in initUi. Every server request in this class goes through it, so it
     * must not be used before the UI is built.
     */
    private ServerLink connection = null;

    /**
     * Non-null while a web page is open. Close on the camera and picker screens checks it, and
     * returns to the page (screen 48) when it is set instead of going to the list or the chat.
     */
    private HtmlPage browserPage = null;

    /**
     * Exists only while screen 47 is active. It is created by From Storage and set to null by
     * Close; Back only resets its mode and data.
     */
    private FilePicker storagePicker = null;

    /**
     * Shown instead of this canvas while the camera is live. Its Capture and Close commands are
     * also delivered to commandAction.
     */
    public Form cameraForm = new Form("Camera");

    /**
     * 1 when emoticons are shown and 0 when hidden. Toggled by the Emoticons setting row and
     * persisted as setting 11.
     */
    public static int emoticonsEnabled;

    /**
     * Form for the current form-type screen. paint rebuilds it only when its screenId no longer
     * equals currentScreenId, so values typed into fields survive repaints and TextBox round
     * trips.
     */
    public FormScreen mainScreen = null;

    /**
     * Form for the text-style screens (ids 1, 8, 12, 18, 35, 36 and 49). Because it is held apart
     * from mainScreen, a form's values stay intact while one of these is shown.
     */
    public FormScreen alertScreen = null;

    /**
     * Created at the end of initUi. It holds the outstanding emoticon request and provides the hot
     * key inserted into messages.
     */
    public EmoticonPicker emoticonPicker = null;

    /**
     * Group captured when a group action starts. The rename text step and the delete confirmation
     * read it later, after the list selection may have moved.
     */
    public ContactItem selectedGroup;

    /**
     * Contact captured when a contact action starts. Confirmations, text steps, the group picker
     * and form submission read it later instead of the live list selection.
     */
    public ContactItem selectedContact;

    /**
     * PagePacket entries for the room listing. Open Chat Rooms clears it, and showChatRooms turns
     * each entry into a row.
     */
    public Vector chatRooms = new Vector();

    /**
     * Queue of received-file notices. The newest (last) element is the one shown, opened by Ok or
     * discarded by No.
     */
    private Vector receivedFiles = new Vector();

    /**
     * Number of chat tabs flagged unread. The header blinks while it is above zero.
     */
    public int unreadTabCount = 0;

    /**
     * Image counts for the page being loaded. At load stage 2, paint shows
     * loadedImages/totalImages each frame and finishes once loadedImages is greater than
     * totalImages.
     */
    public static int totalImages;

    public static int loadedImages;

    // while set, the worker thread blinks the header
    public static boolean headerBlinking;

    // the worker thread builds the UI once this is cleared
    public static boolean loading;

    /**
     * Set by Camera Settings or Camera Retest when no calibration is stored. The worker thread
     * then tests one resolution per loop pass until it clears the flag itself, or until Back
     * clears it.
     */
    public static boolean cameraTestRunning;

    /**
     * Set by the Clear Cache row. The worker thread clears the stores, stops the waiting panel and
     * returns to the settings menu, then resets the flag.
     */
    public static boolean cacheClearPending;

    public static int captureCount;

    /**
     * Next camera resolution (1 to 8) to test; 9 ends the run. The progress text shows this value
     * times ten, so it reads 10% before the first test and 90% after the eighth.
     */
    public static int cameraTestStep;

    /**
     * Which IM the sign-in menu, setup form and removal act on: 85, 86, 87 or 88, matching
     * getImTypeName. During automatic sign-in it also marks how far connectNextIm has progressed.
     */
    public int imType = 1;

    /**
     * Prefilled into the Origin Number field when the Make Call form is opened from a menu.
     */
    public static String originNumber;

    /**
     * When false, Make Call and Send SMS show an activation prompt instead, and connectStep sends
     * the user to the activation screen.
     */
    public static boolean accountActivated;

    /**
     * The four *SignedIn flags decide which networks the Chat row offers for a contact. A network
     * is listed only when it is signed in and the contact has an id on it.
     */
    public static boolean msnSignedIn;

    public static boolean yahooSignedIn;

    public static boolean aimSignedIn;

    public static boolean gtalkSignedIn;

    /**
     * The four *Configured flags do three things. They provide first-run defaults for the
     * auto-sign-in settings 3, 4, 5 and 7, they enable the Remove IM row, and they let connectStep
     * skip the setup form for an IM.
     */
    public static boolean msnConfigured;

    public static boolean yahooConfigured;

    public static boolean aimConfigured;

    public static boolean gtalkConfigured;

    /**
     * Sent with every IM sign-in request. It is refreshed from the Show offline contacts checkbox
     * when a form is submitted.
     */
    public static boolean showOfflineContacts;

    /**
     * Current page of the room listing. showChatRooms resets it to 1, and the next and previous
     * rows change it before the query is sent.
     */
    public static int chatRoomPage;

    /**
     * Device model text. testCameraResolution matches it to choose the capture locator and, in
     * camera mode 1, the preview size.
     */
    public static String deviceModel;

    /**
     * When 1, testCameraResolution sets an explicit preview size before starting the player.
     */
    public static int cameraMode;

    /**
     * Post-login announcement used by connectStep. With announcementMode 1 the text is shown as a
     * notice; any other mode opens announcementUrl as a page.
     */
    public static String announcement;

    public static byte announcementMode;

    /**
     * Message queued for the next paint, which shows it unless a TextBox is in front. With
     * pendingNoticeMode 1 it is shown as a text notice; any other mode treats it as a URL and
     * opens it. paint sets it back to null once handled.
     */
    public static String pendingNotice;

    public static byte pendingNoticeMode;

    public static String reservedText;

    public static String reservedTitle;

    public static boolean unusedFlag;

    /**
     * Room search text, reused when paging through search results. null means the unfiltered
     * listing.
     */
    private String searchQuery;

    /**
     * Sign-in progress. 0 while connectStep walks the setup forms, 1 while connectNextIm signs in
     * to each enabled IM, 2 while an IM is edited from the menu, 3 while one is being removed, 4
     * when done. Back on the setup form and on sign-in errors branch on this value.
     */
    public int connectState = 0;

    /**
     * True while a drop-down on a web page is open. Select and fire then go to
     * browserPage.chooseOption, and Back only closes the drop-down.
     */
    public static boolean dropDownOpen;

    /**
     * Result of the last paintPage call. The page menu offers Continue only when it is true.
     */
    private static boolean selectedLinkVisible;

    /**
     * Page load progress read by paint. 0 means requested. 1 means ready for layout once
     * HtmlPage.lines is set. 2 means waiting for images. 3 means finished. Page scrolling keys
     * work only above 1.
     */
    public static int loadStage;

    /**
     * Extra rows (ListItem kind, label, url) for the conversation menus, one Vector per chat kind.
     * showConversationMenu inserts the matching rows, and selecting one opens its url with the
     * chat's identity appended.
     */
    public static Vector roomChatMenuItems;

    /**
     * Extra rows inserted into the room listing by showChatRooms. Selecting one opens its url with
     * the remembered rooms appended as f1, f2, … parameters.
     */
    public static Vector chatRoomListItems;

    public static Vector talkspotChatMenuItems;

    public static Vector msnChatMenuItems;

    public static Vector yahooChatMenuItems;

    public static Vector aimChatMenuItems;

    public static Vector gtalkChatMenuItems;

    public static Vector otherItems;

    /**
     * Pixel arrays keyed by Integer. Keys 0 to 41 are 12x12 emoticon cells filled lazily by
     * getEmoticonPixels. Key 42 is the background image stored by loadBackgroundImage.
     */
    public static Hashtable emoticonCache;

    /**
     * Flipped every 750 ms by the worker thread while headerBlinking is set.
     */
    public boolean blinkOn = false;

    /**
     * Runs run(). It is started in the constructor before the display, sizes and background are
     * set up.
     */
    private Thread workerThread;

    /**
     * Overlay state. 0 means no panel. Any other value selects the panel currentMenu returns, and
     * decides which branch of Select, Back, Continue and the arrow keys handles input.
     */
    private int screenState = 0;

    /**
     * Multi-purpose code telling commandAction what the next Continue or Back means. The same
     * number can mean different things in the dialog branch, the TextBox branch and the screen
     * branch, so the switch in each branch is the reference for its values.
     */
    public static int pendingAction;

    /**
     * The TextBox currently or last shown. commandAction compares display.getCurrent() with it to
     * tell text entry apart from canvas commands.
     */
    private TextBox inputBox;

    public Display display;

    /**
     * Value kept between the steps of multi-step flows. It holds the SMS body while the number is
     * asked, the number typed before the display name is asked, and the username while a group is
     * picked.
     */
    public static String draftText;

    /**
     * Read together with draftText by the call-back confirmation (pendingAction 29).
     */
    public static String destinationNumber;

    /**
     * Flag reused by several flows. It holds the share-mobile choice while adding a contact. It
     * tells whether the activation screen was reached from a menu rather than from login, so
     * Remind me later returns to the list. It also holds the add-to-list choice when accepting a
     * request.
     */
    private static boolean pendingFlagA;

    /**
     * Share Mobile checkbox value used when accepting a contact request.
     */
    private static boolean shareMobileOnAccept;

    /**
     * Which view paint draws and which branch of the Back, Continue and key handlers runs. Forms
     * are rebuilt when it changes.
     */
    public static int currentScreenId;

    public static String unusedText;

    /**
     * IM settings packet. Add/Edit IM requests the details while it is null. Setup and removal
     * create an empty one when needed, add entries to it, and then call sendImSettings.
     */
    public PagePacket imDetails = null;

    /**
     * Set when Connection Type is chosen on a form. Screen 42 then gets a different title, and
     * with it Back rather than Exit.
     */
    public static boolean connectionTypeChosen;

    /**
     * Cached service URLs (also the next six fields). While one is null, its menu row requests it
     * from the server and shows a waiting panel; otherwise the page opens at once.
     */
    public static String scrapbookUrl;

    public static String announcementUrl;

    public static String accountUrl;

    public static String communityUrl;

    public static String profileUrl;

    public static String photoUrl;

    public static String mailUrl;

    public static int unusedInt;

    /**
     * Sprite sheet, referenced only while one emoticon cell is copied out of it.
     */
    public static Image emoticonImage;

    private static int[] emoticonRow;

    /**
     * Shared store handle used by loadBackground, saveBackground, loadCameraResolution, the server
     * setting helpers and the recent room helpers. loadSetting, saveSetting and
     * saveCameraResolution use local variables instead.
     */
    public static RecordStore recordStore;

    /**
     * Message text being built when an emoticon is inserted into the TextBox.
     */
    public static String inputText;

    /**
     * Colour saved by the arrow drawers and restored after they draw in black.
     */
    public static int savedColor;

    /**
     * Size of the decoded background image. The splash centres it, and drawRGB uses the width as
     * scan length.
     */
    public static int backgroundWidth;

    public static int backgroundHeight;

    /**
     * Chat tab fetched for the span of one action. Most paths set it back to null afterwards, and
     * later handlers fetch the tab again from chatTabs.
     */
    private static ScrollingTextView selectedTab;

    /**
     * Contact built on the fly for a private chat with a room user or a typed username.
     */
    private static ContactItem privateChatContact;

    /**
     * Link chosen on a web page. Element 0 is a code that picks the action, element 1 is the
     * target, and element 2 is post data when a page is loaded.
     */
    private static String[] selectedLink;

    /**
     * Request being accepted when no group picker is needed.
     */
    private static String[] acceptedRequest;

    /**
     * Enumeration shared by the recent room helpers and destroyed in their finally blocks.
     */
    private static RecordEnumeration recordEnum;

    /**
     * Scratch values of the last form submission, together with the fields down to fieldFilled.
     * The Continue branch resets them all before scanning a form, so nothing carries over from an
     * earlier form.
     */
    private static boolean formValid;

    private static boolean shareMobile;

    private static String usernameValue;

    private static String passwordValue;

    private static String mobileValue;

    private static String destinationValue;

    private static String originValue;

    private static String roomNameValue;

    private static String mig33Value;

    private static String displayNameValue;

    private static String msnValue;

    private static String aimValue;

    private static String yahooValue;

    private static String gtalkValue;

    private static String serverValue;

    private static String portValue;

    private static String fieldName;

    private static String fieldValue;

    private static boolean fieldFilled;

    // widgets
    private Command closeCmd;

    /**
     * Softkeys built once in initUi. paint removes and re-adds them each frame according to the
     * current state.
     */
    private Command menuCmd;

    private Command writeCmd;

    private Command backCmd;

    private Command selectCmd;

    private Command continueCmd;

    private Command sendCmd;

    private Command editCmd;

    private Command finishCmd;

    private Command exitCmd;

    /**
     * Command the fire key runs. paint sets it alongside the softkeys, and openTextInput sets it
     * to Continue.
     */
    private Command activeCommand;

    private Command unblockCmd;

    private Command captureCmd;

    private Command blankCmd;

    private Command okCmd;

    private Command noCmd;

    private Command insertCmd;

    private Command insertEmoticonCmd;

    private Command insertUsernameCmd;

    /**
     * Menus built once by buildMenus (contactMenu to mailMenu). Row positions matter, because
     * commandAction replaces rows by index: row 0 of the contact and group menus, and rows 0, 1, 3
     * and 4 of settingsMenu.
     */
    public ListPanel contactMenu;

    public ListPanel groupMenu;

    public ListPanel settingsMenu;

    public ListPanel groupPicker;

    public ListPanel chatRoomsMenu;

    public ListPanel mailMenu;

    /**
     * Confirmation panel (state 22). pendingAction says what Continue confirms, and its return
     * state says where Back goes.
     */
    public ListPanel confirmScreen;

    /**
     * Panel for every overlay state that has no dedicated field. It is rebuilt by each flow that
     * shows a list.
     */
    public ListPanel activeMenu;

    /**
     * Waiting panel (state 23) shown while a request is out. Back stops its animation and returns
     * to its return state.
     */
    public ListPanel infoScreen = null;

    /**
     * Error or warning panel (state 21). Its return state -1 sends Back to the login form.
     */
    public ListPanel errorScreen = null;

    /**
     * Notice panel (state 20). It offers only Continue.
     */
    public ListPanel noticeScreen = null;

    public static String amountLabel;

    /**
     * Graphics of an off-screen 1x1 image, used to measure fonts before any paint happens.
     */
    public static Graphics measureGraphics;

    /**
     * Shared fonts (smallFont to boldFont), created once in the static initializer.
     */
    public static Font smallFont;

    public static Font plainFont;

    public static Font largeFont;

    public static Font boldFont;

    // login reply fields 11 and 12
    public static String currencyName;

    public static String contactInfo;

    // unread mail, shown on the Mail row
    public static int unreadCount;

    /**
     * Small-font text height from getFontHeight; headerHeight is derived from it.
     */
    public int fontHeight = 0;

    /**
     * Text line height: the small font's height, or its baseline plus 3 when the reported height
     * is 5 or less.
     */
    public static int lineHeight;

    /**
     * Emoticon size. It starts at 12 and is replaced in the constructor by stored setting 12,
     * whose first-run default is also 12.
     */
    public static int emoticonSize;

    /**
     * Startup values for every static field. staticClinitSuperClone repeats the same assignments,
     * so a change here needs the same change there.
     */
    static
    {
        MultiME.classLoaded("e");
        emoticonsEnabled = 1;
        totalImages = 0;
        loadedImages = 0;
        headerBlinking = false;
        loading = true;
        cameraTestRunning = false;
        cacheClearPending = false;
        captureCount = 1;
        cameraTestStep = 1;
        msnSignedIn = false;
        yahooSignedIn = false;
        aimSignedIn = false;
        gtalkSignedIn = false;
        msnConfigured = false;
        yahooConfigured = false;
        aimConfigured = false;
        gtalkConfigured = false;
        showOfflineContacts = false;
        chatRoomPage = 1;
        deviceModel = null;
        cameraMode = 0;
        announcement = null;
        announcementMode = 1;
        pendingNotice = null;
        pendingNoticeMode = 1;
        reservedText = null;
        reservedTitle = null;
        unusedFlag = false;
        dropDownOpen = false;
        selectedLinkVisible = false;
        loadStage = 0;
        roomChatMenuItems = new Vector();
        chatRoomListItems = new Vector();
        talkspotChatMenuItems = new Vector();
        msnChatMenuItems = new Vector();
        yahooChatMenuItems = new Vector();
        aimChatMenuItems = new Vector();
        gtalkChatMenuItems = new Vector();
        otherItems = new Vector();
        emoticonCache = new Hashtable();
        pendingAction = 0;
        draftText = "";
        destinationNumber = "";
        pendingFlagA = false;
        shareMobileOnAccept = false;
        unusedText = "";
        connectionTypeChosen = false;
        scrapbookUrl = null;
        announcementUrl = null;
        accountUrl = null;
        communityUrl = null;
        profileUrl = null;
        photoUrl = null;
        mailUrl = null;
        unusedInt = 0;
        emoticonImage = null;
        recordStore = null;
        inputText = null;
        savedColor = 0;
        backgroundWidth = 0;
        backgroundHeight = 0;
        selectedTab = null;
        privateChatContact = null;
        selectedLink = null;
        acceptedRequest = null;
        recordEnum = null;
        formValid = true;
        shareMobile = false;
        usernameValue = null;
        passwordValue = null;
        mobileValue = null;
        destinationValue = null;
        originValue = null;
        roomNameValue = null;
        mig33Value = null;
        displayNameValue = null;
        msnValue = null;
        aimValue = null;
        yahooValue = null;
        gtalkValue = null;
        serverValue = null;
        portValue = null;
        fieldName = null;
        fieldValue = null;
        fieldFilled = false;
        amountLabel = "Amount (AUD$)";
        // A mutable Graphics from a 1x1 image lets font metrics be read before the canvas is first
        // painted.
        measureGraphics = Image.createImage(1, 1).getGraphics();
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = 0;
        emoticonSize = 12;
    }

    /**
     * Starts the worker thread, then measures the screen and the small font and loads the
     * background. The thread waits in run() for the first paint, or for at most ten seconds,
     * before building menus, forms and the server link, so those fields are null right after
     * construction.
     */
    public MainCanvas(ClientState clientState)
    {
        this.clientState = clientState;

        // run() starts in a timed wait while loading is true, and initUi runs only after that wait
        // ends.
        workerThread = new Thread(this);
        workerThread.start();

        display = Display.getDisplay(this.clientState);

        screenWidth = getWidth();
        screenHeight = getHeight();

        // Example: a small font with baseline 12 gives fontHeight 12 and headerHeight 16, and on a
        // 320-pixel screen contentHeight is 304.
        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        fontHeight = getFontHeight(measureGraphics);

        headerHeight = fontHeight + 4;
        contentHeight = screenHeight - headerHeight;

        // Fonts that report a height of 5 or less get their baseline plus 3 as line height.
        if (measureGraphics.getFont().getHeight() > 5)
        {
            lineHeight = measureGraphics.getFont().getHeight();
        }
        else
        {
            lineHeight = measureGraphics.getFont().getBaselinePosition() + 3;
        }

        // stored emoticon size setting
        emoticonSize = loadSetting(12);

        // Fills cache key 42 so the first splash paint has pixels to draw.
        loadBackgroundImage();
    }

    /**
     * Uses the baseline as the text height unless it is 4 or less, in which case the full font
     * height is used. For example, baseline 12 and height 15 give 12, while baseline 3 and height
     * 9 give 9.
     */
    public static int getFontHeight(Graphics graphics)
    {
        if (graphics.getFont().getBaselinePosition() <= 4)
        {
            return graphics.getFont().getHeight();
        }
        else
        {
            return graphics.getFont().getBaselinePosition();
        }
    }

    // caches the stored background (or the bundled default) under index 42
    public static void loadBackgroundImage()
    {
        try
        {
            byte[] imageData;
            Image loadedImage;
            // Stored bytes take priority over the bundled image. The pixels are copied out with
            // getRGB, so the decoded Image need not be kept.
            if ((imageData = loadBackground()) != null)
            {
                loadedImage = Image.createImage(imageData, 0, imageData.length);
            }
            else
            {
                loadedImage = MultiME.createImage("/k.png", "e");
            }

            backgroundWidth = loadedImage.getWidth();
            backgroundHeight = loadedImage.getHeight();

            int[] backgroundRgb = new int[backgroundWidth * backgroundHeight];
            loadedImage.getRGB(backgroundRgb, 0, backgroundWidth, 0, 0, backgroundWidth, backgroundHeight);

            // Replacing key 42 makes a new background take effect on the next paint. Emoticon keys
            // are left untouched.
            emoticonCache.remove(new Integer(42));
            emoticonCache.put(new Integer(42), backgroundRgb);
        }
        catch (Exception e)
        {
            // keep the previous background
        }
    }

    // returns the cached pixels of an emoticon (0-41) or of the background (42)
    public static int[] getEmoticonPixels(int index)
    {
        // Indices outside 0 to 42 return null. Key 42 is never loaded here; it returns whatever
        // loadBackgroundImage last stored.
        if (index >= 0 && index <= 42)
        {
            // Each emoticon is cut once and then served from the cache, so the sheet is decoded
            // only on a cache miss.
            if (index != 42 && emoticonCache.get(new Integer(index)) == null)
            {
                emoticonImage = null;

                try
                {
                    emoticonImage = MultiME.createImage("/j.png", "e");
                }
                catch (Exception e)
                {
                    // ignore
                }

                // cut the 12x12 cell out of the sprite sheet
                emoticonRow = new int[144];
                // Cells run down columns of four: x is index/4*12 and y is index%4*12. For
                // example, index 9 is read from x 24, y 12.
                emoticonImage.getRGB(emoticonRow, 0, 12, index / 4 * 12, index % 4 * 12, 12, 12);

                emoticonCache.put(new Integer(index), emoticonRow);

                // unload image from memory
                emoticonImage = null;
            }
            return (int[]) emoticonCache.get(new Integer(index));
        }
        return null;
    }

    public void addUnreadTab()
    {
        // notify needs this monitor held. Only the first unread tab sets the flag and wakes the
        // worker thread from its idle wait, so blinking starts at once; later tabs only raise the
        // count.
        synchronized (this)
        {
            unreadTabCount++;

            if (!headerBlinking)
            {
                headerBlinking = true;

                try
                {
                    notify();
                }
                catch (Exception e)
                {
                    // not critical
                }
            }
        }
    }

    public void removeUnreadTab()
    {
        synchronized (this)
        {
            unreadTabCount--;

            // Blinking stops only when the count falls to zero or below. The worker thread sees
            // the cleared flag on its next pass, at most one 750 ms blink step later.
            if (unreadTabCount <= 0)
            {
                headerBlinking = false;
            }
        }
    }

    /**
     * Resets the count and stops blinking in one step, whatever the previous count was.
     */
    public void clearUnreadTabs()
    {
        synchronized (this)
        {
            unreadTabCount = 0;
            headerBlinking = false;
        }
    }

    /**
     * Passes image bytes for one item of the open page to browserPage. When no page is open, the
     * call is ignored.
     */
    public void setPageImage(byte[] imageData, int itemIndex, int format)
    {
        if (browserPage != null)
        {
            browserPage.setImageData(imageData, itemIndex, format);
        }
    }

    public void setState(int state)
    {
        screenState = state;
    }

    public int getState()
    {
        return screenState;
    }

    // opens a page in the built-in browser
    public void openPage(String url, String postData, int screenId)
    {
        // Restarts the load sequence: paint shows Loading... until layout (stage 1) and image
        // progress move it on.
        loadStage = 0;
        browserPage = new HtmlPage(this, connection);
        HtmlPage.baseUrl = Utils.getBaseUrl(url);

        currentScreenId = screenId;
        // Clearing screenState closes any open overlay, so the page is visible.
        screenState = 0;

        connection.sendStringPair((short) 998, url, postData);

        // The animation runs until paint reaches stage 3 or the page is closed.
        browserPage.startAnimation();

        repaint();
    }

    /**
     * Maps imType 85 to 88 to the network names. Any other value, including the initial 1, returns
     * null.
     */
    public String getImTypeName()
    {
        if (imType == 85)
        {
            return "MSN";
        }
        if (imType == 86)
        {
            return "Yahoo!";
        }
        if (imType == 87)
        {
            return "Google Talk";
        }
        if (imType == 88)
        {
            return "AIM";
        }
        return null;
    }

    /**
     * Runs on the worker thread after the splash is drawn. It builds the contact list, tabs,
     * commands and menus, then starts the server link and chooses the first screen: login form 15
     * when stored credentials exist, otherwise screen 49.
     */
    private void initUi()
    {
        contactList = new ContactList(this);

        chatTabs = new ChatTabs(this, contactList);

        sendCmd = new Command("Send", Command.OK, 1);
        menuCmd = new Command("Menu", Command.OK, 1);
        selectCmd = new Command("Select", Command.OK, 1);
        editCmd = new Command("Edit", Command.OK, 1);
        continueCmd = new Command("Continue", Command.OK, 1);
        finishCmd = new Command("Finish", Command.OK, 1);
        unblockCmd = new Command("Unblock", Command.OK, 1);
        blankCmd = new Command(" ", Command.OK, 1);
        captureCmd = new Command("Capture", Command.OK, 1);

        writeCmd = new Command("Write", Command.BACK, 1);
        closeCmd = new Command("Close", Command.BACK, 1);
        backCmd = new Command("Back", Command.BACK, 1);
        exitCmd = new Command("Exit", Command.BACK, 1);
        okCmd = new Command("Ok", Command.OK, 1);
        noCmd = new Command("No", Command.BACK, 1);
        insertCmd = new Command("Insert", Command.OK, 1);
        insertEmoticonCmd = new Command("Insert Emoticon", Command.OK, 1);
        insertUsernameCmd = new Command("Insert Username", Command.OK, 1);

        // Commands from this canvas and from every TextBox opened later all come back to
        // commandAction.
        setCommandListener(this);

        // main menu
        buildMenus();

        // camera
        cameraForm.addCommand(captureCmd);
        cameraForm.addCommand(closeCmd);
        cameraForm.setCommandListener(this);

        // open thread to handle incoming socket data
        connection = new ServerLink(this, clientState, contactList, chatTabs);
        // The server link gets the same contact list and tabs, so both sides act on the same
        // objects.
        connection.start();

        // Read after buildMenus, whose Emoticons row reads setting 11 on its own.
        emoticonsEnabled = loadSetting(11);

        // check if we already have some login info
        if (ServerLink.loadCredentials())
        {
            mainScreen = new FormScreen("nar-isat", 15, null);
            // The password is prefilled only when setting 1 is not 0.
            mainScreen.setFieldValues(ServerLink.credentials[0], loadSetting(1) == 0 ? null : ServerLink.credentials[1]);
            currentScreenId = 15;
        }
        else
        {
            alertScreen = new FormScreen("nar-isat", 49, null);
            currentScreenId = 49;
        }

        // emoticon picker
        emoticonPicker = new EmoticonPicker(this);
    }

    /**
     * Builds the fixed menus once. commandAction matches most rows by label. It addresses some
     * rows by index (row 0 of contactMenu and groupMenu, rows 0, 1, 3 and 4 of settingsMenu), so
     * reordering those rows needs matching index changes.
     */
    public void buildMenus()
    {
        // contact menu
        contactMenu = new ListPanel(this, 1, "Menu", 0);
        contactMenu.addItem(-1, "Chat", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        contactMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "View Profile", (byte) 1, null, -1);
        contactMenu.addItem(-1, "View Details", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Talkspot Community", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        contactMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        // group menu
        groupMenu = new ListPanel(this, 2, "Menu", 0);
        groupMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        groupMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "Talkspot Community", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        groupMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        // chat rooms entry menu
        chatRoomsMenu = new ListPanel(this, 10, "Menu", 0);
        chatRoomsMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, "Talkspot Community", (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        chatRoomsMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        // mail entry menu
        mailMenu = new ListPanel(this, 39, "Menu", 0);
        mailMenu.addItem(-1, "Open Mail", (byte) 1, null, -1);
        mailMenu.addItem(-1, null, (byte) 1, null, -1);
        mailMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        mailMenu.addItem(-1, null, (byte) 1, null, -1);
        mailMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        mailMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Talkspot Community", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        mailMenu.addItem(-1, null, (byte) 1, null, -1);
        mailMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        // settings
        settingsMenu = new ListPanel(this, 3, "Settings", 0);
        settingsMenu.addItem(-1, "Save Password", (byte) 1, "ON", -1);
        // The Sound and Emoticons rows show the stored settings 2 and 11 as ON or OFF.
        settingsMenu.addItem(-1, "Sound", (byte) 1, loadSetting(2) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
        // Row 3 is rewritten with the live connection type each time Settings opens.
        settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        settingsMenu.addItem(-1, "Emoticons", (byte) 1, loadSetting(11) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Clear Cache", (byte) 1, null, -1);
        // The camera rows get state byte 2 instead of 1 when video capture is not supported.
        settingsMenu.addItem(-1, "Camera Settings", Utils.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
        settingsMenu.addItem(-1, "Camera Retest", Utils.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
        settingsMenu.addItem(-1, "About Talkspot", (byte) 1, null, -1);
    }

    /**
     * Draws one frame in layers. First a pending request or notice may switch the screen, then the
     * view for currentScreenId is drawn, then the overlay for screenState, and finally the
     * softkeys are rebuilt for the new state. Because paint also changes screens and commands,
     * many handlers only change state and call repaint.
     */
    public void paint(Graphics gc)
    {
        // startup screen
        if (loading)
        {
            // Splash: the background is centred and the text is drawn below the centre line. For
            // example, a 240x320 screen with a 100x60 image draws it at x 70, y 130. After
            // drawing, the worker thread is woken so initUi can start.
            gc.drawRGB(getEmoticonPixels(42), 0, backgroundWidth,
                    screenWidth / 2 - backgroundWidth / 2, screenHeight / 2 - backgroundHeight / 2,
                    backgroundWidth, backgroundHeight, true);
            gc.drawString("Loading...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);

            // wake the worker thread
            synchronized (this)
            {
                try
                {
                    notify();
                }
                catch (Exception e)
                {
                    // not important
                }
            }
            return;
        }

        // pending contact request
        if (!contactRequests.isEmpty() && (currentScreenId == 10 || currentScreenId == 6))
        {
            // A contact request takes over only from the contact list or a conversation, so it
            // never interrupts forms or pages. The first queued request is shown as screen 8.
            synchronized (contactRequests)
            {
                String[] pendingRequest = (String[]) contactRequests.firstElement();
                alertScreen = new FormScreen("Contact Request", 8, pendingRequest[0]);
                currentScreenId = 8;
                setState(0);
            }
        }
        else if (pendingNotice != null && display.getCurrent() != inputBox)
        {
            // Notices wait while a TextBox is in front. A URL notice opens a page, which triggers
            // its own repaint, so this frame stops there. A text notice becomes state 20 with
            // pendingAction 43, whose Continue returns to return state 0.
            if (pendingNoticeMode != 1)
            { // open url
                openPage(pendingNotice, null, 48);
                pendingNotice = null;
                return;
            }
            // display text
            showNotice(pendingNotice, 43, "Info", 0, currentScreenId, 20);
            pendingNotice = null;
        }

        // contact list
        if (currentScreenId == 10 || currentScreenId == 6)
        {
            // Screens 10 and 6 share one layout: the tab header, a blue frame, a white content
            // area, then either the list or the selected chat tab.
            chatTabs.paint(gc);
            gc.setColor(142, 179, 231);
            gc.fillRect(0, headerHeight, screenWidth, screenHeight - headerHeight);
            gc.setColor(255, 255, 255);
            gc.fillRect(2, headerHeight + 2, screenWidth - 4, contentHeight - 4);

            // set clip (or messages will wrap)
            gc.setClip(2, headerHeight + 2, screenWidth - 4, contentHeight - 4);

            // Index -1 means no chat tab is selected, so the contact list fills the content area.
            if (chatTabs.getSelectedIndex() == -1)
            {
                contactList.paint(gc);
            }
            else
            {
                chatTabs.getItem(chatTabs.getSelectedIndex()).paint(gc);
            }

            // pending file received
            if (!receivedFiles.isEmpty())
            {
                // A queued file turns this frame into the File Received panel (state 37), offering
                // only Ok and No. The newest file is shown, and Ok or No removes it.
                synchronized (receivedFiles)
                {
                    PagePacket receivedFile = peekReceivedFile();
                    activeMenu = new ListPanel(this, 37, "File Received", 0);
                    activeMenu.wrapText(receivedFile.getEntryString((short) 4));
                    setState(37);
                }
            }

            // Bevel: darker lines on the left and top edges, lighter lines on the right and
            // bottom.
            gc.setColor(51, 85, 153);
            gc.drawLine(2, headerHeight + contentHeight - 2, 2, headerHeight + 2);
            gc.drawLine(2, headerHeight + 2, screenWidth - 2, headerHeight + 2);
            gc.setColor(136, 170, 221);
            gc.drawLine(screenWidth - 2, headerHeight + 2, screenWidth - 2, headerHeight + contentHeight - 2);
            gc.drawLine(screenWidth - 2, headerHeight + contentHeight - 2, 2, headerHeight + contentHeight - 2);
        }
        else if (currentScreenId == 44 || currentScreenId == 48 || currentScreenId == 46)
        {
            // built-in web browser
            if (loadStage == 0)
            {
                // Stage 0 only shows the status. Stage 1 lays the page out once, stage 2 reports
                // image progress, and stage 3 stops the animation. A layout exception still ends
                // at stage 3, with an error status.
                HtmlPage.statusText = "Loading...";
            }
            else if (loadStage == 1 && HtmlPage.lines != null)
            {
                try
                {
                    browserPage.layoutPage(gc);
                    // Pages without images skip straight from layout to stage 3.
                    if (totalImages > 0)
                    {
                        HtmlPage.statusText = "Loading Images " + loadedImages + "/" + totalImages;
                        loadStage = 2;
                    }
                    else
                    {
                        loadStage = 3;
                    }
                }
                catch (Exception e)
                {
                    loadStage = 3;
                    HtmlPage.statusText = "Error loading";
                }
            }
            else if (loadStage == 2)
            {
                // Stage 2 ends only once loadedImages is greater than totalImages; until then the
                // count is redrawn every frame.
                if (loadedImages > totalImages)
                {
                    HtmlPage.statusText = "Loading Complete";
                    loadStage = 3;
                }
                else
                {
                    HtmlPage.statusText = "Loading Images " + loadedImages + "/" + totalImages;
                }
            }

            // page finished loading
            if (loadStage == 3)
            {
                browserPage.stopAnimation();
            }

            // paintPage reports whether a link is in view. The page menu uses this to decide
            // whether to offer Continue.
            selectedLinkVisible = browserPage.paintPage(gc);
        }
        else if (currentScreenId == 45)
        {
            // camera picture
            if (cameraCapture.state >= 1)
            {
                // The capture is drawn only once it has started (state 1 or above). Before that,
                // cameraForm is on screen instead of this canvas.
                cameraCapture.paint(gc);
            }
        }
        else if (currentScreenId == 47)
        {
            // storage file picker
            storagePicker.paint(gc);
        }
        else if (currentScreenId == 7)
        {
            // emoticon browser
            emoticonPicker.paint(gc);
        }
        else
        {
            // all other screens: create forms
            if (mainScreen == null || mainScreen.screenId != currentScreenId)
            {
                // Forms are recreated only when the screen id changes, which keeps typed values
                // across repaints. Ids without a case keep the previous mainScreen.
                switch (currentScreenId)
                {
                case 3:
                    mainScreen = new FormScreen("Add Contact", currentScreenId, null);
                    break;

                case 4:
                    mainScreen = new FormScreen("Add Talkspot contact", currentScreenId, null);
                    break;

                case 9:
                    mainScreen = new FormScreen("Contact Details", currentScreenId, null);
                    break;

                case 11:
                    mainScreen = new FormScreen("Create Room", currentScreenId, null);
                    break;

                case 13:
                    mainScreen = new FormScreen("Connection Type", currentScreenId, null);
                    break;

                case 14:
                    mainScreen = new FormScreen("Forgot Details", currentScreenId, null);
                    break;

                case 15:
                    // login
                    mainScreen = new FormScreen("Login", currentScreenId, null);
                    // The login form rereads the stored credentials each time it is rebuilt. The
                    // password is filled in only when setting 1 is 1.
                    ServerLink.loadCredentials();
                    mainScreen.setFieldValues(ServerLink.credentials[0],
                            loadSetting(1) == 1 ? ServerLink.credentials[1] : null);
                    break;

                case 17:
                    mainScreen = new FormScreen("Make Call", currentScreenId, null);
                    break;

                // The setup title follows imType, and getImTypeName supplies the network name
                // passed to the form.
                case 22:
                    // signup with IMs
                    mainScreen = new FormScreen(imType == 85 ? "MSN Setup"
                            : imType == 86 ? "Yahoo! Setup" : imType == 88 ? "AIM Setup" : "Gtalk Setup",
                            currentScreenId, getImTypeName());
                    break;

                case 23:
                    mainScreen = new FormScreen("Invite Friend", currentScreenId, null);
                    break;

                case 30:
                    mainScreen = new FormScreen("Registration", currentScreenId, null);
                    break;

                case 34:
                    mainScreen = new FormScreen("Search Room", currentScreenId, null);
                    break;

                case 40:
                    mainScreen = new FormScreen("Resend Code", currentScreenId, null);
                    break;

                case 41:
                    mainScreen = new FormScreen("Authenticate Account", currentScreenId, null);
                    break;

                case 42:
                    // The softkey code below compares this title: screen 42 gets Exit under the
                    // first-form title and Back under Connection Type.
                    mainScreen = new FormScreen(connectionTypeChosen ? "Connection Type" : "nar-isat",
                            currentScreenId, null);
                    break;

                case 43:
                    mainScreen = new FormScreen("nar mig", currentScreenId, null);
                    break;

                default:
                    break;
                }
            }

            // notice screens
            if (alertScreen == null || alertScreen.screenId != currentScreenId)
            {
                // The contact request form is rebuilt here only when paint did not already build
                // it for a queued request above.
                if (currentScreenId == 8)
                {
                    alertScreen = new FormScreen("Contact Request", currentScreenId, " ");
                }
                else if (currentScreenId == 1)
                {
                    alertScreen = new FormScreen("About Talkspot", currentScreenId, null);
                }
                else if (currentScreenId == 49)
                {
                    alertScreen = new FormScreen("nar-isat", currentScreenId, null);
                }
            }

            // The listed ids paint alertScreen. Every other id paints whatever mainScreen holds,
            // even if it was built for another id.
            switch (currentScreenId)
            {
            case 1:
            case 8:
            case 12:
            case 18:
            case 35:
            case 36:
            case 49:
                alertScreen.paint(gc);
                break;

            default:
                mainScreen.paint(gc);
                break;
            }
        }

        // slide up menu
        ListPanel menu = currentMenu();
        // The overlay is centred in the content area with a grey shadow offset by 3 pixels. For
        // example, a 200-wide menu on a 240-wide screen sits at x 20 with its shadow at x 23. The
        // clip keeps the menu's drawing inside its box.
        if (menu != null)
        {
            gc.setColor(160, 160, 160);
            gc.fillRect((screenWidth - menu.width) / 2 + 3, (contentHeight - menu.height) / 2 + headerHeight + 3,
                    menu.width, menu.height);
            gc.setClip((screenWidth - menu.width) / 2, (contentHeight - menu.height) / 2 + headerHeight,
                    menu.width, menu.height);
            menu.paint(gc);
        }

        // option menu
        removeCommand(selectCmd);
        removeCommand(menuCmd);
        removeCommand(writeCmd);
        removeCommand(closeCmd);
        removeCommand(finishCmd);
        removeCommand(editCmd);
        removeCommand(continueCmd);
        removeCommand(exitCmd);
        removeCommand(backCmd);
        removeCommand(unblockCmd);
        removeCommand(blankCmd);
        removeCommand(captureCmd);
        removeCommand(okCmd);
        removeCommand(noCmd);
        removeCommand(insertCmd);

        // With an overlay, its state decides the softkeys. States 20, 21, 23, 37 and 40 return
        // before the shared Back below: 20 offers only Continue, 37 only Ok and No, and 21, 23 and
        // 40 a blank key plus Back.
        if (screenState > 0)
        {
            switch (screenState)
            {
            case 8: // group picker
                addCommand(finishCmd);
                activeCommand = finishCmd;
                break;

            case 20: // notice
                addCommand(continueCmd);
                activeCommand = continueCmd;
                return;

            case 21: // error
            case 23: // info
            case 40: // camera test
                // The blank command fills the other softkey slot, and commandAction ignores it.
                addCommand(blankCmd);
                addCommand(backCmd);
                activeCommand = backCmd;
                return;

            case 22: // confirmation
                addCommand(continueCmd);
                activeCommand = continueCmd;
                break;

            case 34: // blocked users
                addCommand(unblockCmd);
                activeCommand = unblockCmd;
                break;

            case 37: // file received
                addCommand(okCmd);
                addCommand(noCmd);
                return;

            default:
                addCommand(selectCmd);
                activeCommand = selectCmd;
                break;
            }

            addCommand(backCmd);
        }
        else
        {
            // Without an overlay, the screen id decides the softkeys. activeCommand is what the
            // fire key will run.
            switch (currentScreenId)
            {
            case 1:
            case 12:
            case 18:
            case 35:
            case 36:
                addCommand(blankCmd);
                addCommand(closeCmd);
                activeCommand = closeCmd;
                break;

            case 3:
            case 4:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
            case 17:
            case 22:
            case 23:
            case 30:
            case 34:
            case 40:
            case 41:
            case 42:
            case 43:
                // On forms, a selected item of type 5 gets Continue; every other item gets Edit.
                if (mainScreen.getItemType(mainScreen.getSelectedIndex()) == 5)
                {
                    addCommand(continueCmd);
                    activeCommand = continueCmd;
                }
                else
                {
                    addCommand(editCmd);
                    activeCommand = editCmd;
                }

                // Screens 41, 15 and 42 get no Back here. Screen 15, and 42 under the first-form
                // title, get Exit; 42 titled Connection Type gets Back.
                if (currentScreenId != 41 && currentScreenId != 15 && currentScreenId != 42)
                {
                    addCommand(backCmd);
                }

                if (currentScreenId == 15 || (currentScreenId == 42 && mainScreen.title.equals("nar-isat")))
                {
                    addCommand(exitCmd);
                }
                else if (currentScreenId == 42 && mainScreen.title.equals("Connection Type"))
                {
                    addCommand(backCmd);
                }
                break;

            case 6:
                // conversation
                addCommand(menuCmd);
                addCommand(writeCmd);
                activeCommand = writeCmd;
                break;

            case 7:
                // emoticons
                activeCommand = insertCmd;
                addCommand(insertCmd);
                addCommand(closeCmd);
                break;

            case 8:
                // contact request
                if (alertScreen.getItemType(alertScreen.getSelectedIndex()) == 5)
                {
                    addCommand(continueCmd);
                    activeCommand = continueCmd;
                    break;
                }
                addCommand(editCmd);
                activeCommand = editCmd;
                break;

            case 10:
                // main screen
                addCommand(menuCmd);
                activeCommand = menuCmd;
                break;

            case 44:
            case 46:
            case 48:
                // web browser
                if (dropDownOpen)
                {
                    addCommand(selectCmd);
                    activeCommand = selectCmd;
                    addCommand(backCmd);
                    break;
                }
                addCommand(menuCmd);
                activeCommand = menuCmd;
                addCommand(closeCmd);
                break;

            // Continue appears only once the capture reports state 2; Close is always offered.
            case 45:
                // camera capture
                if (cameraCapture.state == 2)
                {
                    addCommand(continueCmd);
                    activeCommand = continueCmd;
                }
                addCommand(closeCmd);
                break;

            // Picker mode 0 offers Continue and Close. In other modes Continue appears only once
            // fileBytes holds data; otherwise the blank key fills the slot and fire maps to Back.
            case 47:
                // storage file picker
                if (storagePicker.mode == 0)
                {
                    addCommand(continueCmd);
                    addCommand(closeCmd);
                    activeCommand = continueCmd;
                    break;
                }
                if (storagePicker.fileBytes != null)
                {
                    addCommand(continueCmd);
                    activeCommand = continueCmd;
                }
                else
                {
                    addCommand(blankCmd);
                    activeCommand = backCmd;
                }
                addCommand(backCmd);
                break;

            case 49:
                // startup error
                activeCommand = continueCmd;
                addCommand(continueCmd);
                addCommand(exitCmd);
                break;

            default:
                break;
            }
        }
    }

    // MicroEmulator repaints the canvas on every command change, and paint sets the commands
    // again each time: pass on only the commands that change, removals after the paint
    private Vector shownCommands = new Vector();

    /**
     * Commands queued for removal. addCommand takes a command back out of this queue, so a command
     * removed and re-added within one paint is never actually removed from the screen.
     */
    private Vector unwantedCommands = new Vector();

    /**
     * Runs on the event thread through callSerially, after the current paint. It drains the queue
     * and calls the Canvas removeCommand directly, bypassing the deferral below.
     */
    private Runnable commandRemover = new Runnable()
    {
        public void run()
        {
            while (unwantedCommands.size() > 0)
            {
                Command command = (Command) unwantedCommands.elementAt(0);
                unwantedCommands.removeElementAt(0);
                shownCommands.removeElement(command);
                MainCanvas.super.removeCommand(command);
            }
        }
    };

    /**
     * Adds a command to the Canvas only if it is not already shown, and cancels any removal still
     * queued for it.
     */
    public void addCommand(Command command)
    {
        unwantedCommands.removeElement(command);
        if (!shownCommands.contains(command))
        {
            shownCommands.addElement(command);
            super.addCommand(command);
        }
    }

    /**
     * Queues a shown command for removal and schedules commandRemover. Commands that are not
     * shown, or are already queued, are ignored, so repeated calls add at most one entry.
     */
    public void removeCommand(Command command)
    {
        if (shownCommands.contains(command) && !unwantedCommands.contains(command))
        {
            unwantedCommands.addElement(command);
            display.callSerially(commandRemover);
        }
    }

    /**
     * Lets requestEmoticon send its next request.
     */
    public void clearEmoticonRequest()
    {
        emoticonPicker.pendingHotKey = null;
    }

    // fills the emoticon picker's hot-key and alias lists from space separated strings
    public void setEmoticonHotKeys(String hotKeys, String hotKeyAliases)
    {
        int startIndex = 0;
        int separatorIndex;

        // Each list is cleared under its own lock and refilled; null input leaves it empty.
        // Splitting is on single spaces, so "a  b" (two spaces) yields "a", an empty entry and
        // "b".
        synchronized (EmoticonPicker.hotKeys)
        {
            EmoticonPicker.hotKeys.removeAllElements();
            if (hotKeys != null)
            {
                hotKeys = hotKeys.trim();
                while (startIndex < hotKeys.length())
                {
                    separatorIndex = hotKeys.indexOf(" ", startIndex);
                    if (separatorIndex == -1)
                    {
                        separatorIndex = hotKeys.length();
                    }
                    EmoticonPicker.hotKeys.addElement(hotKeys.substring(startIndex, separatorIndex));
                    startIndex = separatorIndex + 1;
                }
            }
        }

        startIndex = 0;

        synchronized (EmoticonPicker.aliases)
        {
            EmoticonPicker.aliases.removeAllElements();
            if (hotKeyAliases != null)
            {
                hotKeyAliases = hotKeyAliases.trim();
                while (startIndex < hotKeyAliases.length())
                {
                    separatorIndex = hotKeyAliases.indexOf(" ", startIndex);
                    if (separatorIndex == -1)
                    {
                        separatorIndex = hotKeyAliases.length();
                    }
                    EmoticonPicker.aliases.addElement(hotKeyAliases.substring(startIndex, separatorIndex));
                    startIndex = separatorIndex + 1;
                }
            }
        }
    }

    /**
     * Reads numeric setting 1 to 14, kept as decimal text in record 1 of its own store. The first
     * read of an empty store writes and returns a default: the matching *Configured flag for
     * settings 3, 4, 5 and 7, 0 for 6, 8, 9, 13 and 14, 12 for setting 12, and 1 for the rest.
     * Setting 10 writes nothing and returns -1 until a choice is saved. Errors return 1, or the
     * default already computed.
     */
    public static int loadSetting(int setting)
    {
        int result = 1;
        RecordStore recordStore = null;

        try
        {
            switch (setting)
            {
            case 1:
                recordStore = MultiME.openRecordStore("Save Password", true, "e");
                break;

            case 2:
                recordStore = MultiME.openRecordStore("Sound", true, "e");
                break;

            case 3:
                recordStore = MultiME.openRecordStore("Google Talk", true, "e");
                break;

            case 4:
                recordStore = MultiME.openRecordStore("MSN", true, "e");
                break;

            case 5:
                recordStore = MultiME.openRecordStore("Yahoo!", true, "e");
                break;

            case 6:
                recordStore = MultiME.openRecordStore("Show offline contacts", true, "e");
                break;

            case 7:
                recordStore = MultiME.openRecordStore("AIM", true, "e");
                break;

            case 8:
                recordStore = MultiME.openRecordStore("Camera Settings", true, "e");
                break;

            case 9:
                recordStore = MultiME.openRecordStore("Camera Calibration", true, "e");
                break;

            case 10:
                recordStore = MultiME.openRecordStore("TCP", true, "e");
                break;

            case 11:
                recordStore = MultiME.openRecordStore("Emoticons", true, "e");
                break;

            case 12:
                recordStore = MultiME.openRecordStore("Emoticon Size", true, "e");
                break;

            case 13:
                recordStore = MultiME.openRecordStore("Sign in as Invisible", true, "e");
                break;

            case 14:
                recordStore = MultiME.openRecordStore("Wallpaper", true, "e");
                break;

            default:
                break;
            }

            if (recordStore.getNumRecords() == 0)
            {
                // store the default value
                if (setting == 3)
                {
                    result = gtalkConfigured ? 1 : 0;
                }
                else if (setting == 4)
                {
                    result = msnConfigured ? 1 : 0;
                }
                else if (setting == 5)
                {
                    result = yahooConfigured ? 1 : 0;
                }
                else if (setting == 6 || setting == 8 || setting == 9 || setting == 13 || setting == 14)
                {
                    result = 0;
                }
                else if (setting == 7)
                {
                    result = aimConfigured ? 1 : 0;
                }
                else if (setting == 10)
                {
                    // no connection type chosen yet
                    return -1;
                }
                else if (setting == 12)
                {
                    result = 12;
                }

                byte[] data = (result + "").getBytes();
                recordStore.addRecord(data, 0, data.length);
                return result;
            }
            // Only record 1 is ever used. Its text is parsed, so a stored "12" reads back as 12.
            return Integer.parseInt(new String(recordStore.getRecord(1)));
        }
        catch (Exception e)
        {
            return result;
        }
        finally
        {
            // The store is closed on every path, including the early returns above.
            closeStore(recordStore);
        }
    }

    // returns the stored background image data, or null if none exists
    public static byte[] loadBackground()
    {
        recordStore = null;

        try
        {
            recordStore = MultiME.openRecordStore("Background", true, "e");
            if (recordStore.getNumRecords() == 0)
            {
                return null;
            }
            // The whole image file is kept as one record.
            return recordStore.getRecord(1);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            closeStore(recordStore);
        }
    }

    /**
     * Stores the image bytes as record 1, adding the record on the first save and overwriting it
     * afterwards; errors are dropped silently. The new image is shown only after
     * loadBackgroundImage refreshes cache key 42.
     */
    public static void saveBackground(byte[] data)
    {
        recordStore = null;

        try
        {
            recordStore = MultiME.openRecordStore("Background", true, "e");

            if (recordStore.getNumRecords() == 0)
            {
                recordStore.addRecord(data, 0, data.length);
            }
            else
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        finally
        {
            closeStore(recordStore);
        }
    }

    /**
     * Writes value as decimal text into record 1 of the store for setting 1 to 14, using the same
     * store names as loadSetting. Errors are ignored. For example, saveSetting(4, 0) leaves "0",
     * so loadSetting(4) then returns 0.
     */
    public static void saveSetting(int setting, int value)
    {
        RecordStore recordStore = null;

        try
        {
            switch (setting)
            {
            case 1:
                recordStore = MultiME.openRecordStore("Save Password", true, "e");
                break;

            case 2:
                recordStore = MultiME.openRecordStore("Sound", true, "e");
                break;

            case 3:
                recordStore = MultiME.openRecordStore("Google Talk", true, "e");
                break;

            case 4:
                recordStore = MultiME.openRecordStore("MSN", true, "e");
                break;

            case 5:
                recordStore = MultiME.openRecordStore("Yahoo!", true, "e");
                break;

            case 6:
                recordStore = MultiME.openRecordStore("Show offline contacts", true, "e");
                break;

            case 7:
                recordStore = MultiME.openRecordStore("AIM", true, "e");
                break;

            case 8:
                recordStore = MultiME.openRecordStore("Camera Settings", true, "e");
                break;

            case 9:
                recordStore = MultiME.openRecordStore("Camera Calibration", true, "e");
                break;

            case 10:
                recordStore = MultiME.openRecordStore("TCP", true, "e");
                break;

            case 11:
                recordStore = MultiME.openRecordStore("Emoticons", true, "e");
                break;

            case 12:
                recordStore = MultiME.openRecordStore("Emoticon Size", true, "e");
                break;

            case 13:
                recordStore = MultiME.openRecordStore("Sign in as Invisible", true, "e");
                break;

            case 14:
                recordStore = MultiME.openRecordStore("Wallpaper", true, "e");
                break;

            default:
                break;
            }

            byte[] data = (value + "").getBytes();

            // a store not opened before has no record yet
            if (recordStore.getNumRecords() == 0)
            {
                recordStore.addRecord(data, 0, data.length);
            }
            else
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        finally
        {
            closeStore(recordStore);
        }
    }

    /**
     * Records 1 (snapshot worked) or 0 for camera resolution 1 to 8. Each resolution has its own
     * store, named after the width and height suffix that testCameraResolution appends to the
     * snapshot request.
     */
    public static void saveCameraResolution(int resolution, int value)
    {
        RecordStore recordStore = null;

        try
        {
            switch (resolution)
            {
            case 1:
                recordStore = MultiME.openRecordStore("&width=120&height=160", true, "e");
                break;

            case 2:
                recordStore = MultiME.openRecordStore("&width=240&height=320", true, "e");
                break;

            case 3:
                recordStore = MultiME.openRecordStore("&width=288&height=352", true, "e");
                break;

            case 4:
                recordStore = MultiME.openRecordStore("&width=480&height=640", true, "e");
                break;

            case 5:
                recordStore = MultiME.openRecordStore("&width=160&height=120", true, "e");
                break;

            case 6:
                recordStore = MultiME.openRecordStore("&width=320&height=240", true, "e");
                break;

            case 7:
                recordStore = MultiME.openRecordStore("&width=352&height=288", true, "e");
                break;

            case 8:
                recordStore = MultiME.openRecordStore("&width=640&height=480", true, "e");
                break;

            default:
                break;
            }

            byte[] data = (value + "").getBytes();

            if (recordStore.getNumRecords() == 0)
            {
                recordStore.addRecord(data, 0, data.length);
            }
            else
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        finally
        {
            closeStore(recordStore);
        }
    }

    /**
     * Returns the value recorded by the last test, 1 or 0. An untested resolution writes and
     * returns 0, so showCameraSettings gives it state 2.
     */
    public static int loadCameraResolution(int resolution)
    {
        int result = 0;
        recordStore = null;

        try
        {
            switch (resolution)
            {
            case 1:
                recordStore = MultiME.openRecordStore("&width=120&height=160", true, "e");
                break;

            case 2:
                recordStore = MultiME.openRecordStore("&width=240&height=320", true, "e");
                break;

            case 3:
                recordStore = MultiME.openRecordStore("&width=288&height=352", true, "e");
                break;

            case 4:
                recordStore = MultiME.openRecordStore("&width=480&height=640", true, "e");
                break;

            case 5:
                recordStore = MultiME.openRecordStore("&width=160&height=120", true, "e");
                break;

            case 6:
                recordStore = MultiME.openRecordStore("&width=320&height=240", true, "e");
                break;

            case 7:
                recordStore = MultiME.openRecordStore("&width=352&height=288", true, "e");
                break;

            case 8:
                recordStore = MultiME.openRecordStore("&width=640&height=480", true, "e");
                break;

            default:
                break;
            }

            if (recordStore.getNumRecords() == 0)
            {
                byte[] data = (result + "").getBytes();
                recordStore.addRecord(data, 0, data.length);
            }
            else
            {
                result = Integer.parseInt(new String(recordStore.getRecord(1)));
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        finally
        {
            closeStore(recordStore);
        }

        return result;
    }

    // tries a snapshot at the given resolution and records whether it is supported
    public boolean testCameraResolution(int resolution)
    {
        Player cameraPlayer = null;
        String dimensions = null;

        try
        {
            // these devices only capture through the image locator
            if (deviceModel.indexOf("Nokia5300") == -1 && deviceModel.indexOf("Nokia6233") == -1
                    && deviceModel.indexOf("Nokia6085") == -1)
            {
                cameraPlayer = Manager.createPlayer("capture://video");
            }
            else
            {
                cameraPlayer = Manager.createPlayer("capture://image");
            }

            cameraPlayer.realize();
            VideoControl videoControl = (VideoControl) cameraPlayer.getControl("VideoControl");
            // The preview is set up as a GUI item but not added to any screen here; the player
            // only has to be running for getSnapshot.
            videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);

            // Camera mode 1 sets an explicit preview size, with a different size for one listed
            // model.
            if (cameraMode == 1)
            {
                if (deviceModel.indexOf("EricssonW300c") >= 0)
                {
                    videoControl.setDisplaySize(116, 108);
                }
                else
                {
                    videoControl.setDisplaySize(120, 160);
                }
            }

            cameraPlayer.start();

            switch (resolution)
            {
            case 1:
                dimensions = "&width=120&height=160";
                break;

            case 2:
                dimensions = "&width=240&height=320";
                break;

            case 3:
                dimensions = "&width=288&height=352";
                break;

            case 4:
                dimensions = "&width=480&height=640";
                break;

            case 5:
                dimensions = "&width=160&height=120";
                break;

            case 6:
                dimensions = "&width=320&height=240";
                break;

            case 7:
                dimensions = "&width=352&height=288";
                break;

            case 8:
                dimensions = "&width=640&height=480";
                break;

            default:
                break;
            }

            // A failed snapshot records the resolution as 0 and the method still returns true.
            // Only a failure creating or starting the player returns false, and then nothing is
            // stored. An unknown resolution number stores nothing.
            try
            {
                if (dimensions != null)
                {
                    videoControl.getSnapshot("encoding=jpeg" + dimensions);
                    saveCameraResolution(resolution, 1);
                }
            }
            catch (Exception e)
            {
                saveCameraResolution(resolution, 0);
            }
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            // The player is stopped and closed on every path, including failures, before the next
            // resolution is tried.
            if (cameraPlayer != null)
            {
                try
                {
                    cameraPlayer.stop();
                }
                catch (Exception e)
                {
                    // ignore
                }
                cameraPlayer.close();
            }
        }

        return true;
    }

    /**
     * Returns the saved server (1) or port (2) text, or null when nothing was saved or the store
     * fails.
     */
    public static String loadServerSetting(int setting)
    {
        recordStore = null;

        try
        {
            switch (setting)
            {
            case 1:
                recordStore = MultiME.openRecordStore("Server", true, "e");
                break;

            case 2:
                recordStore = MultiME.openRecordStore("Port", true, "e");
                break;

            default:
                break;
            }

            if (recordStore.getNumRecords() == 0)
            {
                return null;
            }
            return new String(recordStore.getRecord(1));
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            closeStore(recordStore);
        }
    }

    /**
     * Stores the server (1) or port (2) text as record 1, adding it on the first save and
     * overwriting it after that; errors are ignored.
     */
    public static void saveServerSetting(int setting, String value)
    {
        recordStore = null;

        try
        {
            switch (setting)
            {
            case 1:
                recordStore = MultiME.openRecordStore("Server", true, "e");
                break;

            case 2:
                recordStore = MultiME.openRecordStore("Port", true, "e");
                break;

            default:
                break;
            }

            byte[] data = value.getBytes();

            if (recordStore.getNumRecords() == 0)
            {
                recordStore.addRecord(data, 0, data.length);
            }
            else
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        finally
        {
            closeStore(recordStore);
        }
    }

    /**
     * Closes a store if one was opened. Errors are dropped, so it can run in finally blocks
     * without masking the result.
     */
    public static void closeStore(RecordStore store)
    {
        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    // remembers a joined chat room; the list is trimmed once it holds five entries
    public void addRecentRoom(String roomName)
    {
        recordStore = null;
        recordEnum = null;

        try
        {
            recordStore = MultiME.openRecordStore("frms", true, "e");
            // The enumeration is not kept updated, so it lists only the rooms stored before this
            // call.
            recordEnum = recordStore.enumerateRecords(null, null, false);

            for (int i = 1; i <= recordStore.getNumRecords(); i++)
            {
                // A room that is already remembered returns at once; the finally block still
                // closes the store.
                if (roomName.compareTo(new String(recordEnum.nextRecord())) == 0)
                {
                    return;
                }
            }
            recordEnum.reset();
            recordStore.addRecord(roomName.getBytes(), 0, roomName.getBytes().length);

            // Example: with four rooms stored, adding a fifth makes the count 5, so the record id
            // the enumeration returns last among the earlier four is deleted, leaving four.
            if (recordStore.getNumRecords() >= 5)
            {
                int id = 0;
                while (recordEnum.hasNextElement())
                {
                    id = recordEnum.nextRecordId();
                }
                recordStore.deleteRecord(id);
            }
        }
        catch (Exception e)
        {
            // not important
        }
        finally
        {
            closeStore(recordStore);
            // The enumeration is destroyed after the store is closed, on every path.
            if (recordEnum != null)
            {
                recordEnum.destroy();
            }
        }
    }

    // returns the remembered chat rooms, each prefixed with ';'
    private String loadRecentRooms()
    {
        String result = "";
        recordStore = null;
        recordEnum = null;

        try
        {
            // Opened without create: if no room has ever been joined, the open throws and the
            // empty result is returned.
            recordStore = MultiME.openRecordStore("frms", false, "e");
            recordEnum = recordStore.enumerateRecords(null, null, false);

            while (recordEnum.hasNextElement())
            {
                result += ";" + new String(recordEnum.nextRecord());
            }
            return result;
        }
        catch (Exception e)
        {
            // not important
        }
        finally
        {
            closeStore(recordStore);
            if (recordEnum != null)
            {
                recordEnum.destroy();
            }
        }
        return result;
    }

    /**
     * Shows a text panel and sets the overlay state to style. Style 20 fills noticeScreen
     * (Continue only); other values fill errorScreen, which Back handles as state 21.
     * pendingAction and currentScreenId are set first, so Continue or Back knows what follows.
     * Callers here pass 20 or 21.
     */
    public void showNotice(String message, int action, String title, int returnState, int screenId, int style)
    {
        pendingAction = action;
        currentScreenId = screenId;

        if (style == 20)
        {
            noticeScreen = new ListPanel(this, style, title, returnState);
            noticeScreen.wrapText(message);
        }
        else
        {
            errorScreen = new ListPanel(this, style, title, returnState);
            errorScreen.wrapText(message);
        }

        setState(style);
    }

    /**
     * Shows the waiting panel (state 23) over this canvas and starts its animation; the canvas
     * comes forward if a TextBox or form was in front. Nothing here removes the panel: Back, or a
     * later state change, does.
     */
    public synchronized void showInfo(String title, int returnState, String text)
    {
        setState(23);

        infoScreen = new ListPanel(this, 23, title, returnState);
        infoScreen.wrapText(text);

        display.setCurrent(this);
        infoScreen.start();
    }

    /**
     * Builds the Sign In, Sign Out, Add/Edit IM and Remove IM panel for imType (state 24). Remove
     * IM gets state 2 unless that IM is configured. The panel's return state is the state active
     * when it opened.
     */
    public synchronized void showSignInMenu()
    {
        boolean isConfigured = false;

        if (imType == 85)
        {
            if (msnConfigured)
            {
                isConfigured = true;
            }
        }
        else if (imType == 86)
        {
            if (yahooConfigured)
            {
                isConfigured = true;
            }
        }
        else if (imType == 87)
        {
            if (gtalkConfigured)
            {
                isConfigured = true;
            }
        }
        else if (imType == 88 && aimConfigured)
        {
            isConfigured = true;
        }

        activeMenu = new ListPanel(this, 24, getImTypeName(), getState());
        activeMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        activeMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        activeMenu.addItem(-1, null, (byte) 1, null, -1);
        activeMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        activeMenu.addItem(-1, "Remove IM", isConfigured ? (byte) 1 : (byte) 2, null, -1);

        setState(24);
    }

    /**
     * Lists the four IMs. Each row's kind is its imType code (85 to 88), which select case 27
     * copies into imType.
     */
    public void showImMenu()
    {
        activeMenu = new ListPanel(this, 27, "IMs", 0);
        activeMenu.addItem(-1, "MSN", (byte) 1, null, 85);
        activeMenu.addItem(-1, "Yahoo!", (byte) 1, null, 86);
        activeMenu.addItem(-1, "Google Talk", (byte) 1, null, 87);
        activeMenu.addItem(-1, "AIM", (byte) 1, null, 88);
        setState(27);
    }

    /**
     * Rows are ordered so that a row's position equals its resolution number (0 for the camera
     * default), and select case 36 saves the selected position as setting 8, so this order must be
     * kept. Untested or unsupported resolutions get state 2, and the stored choice is marked "*".
     * Back returns to settings (state 3).
     */
    public void showCameraSettings()
    {
        int config = loadSetting(8);

        activeMenu = new ListPanel(this, 36, "Camera Settings", 3);
        activeMenu.addItem(-1, "Camera Default", (byte) 1, config == 0 ? "*" : null, 0);
        activeMenu.addItem(-1, "120x160", loadCameraResolution(1) == 0 ? (byte) 2 : (byte) 1, config == 1 ? "*" : null, 1);
        activeMenu.addItem(-1, "240x320", loadCameraResolution(2) == 0 ? (byte) 2 : (byte) 1, config == 2 ? "*" : null, 2);
        activeMenu.addItem(-1, "288x352", loadCameraResolution(3) == 0 ? (byte) 2 : (byte) 1, config == 3 ? "*" : null, 3);
        activeMenu.addItem(-1, "480x640", loadCameraResolution(4) == 0 ? (byte) 2 : (byte) 1, config == 4 ? "*" : null, 4);
        activeMenu.addItem(-1, "160x120", loadCameraResolution(5) == 0 ? (byte) 2 : (byte) 1, config == 5 ? "*" : null, 5);
        activeMenu.addItem(-1, "320x240", loadCameraResolution(6) == 0 ? (byte) 2 : (byte) 1, config == 6 ? "*" : null, 6);
        activeMenu.addItem(-1, "352x288", loadCameraResolution(7) == 0 ? (byte) 2 : (byte) 1, config == 7 ? "*" : null, 7);
        activeMenu.addItem(-1, "640x480", loadCameraResolution(8) == 0 ? (byte) 2 : (byte) 1, config == 8 ? "*" : null, 8);

        setState(36);
    }

    // post-login sequence: connection warning, activation, announcement, IM setup
    public synchronized void connectStep(int step)
    {
        // Each call runs the first stage at or after step whose condition holds, and the screens
        // it opens call back with a later step. For example, connectStep(0) on an activated
        // account with no announcement and no warning falls through to the IM stage. The warning
        // shows when setting 10 is TCP but the live connection is HTTP; its Continue (action 20)
        // resumes at step 1.
        if (step == 0 && loadSetting(10) == ClientState.TCP
                && ClientState.connectionType == ClientState.HTTP)
        {
            showNotice("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0,
                    currentScreenId, 20);
        }
        else if (step <= 1 && !accountActivated)
        {
            // check account activation status
            currentScreenId = 41;
            // pendingFlagA false makes Remind me later on the activation screen continue this
            // sequence at step 2 rather than return to the list.
            pendingFlagA = false;
        }
        else if (step <= 2 && (announcement != null || announcementUrl != null))
        {
            // show announcement
            if (announcementMode == 1)
            {
                // Text announcements use action 14, whose Continue clears the text and resumes at
                // step 3. URL announcements open a page, and closing that page with pendingAction
                // 14 also resumes at step 3.
                showNotice(announcement, 14, "Announcement", 0, currentScreenId, 20);
            }
            else
            {
                pendingAction = 14;
                openPage(announcementUrl, null, 48);
            }
        }
        else if (step <= 3)
        {
            // Stage 3 first offers the setup form (screen 22, connectState 0) for the first IM
            // that is enabled in settings but not configured, in the order MSN, Yahoo!, Google
            // Talk, AIM. Back on the form disables that IM and calls step 3 again, so the loop
            // moves on until none is left.
            imType = 85;
            connectState = 0;
            setState(0);

            if (loadSetting(4) == 1 && !msnConfigured)
            {
                currentScreenId = 22;
                // Clearing mainScreen is needed because the id stays 22 when moving from one IM's
                // form to the next; otherwise paint would keep the old form.
                mainScreen = null;
                imType = 85;
            }
            else if (loadSetting(5) == 1 && !yahooConfigured)
            {
                currentScreenId = 22;
                mainScreen = null;
                imType = 86;
            }
            else if (loadSetting(3) == 1 && !gtalkConfigured)
            {
                currentScreenId = 22;
                mainScreen = null;
                imType = 87;
            }
            else if (loadSetting(7) == 1 && !aimConfigured)
            {
                currentScreenId = 22;
                mainScreen = null;
                imType = 88;
            }
            else
            {
                // sign in to the enabled IMs one after another
                connectState = 1;
                currentScreenId = 10;
                imType = 85;
                connectNextIm();
            }
        }
    }

    /**
     * Signs in to the first enabled IM at or after imType, in the order MSN (85), Yahoo! (86),
     * Google Talk (87), AIM (88), and records the choice in imType. MSN matches only when imType
     * is exactly 85. For example, imType 86 with Yahoo! off and Google Talk on sets imType 87.
     * With none left, it ends on the contact list with connectState 4.
     */
    public synchronized void connectNextIm()
    {
        if (loadSetting(4) == 1 && imType == 85)
        {
            showInfo("Connect", 0, "Connecting to MSN");
            connection.sendImRequest((short) 206, 2, 1, showOfflineContacts);
        }
        else if (loadSetting(5) == 1 && imType <= 86)
        {
            showInfo("Connect", 0, "Connecting to Yahoo!");
            imType = 86;
            connection.sendImRequest((short) 206, 4, 1, showOfflineContacts);
        }
        else if (loadSetting(3) == 1 && imType <= 87)
        {
            showInfo("Connect", 0, "Connecting to Google Talk");
            imType = 87;
            connection.sendImRequest((short) 206, 6, 1, showOfflineContacts);
        }
        else if (loadSetting(7) == 1 && imType <= 88)
        {
            showInfo("Connect", 0, "Connecting to AIM");
            imType = 88;
            connection.sendImRequest((short) 206, 3, 1, showOfflineContacts);
        }
        else
        {
            // done (return to contact list)
            connectState = 4;
            currentScreenId = 10;
            setState(0);
        }
    }

    /**
     * Returns message unchanged if it fits maxWidth; otherwise the longest prefix that leaves room
     * for "...", with "..." appended. Example, with every character and dot 5 pixels wide,
     * maxWidth 40 and 11 letters: the limit is 40-15=25, the loop stops at length 5 because that
     * prefix is 25 wide, and four letters plus "..." (35 pixels) are returned.
     */
    public static final String truncateText(String message, int maxWidth, Graphics gc)
    {
        if (gc.getFont().stringWidth(message) <= maxWidth)
        {
            return message;
        }
        int textLength = 1;
        while (textLength < message.length()
                && gc.getFont().stringWidth(message.substring(0, textLength)) < maxWidth - gc.getFont().stringWidth("..."))
        {
            textLength++;
        }
        return message.substring(0, textLength - 1).concat("...");
    }

    public void updateTabPresence(int contactId, int presence)
    {
        chatTabs.updatePresence(contactId, presence);
    }

    // removes a trailing '\0' that some phones append to phone number input
    private void trimTrailingNull()
    {
        if (inputBox.getConstraints() == TextField.PHONENUMBER && inputBox.getString().length() > 0
                && inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0')
        {
            inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
        }
    }

    // listing of chat rooms
    public void showChatRooms()
    {
        // Every listing starts at page 1.
        chatRoomPage = 1;

        activeMenu = new ListPanel(this, 7, "Chat Rooms", 0);

        // Room rows carry kind -1, which select case 7 treats as joining the room. The label is
        // the room name, and the value shows two counts taken from the packet.
        for (int i = 0; i < chatRooms.size(); i++)
        {
            PagePacket packet = (PagePacket) chatRooms.elementAt(i);
            activeMenu.addItem(40, packet.getEntryString((short) 1), (byte) 1,
                    "(" + packet.getEntryInt((short) 4) + "/" + packet.getEntryInt((short) 3) + ")", -1);
        }

        activeMenu.addItem(-1, null, (byte) 1, null, -1);
        // Command rows use kinds 1 (more rooms), 2 (search) and 3 (create). Select also handles
        // kinds 4 and 5 as next and previous page.
        activeMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        activeMenu.addItem(-1, "Search", (byte) 1, null, 2);
        activeMenu.addItem(-1, "Create Room", (byte) 1, null, 3);

        // Server-supplied rows are inserted with their url, so selecting one opens a page instead
        // of a room.
        if (chatRoomListItems.size() > 0)
        {
            for (int i = 0; i < chatRoomListItems.size(); i++)
            {
                ListItem listItem = (ListItem) chatRoomListItems.elementAt(i);
                activeMenu.insertItem(-1, listItem.kind, listItem.label, (byte) 1, listItem.url);
            }
        }

        // The contact list is set underneath, and Back from the listing can return to the chat
        // rooms menu (state 10).
        currentScreenId = 10;
        setState(7);
    }

    // builds the group picker and returns the number of groups
    private int buildGroupPicker(String title, int returnState)
    {
        groupPicker = new ListPanel(this, 8, title, returnState);

        Vector items = contactList.getGroups();
        for (int i = 0; i < items.size(); i++)
        {
            // Each row's kind is the group id, which finishCmd and the single-group shortcuts pass
            // to the server.
            groupPicker.addItem(-1, ((ContactItem) items.elementAt(i)).groupName, (byte) 1, null,
                    ((ContactItem) items.elementAt(i)).groupId);
        }

        return groupPicker.getItemCount();
    }

    /**
     * Builds the chat menu (state 29) for the selected tab. Rooms (type 3) get room actions and
     * group chats (type 2) get group actions. Other tabs get Add to Contact List only without a
     * contact id, and invite and block only with a username. Server rows for rooms or chat types
     * 1, 4, 5, 6 and 8 are then inserted. The canvas is brought forward because TextBox paths also
     * call this.
     */
    private void showConversationMenu()
    {
        selectedTab = chatTabs.getItem(chatTabs.getSelectedIndex());

        Vector serverMenuItems = null;

        setState(29);
        activeMenu = new ListPanel(this, 29, "Menu", 0);
        activeMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);

        if (selectedTab.getDestinationType() == 3)
        {
            // chat room
            activeMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
            serverMenuItems = roomChatMenuItems;
        }
        else if (selectedTab.getDestinationType() == 2)
        {
            // group chat
            activeMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        }
        else
        {
            if (selectedTab.getContactId() == -1)
            {
                activeMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            }
            if (selectedTab.getUsername() != null)
            {
                activeMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
                activeMenu.addItem(-1, "Block User", (byte) 1, null, -1);
            }

            activeMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);

            switch (selectedTab.getType())
            {
            case 1:
                serverMenuItems = talkspotChatMenuItems;
                break;

            case 4:
                serverMenuItems = msnChatMenuItems;
                break;

            case 5:
                serverMenuItems = aimChatMenuItems;
                break;

            case 6:
                serverMenuItems = yahooChatMenuItems;
                break;

            case 8:
                serverMenuItems = gtalkChatMenuItems;
                break;

            default:
                break;
            }
        }

        // custom menu items from the server
        if (serverMenuItems != null)
        {
            for (int i = 0; i < serverMenuItems.size(); i++)
            {
                ListItem listItem = (ListItem) serverMenuItems.elementAt(i);
                activeMenu.insertItem(-1, listItem.kind, listItem.label, (byte) 1, listItem.url);
            }
        }

        // selectedTab was only needed while building; later handlers fetch the tab again.
        selectedTab = null;
        display.setCurrent(this);
    }

    // opens the menu that belongs to the selected contact list item
    public void reopenItemMenu()
    {
        // Uses the kind of the selected entry: 0 opens the group menu (2), 1 the contact menu (1),
        // 3 the chat rooms menu (10) and 4 the mail menu (39). Other kinds leave the state
        // unchanged.
        switch (contactList.itemAt(contactList.getSelectedIndex()).kind)
        {
        case 0:
            setState(2);
            break;

        case 1:
            setState(1);
            break;

        case 3:
            setState(10);
            break;

        case 4:
            setState(39);
            break;

        default:
            break;
        }
    }

    /**
     * Only one emoticon request is outstanding at a time. While pendingHotKey is set, further
     * calls are ignored until clearEmoticonRequest resets it. The method is synchronized so the
     * check and the set cannot interleave.
     */
    public synchronized void requestEmoticon(String hotKey)
    {
        if (emoticonPicker.pendingHotKey == null)
        {
            emoticonPicker.pendingHotKey = hotKey;
            connection.sendStringRequest((short) 913, hotKey);
        }
    }

    /**
     * True when the current or last TextBox holds at least one character; whitespace counts as
     * text.
     */
    public boolean hasText()
    {
        if (inputBox.getString() != null && inputBox.getString().length() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Handles every softkey from the canvas, cameraForm and TextBoxes, and is also called directly
     * to replay a command (fire key, page menu). Commands with a fixed meaning are handled first.
     * Continue and Send share the last part, where the first matching case wins: an open overlay
     * dispatches on pendingAction, then a TextBox in front dispatches on pendingAction with other
     * meanings, and otherwise currentScreenId decides.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        // consumed events
        if (MultiME.previewCommandAction(this, command, displayable))
        {
            return;
        }

        if (command == blankCmd)
        {
            return;
        }

        if (command == insertEmoticonCmd)
        {
            // Screen 7 is the emoticon browser. Its Insert and Close both return to inputBox,
            // which still holds the typed text.
            currentScreenId = 7;
            display.setCurrent(this);
            repaint();
        }
        else if (command == insertUsernameCmd)
        {
            currentScreenId = 6;
            selectedTab = chatTabs.getItem(chatTabs.getSelectedIndex());
            // Only rooms and group chats list users. pendingAction 44 makes the user list insert
            // the chosen name into the message instead of opening a profile.
            if (selectedTab.getDestinationType() == 3 || selectedTab.getDestinationType() == 2)
            {
                pendingAction = 44;
                showInfo("View User's Profile", 0, "List room users");
                if (selectedTab.getDestinationType() == 3)
                {
                    connection.sendStringRequest((short) 707, selectedTab.getTitle());
                }
                else
                {
                    connection.sendStringRequest((short) 754, selectedTab.getTitle());
                }
            }
            selectedTab = null;
        }
        else if (command == insertCmd)
        {
            // append the chosen emoticon to the message
            inputText = inputBox.getString();
            // The hot key is appended with a trailing space; an empty box gets only the hot key
            // and the space.
            if (hasText())
            {
                inputText = inputText.concat(emoticonPicker.currentHotKey() + " ");
            }
            else
            {
                inputText = emoticonPicker.currentHotKey() + " ";
            }
            inputBox.setString(inputText);
            display.setCurrent(inputBox);
        }
        else if (command == okCmd)
        {
            // open the received file
            loadStage = 0;
            // Opens the received file's url (entry 5) as a page, then drops the file from the
            // queue. Both reads happen before the removal, so they see the same entry.
            browserPage = new HtmlPage(this, connection);
            HtmlPage.baseUrl = Utils.getBaseUrl(peekReceivedFile().getEntryString((short) 5));
            currentScreenId = 48;
            screenState = 0;
            connection.sendStringRequest((short) 998, peekReceivedFile().getEntryString((short) 5));
            removeReceivedFile();
            browserPage.startAnimation();
            repaint();
        }
        else if (command == noCmd)
        {
            // Discards the newest received file without opening it.
            setState(0);
            removeReceivedFile();
            repaint();
        }
        else if (command == captureCmd)
        {
            // State 1 lets paint draw the capture, and the canvas replaces cameraForm while the
            // capture thread runs.
            cameraCapture.state = 1;
            display.setCurrent(this);
            cameraCapture.start();
            repaint();
        }
        else if (command == closeCmd)
        {
            // Close returns to the screen each view was opened from.
            switch (currentScreenId)
            {
            case 1:
                currentScreenId = 10;
                setState(3);
                break;

            case 7:
                currentScreenId = 6;
                display.setCurrent(inputBox);
                break;

            case 12:
                currentScreenId = 11;
                break;

            case 18:
                // Screen 18 returns to whichever form mainScreen still holds.
                currentScreenId = mainScreen.screenId;
                break;

            case 35:
                currentScreenId = 34;
                break;

            case 36:
                currentScreenId = 30;
                break;

            case 44:
            case 46:
            case 48:
                // web page
                connection.wakeUp();
                browserPage.stopAnimation();
                // Closing a page first calls connection.wakeUp and stops the animation. It then
                // resumes the post-login sequence when the page was the announcement
                // (pendingAction 14), or returns to the list or the selected chat.
                if (pendingAction == 14)
                {
                    pendingAction = 0;
                    connectStep(3);
                }
                else if (chatTabs.getSelectedIndex() == -1)
                {
                    currentScreenId = 10;
                }
                else
                {
                    currentScreenId = 6;
                }
                // Clearing browserPage tells later Close paths on the camera and picker not to
                // return to a page.
                browserPage = null;
                break;

            case 45:
                // camera
                if (browserPage != null)
                {
                    currentScreenId = 48;
                }
                else if (chatTabs.getSelectedIndex() == -1)
                {
                    currentScreenId = 10;
                }
                else
                {
                    currentScreenId = 6;
                }
                display.setCurrent(this);
                // The camera and the picker close back to an open page first, otherwise to the
                // list or the selected chat. Here the capture thread is released and dropped.
                cameraCapture.release();
                cameraCapture = null;
                break;

            case 47:
                // storage picker
                if (browserPage != null)
                {
                    currentScreenId = 48;
                }
                else if (chatTabs.getSelectedIndex() == -1)
                {
                    currentScreenId = 10;
                }
                else
                {
                    currentScreenId = 6;
                }
                storagePicker = null;
                break;

            default:
                break;
            }
            repaint();
        }
        else if (command == menuCmd)
        {
            // Menu opens the overlay that fits the screen: the chat menu in a conversation, the
            // menu for the selected list entry, or the web page menu.
            if (currentScreenId == 6)
            {
                showConversationMenu();
            }
            else if (currentScreenId == 10)
            {
                // Row 0 of the contact menu is rewritten here. It reads Chat when presence is not
                // 99. It reads Send Mail when presence is 99, mail is available and the contact
                // has a username. Otherwise it is a Chat row with state 2. Groups get Expand or
                // Collapse, and Expand in state 2 when contactCount is 0.
                ContactItem listItem = contactList.itemAt(contactList.getSelectedIndex());
                if (listItem.kind == 3)
                {
                    setState(10);
                    chatRoomsMenu.reset();
                }
                else if (listItem.kind == 4)
                {
                    setState(39);
                    mailMenu.reset();
                }
                else if (listItem.kind == 0)
                {
                    // group
                    if (listItem.contactCount == 0)
                    {
                        groupMenu.replaceItem(0, -1, "Expand", (byte) 2, null, -1, null);
                    }
                    else
                    {
                        groupMenu.replaceItem(0, -1, listItem.collapsed ? "Expand" : "Collapse", (byte) 1, null, -1, null);
                    }
                    setState(2);
                    groupMenu.reset();
                }
                else if (listItem.kind == 1)
                {
                    // contact
                    if (listItem.presence != 99)
                    {
                        contactMenu.replaceItem(0, -1, "Chat", (byte) 1, null, -1, null);
                    }
                    else if (mailUrl != null && listItem.username != null)
                    {
                        contactMenu.replaceItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
                    }
                    else
                    {
                        contactMenu.replaceItem(0, -1, "Chat", (byte) 2, null, -1, null);
                    }
                    setState(1);
                    contactMenu.reset();
                }
            }
            else if (currentScreenId == 48 || currentScreenId == 44 || currentScreenId == 46)
            {
                // web page menu
                activeMenu = new ListPanel(this, 38, "Menu", getState());
                // Continue appears only when a link was in view at the last paint. Select case 38
                // turns it into a Continue command.
                if (selectedLinkVisible)
                {
                    activeMenu.addItem(-1, "Continue", (byte) 0, null, -1);
                }
                activeMenu.addItem(-1, "Close Window", (byte) 0, null, -1);
                setState(38);
            }
            repaint();
        }
        else if (command == unblockCmd)
        {
            // Unblocks the user named by the selected row of the blocked-users list, showing the
            // waiting panel first.
            showInfo("Blocked Users", getState(), "Unblocking " + activeMenu.getLabel(activeMenu.getSelected()));
            connection.setBlocked(activeMenu.getLabel(activeMenu.getSelected()), false);
        }
        else if (command == backCmd)
        {
            // Back has three contexts: an open overlay, a TextBox in front, or a plain screen.
            if (screenState > 0)
            {
                switch (screenState)
                {
                // The main menus and the chat menu simply close.
                case 1:
                case 2:
                case 10:
                case 29:
                    setState(0);
                    break;

                // The settings, presence, network and IM lists go back to the menu of the selected
                // list entry.
                case 3:
                case 9:
                case 25:
                case 27:
                    reopenItemMenu();
                    break;

                case 7:
                    // When the listing's last row is a fixed command row (kind at most 3 and not
                    // -1), Back returns to the chat rooms menu; otherwise the listing is rebuilt.
                    if (activeMenu.getItemKind(activeMenu.getItemCount() - 1) <= 3
                            && activeMenu.getItemKind(activeMenu.getItemCount() - 1) != -1)
                    {
                        setState(10);
                        break;
                    }
                    showChatRooms();
                    break;

                case 8:
                    // A return state of -1 is treated as 0.
                    setState(groupPicker.getReturnState() == -1 ? 0 : groupPicker.getReturnState());
                    break;

                case 21:
                    // An error with return state -1 goes back to the login form and clears all
                    // chat tabs.
                    if (errorScreen.getReturnState() == -1)
                    {
                        currentScreenId = 15;
                        chatTabs.clear();
                        setState(0);
                        break;
                    }
                    setState(errorScreen.getReturnState());
                    if (errorScreen.getReturnState() == 7)
                    {
                        showChatRooms();
                    }
                    else if (errorScreen.getReturnState() == 29)
                    {
                        showConversationMenu();
                    }
                    // IM sign in failed: disable it and continue with the next one
                    if (connectState == 1)
                    {
                        // Each failure turns off that IM's auto-sign-in setting and tries the next
                        // one. For example, a failed Yahoo! (86) saves setting 5 as 0 and
                        // continues from 87. After AIM the sequence ends on the contact list.
                        if (imType == 85)
                        {
                            imType = 86;
                            saveSetting(4, 0);
                            connectNextIm();
                            break;
                        }
                        if (imType == 86)
                        {
                            imType = 87;
                            saveSetting(5, 0);
                            connectNextIm();
                            break;
                        }
                        if (imType == 87)
                        {
                            imType = 88;
                            saveSetting(3, 0);
                            connectNextIm();
                            break;
                        }
                        saveSetting(7, 0);
                        currentScreenId = 10;
                        setState(0);
                    }
                    break;

                case 22:
                    // Confirmations opened from the sign-in menu (return state 24) rebuild that
                    // menu; others return to their return state.
                    if (confirmScreen.getReturnState() == 24)
                    {
                        showSignInMenu();
                        break;
                    }
                    setState(confirmScreen.getReturnState());
                    break;

                case 23:
                    // Leaving the waiting panel also calls connection.wakeUp and stops the panel's
                    // animation.
                    setState(infoScreen.getReturnState());
                    connection.wakeUp();
                    infoScreen.stop();
                    break;

                case 24:
                    // Back from the sign-in menu goes to the IM list with connectState 2.
                    connectState = 2;
                    showImMenu();
                    break;

                case 28:
                    // Back from the photo source list returns to an open page, otherwise to the
                    // chat menu.
                    if (browserPage != null)
                    {
                        currentScreenId = 48;
                        setState(0);
                        break;
                    }
                    setState(29);
                    showConversationMenu();
                    break;

                case 30:
                case 31:
                case 32:
                case 33:
                case 35:
                    // User lists opened for inserting a name (pendingAction 44) go back to
                    // inputBox with pendingAction 7, so its Send posts the message. Other lists go
                    // back to the chat menu.
                    if (pendingAction != 44)
                    {
                        showConversationMenu();
                        break;
                    }
                    screenState = 0;
                    pendingAction = 7;
                    display.setCurrent(inputBox);
                    break;

                case 34:
                    setState(3);
                    break;

                case 40:
                    // Stops the camera test. Step 9 and the cleared flag keep the worker thread
                    // from starting another resolution after the one in progress.
                    cameraTestStep = 9;
                    cameraTestRunning = false;
                    setState(3);
                    break;

                default:
                    // Any other overlay returns to the return state of its panel.
                    setState(currentMenu().getReturnState());
                    break;
                }
            }
            else if (display.getCurrent() == inputBox)
            {
                // return to where the text box was opened from
                switch (pendingAction)
                {
                case 0:
                case 1:
                    reopenItemMenu();
                    break;

                case 2:
                    // From the number prompt of an SMS (action 2), Back reopens the message box
                    // with the saved draft. It returns early, skipping the final setCurrent.
                    openTextInput("SMS Message:", draftText != null ? draftText : "", 160, TextField.ANY, 1);
                    return;

                case 4:
                    currentScreenId = 3;
                    break;

                case 5:
                    // From the display name prompt (action 5), Back reopens the mobile number
                    // prompt.
                    openTextInput("Mobile Number", "", 320, TextField.PHONENUMBER, 4);
                    return;

                case 6:
                    currentScreenId = 17;
                    break;

                case 10:
                    setState(2);
                    break;

                case 13:
                    currentScreenId = 41;
                    break;

                case 15:
                    currentScreenId = 40;
                    break;

                case 38:
                    showConversationMenu();
                    break;

                default:
                    break;
                }
                display.setCurrent(this);
            }
            else if (screenState != -1 && currentScreenId != 14 && currentScreenId != 42 && currentScreenId != 30)
            {
                // Plain screens go back one level. Screens 14, 42 and 30, and screenState -1, skip
                // this and go to the login form instead.
                switch (currentScreenId)
                {
                // Forms opened from a list menu reopen that menu over the contact list.
                case 3:
                case 17:
                case 23:
                    reopenItemMenu();
                    currentScreenId = 10;
                    break;

                case 4:
                    // The username form returns to the Add Contact form when opened from the list,
                    // or to the chat it came from.
                    if (chatTabs.getSelectedIndex() == -1)
                    {
                        currentScreenId = 3;
                        break;
                    }
                    currentScreenId = 6;
                    break;

                case 9:
                    if (chatTabs.getSelectedIndex() != -1)
                    {
                        showConversationMenu();
                        break;
                    }
                    reopenItemMenu();
                    currentScreenId = 10;
                    break;

                case 11:
                case 34:
                    showChatRooms();
                    break;

                case 13:
                    currentScreenId = 42;
                    break;

                case 22:
                    // On the setup form during login (connectState 0), Back disables that IM's
                    // auto-sign-in and moves on. From the IM menu (connectState 2), it ends
                    // editing and reopens the sign-in menu.
                    if (connectState == 0)
                    {
                        // disable the IM when its setup is skipped
                        switch (imType)
                        {
                        case 85:
                            saveSetting(4, 0);
                            break;

                        case 86:
                            saveSetting(5, 0);
                            break;

                        case 87:
                            saveSetting(3, 0);
                            break;

                        case 88:
                            saveSetting(7, 0);
                            break;

                        default:
                            break;
                        }
                        connectStep(3);
                        break;
                    }
                    if (connectState == 2)
                    {
                        connectState = 4;
                        currentScreenId = 10;
                        showSignInMenu();
                    }
                    break;

                case 40:
                    currentScreenId = 41;
                    break;

                case 44:
                case 48:
                    // On a page, Back only closes an open drop-down; pages themselves close with
                    // Close.
                    dropDownOpen = false;
                    break;

                case 47:
                    // cancel storage file retrieval
                    storagePicker.mode = 0;
                    storagePicker.fileBytes = null;
                    storagePicker.statusText = "Processing...";
                    break;

                default:
                    break;
                }
            }
            else
            {
                // cannot go back from these screens, return to login
                currentScreenId = 15;
                setState(0);
            }
            repaint();
        }
        else if (command == selectCmd)
        {
            // Select acts on the overlay's highlighted row. Rows in a disabled state are ignored,
            // and an open web drop-down takes the else branch.
            ListPanel menu = currentMenu();
            if (menu != null && !dropDownOpen)
            {
                if (!menu.isDisabled(menu.getSelected()))
                {
                    String activeMenuItemLabel = menu.getLabel(menu.getSelected());
                    // Overlay-specific rows are handled by state. Rows not consumed here fall
                    // through to the label checks after the switch.
                    switch (screenState)
                    {
                    case 1:
                    case 2:
                    case 3:
                    case 10:
                    case 39:
                    {
                        // server supplied menu items open a url
                        String itemUrl = menu.getItemUrl(menu.getSelected());
                        if (itemUrl != null)
                        {
                            // The query is appended directly, so server urls must already end
                            // where a parameter can begin. For example, contact 17 with presence 1
                            // adds cid=17&pres=1.
                            if (screenState == 1)
                            {
                                selectedContact = contactList.itemAt(contactList.getSelectedIndex());
                                openPage(itemUrl + "cid=" + selectedContact.contactId + "&pres=" + selectedContact.presence,
                                        null, 48);
                            }
                            else if (screenState == 2)
                            {
                                selectedGroup = contactList.itemAt(contactList.getSelectedIndex());
                                openPage(itemUrl + "gid=" + selectedGroup.groupId, null, 48);
                            }
                            else
                            {
                                openPage(itemUrl, null, 48);
                            }
                            return;
                        }
                        break;
                    }

                    case 7:
                        // chat rooms
                        if (activeMenu.getItemUrl(activeMenu.getSelected()) != null)
                        {
                            // Remembered rooms are sent as numbered parameters. The stored string
                            // starts with ';', so for ";lobby;music" the query becomes
                            // f1=&f2=lobby&f3=music.
                            String recentRooms = loadRecentRooms();
                            String roomQuery = "";
                            int start = 0;
                            int roomIndex = 1;
                            while (recentRooms != null && start < recentRooms.length())
                            {
                                int end = recentRooms.indexOf(";", start);
                                if (end == -1)
                                {
                                    end = recentRooms.length();
                                }
                                if (roomQuery.length() == 0)
                                {
                                    roomQuery = roomQuery + "f" + roomIndex + "=" + recentRooms.substring(start, end);
                                }
                                else
                                {
                                    roomQuery = roomQuery + "&f" + roomIndex + "=" + recentRooms.substring(start, end);
                                }
                                start = end + 1;
                                roomIndex++;
                            }
                            openPage(activeMenu.getItemUrl(activeMenu.getSelected()) + roomQuery, null, 48);
                            return;
                        }
                        // Rows with a kind are commands; room rows (kind -1) join the room.
                        if (activeMenu.getItemKind(activeMenu.getSelected()) != -1)
                        {
                            if (activeMenu.getItemKind(activeMenu.getSelected()) == 1)
                            {
                                // more rooms
                                searchQuery = null;
                                showInfo("Chat Rooms", 0, "Retrieving...");
                                connection.sendRoomQuery(null, -1, null);
                            }
                            else if (activeMenu.getItemKind(activeMenu.getSelected()) == 2)
                            {
                                // search
                                currentScreenId = 34;
                                setState(0);
                            }
                            else if (activeMenu.getItemKind(activeMenu.getSelected()) == 3)
                            {
                                // create room
                                searchQuery = null;
                                currentScreenId = 11;
                                setState(0);
                            }
                            else if (activeMenu.getItemKind(activeMenu.getSelected()) == 4)
                            {
                                // next page
                                showInfo("Chat Rooms", 0, "Retrieving...");
                                // Paging changes chatRoomPage before sending and reuses the
                                // current search text.
                                connection.sendRoomQuery(searchQuery != null ? searchQuery : null, ++chatRoomPage, null);
                            }
                            else if (activeMenu.getItemKind(activeMenu.getSelected()) == 5)
                            {
                                // previous page
                                showInfo("Chat Rooms", 0, "Retrieving...");
                                connection.sendRoomQuery(searchQuery != null ? searchQuery : null, --chatRoomPage, null);
                            }
                            repaint();
                        }
                        else
                        {
                            // join the selected room
                            addRecentRoom(activeMenu.getLabel(activeMenu.getSelected()));
                            // The room is remembered before joining, so later room queries include
                            // it. The waiting panel returns to the listing (state 7).
                            showInfo("Chat Rooms", 7, "Joining chat room...");
                            connection.sendStringRequest((short) 703, activeMenu.getLabel(activeMenu.getSelected()));
                        }
                        return;

                    case 9:
                        // presence
                        showInfo("Presence", 0, "Changing Presence");
                        // Each presence row's kind is the presence code that is sent.
                        connection.setPresence(activeMenu.getItemKind(activeMenu.getSelected()));
                        return;

                    // Network rows carry the chat type as their kind.
                    case 25:
                        // chat network chosen
                        chatTabs.openChatWith(selectedContact, activeMenu.getItemKind(activeMenu.getSelected()), 1);
                        repaint();
                        return;

                    case 27:
                        // IM chosen
                        imType = activeMenu.getItemKind(activeMenu.getSelected());
                        showSignInMenu();
                        repaint();
                        return;

                    case 28:
                        // photo source
                        if (activeMenu.getLabel(activeMenu.getSelected()).equals("From Camera"))
                        {
                            // If creating the capture thread throws, an error notice (state 21) is
                            // shown over the page when uploading (pendingAction 26), or over the
                            // chat otherwise.
                            try
                            {
                                currentScreenId = 45;
                                screenState = 0;
                                cameraForm.deleteAll();
                                cameraCapture = new PhotoCaptureThread(this);
                                display.setCurrent(cameraForm);
                            }
                            catch (Exception ex)
                            {
                                display.setCurrent(this);
                                if (pendingAction == 26)
                                {
                                    currentScreenId = 48;
                                }
                                else
                                {
                                    currentScreenId = 6;
                                }
                                showNotice("Ooops. Unfortunately we detected that your mobile phone does not support "
                                        + "taking pictures from the application. Please contact Talkspot support to confirm. "
                                        + ex.getMessage(), pendingAction, "Error", 0, 6, 21);
                                repaint();
                            }
                        }
                        else if (activeMenu.getLabel(activeMenu.getSelected()).equals("From Storage"))
                        {
                            currentScreenId = 47;
                            screenState = 0;
                            storagePicker = new FilePicker(this);
                            storagePicker.action = 0;
                            storagePicker.start();
                            repaint();
                        }
                        else if (activeMenu.getLabel(activeMenu.getSelected()).equals("From Scrapbook"))
                        {
                            // The photo url is requested once, then cached in photoUrl and opened
                            // directly.
                            if (photoUrl == null)
                            {
                                showInfo("Send Photo", getState(), "Retrieving Info...");
                                connection.requestUrl((byte) 6, null);
                            }
                            else
                            {
                                openPage(photoUrl, null, 48);
                                repaint();
                            }
                        }
                        return;

                    case 29:
                    {
                        // conversation menu
                        String menuItemLabel = activeMenu.getLabel(activeMenu.getSelected());
                        // Server rows get the tab's identity appended: roomName for rooms, gcid
                        // for group chats, otherwise imType and cid. For example, a type 4 chat
                        // with contact 17 appends imType=4&cid=17.
                        if (activeMenu.getItemUrl(activeMenu.getSelected()) != null)
                        {
                            selectedTab = chatTabs.getItem(chatTabs.getSelectedIndex());
                            String tabQuery;
                            if (selectedTab.getDestinationType() == 3)
                            {
                                tabQuery = "roomName=" + selectedTab.getTitle();
                            }
                            else if (selectedTab.getDestinationType() == 2)
                            {
                                tabQuery = "gcid=" + selectedTab.getTitle();
                            }
                            else
                            {
                                tabQuery = "imType=" + selectedTab.getType() + "&cid=" + selectedTab.getContactId();
                            }
                            openPage(activeMenu.getItemUrl(activeMenu.getSelected()) + tabQuery, null, 48);
                            return;
                        }
                        if (menuItemLabel.equals("View User's Profile"))
                        {
                            selectedTab = chatTabs.getItem(chatTabs.getSelectedIndex());
                            if (selectedTab.getDestinationType() == 3)
                            {
                                // pendingAction 40 tags the requested user list for profile
                                // viewing. One-to-one chats request the profile url directly.
                                pendingAction = 40;
                                showInfo("View User's Profile", getState(), "List room users");
                                connection.sendStringRequest((short) 707, selectedTab.getTitle());
                            }
                            else if (selectedTab.getDestinationType() == 2)
                            {
                                pendingAction = 40;
                                showInfo("Group Chat", 0, "Retrieving Info...");
                                connection.sendStringRequest((short) 754, selectedTab.getTitle());
                            }
                            else if (selectedTab.getUsername() != null)
                            {
                                showInfo("View Profile", getState(), "Retrieving Info...");
                                connection.requestUrl((byte) 2, selectedTab.getUsername());
                            }
                            selectedTab = null;
                        }
                        else if (menuItemLabel.equals("Invite User"))
                        {
                            activeMenu = new ListPanel(this, 32, "Invite User", 0);
                            synchronized (contactList)
                            {
                                int count = contactList.size();
                                // Only contacts with a username, a presence other than 99, and not
                                // the logged-in user are offered. An empty list shows a warning
                                // that returns to the chat menu (29).
                                for (int itemIndex = 0; itemIndex < count; itemIndex++)
                                {
                                    // online contacts other than ourselves
                                    if (contactList.itemAt(itemIndex).kind == 1
                                            && contactList.itemAt(itemIndex).username != null
                                            && contactList.itemAt(itemIndex).mig33Presence != 99
                                            && !contactList.itemAt(itemIndex).username.equals(ServerLink.credentials[0]))
                                    {
                                        activeMenu.addItem(-1, contactList.itemAt(itemIndex).username, (byte) 1, null, -1);
                                    }
                                }
                            }
                            if (activeMenu.getItemCount() == 0)
                            {
                                showNotice("None of your contacts are online.", pendingAction, "Warning", 29,
                                        currentScreenId, 21);
                            }
                            else
                            {
                                setState(32);
                            }
                        }
                        else if (menuItemLabel.equals("Private Chat"))
                        {
                            // Private chat and kick both request the room's user list first,
                            // tagged with pendingAction 41 or 39 respectively.
                            pendingAction = 41;
                            showInfo("Private Chat", 29, "Retrieving...");
                            connection.sendStringRequest((short) 707, chatTabs.getItem(chatTabs.getSelectedIndex()).getTitle());
                        }
                        else if (menuItemLabel.equals("Kick User"))
                        {
                            pendingAction = 39;
                            showInfo("Kick User", 29, "Retrieving...");
                            connection.sendStringRequest((short) 707, chatTabs.getItem(chatTabs.getSelectedIndex()).getTitle());
                        }
                        else if (menuItemLabel.equals("Leave Room"))
                        {
                            showInfo("Leave Room", 0, "Processing...");
                            connection.sendStringRequest((short) 704, chatTabs.getItem(chatTabs.getSelectedIndex()).getTitle());
                        }
                        else if (menuItemLabel.equals("Add to Contact List"))
                        {
                            // A tab with a username opens the add form directly. A group chat
                            // first requests its members, tagged with pendingAction 42 for the
                            // member list state 35.
                            if (chatTabs.getItem(chatTabs.getSelectedIndex()).getUsername() != null)
                            {
                                mainScreen = new FormScreen("Add Talkspot contact", 4,
                                        chatTabs.getItem(chatTabs.getSelectedIndex()).getUsername());
                                currentScreenId = 4;
                                setState(0);
                            }
                            else
                            {
                                pendingAction = 42;
                                showInfo("Group Chat", 0, "Retrieving Info...");
                                connection.sendStringRequest((short) 754, chatTabs.getItem(chatTabs.getSelectedIndex()).getTitle());
                            }
                        }
                        else if (menuItemLabel.equals("Block User"))
                        {
                            pendingAction = 35;
                            // Blocking needs confirmation; Continue on the dialog runs
                            // pendingAction 35.
                            confirmScreen = new ListPanel(this, 22, "Block User", getState());
                            confirmScreen.wrapText("Are you sure you would like to block "
                                    + chatTabs.getItem(chatTabs.getSelectedIndex()).getUsername() + " ?");
                            setState(22);
                        }
                        else if (menuItemLabel.equals("Close Chat"))
                        {
                            // Group chats are left through the server; other tabs are only removed
                            // locally.
                            if (chatTabs.getItem(chatTabs.getSelectedIndex()).getDestinationType() == 2)
                            {
                                showInfo("Leave Room", 0, "Leaving group chat...");
                                connection.sendStringRequest((short) 753, chatTabs.getItem(chatTabs.getSelectedIndex()).getTitle());
                            }
                            else
                            {
                                chatTabs.removeSelected();
                                setState(0);
                            }
                        }
                        else if (menuItemLabel.equals("Send Photo"))
                        {
                            activeMenu = new ListPanel(this, 28, "Send Photo", getState());
                            // pendingAction -1 marks the photo as going into the chat; uploads
                            // started from a page use 26.
                            pendingAction = -1;
                            activeMenu.addItem(-1, "From Camera", Utils.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
                            activeMenu.addItem(-1, "From Storage", Utils.supportsFileConnection() ? (byte) 1 : (byte) 2, null, -1);
                            activeMenu.addItem(-1, "From Scrapbook", (byte) 1, null, -1);
                            setState(28);
                        }
                        repaint();
                        return;
                    }

                    case 30:
                        // kick room user
                        showInfo("Kick User", 0, "Request Kick...");
                        // Kicks the selected user from the room of the current tab.
                        connection.kickUser(activeMenu.getLabel(activeMenu.getSelected()),
                                chatTabs.getItem(chatTabs.getSelectedIndex()).getTitle());
                        return;

                    case 31:
                        // private chat with a room user
                        if (activeMenu.getSelected() == 0)
                        {
                            // Row 0 asks for a username by hand (action 38). Other rows open a
                            // private chat with that user at once.
                            openTextInput("Enter Username", "", 320, TextField.ANY, 38);
                        }
                        else
                        {
                            privateChatContact = new ContactItem(activeMenu.getLabel(activeMenu.getSelected()), 1, 1, 0);
                            privateChatContact.setField(57, activeMenu.getLabel(activeMenu.getSelected()));
                            chatTabs.openChatWith(privateChatContact, 1, 1);
                            setState(0);
                            repaint();
                        }
                        return;

                    case 32:
                        // invite user
                        showInfo("Invite User", getState(), "Inviting user...");
                        // The first argument is null for tabs with a title, and the tab's username
                        // otherwise.
                        connection.inviteToGroupChat(chatTabs.getItem(chatTabs.getSelectedIndex()).getTitle() != null ? null
                                : chatTabs.getItem(chatTabs.getSelectedIndex()).getUsername(),
                                activeMenu.getLabel(activeMenu.getSelected()),
                                chatTabs.getItem(chatTabs.getSelectedIndex()).getTitle());
                        return;

                    case 33:
                        // With pendingAction 44, the name is appended to the trimmed message and
                        // the TextBox comes back ready to send. Otherwise the user's profile is
                        // requested.
                        if (pendingAction == 44)
                        {
                            // insert username into the message
                            draftText = inputBox.getString().trim();
                            inputBox.setString(draftText + " " + activeMenu.getLabel(activeMenu.getSelected()));
                            screenState = 0;
                            pendingAction = 7;
                            display.setCurrent(inputBox);
                        }
                        else
                        {
                            showInfo("View Profile", getState(), "Retrieving Info...");
                            connection.requestUrl((byte) 2, activeMenu.getLabel(activeMenu.getSelected()));
                        }
                        return;

                    case 35:
                        if (pendingAction == 42)
                        {
                            mainScreen = new FormScreen("Add Talkspot contact", 4, activeMenu.getLabel(activeMenu.getSelected()));
                            currentScreenId = 4;
                            setState(0);
                        }
                        repaint();
                        return;

                    // The selected position doubles as the resolution number; see
                    // showCameraSettings.
                    case 36:
                        // save camera setting
                        saveSetting(8, activeMenu.getSelected());
                        setState(activeMenu.getReturnState());
                        repaint();
                        return;

                    case 38:
                        // Page menu rows clear the overlay, then replay Continue or Close through
                        // commandAction.
                        if (!activeMenu.getLabel(activeMenu.getSelected()).equals("Close Chat")
                                && !activeMenu.getLabel(activeMenu.getSelected()).equals("Close Window"))
                        {
                            if (activeMenu.getLabel(activeMenu.getSelected()).equals("Continue"))
                            {
                                setState(0);
                                commandAction(continueCmd, this);
                            }
                        }
                        else
                        {
                            setState(0);
                            commandAction(closeCmd, this);
                        }
                        repaint();
                        return;

                    default:
                        break;
                    }

                    // From here on, rows from the main menus are matched by label.
                    if (activeMenuItemLabel.compareTo("Chat") == 0)
                    {
                        // Offers each network on which the contact is reachable, and the last one
                        // found sets chatType. With zero or one rows the chat opens at once, so a
                        // contact reachable only through MSN opens with type 4.
                        int chatType = 1;
                        selectedContact = contactList.itemAt(contactList.getSelectedIndex());
                        activeMenu = new ListPanel(this, 25, "Chat", getState());
                        if (selectedContact.username != null && selectedContact.mig33Presence != 99)
                        {
                            activeMenu.addItem(-1, "Talkspot chat", (byte) 1, null, 1);
                        }
                        if (msnSignedIn && selectedContact.msnId != null && selectedContact.msnPresence != 99)
                        {
                            activeMenu.addItem(-1, "MSN chat", (byte) 1, null, 4);
                            chatType = 4;
                        }
                        if (yahooSignedIn && selectedContact.yahooId != null && selectedContact.yahooPresence != 99)
                        {
                            activeMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, 6);
                            chatType = 6;
                        }
                        if (gtalkSignedIn && selectedContact.gtalkId != null && selectedContact.gtalkPresence != 99)
                        {
                            activeMenu.addItem(-1, "Gtalk chat", (byte) 1, null, 8);
                            chatType = 8;
                        }
                        if (aimSignedIn && selectedContact.aimId != null && selectedContact.aimPresence != 99)
                        {
                            activeMenu.addItem(-1, "AIM chat", (byte) 1, null, 5);
                            chatType = 5;
                        }

                        // don't show menu if only one network to select from
                        if (activeMenu.getItemCount() > 1)
                        {
                            setState(25);
                        }
                        else
                        {
                            chatTabs.openChatWith(selectedContact, chatType, 1);
                        }
                        repaint();
                    }
                    else if (activeMenuItemLabel.compareTo("Send Mail") == 0)
                    {
                        selectedContact = contactList.itemAt(contactList.getSelectedIndex());
                        // Mail goes to the contact's username through a TextBox with action 8.
                        openTextInput("Write Message:", null, 320, TextField.ANY, 8);
                        screenState = 0;
                    }
                    else if (activeMenuItemLabel.compareTo("View Profile") == 0)
                    {
                        String screenName = contactList.itemAt(contactList.getSelectedIndex()).username;
                        if (screenName == null)
                        {
                            return;
                        }
                        showInfo("View Profile", getState(), "Retrieving Info...");
                        connection.requestUrl((byte) 2, screenName);
                    }
                    else if (activeMenuItemLabel.compareTo("View Details") == 0)
                    {
                        selectedContact = contactList.itemAt(contactList.getSelectedIndex());
                        mainScreen = new FormScreen("Contact Details", 9, null);
                        // Copies the contact's details into the form by field label, and only into
                        // items of type 0.
                        for (int i = 0; i < mainScreen.getItemCount(); i++)
                        {
                            if (mainScreen.getItemType(i) == 0)
                            {
                                if (mainScreen.getItemLabel(i).compareTo("Display Name") == 0)
                                {
                                    mainScreen.setItemValue(i, selectedContact.displayName);
                                }
                                else if (mainScreen.getItemLabel(i).compareTo("Talkspot Username") == 0
                                        && selectedContact.username != null)
                                {
                                    mainScreen.setItemValue(i, selectedContact.username);
                                }
                                else if (mainScreen.getItemLabel(i).compareTo("Mobile Number") == 0)
                                {
                                    mainScreen.setItemValue(i, selectedContact.mobileNumber);
                                }
                                else if (mainScreen.getItemLabel(i).compareTo("MSN Username") == 0)
                                {
                                    mainScreen.setItemValue(i, selectedContact.msnId);
                                }
                                else if (mainScreen.getItemLabel(i).compareTo("Yahoo! ID") == 0)
                                {
                                    mainScreen.setItemValue(i, selectedContact.yahooId);
                                }
                                else if (mainScreen.getItemLabel(i).compareTo("AIM Username") == 0)
                                {
                                    mainScreen.setItemValue(i, selectedContact.aimId);
                                }
                                else if (mainScreen.getItemLabel(i).compareTo("Gtalk Username") == 0)
                                {
                                    mainScreen.setItemValue(i, selectedContact.gtalkId);
                                }
                            }
                        }
                        currentScreenId = 9;
                        setState(0);
                        repaint();
                        return;
                    }
                    else if (activeMenuItemLabel.compareTo("Sign In") == 0)
                    {
                        showInfo("Connect", getState(), "Connecting to " + getImTypeName());
                        connection.sendImRequest((short) 206, imType == 85 ? 2 : imType == 86 ? 4 : imType == 88 ? 3 : 6,
                                1, showOfflineContacts);
                    }
                    else if (activeMenuItemLabel.compareTo("Sign Out") == 0)
                    {
                        showInfo("Disconnect", getState(), "Disconnecting from " + getImTypeName());
                        connection.sendImRequest((short) 302, imType == 85 ? 2 : imType == 86 ? 4 : imType == 88 ? 3 : 6,
                                -1, false);
                    }
                    else if (activeMenuItemLabel.compareTo("Add/Edit IM") == 0)
                    {
                        connectState = 2;
                        if (imDetails == null)
                        {
                            // retrieve details first
                            showInfo("IM Details", getState(), "Retrieving Info...");
                            connection.sendEmptyRequest((short) 905);
                        }
                        else
                        {
                            if (imType == 85)
                            {
                                mainScreen = new FormScreen("MSN Setup", 22, "MSN");
                                mainScreen.setFieldValues(imDetails.getEntryString((short) 15) != null ? imDetails.getEntryString((short) 15) : "",
                                        imDetails.getEntryString((short) 16) != null ? imDetails.getEntryString((short) 16) : "");
                            }
                            else if (imType == 86)
                            {
                                mainScreen = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
                                mainScreen.setFieldValues(imDetails.getEntryString((short) 18) != null ? imDetails.getEntryString((short) 18) : "",
                                        imDetails.getEntryString((short) 19) != null ? imDetails.getEntryString((short) 19) : "");
                            }
                            else if (imType == 87)
                            {
                                mainScreen = new FormScreen("Gtalk Setup", 22, "Google Talk");
                                mainScreen.setFieldValues(imDetails.getEntryString((short) 24) != null ? imDetails.getEntryString((short) 24) : "",
                                        imDetails.getEntryString((short) 25) != null ? imDetails.getEntryString((short) 25) : "");
                            }
                            else if (imType == 88)
                            {
                                mainScreen = new FormScreen("AIM Setup", 22, "AIM");
                                mainScreen.setFieldValues(imDetails.getEntryString((short) 21) != null ? imDetails.getEntryString((short) 21) : "",
                                        imDetails.getEntryString((short) 22) != null ? imDetails.getEntryString((short) 22) : "");
                            }
                            currentScreenId = 22;
                            setState(0);
                            repaint();
                        }
                    }
                    else if (activeMenuItemLabel.compareTo("Open Chat Rooms") == 0)
                    {
                        searchQuery = null;
                        chatRooms.removeAllElements();
                        showInfo("Chat Rooms", 0, "Retrieving...");
                        connection.sendRoomQuery(null, -1, loadRecentRooms());
                    }
                    else if (activeMenuItemLabel.compareTo("Open Mail") == 0)
                    {
                        openPage(mailUrl, null, 48);
                        repaint();
                    }
                    else if (activeMenuItemLabel.compareTo("Expand") == 0)
                    {
                        synchronized (contactList)
                        {
                            contactList.setGroupCollapsed(false, contactList.getSelectedIndex());
                        }
                        setState(0);
                        repaint();
                    }
                    else if (activeMenuItemLabel.compareTo("Collapse") == 0)
                    {
                        contactList.setGroupCollapsed(true, contactList.getSelectedIndex());
                        contactList.setRedrawNeeded(true);
                        setState(0);
                        repaint();
                    }
                    else if (activeMenuItemLabel.compareTo("Delete Contact") == 0)
                    {
                        pendingAction = 21;
                        selectedContact = contactList.itemAt(contactList.getSelectedIndex());
                        confirmScreen = new ListPanel(this, 22, "Delete Contact", getState());
                        confirmScreen.wrapText("You are about to delete \"" + selectedContact.displayName
                                + "\" from your contact list."
                                + (selectedContact.msnId == null && selectedContact.yahooId == null
                                        && selectedContact.aimId == null && selectedContact.gtalkId == null ? ""
                                        : "This will also delete this contact from your desktop IM."));
                        setState(22);
                        repaint();
                    }
                    else if (activeMenuItemLabel.compareTo("Delete Group") == 0)
                    {
                        selectedGroup = contactList.itemAt(contactList.getSelectedIndex());
                        if (selectedGroup.contactCount == 0)
                        {
                            // at least one group must remain
                            if (contactList.getGroups().size() > 1)
                            {
                                pendingAction = 22;
                                confirmScreen = new ListPanel(this, 22, "Delete Group", getState());
                                confirmScreen.wrapText("You are about to delete the group \"" + selectedGroup.groupName
                                        + "\" from your contact list.");
                                setState(22);
                            }
                            else
                            {
                                showNotice("You must have at least one group.", pendingAction, "Warning", 2,
                                        currentScreenId, 21);
                            }
                        }
                        else
                        {
                            showNotice("Group must be empty and must not contain hidden contacts.", pendingAction,
                                    "Warning", 2, currentScreenId, 21);
                        }
                        repaint();
                    }
                    else if (activeMenuItemLabel.compareTo("Exit") == 0)
                    {
                        showInfo("Logout", 0, "Logging Out...");
                        connection.sendEmptyRequest((short) 300);
                    }
                    else if (activeMenuItemLabel.compareTo("About Talkspot") == 0)
                    {
                        currentScreenId = 1;
                        setState(0);
                        repaint();
                    }
                    else if (activeMenuItemLabel.compareTo("Make Call") == 0)
                    {
                        if (accountActivated)
                        {
                            // Destination and origin numbers are prefilled. When the contact's
                            // number was filled, the selection jumps to the first type-5 item
                            // after the origin field. This relies on Destination Number coming
                            // before Origin Number in the form.
                            boolean autoSend = false;
                            currentScreenId = 17;
                            setState(0);
                            mainScreen = new FormScreen("Make Call", 17, null);
                            ContactItem pendingContact = contactList.itemAt(contactList.getSelectedIndex());
                            for (int i = 0; i < mainScreen.getItemCount(); i++)
                            {
                                if (mainScreen.getItemType(i) == 0)
                                {
                                    if (mainScreen.getItemLabel(i) != null
                                            && mainScreen.getItemLabel(i).equals("Destination Number"))
                                    {
                                        // prefill the selected contact's number
                                        if (pendingContact.kind == 1 && pendingContact.mobileNumber != null)
                                        {
                                            mainScreen.setItemValue(i, pendingContact.mobileNumber);
                                            autoSend = true;
                                        }
                                    }
                                    else if (mainScreen.getItemLabel(i) != null
                                            && mainScreen.getItemLabel(i).equals("Origin Number"))
                                    {
                                        mainScreen.setItemValue(i, originNumber);
                                        // The inner loop advances the outer index, so scanning
                                        // resumes after the submit item.
                                        if (autoSend)
                                        {
                                            // move the selection to the submit item
                                            for (; mainScreen.getItemType(i) != 5; i++)
                                            {
                                            }
                                            mainScreen.setSelectedIndex(i);
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Without activation, a confirmation leads to the activation screen
                            // (action 23). pendingFlagA true makes Remind me later there return to
                            // the contact list.
                            pendingFlagA = true;
                            confirmScreen = new ListPanel(this, 22, "Info", getState());
                            confirmScreen.wrapText("You need to activate your account first.");
                            setState(22);
                            pendingAction = 23;
                        }
                        repaint();
                    }
                    else if (activeMenuItemLabel.compareTo("Add Contact") == 0)
                    {
                        currentScreenId = 3;
                        setState(0);
                        repaint();
                    }
                    else if (activeMenuItemLabel.compareTo("Invite Friend") == 0)
                    {
                        currentScreenId = 23;
                        setState(0);
                        repaint();
                    }
                    else if (activeMenuItemLabel.compareTo("My Scrapbook") == 0)
                    {
                        if (scrapbookUrl == null)
                        {
                            showInfo("My Scrapbook", getState(), "Retrieving Info...");
                            connection.requestUrl((byte) 1, null);
                        }
                        else
                        {
                            openPage(scrapbookUrl, null, 48);
                            repaint();
                        }
                    }
                    else if (activeMenuItemLabel.compareTo("Talkspot Community") == 0)
                    {
                        if (communityUrl == null)
                        {
                            showInfo("Talkspot Community", getState(), "Retrieving Info...");
                            connection.requestUrl((byte) 5, null);
                        }
                        else
                        {
                            openPage(communityUrl, null, 48);
                            repaint();
                        }
                    }
                    else if (activeMenuItemLabel.compareTo("Add Group") != 0
                            && activeMenuItemLabel.compareTo("Rename Group") != 0)
                    {
                        if (activeMenuItemLabel.compareTo("Send SMS") == 0)
                        {
                            if (accountActivated)
                            {
                                // SMS takes two steps: the message text with action 1, then the
                                // number with action 2. selectedContact supplies the number only
                                // when a contact row is selected.
                                pendingAction = 1;
                                selectedContact = null;
                                selectedGroup = null;
                                if (contactList.itemAt(contactList.getSelectedIndex()).kind == 1)
                                {
                                    selectedContact = contactList.itemAt(contactList.getSelectedIndex());
                                }
                                setState(0);
                                openTextInput("SMS Message:", "", 160, TextField.ANY, 1);
                            }
                            else
                            {
                                pendingFlagA = true;
                                pendingAction = 23;
                                confirmScreen = new ListPanel(this, 22, "Info", getState());
                                confirmScreen.wrapText("You need to activate your account first.");
                                setState(22);
                                repaint();
                            }
                        }
                        else if (activeMenuItemLabel.compareTo("Settings") == 0)
                        {
                            setState(3);
                            settingsMenu.reset();
                            // Row 3 shows the live connection type each time Settings opens.
                            settingsMenu.replaceItem(3, -1, "Current Conn.", (byte) 2,
                                    ClientState.connectionType == ClientState.HTTP ? "HTTP" : "TCP", -1, null);
                            repaint();
                        }
                        else if (activeMenuItemLabel.compareTo("Move to Group") == 0)
                        {
                            selectedContact = contactList.itemAt(contactList.getSelectedIndex());
                            buildGroupPicker("Add to Group", getState());
                            setState(8);
                            repaint();
                        }
                        else if (activeMenuItemLabel.compareTo("Set Presence") == 0)
                        {
                            activeMenu = new ListPanel(this, 9, "Presence", 0);
                            activeMenu.addItem(8, "Online", (byte) 1, null, 1);
                            activeMenu.addItem(9, "Away", (byte) 1, null, 4);
                            activeMenu.addItem(10, "Busy", (byte) 1, null, 3);
                            activeMenu.addItem(11, "Appear Offline", (byte) 1, null, 99);
                            setState(9);
                            repaint();
                        }
                        else if (activeMenuItemLabel.compareTo("Other IM") == 0)
                        {
                            showImMenu();
                            repaint();
                        }
                        else if (activeMenuItemLabel.compareTo("Save Password") == 0)
                        {
                            // Toggles store the opposite of the stored value, then redraw the row
                            // from a fresh read, so the row shows what was actually saved.
                            saveSetting(1, loadSetting(1) == 1 ? 0 : 1);
                            settingsMenu.replaceItem(0, -1, "Save Password", (byte) 1, loadSetting(1) == 1 ? "ON" : "OFF", -1, null);
                            setState(3);
                            repaint();
                        }
                        else if (activeMenuItemLabel.compareTo("Sound") == 0)
                        {
                            saveSetting(2, loadSetting(2) == 1 ? 0 : 1);
                            settingsMenu.replaceItem(1, -1, "Sound", (byte) 1, loadSetting(2) == 1 ? "ON" : "OFF", -1, null);
                            setState(3);
                            repaint();
                        }
                        else if (activeMenuItemLabel.compareTo("Emoticons") == 0)
                        {
                            // The in-memory flag changes first, so emoticons switch immediately;
                            // it is then saved as setting 11.
                            emoticonsEnabled = emoticonsEnabled == 1 ? 0 : 1;
                            saveSetting(11, emoticonsEnabled);
                            settingsMenu.replaceItem(4, -1, "Emoticons", (byte) 1, emoticonsEnabled == 1 ? "ON" : "OFF", -1, null);
                            setState(3);
                            repaint();
                        }
                        else if (activeMenuItemLabel.compareTo("Clear Cache") == 0)
                        {
                            showInfo("Clear Cache", getState(), "Processing...");
                            // the worker thread clears the stores
                            cacheClearPending = true;
                            synchronized (this)
                            {
                                notify();
                            }
                            repaint();
                        }
                        else if (activeMenuItemLabel.compareTo("My Account") == 0)
                        {
                            if (accountUrl == null)
                            {
                                showInfo("My Account", getState(), "Retrieving Info...");
                                connection.requestUrl((byte) 4, null);
                            }
                            else
                            {
                                openPage(accountUrl, null, 48);
                                repaint();
                            }
                        }
                        else if (activeMenuItemLabel.compareTo("My Profile") == 0)
                        {
                            if (profileUrl == null)
                            {
                                showInfo("My Profile", getState(), "Retrieving Info...");
                                connection.requestUrl((byte) 3, null);
                            }
                            else
                            {
                                openPage(profileUrl, null, 48);
                                repaint();
                            }
                        }
                        else if (activeMenuItemLabel.compareTo("Remove IM") == 0)
                        {
                            pendingAction = 30;
                            confirmScreen = new ListPanel(this, 22, "Remove IM", 24);
                            confirmScreen.wrapText("Removing " + getImTypeName() + " IM will remove all " + getImTypeName()
                                    + " contacts as well as your login details for that messenger.");
                            setState(22);
                            repaint();
                        }
                        else if (activeMenuItemLabel.compareTo("Blocked Users") == 0)
                        {
                            showInfo("Blocked Users", getState(), "Retrieving...");
                            connection.requestBlockList();
                        }
                        else if (activeMenuItemLabel.compareTo("Camera Settings") == 0
                                || activeMenuItemLabel.compareTo("Camera Retest") == 0)
                        {
                            // reset camera calibration
                            if (activeMenuItemLabel.compareTo("Camera Retest") == 0)
                            {
                                saveSetting(9, 0);
                            }
                            cameraTestStep = 1;
                            // Without a stored calibration (setting 9 is 0), the worker thread
                            // runs the eight-resolution test behind a progress panel (state 40);
                            // otherwise the stored results are shown.
                            if (loadSetting(9) == 0)
                            {
                                // the worker thread tests each resolution
                                cameraTestRunning = true;
                                activeMenu = new ListPanel(this, 40, "Camera Settings", 3);
                                activeMenu.wrapText("Please wait.. " + cameraTestStep * 10 + "%");
                                setState(40);
                                synchronized (this)
                                {
                                    try
                                    {
                                        notify();
                                    }
                                    catch (Exception e)
                                    {
                                        // ignore
                                    }
                                }
                            }
                            else
                            {
                                showCameraSettings();
                                repaint();
                            }
                        }
                    }
                    else
                    {
                        // Add Group and Rename Group both take a name through a TextBox: action 0
                        // adds a group, action 10 renames selectedGroup.
                        if (activeMenuItemLabel.compareTo("Add Group") == 0)
                        {
                            pendingAction = 0;
                        }
                        else if (activeMenuItemLabel.compareTo("Rename Group") == 0)
                        {
                            pendingAction = 10;
                            selectedGroup = contactList.itemAt(contactList.getSelectedIndex());
                        }
                        setState(0);
                        openTextInput(activeMenuItemLabel.equals("Add Group") ? "Group Name" : "New Group Name", "", 320,
                                TextField.ANY, pendingAction);
                    }
                }
            }
            else
            {
                // select the focused link on the web page
                browserPage.chooseOption();
                dropDownOpen = false;
                repaint();
            }
        }
        else if (command == writeCmd)
        {
            // Write opens a fresh message box with pendingAction 7. Rooms and group chats also get
            // Insert Username.
            pendingAction = 7;
            setState(0);
            inputBox = new TextBox("", "", 320, TextField.ANY);
            inputBox.addCommand(sendCmd);
            inputBox.addCommand(backCmd);
            inputBox.addCommand(insertEmoticonCmd);
            if (chatTabs.getItem(chatTabs.getSelectedIndex()).getDestinationType() == 2
                    || chatTabs.getItem(chatTabs.getSelectedIndex()).getDestinationType() == 3)
            {
                inputBox.addCommand(insertUsernameCmd);
            }
            inputBox.setCommandListener(this);
            inputBox.setTitle("Write Message:");
            display.setCurrent(inputBox);
            activeCommand = sendCmd;
        }
        else if (command != continueCmd && command != sendCmd)
        {
            if (command == finishCmd)
            {
                // group chosen
                if (currentScreenId == 3)
                {
                    // The picker's selected kind is the group id; the screen id tells which flow
                    // opened the picker.
                    if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Mobile Number"))
                    {
                        // Passes the last TextBox text and draftText, both collected before the
                        // picker opened.
                        showInfo("Add Contact", 8, "Processing...");
                        connection.addContact(inputBox.getString(), draftText, null, null, null, null, null,
                                groupPicker.getItemKind(groupPicker.getSelected()), false);
                    }
                }
                else if (currentScreenId == 10)
                {
                    showInfo("Move to Group", 8, "Processing...");
                    connection.moveContact(selectedContact.contactId, groupPicker.getItemKind(groupPicker.getSelected()));
                }
                else if (currentScreenId == 4)
                {
                    showInfo("Add Contact", 0, "Processing...");
                    connection.addContact(null, null, draftText, null, null, null, null,
                            groupPicker.getItemKind(groupPicker.getSelected()), pendingFlagA);
                }
                else if (currentScreenId == 8)
                {
                    String[] request = (String[]) contactRequests.firstElement();
                    showInfo("Accept Contact", 0, "Processing...");
                    connection.acceptContactRequest(request[0], pendingFlagA, shareMobileOnAccept,
                            groupPicker.getItemKind(groupPicker.getSelected()));
                }
            }
            else if (command == editCmd)
            {
                // pendingAction 50 is the generic field edit; some screens replace it below.
                pendingAction = 50;
                switch (currentScreenId)
                {
                case 4:
                case 9:
                case 15:
                case 22:
                case 30:
                    // Items of type 0 and 1 are edited in a TextBox, type 6 toggles its check
                    // mark, and other types do nothing.
                    if (mainScreen.getItemType(mainScreen.getSelectedIndex()) != 0
                            && mainScreen.getItemType(mainScreen.getSelectedIndex()) != 1)
                    {
                        // toggle checkbox
                        if (mainScreen.getItemType(mainScreen.getSelectedIndex()) == 6)
                        {
                            mainScreen.setChecked(mainScreen.getSelectedIndex(), !mainScreen.isChecked(mainScreen.getSelectedIndex()));
                            repaint();
                        }
                        break;
                    }
                    // The detail, login and setup forms use actions 11, 9 and 25. Password fields
                    // use the masked constraint, except on registration (screen 30).
                    if (currentScreenId == 9)
                    {
                        pendingAction = 11;
                    }
                    else if (currentScreenId == 15)
                    {
                        pendingAction = 9;
                    }
                    else if (currentScreenId == 22)
                    {
                        pendingAction = 25;
                    }
                    openTextInput(mainScreen.getItemLabel(mainScreen.getSelectedIndex()),
                            mainScreen.getItemValue(mainScreen.getSelectedIndex()) != null
                                    ? mainScreen.getItemValue(mainScreen.getSelectedIndex()) : "",
                            320,
                            mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Mobile Number") ? TextField.PHONENUMBER
                                    : mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Password")
                                            && currentScreenId != 30 ? TextField.PASSWORD : TextField.ANY,
                            pendingAction);
                    break;

                case 8:
                    alertScreen.setChecked(alertScreen.getSelectedIndex(), !alertScreen.isChecked(alertScreen.getSelectedIndex()));
                    repaint();
                    break;

                default:
                {
                    // Other forms default to action 27, with constraints chosen per screen: phone
                    // numbers on the call, resend code and forgot screens, and numeric input for
                    // Port on the manual server form.
                    pendingAction = 27;
                    int constraints = TextField.ANY;
                    if (currentScreenId == 23)
                    {
                        if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Mobile Number"))
                        {
                            constraints = TextField.PHONENUMBER;
                        }
                    }
                    else if (currentScreenId == 17)
                    {
                        pendingAction = 6;
                        constraints = TextField.PHONENUMBER;
                    }
                    else if (currentScreenId == 40)
                    {
                        pendingAction = 15;
                        constraints = TextField.PHONENUMBER;
                    }
                    else if (currentScreenId == 14)
                    {
                        pendingAction = 24;
                        constraints = TextField.PHONENUMBER;
                    }
                    else if (currentScreenId == 13 && mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Port"))
                    {
                        constraints = TextField.NUMERIC;
                    }
                    openTextInput(mainScreen.getItemLabel(mainScreen.getSelectedIndex()),
                            mainScreen.getItemValue(mainScreen.getSelectedIndex()) != null
                                    ? mainScreen.getItemValue(mainScreen.getSelectedIndex()) : "",
                            320, constraints, pendingAction);
                    break;
                }
                }
            }
            else if (command == exitCmd)
            {
                // Logged-in screens log out through the server; the login, connection type and
                // startup screens quit directly.
                if (currentScreenId != 15 && currentScreenId != 42 && currentScreenId != 49)
                {
                    showInfo("Logout", 0, "Logging Out...");
                    connection.sendEmptyRequest((short) 300);
                }
                else
                {
                    clientState.quit();
                }
            }
        }
        else if (screenState > 0)
        {
            // continue on a dialog
            switch (pendingAction)
            {
            // Actions 12 and 16 just close the dialog; 12 also shows the login form.
            case 12:
            case 16:
                setState(0);
                if (pendingAction == 12)
                {
                    currentScreenId = 15;
                }
                break;

            case 14:
                announcement = null;
                setState(0);
                pendingAction = 0;
                connectStep(3);
                break;

            case 15:
                // An empty box sends nothing, and the method returns without repainting.
                if (hasText())
                {
                    trimTrailingNull();
                    showInfo("Resend Code", 0, "Requesting Authentication Code...");
                    connection.sendStringRequest((short) 205, inputBox.getString());
                }
                return;

            case 18:
                // Action 18 resumes the login sequence at step 1, unless the dialog was reached
                // from a menu (pendingFlagA).
                if (!pendingFlagA)
                {
                    connectStep(1);
                    break;
                }
                pendingFlagA = false;
                currentScreenId = 10;
                setState(0);
                break;

            case 19:
                setState(3);
                break;

            case 20:
                connectStep(1);
                break;

            case 21:
                showInfo("Delete Contact", 0, "Processing...");
                // Deletes use the entry captured when the confirmation opened, not the current
                // list selection.
                connection.sendRemoveRequest((short) 406, selectedContact.contactId);
                return;

            case 22:
                showInfo("Delete Group", 0, "Processing...");
                connection.sendRemoveRequest((short) 409, selectedGroup.groupId);
                return;

            case 23:
                currentScreenId = 41;
                setState(0);
                break;

            case 29:
                showInfo("Make Call", 0, "Request Call Back...");
                // The call-back confirmation passes draftText and destinationNumber.
                connection.requestCall(draftText, destinationNumber, 0);
                break;

            case 30:
                // clear the login details of the IM
                connectState = 3;
                // Removing an IM sends its username and password entries as blanks through
                // imDetails, which is created if it was never fetched.
                if (imDetails == null)
                {
                    imDetails = new PagePacket((short) 906);
                }
                if (imType == 85)
                {
                    showInfo("Remove IM", getState(), "Remove MSN...");
                    imDetails.addEntry(new Variant((short) 15, ""));
                    imDetails.addEntry(new Variant((short) 16, ""));
                }
                else if (imType == 86)
                {
                    showInfo("Remove IM", getState(), "Remove YAHOO...");
                    imDetails.addEntry(new Variant((short) 18, ""));
                    imDetails.addEntry(new Variant((short) 19, ""));
                }
                else if (imType == 88)
                {
                    showInfo("Remove IM", getState(), "Remove AIM...");
                    imDetails.addEntry(new Variant((short) 21, ""));
                    imDetails.addEntry(new Variant((short) 22, ""));
                }
                else if (imType == 87)
                {
                    showInfo("Remove IM", getState(), "Remove GTalk...");
                    imDetails.addEntry(new Variant((short) 24, ""));
                    imDetails.addEntry(new Variant((short) 25, ""));
                }
                connection.sendImSettings();
                break;

            case 35:
                showInfo("Block User", 29, "Processing...");
                connection.setBlocked(chatTabs.getItem(chatTabs.getSelectedIndex()).getUsername(), true);
                break;

            case 38:
                if (hasText())
                {
                    // A manual private chat lowercases the typed name and opens a one-to-one chat
                    // with it.
                    privateChatContact = new ContactItem(inputBox.getString().toLowerCase(), 1, 1, 0);
                    privateChatContact.setField(57, inputBox.getString().toLowerCase());
                    chatTabs.openChatWith(privateChatContact, 1, 1);
                    display.setCurrent(this);
                }
                break;

            case 43:
                setState(noticeScreen.getReturnState());
                break;

            case 46:
                setState(0);
                // Action 46 closes the overlay and replays Continue, which then runs with
                // screenState 0.
                commandAction(continueCmd, this);
                break;

            default:
                break;
            }
            repaint();
        }
        else if (display.getCurrent() == inputBox)
        {
            // text entered
            switch (pendingAction)
            {
            case 0:
            case 8:
            case 10:
                // Group add, rename and mail need text; with empty text the TextBox stays in
                // front.
                if (hasText())
                {
                    if (pendingAction == 0)
                    {
                        showInfo("Add Group", 0, "Processing...");
                        connection.addGroup(inputBox.getString());
                    }
                    else if (pendingAction == 10)
                    {
                        showInfo("Update", 0, "Processing...");
                        connection.renameGroup(inputBox.getString(), selectedGroup.groupId);
                    }
                    else if (pendingAction == 8)
                    {
                        showInfo("Send Mail", 0, "Processing...");
                        connection.sendMessage((short) 9, selectedContact.username, selectedContact.contactId,
                                inputBox.getString(), null, (short) 1);
                    }
                }
                return;

            case 1:
                // Keeps the SMS body, then asks for the number, prefilled from selectedContact
                // when it has one.
                draftText = inputBox.getString();
                openTextInput("Mobile Number",
                        selectedContact != null && selectedContact.mobileNumber != null ? selectedContact.mobileNumber : "",
                        320, TextField.PHONENUMBER, 2);
                return;

            case 2:
                if (hasText())
                {
                    // Sends the SMS to the entered number, with the saved body.
                    trimTrailingNull();
                    showInfo("SMS", 0, "Sending SMS...");
                    connection.sendMessage((short) 2, inputBox.getString(), -1, draftText, null, (short) 1);
                }
                return;

            case 4:
                if (hasText())
                {
                    trimTrailingNull();
                    // Keeps the entered number and asks for the display name (action 5).
                    draftText = inputBox.getString();
                    openTextInput("Display Name", "", 320, TextField.ANY, 5);
                }
                return;

            case 5:
                // With more than one group the picker decides through finishCmd; otherwise the
                // only group's id is used.
                if (buildGroupPicker("Add to Group", getState()) > 1)
                {
                    setState(8);
                    break;
                }
                showInfo("Add Contact", 0, "Processing...");
                connection.addContact(inputBox.getString(), draftText, null, null, null, null, null,
                        groupPicker.getItemKind(0), false);
                return;

            case 6:
            case 9:
            case 11:
            case 15:
            case 24:
            case 25:
            case 27:
                // Text goes into the selected form field. A box titled Username is lowercased as
                // typed. Other boxes first lose a trailing '\0' from phone input.
                if (inputBox.getTitle().equals("Username"))
                {
                    mainScreen.setItemValue(mainScreen.getSelectedIndex(), inputBox.getString().toLowerCase());
                    break;
                }
                trimTrailingNull();
                mainScreen.setItemValue(mainScreen.getSelectedIndex(), inputBox.getString());
                break;

            case 7:
            {
                // send chat message
                String message = inputBox.getString().trim();
                // Messages starting with '/' are sent but not echoed into the tab. Blank messages
                // keep the TextBox in front.
                if (message.length() > 0)
                {
                    synchronized (chatTabs)
                    {
                        selectedTab = chatTabs.getItem(chatTabs.getSelectedIndex());
                        // The target is chosen in order: a titled tab (room or group chat), then a
                        // known contact id, then a bare username.
                        if (!message.startsWith("/"))
                        {
                            selectedTab.wrapText(0, ServerLink.credentials[0], message,
                                    emoticonPicker.matchKeywords(message), (short) 1);
                        }
                        if (selectedTab.getTitle() != null)
                        {
                            connection.sendRoomMessage((short) selectedTab.getType(), selectedTab.getTitle(),
                                    message, selectedTab.getDestinationType(), null, (short) 1);
                        }
                        else if (selectedTab.getContactId() != -1)
                        {
                            connection.sendMessage((short) selectedTab.getType(), selectedTab.getChatAddress(),
                                    selectedTab.getContactId(), message, null, (short) 1);
                        }
                        else if (selectedTab.getUsername() != null)
                        {
                            connection.sendMessage((short) selectedTab.getType(), selectedTab.getUsername(), -1,
                                    message, null, (short) 1);
                        }
                    }
                    currentScreenId = 6;
                    break;
                }
                return;
            }

            // The activation code is sent only when text was entered.
            case 13:
                if (hasText())
                {
                    showInfo("Authenticate Account", 0, "Processing...");
                    connection.sendStringRequest((short) 204, inputBox.getString());
                }
                break;

            case 31:
                // The form row's label decides which addContact argument carries the trimmed IM
                // id.
                if (hasText())
                {
                    showInfo("Add Contact", 0, "Processing...");
                    if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("MSN"))
                    {
                        connection.addContact(null, null, null, null, inputBox.getString().trim(), null, null, -1, false);
                    }
                    else if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Yahoo!"))
                    {
                        connection.addContact(null, null, null, null, null, inputBox.getString().trim(), null, -1, false);
                    }
                    else if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Google Talk"))
                    {
                        connection.addContact(null, null, null, null, null, null, inputBox.getString().trim(), -1, false);
                    }
                    else if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("AIM"))
                    {
                        connection.addContact(null, null, null, inputBox.getString().trim(), null, null, null, -1, false);
                    }
                }
                return;

            case 47:
                // Page form fields receive the text through browserPage.
                browserPage.setItemText(inputBox.getString());
                break;

            case 50:
                // Generic edits store the text as typed, except the two username labels, which are
                // lowercased.
                if (!mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Talkspot Username")
                        && !mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Recipient username"))
                {
                    mainScreen.setItemValue(mainScreen.getSelectedIndex(), inputBox.getString());
                    break;
                }
                mainScreen.setItemValue(mainScreen.getSelectedIndex(), inputBox.getString().toLowerCase());
                break;

            default:
                break;
            }
            display.setCurrent(this);
            repaint();
        }
        else
        {
            // continue on a screen
            switch (currentScreenId)
            {
            case 3:
            case 4:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
            case 17:
            case 22:
            case 23:
            case 30:
            case 34:
            case 40:
            case 41:
                // A fresh error panel (return state 0) is prepared first, so the validation below
                // can fill in its text.
                errorScreen = new ListPanel(this, 21, "Error", 0);
                // Help rows request help texts by number for the call, registration, create room
                // and search screens.
                if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).compareTo("Help?") == 0)
                {
                    if (currentScreenId == 17)
                    {
                        showInfo("Make Call", 0, "Retrieving help...");
                        connection.requestHelp(4);
                    }
                    else if (currentScreenId == 30)
                    {
                        showInfo("Registration", 0, "Retrieving help...");
                        connection.requestHelp(5);
                    }
                    else if (currentScreenId == 11)
                    {
                        showInfo("Create Room", 0, "Retrieving help...");
                        connection.requestHelp(2);
                    }
                    else if (currentScreenId == 34)
                    {
                        showInfo("Search Room", 0, "Retrieving help...");
                        connection.requestHelp(1);
                    }
                }
                else if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("nar-isat"))
                {
                    currentScreenId = 4;
                }
                else
                {
                    // Rows that start a sub-flow return straight away; only the final submit item
                    // reaches validation.
                    if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Mobile Number")
                            && mainScreen.getItemType(mainScreen.getSelectedIndex()) == 5)
                    {
                        openTextInput("Mobile Number", "", 320, TextField.PHONENUMBER, 4);
                        return;
                    }
                    if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("MSN"))
                    {
                        openTextInput("MSN Username", "", 320, TextField.ANY, 31);
                        return;
                    }
                    if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("AIM"))
                    {
                        openTextInput("AIM Username", "", 320, TextField.ANY, 31);
                        return;
                    }
                    if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Google Talk"))
                    {
                        openTextInput("Gtalk Username", "", 320, TextField.ANY, 31);
                        return;
                    }
                    if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Yahoo!") && currentScreenId == 3)
                    {
                        openTextInput("Yahoo! ID", "", 320, TextField.ANY, 31);
                        return;
                    }
                    if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Connection Type"))
                    {
                        connectionTypeChosen = true;
                        currentScreenId = 42;
                        repaint();
                        return;
                    }
                    if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Enter Code"))
                    {
                        openTextInput("Enter Code", "", 320, TextField.NUMERIC, 13);
                        return;
                    }
                    if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Resend Code"))
                    {
                        currentScreenId = 40;
                    }
                    else if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Remind me later"))
                    {
                        if (!pendingFlagA)
                        {
                            connectStep(2);
                        }
                        else
                        {
                            pendingFlagA = false;
                            currentScreenId = 10;
                        }
                    }
                    else if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Forgot Details"))
                    {
                        currentScreenId = 14;
                    }
                    else if (!mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Register"))
                    {
                        // collect and validate the form fields
                        formValid = true;
                        shareMobile = false;
                        usernameValue = null;
                        passwordValue = null;
                        mobileValue = null;
                        destinationValue = null;
                        originValue = null;
                        roomNameValue = null;
                        mig33Value = null;
                        displayNameValue = null;
                        msnValue = null;
                        aimValue = null;
                        yahooValue = null;
                        gtalkValue = null;
                        serverValue = null;
                        portValue = null;
                        fieldName = null;
                        fieldValue = null;
                        fieldFilled = false;
                        // Scans every item in order and stops at the first missing required value,
                        // leaving its message in errorScreen. Username, names, Password, call
                        // numbers, room names, Server and Port are required. The service username
                        // and Mobile Number are optional only on the details screen (9). The IM
                        // ids are always optional.
                        for (int i = 0; i < mainScreen.getItemCount(); i++)
                        {
                            fieldName = mainScreen.getItemLabel(i);
                            fieldValue = mainScreen.getItemValue(i);
                            fieldFilled = fieldValue != null && fieldValue.length() > 0;
                            if (mainScreen.getItemType(i) == 0)
                            {
                                if (!fieldName.equals("Username") && !fieldName.equals("Recipient username"))
                                {
                                    if (!fieldName.equals("Display Name") && !fieldName.equals("Your name"))
                                    {
                                        if (fieldName.equals("Talkspot Username"))
                                        {
                                            if (fieldFilled)
                                            {
                                                mig33Value = fieldValue;
                                            }
                                            else if (currentScreenId != 9)
                                            {
                                                formValid = false;
                                                errorScreen.setText(fieldName + " is required.");
                                                break;
                                            }
                                        }
                                        else if (fieldName.equals("MSN Username"))
                                        {
                                            if (fieldFilled)
                                            {
                                                msnValue = fieldValue;
                                            }
                                        }
                                        else if (fieldName.equals("AIM Username"))
                                        {
                                            if (fieldFilled)
                                            {
                                                aimValue = fieldValue;
                                            }
                                        }
                                        else if (fieldName.equals("Gtalk Username"))
                                        {
                                            if (fieldFilled)
                                            {
                                                gtalkValue = fieldValue;
                                            }
                                        }
                                        else if (fieldName.equals("Yahoo! ID"))
                                        {
                                            if (fieldFilled)
                                            {
                                                yahooValue = fieldValue;
                                            }
                                        }
                                        else if (fieldName.equals("Password"))
                                        {
                                            if (!fieldFilled)
                                            {
                                                formValid = false;
                                                errorScreen.setText(fieldName + " is required.");
                                                break;
                                            }
                                            passwordValue = fieldValue;
                                        }
                                        else if (fieldName.equals("Mobile Number"))
                                        {
                                            if (fieldFilled)
                                            {
                                                mobileValue = fieldValue;
                                            }
                                            else if (currentScreenId != 9)
                                            {
                                                formValid = false;
                                                errorScreen.setText(fieldName + " is required.");
                                                break;
                                            }
                                        }
                                        else if (fieldName.equals("Destination Number"))
                                        {
                                            if (!fieldFilled)
                                            {
                                                formValid = false;
                                                errorScreen.setText(fieldName + " is required.");
                                                break;
                                            }
                                            destinationValue = fieldValue;
                                        }
                                        else if (fieldName.equals("Origin Number"))
                                        {
                                            if (!fieldFilled)
                                            {
                                                formValid = false;
                                                errorScreen.setText(fieldName + " is required.");
                                                break;
                                            }
                                            originValue = fieldValue;
                                        }
                                        else if (!fieldName.equals("Room Name") && !fieldName.equals("New room name"))
                                        {
                                            if (fieldName.equals("Server"))
                                            {
                                                if (!fieldFilled)
                                                {
                                                    formValid = false;
                                                    errorScreen.setText(fieldName + " is required.");
                                                    break;
                                                }
                                                serverValue = fieldValue;
                                            }
                                            else if (fieldName.equals("Port"))
                                            {
                                                if (!fieldFilled)
                                                {
                                                    formValid = false;
                                                    errorScreen.setText(fieldName + " is required.");
                                                    break;
                                                }
                                                portValue = fieldValue;
                                            }
                                        }
                                        else
                                        {
                                            if (!fieldFilled)
                                            {
                                                formValid = false;
                                                errorScreen.setText(fieldName + " is required.");
                                                break;
                                            }
                                            roomNameValue = fieldValue;
                                        }
                                    }
                                    else
                                    {
                                        if (!fieldFilled)
                                        {
                                            formValid = false;
                                            errorScreen.setText(fieldName + " is required.");
                                            break;
                                        }
                                        displayNameValue = fieldValue;
                                    }
                                }
                                else
                                {
                                    if (!fieldFilled)
                                    {
                                        formValid = false;
                                        errorScreen.setText(fieldName + " is required.");
                                        break;
                                    }
                                    // On the login form the Username field also fills the value
                                    // later passed to sendLoginInfo.
                                    usernameValue = mainScreen.getItemValue(i);
                                    if (currentScreenId == 15)
                                    {
                                        mig33Value = fieldValue;
                                    }
                                }
                            }
                            else if (mainScreen.getItemType(i) == 1)
                            {
                                // password field
                                if (fieldName.equals("Password"))
                                {
                                    if (!fieldFilled)
                                    {
                                        formValid = false;
                                        errorScreen.setText(fieldName + " is required.");
                                        break;
                                    }
                                    passwordValue = fieldValue;
                                    if (currentScreenId == 15)
                                    {
                                        passwordValue = fieldValue.toString();
                                    }
                                }
                            }
                            else if (mainScreen.getItemType(i) == 6)
                            {
                                // checkbox
                                if (mainScreen.getItemValue(i).equals("TC"))
                                {
                                    // Checkboxes are identified by value. TC must be checked, and
                                    // Share Mobile is remembered. Save Password and Sign in as
                                    // Invisible are saved. Any other checkbox is saved under the
                                    // setting matching its label, with unknown labels going to
                                    // setting 6.
                                    if (!mainScreen.isChecked(i))
                                    {
                                        formValid = false;
                                        errorScreen.setText("You must agree to the terms and conditions.");
                                        break;
                                    }
                                }
                                else if (mainScreen.getItemValue(i).equals("Share Mobile"))
                                {
                                    shareMobile = mainScreen.isChecked(i);
                                }
                                else if (mainScreen.getItemValue(i).equals("Save Password"))
                                {
                                    saveSetting(1, mainScreen.isChecked(i) ? 1 : 0);
                                    settingsMenu.replaceItem(0, -1, "Save Password", (byte) 1, loadSetting(1) == 1 ? "ON" : "OFF", -1, null);
                                }
                                else if (mainScreen.getItemValue(i).equals("Sign in as Invisible"))
                                {
                                    saveSetting(13, mainScreen.isChecked(i) ? 1 : 0);
                                }
                                else
                                {
                                    int setting;
                                    if (mainScreen.getItemLabel(i).equals("MSN"))
                                    {
                                        setting = 4;
                                    }
                                    else if (mainScreen.getItemLabel(i).equals("Yahoo!"))
                                    {
                                        setting = 5;
                                    }
                                    else if (mainScreen.getItemLabel(i).equals("AIM"))
                                    {
                                        setting = 7;
                                    }
                                    else if (mainScreen.getItemLabel(i).equals("Google Talk"))
                                    {
                                        setting = 3;
                                    }
                                    else
                                    {
                                        setting = 6;
                                    }
                                    saveSetting(setting, mainScreen.isChecked(i) ? 1 : 0);
                                    if (mainScreen.getItemLabel(i).equals("Show offline contacts"))
                                    {
                                        showOfflineContacts = mainScreen.isChecked(i);
                                    }
                                }
                            }
                        }
                        if (formValid)
                        {
                            switch (currentScreenId)
                            {
                            case 4:
                                // draftText and pendingFlagA carry the username and the share flag
                                // to finishCmd when a group has to be picked.
                                draftText = mig33Value;
                                pendingFlagA = shareMobile;
                                if (buildGroupPicker("Add to Group", getState()) > 1)
                                {
                                    setState(8);
                                    repaint();
                                    break;
                                }
                                showInfo("Add Contact", 0, "Processing...");
                                connection.addContact(null, null, mig33Value, null, null, null, null,
                                        groupPicker.getItemKind(0), shareMobile);
                                break;

                            case 9:
                                showInfo("Update Details", 0, "Processing...");
                                connection.updateContact(displayNameValue, mobileValue, mig33Value, msnValue, yahooValue,
                                        aimValue, gtalkValue, selectedContact.contactId, selectedContact.groupId);
                                break;

                            case 11:
                                showInfo("Create Room", 0, "Processing...");
                                connection.sendStringRequest((short) 705, roomNameValue);
                                break;

                            case 13:
                                // manual server settings
                                ClientState.connectionType = ClientState.TCP;
                                // Manual server: switches to TCP with the entered gateway host and
                                // port, then sends a test request.
                                ConnectionThread.gatewayHost = serverValue;
                                ConnectionThread.gatewayPort = portValue;
                                showInfo("Ping", 0, "Testing Connection...");
                                connection.sendEmptyRequest((short) 2);
                                break;

                            case 14:
                                showInfo("Forgot Details", 0, "Requesting Info...");
                                connection.requestForgotDetails(mobileValue);
                                break;

                            case 15:
                                showInfo("Login", 0, "Connecting...");
                                connection.sendLoginInfo(mig33Value, passwordValue);
                                break;

                            case 17:
                                showInfo("Make Call", 0, "Retrieving Info...");
                                connection.requestCall(originValue, destinationValue, 1);
                                break;

                            case 22:
                                // Setup adds the username, password and a zero byte entry for the
                                // chosen IM to imDetails, then sends the packet.
                                if (imDetails == null)
                                {
                                    imDetails = new PagePacket((short) 906);
                                }
                                if (imType == 85)
                                {
                                    showInfo("MSN Setup", getState(), "Processing...");
                                    imDetails.addEntry(new Variant((short) 15, usernameValue));
                                    imDetails.addEntry(new Variant((short) 16, passwordValue));
                                    imDetails.addEntry(new Variant((short) 17, (byte) 0));
                                }
                                else if (imType == 86)
                                {
                                    showInfo("Yahoo! Setup", getState(), "Processing...");
                                    imDetails.addEntry(new Variant((short) 18, usernameValue));
                                    imDetails.addEntry(new Variant((short) 19, passwordValue));
                                    imDetails.addEntry(new Variant((short) 20, (byte) 0));
                                }
                                else if (imType == 87)
                                {
                                    showInfo("Gtalk Setup", getState(), "Processing...");
                                    imDetails.addEntry(new Variant((short) 24, usernameValue));
                                    imDetails.addEntry(new Variant((short) 25, passwordValue));
                                    imDetails.addEntry(new Variant((short) 26, (byte) 0));
                                }
                                else if (imType == 88)
                                {
                                    showInfo("AIM Setup", getState(), "Processing...");
                                    imDetails.addEntry(new Variant((short) 21, usernameValue));
                                    imDetails.addEntry(new Variant((short) 22, passwordValue));
                                    imDetails.addEntry(new Variant((short) 23, (byte) 0));
                                }
                                connection.sendImSettings();
                                break;

                            case 23:
                                showInfo("Invite Friend", 0, "Processing...");
                                connection.inviteFriend(mobileValue, displayNameValue);
                                break;

                            case 30:
                                showInfo("Registration", 0, "Registering User...");
                                connection.register(usernameValue, passwordValue, mobileValue);
                                break;

                            case 34:
                                // Search results replace the listing, and searchQuery is kept for
                                // paging.
                                activeMenu = null;
                                searchQuery = roomNameValue;
                                showInfo("Search Room", 0, "Retrieving Info...");
                                connection.sendRoomQuery(roomNameValue, -1, null);
                                break;

                            case 40:
                                showInfo("Resend Code", 0, "Processing...");
                                connection.sendStringRequest((short) 205, mobileValue);
                                break;

                            default:
                                break;
                            }
                        }
                        else
                        {
                            // Validation failed: the error panel shows the first missing field and
                            // Back returns to the form.
                            setState(21);
                        }
                    }
                    else
                    {
                        currentScreenId = 30;
                    }
                }
                repaint();
                break;

            case 8:
                // contact request
                if (alertScreen.getItemLabel(alertScreen.getSelectedIndex()).equals("Allow"))
                {
                    // Allow starts with both choices on and clears them from unchecked boxes. It
                    // then shows the group picker, or accepts into the only group. The first
                    // queued request is the one answered.
                    pendingFlagA = true;
                    shareMobileOnAccept = true;
                    for (int i = 0; i < alertScreen.getItemCount(); i++)
                    {
                        if (alertScreen.getItemType(i) == 6)
                        {
                            if (alertScreen.getItemValue(i).equals("Add to Contact List"))
                            {
                                if (!alertScreen.isChecked(i))
                                {
                                    pendingFlagA = false;
                                }
                            }
                            else if (alertScreen.getItemValue(i).equals("Share Mobile") && !alertScreen.isChecked(i))
                            {
                                shareMobileOnAccept = false;
                            }
                        }
                    }
                    if (buildGroupPicker("Add to Group", getState()) > 1)
                    {
                        setState(8);
                        display.setCurrent(this);
                        repaint();
                        break;
                    }
                    showInfo("Accept Contact", 0, "Processing...");
                    synchronized (contactRequests)
                    {
                        acceptedRequest = (String[]) contactRequests.firstElement();
                        connection.acceptContactRequest(acceptedRequest[0], pendingFlagA, shareMobileOnAccept, groupPicker.getItemKind(0));
                        break;
                    }
                }
                if (alertScreen.getItemLabel(alertScreen.getSelectedIndex()).equals("Reject"))
                {
                    showInfo("Contact Request", 0, "Processing...");
                    synchronized (contactRequests)
                    {
                        String[] request = (String[]) contactRequests.firstElement();
                        connection.sendStringRequest((short) 414, request[0]);
                        break;
                    }
                }
                if (alertScreen.getItemLabel(alertScreen.getSelectedIndex()).equals("View User"))
                {
                    synchronized (contactRequests)
                    {
                        openPage(((String[]) contactRequests.firstElement())[1], null, 48);
                    }
                    repaint();
                }
                break;

            case 42:
                // connection type
                if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Manual"))
                {
                    currentScreenId = 13;
                    repaint();
                    return;
                }
                // Only an HTTP choice is saved as setting 10; TCP is set without saving.
                if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("HTTP"))
                {
                    ClientState.connectionType = ClientState.HTTP;
                    saveSetting(10, ClientState.connectionType);
                }
                else
                {
                    ClientState.connectionType = ClientState.TCP;
                }
                showInfo("Connection", 0, "Connecting...");
                connection.sendEmptyRequest((short) 2);
                break;

            case 43:
                if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Login"))
                {
                    currentScreenId = 15;
                }
                else if (mainScreen.getItemLabel(mainScreen.getSelectedIndex()).equals("Registration"))
                {
                    currentScreenId = 30;
                }
                repaint();
                break;

            case 44:
            case 46:
            case 48:
                // web page link
                selectedLink = browserPage.activateSelected();
                if (selectedLink != null)
                {
                    // Element 0 of the link picks the action. 2 sends the target as a photo
                    // message to the selected chat, 4 hands it to the platform and quits, 0 and 1
                    // load it as a page with element 2 as post data, and any other code offers a
                    // photo upload.
                    if (selectedLink[0].equals("2"))
                    {
                        // send a photo link to the conversation
                        synchronized (chatTabs)
                        {
                            selectedTab = chatTabs.getItem(chatTabs.getSelectedIndex());
                            selectedTab.wrapText(0, ServerLink.credentials[0], "Sending Photo in progress...", null, (short) 1);
                            if (selectedTab.getContactId() != -1)
                            {
                                connection.sendMessage((short) selectedTab.getType(), selectedTab.getChatAddress(),
                                        selectedTab.getContactId(), selectedLink[1], null, (short) 5);
                            }
                            else if (selectedTab.getTitle() != null)
                            {
                                connection.sendRoomMessage((short) selectedTab.getType(), selectedTab.getTitle(),
                                        selectedLink[1], selectedTab.getDestinationType(), null, (short) 5);
                            }
                        }
                        currentScreenId = 6;
                    }
                    else if (!selectedLink[0].equals("0") && !selectedLink[0].equals("1"))
                    {
                        if (selectedLink[0].equals("4"))
                        {
                            // open in the phone's browser
                            try
                            {
                                // quit follows the platform request only when platformRequest did
                                // not throw.
                                clientState.platformRequest(selectedLink[1]);
                                clientState.quit();
                            }
                            catch (Exception ex)
                            {
                                showNotice("Unable to invoke native browser: " + ex.getMessage(), pendingAction, "Error",
                                        0, currentScreenId, 21);
                            }
                        }
                        else
                        {
                            activeMenu = new ListPanel(this, 28, "Upload Photos", getState());
                            pendingAction = 26;
                            activeMenu.addItem(-1, "From Camera", Utils.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
                            activeMenu.addItem(-1, "From Storage", Utils.supportsFileConnection() ? (byte) 1 : (byte) 2, null, -1);
                            setState(28);
                        }
                    }
                    else
                    {
                        openPage(selectedLink[1], selectedLink[2], 48);
                    }
                }
                repaint();
                break;

            case 45:
            case 47:
                // photo taken or chosen
                if (currentScreenId == 47 && storagePicker.mode == 0)
                {
                    // In picker mode 0, Continue only confirms the chosen file.
                    storagePicker.confirm();
                    break;
                }
                // pendingAction -1 sends the photo into the selected chat. 26 uploads it for the
                // open page using the page's selected link code, where code 3 is sent as 1.
                if (pendingAction == -1)
                {
                    synchronized (chatTabs)
                    {
                        selectedTab = chatTabs.getItem(chatTabs.getSelectedIndex());
                        selectedTab.wrapText(0, ServerLink.credentials[0], "Sending Photo in progress...", null, (short) 1);
                        if (selectedTab.getContactId() != -1)
                        {
                            connection.sendMessage((short) selectedTab.getType(), selectedTab.getChatAddress(),
                                    selectedTab.getContactId(), "Sending Photo in progress...",
                                    currentScreenId == 45 ? cameraCapture.snapshotBytes : storagePicker.fileBytes, (short) 2);
                        }
                        else if (selectedTab.getTitle() != null)
                        {
                            connection.sendRoomMessage((short) selectedTab.getType(), selectedTab.getTitle(), null,
                                    selectedTab.getDestinationType(),
                                    currentScreenId == 45 ? cameraCapture.snapshotBytes : storagePicker.fileBytes, (short) 2);
                        }
                    }
                    currentScreenId = 6;
                }
                else if (pendingAction == 26)
                {
                    short uploadMode = 1;
                    if (browserPage != null)
                    {
                        String[] link = browserPage.activateSelected();
                        if (link == null)
                        {
                            return;
                        }
                        uploadMode = Short.parseShort(link[0]);
                        if (uploadMode == 3)
                        {
                            uploadMode = 1;
                        }
                    }
                    showInfo("Upload Photos", 0, "Processing...");
                    connection.uploadPhoto((short) 1, currentScreenId == 45 ? cameraCapture.snapshotBytes : storagePicker.fileBytes,
                            uploadMode);
                    currentScreenId = 48;
                    pendingAction = -1;
                }
                repaint();
                break;

            case 49:
                // Continue on the startup screen moves on to the connection type form.
                mainScreen = new FormScreen("nar-isat", 42, null);
                currentScreenId = 42;
                repaint();
                break;

            default:
                break;
            }
        }
    }

    // opens a text box; action tells commandAction what to do with the text
    public void openTextInput(String title, String text, int maxSize, int constraints, int action)
    {
        // A new TextBox is made each time, so text and constraints never carry over; it gets only
        // Continue and Back.
        inputBox = new TextBox(title, text, maxSize, constraints);
        inputBox.setCommandListener(this);
        inputBox.removeCommand(editCmd);
        inputBox.removeCommand(finishCmd);
        inputBox.removeCommand(sendCmd);
        inputBox.removeCommand(insertEmoticonCmd);
        inputBox.removeCommand(insertUsernameCmd);
        inputBox.addCommand(continueCmd);
        inputBox.addCommand(backCmd);
        // pendingAction is set before the box is shown, so its Continue and Back go to the
        // matching cases.
        pendingAction = action;
        display.setCurrent(inputBox);
        activeCommand = continueCmd;
    }

    public void keyPressed(int keyCode)
    {
        MultiME.globalKeyPressed(this, keyCode);
    }

    /**
     * Maps the overlay state to its panel: null for 0, the dedicated fields for the fixed menus
     * and dialogs, and activeMenu for every other state.
     */
    private ListPanel currentMenu()
    {
        switch (getState())
        {
        case 0:
            return null;

        case 1:
            return contactMenu;

        case 2:
            return groupMenu;

        case 3:
            return settingsMenu;

        case 8:
            return groupPicker;

        case 10:
            return chatRoomsMenu;

        case 20:
            return noticeScreen;

        case 21:
            return errorScreen;

        case 22:
            return confirmScreen;

        case 23:
            return infoScreen;

        case 39:
            return mailMenu;

        default:
            return activeMenu;
        }
    }

    /**
     * Draws a black 4-row triangle pointing up with its apex at (x, y); row i spans x-i to x+i+1.
     * For example, at (10, 5) the rows span 10-11, 9-12, 8-13 and 7-14 on y 5 to 8.
     */
    public static void drawArrowUp(Graphics gc, int x, int y)
    {
        savedColor = gc.getColor();
        gc.setColor(0, 0, 0);

        for (int i = 0; i < 4; i++)
        {
            gc.drawLine(x, y, x + 1 + 2 * i, y);
            x--;
            y++;
        }

        gc.setColor(savedColor);
    }

    /**
     * Mirror of drawArrowUp: it starts one pixel above y and widens upward, so the apex is at y-1
     * and the widest row at y-4.
     */
    public static void drawArrowDown(Graphics gc, int x, int y)
    {
        savedColor = gc.getColor();
        gc.setColor(0, 0, 0);

        y--;

        for (int i = 0; i < 4; i++)
        {
            gc.drawLine(x, y, x + 1 + 2 * i, y);
            x--;
            y--;
        }

        gc.setColor(savedColor);
    }

    /**
     * Sideways version: column i sits at x+i and runs from y-i to y+i+1, so the point is at x and
     * the widest column at x+3.
     */
    public static void drawArrowLeft(Graphics gc, int x, int y)
    {
        savedColor = gc.getColor();
        gc.setColor(0, 0, 0);

        for (int i = 0; i < 4; i++)
        {
            gc.drawLine(x, y, x, y + 2 * i + 1);
            x++;
            y--;
        }

        gc.setColor(savedColor);
    }

    /**
     * Mirror of drawArrowLeft: columns run leftward from x-1, each two pixels taller than the
     * last, so the point is at x-1.
     */
    public static void drawArrowRight(Graphics gc, int x, int y)
    {
        savedColor = gc.getColor();
        gc.setColor(0, 0, 0);

        x--;

        for (int i = 0; i < 4; i++)
        {
            gc.drawLine(x, y, x, y + 2 * i + 1);
            x--;
            y--;
        }

        gc.setColor(savedColor);
    }

    // queue a received file notification
    public void addReceivedFile(PagePacket item)
    {
        synchronized (this)
        {
            receivedFiles.addElement(item);
        }
    }

    /**
     * Drops the newest entry, the same one peekReceivedFile returns. The queue must not be empty.
     */
    public void removeReceivedFile()
    {
        synchronized (this)
        {
            receivedFiles.removeElementAt(receivedFiles.size() - 1);
        }
    }

    /**
     * Returns the newest entry, or null when none is queued, so files are handled last-in
     * first-out.
     */
    public PagePacket peekReceivedFile()
    {
        synchronized (receivedFiles)
        {
            if (receivedFiles.size() > 0)
            {
                return (PagePacket) receivedFiles.elementAt(receivedFiles.size() - 1);
            }
            return null;
        }
    }

    /**
     * Worker loop, one task per pass in priority order. It builds the UI once after the splash,
     * runs one camera resolution test, clears the cache, or does a header blink step. Otherwise it
     * waits on this object's monitor for up to 30 seconds; notify from paint, addUnreadTab, Clear
     * Cache or the camera test ends the wait early.
     */
    public void run()
    {
        while (true)
        {
            // show startup screen, then build the UI
            if (loading)
            {
                synchronized (this)
                {
                    try
                    {
                        // Waits for paint's notify after the splash is drawn, or at most 10
                        // seconds, before building.
                        wait(10000L);
                    }
                    catch (Exception e)
                    {
                        // unimportant
                    }
                }
                // loading is cleared only after initUi returns, so paint keeps showing the splash
                // until every panel and the server link exist.
                initUi();
                loading = false;
                repaint();
                continue;
            }

            // camera resolution test
            if (cameraTestRunning)
            {
                if (cameraTestStep <= 8)
                {
                    // Tests run back to back, one per pass, and each pass repaints the progress
                    // panel.
                    testCameraResolution(cameraTestStep);
                    cameraTestStep++;
                    activeMenu.setText("Please wait.. " + cameraTestStep * 10 + "%");
                }
                else
                {
                    // After resolution 8, calibration setting 9 is saved, so later visits show the
                    // results without testing.
                    cameraTestRunning = false;
                    saveSetting(9, 1);
                    showCameraSettings();
                }
                repaint();
                continue;
            }

            if (cacheClearPending)
            {
                // The cache clear also ends the waiting panel opened by Clear Cache and returns to
                // the settings menu.
                EmoticonPicker.cleanupStores();
                cacheClearPending = false;
                infoScreen.stop();
                setState(3);
                repaint();
                continue;
            }

            // blink the header while a tab is unread
            if (headerBlinking)
            {
                // Sleeps 750 ms between toggles instead of waiting, so blinking continues until
                // the flag is cleared; only the header strip is repainted.
                blinkOn = !blinkOn;
                repaint(0, 0, screenWidth, headerHeight);
                try
                {
                    Thread.sleep(750L);
                }
                catch (Exception e)
                {
                    // unimportant
                }
                continue;
            }

            synchronized (this)
            {
                try
                {
                    wait(30000L);
                }
                catch (Exception e)
                {
                    // unimportant
                }
            }
        }
    }

    /**
     * Reassigns every static listed in the static initializer to its startup value, including
     * loading true and a new emoticon cache. Changes to either copy need the same change in the
     * other.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("e");
        emoticonsEnabled = 1;
        totalImages = 0;
        loadedImages = 0;
        headerBlinking = false;
        loading = true;
        cameraTestRunning = false;
        cacheClearPending = false;
        captureCount = 1;
        cameraTestStep = 1;
        msnSignedIn = false;
        yahooSignedIn = false;
        aimSignedIn = false;
        gtalkSignedIn = false;
        msnConfigured = false;
        yahooConfigured = false;
        aimConfigured = false;
        gtalkConfigured = false;
        showOfflineContacts = false;
        chatRoomPage = 1;
        deviceModel = null;
        cameraMode = 0;
        announcement = null;
        announcementMode = 1;
        pendingNotice = null;
        pendingNoticeMode = 1;
        reservedText = null;
        reservedTitle = null;
        unusedFlag = false;
        dropDownOpen = false;
        selectedLinkVisible = false;
        loadStage = 0;
        roomChatMenuItems = new Vector();
        chatRoomListItems = new Vector();
        talkspotChatMenuItems = new Vector();
        msnChatMenuItems = new Vector();
        yahooChatMenuItems = new Vector();
        aimChatMenuItems = new Vector();
        gtalkChatMenuItems = new Vector();
        otherItems = new Vector();
        emoticonCache = new Hashtable();
        pendingAction = 0;
        draftText = "";
        destinationNumber = "";
        pendingFlagA = false;
        shareMobileOnAccept = false;
        unusedText = "";
        connectionTypeChosen = false;
        scrapbookUrl = null;
        announcementUrl = null;
        accountUrl = null;
        communityUrl = null;
        profileUrl = null;
        photoUrl = null;
        mailUrl = null;
        unusedInt = 0;
        emoticonImage = null;
        recordStore = null;
        inputText = null;
        savedColor = 0;
        backgroundWidth = 0;
        backgroundHeight = 0;
        selectedTab = null;
        privateChatContact = null;
        selectedLink = null;
        acceptedRequest = null;
        recordEnum = null;
        formValid = true;
        shareMobile = false;
        usernameValue = null;
        passwordValue = null;
        mobileValue = null;
        destinationValue = null;
        originValue = null;
        roomNameValue = null;
        mig33Value = null;
        displayNameValue = null;
        msnValue = null;
        aimValue = null;
        yahooValue = null;
        gtalkValue = null;
        serverValue = null;
        portValue = null;
        fieldName = null;
        fieldValue = null;
        fieldFilled = false;
        amountLabel = "Amount (AUD$)";
        measureGraphics = Image.createImage(1, 1).getGraphics();
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = 0;
        emoticonSize = 12;
    }

    /**
     * Handles a key by its game action. UP and DOWN move within the overlay when one is open,
     * otherwise within the view. LEFT and RIGHT switch chat tabs and pan pickers, emoticons and
     * pages. FIRE runs activeCommand, or on the list and pages opens the menu and selects in one
     * press. Number keys page the list, emoticons and pages.
     */
    public void __keyPressed(int keyCode)
    {
        switch (getGameAction(keyCode))
        {
        case Canvas.UP:
            if (screenState > 0)
            {
                // With an overlay open, UP scrolls the panel that currentMenu returns.
                currentMenu().scrollUp();
                repaint();
                break;
            }
            switch (currentScreenId)
            {
            case 1:
            case 12:
            case 18:
            case 35:
            case 36:
            case 49:
                alertScreen.scrollUp();
                repaint();
                break;

            case 6:
                if (chatTabs.getItem(chatTabs.getSelectedIndex()).scrollUp())
                {
                    repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                }
                break;

            case 7:
                if (emoticonPicker.pageUp())
                {
                    repaint();
                }
                break;

            case 10:
                contactList.moveUp();
                repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                break;

            case 44:
            case 48:
                if (loadStage > 1)
                {
                    browserPage.pageUp();
                    repaint();
                }
                break;

            case 47:
                storagePicker.moveUp();
                break;

            // Forms move their selection; screen 8 uses alertScreen and every other screen uses
            // mainScreen.
            default:
                (currentScreenId == 8 ? alertScreen : mainScreen).selectPrevious();
                repaint();
                break;
            }
            break;

        case Canvas.LEFT:
            if (getState() == 0 && (currentScreenId == 10 || currentScreenId == 6))
            {
                chatTabs.moveSelection(1);
                break;
            }
            if (currentScreenId != 48 && currentScreenId != 44)
            {
                if (currentScreenId == 47)
                {
                    if (storagePicker.panLeft())
                    {
                        repaint();
                    }
                    break;
                }
                if (currentScreenId == 7 && emoticonPicker.movePrevious())
                {
                    repaint();
                }
                break;
            }
            if (loadStage > 1 && browserPage.scrollLeft())
            {
                repaint();
            }
            break;

        case Canvas.RIGHT:
            if (getState() == 0 && (currentScreenId == 10 || currentScreenId == 6))
            {
                chatTabs.moveSelection(2);
                break;
            }
            if (currentScreenId != 48 && currentScreenId != 44)
            {
                if (currentScreenId == 47)
                {
                    if (storagePicker.panRight())
                    {
                        repaint();
                    }
                    break;
                }
                if (currentScreenId == 7 && emoticonPicker.moveNext())
                {
                    repaint();
                }
                break;
            }
            if (loadStage > 1 && browserPage.scrollRight())
            {
                repaint();
            }
            break;

        case Canvas.DOWN:
            if (getState() > 0)
            {
                currentMenu().scrollDown();
                break;
            }
            switch (currentScreenId)
            {
            case 1:
            case 12:
            case 18:
            case 35:
            case 36:
            case 49:
                alertScreen.scrollDown();
                repaint();
                break;

            case 6:
                if (chatTabs.getItem(chatTabs.getSelectedIndex()).scrollDown())
                {
                    repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                }
                break;

            case 7:
                if (emoticonPicker.pageDown())
                {
                    repaint();
                }
                break;

            case 10:
                contactList.moveDown();
                repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                break;

            case 44:
            case 48:
                if (loadStage > 1)
                {
                    browserPage.pageDown();
                }
                break;

            case 47:
                storagePicker.moveDown();
                break;

            default:
                (currentScreenId == 8 ? alertScreen : mainScreen).selectNext();
                repaint();
                break;
            }
            break;

        case Canvas.FIRE:
            // Fire on the contact list prepares the entry's menu, then replays Menu and Select, so
            // one press runs the row highlighted after reset.
            if (currentScreenId == 10 && getState() == 0)
            {
                ContactItem pendingContact = contactList.itemAt(contactList.getSelectedIndex());

                // prepare the menu for the type of item selected
                if (pendingContact.kind == 3)
                {
                    setState(10);
                    chatRoomsMenu.reset();
                }
                else if (pendingContact.kind == 4)
                {
                    setState(39);
                    mailMenu.reset();
                }
                else if (pendingContact.kind == 1)
                {
                    setState(1);
                    // Here a contact counts as offline only when it has a chat address and
                    // presence 99. With mail available, offline contacts with a username get Send
                    // Mail instead.
                    boolean online = !(pendingContact.hasChatAddress() && pendingContact.presence == 99);
                    if (mailUrl != null)
                    {
                        if (online)
                        {
                            contactMenu.replaceItem(0, -1, "Chat", (byte) 1, null, -1, null);
                        }
                        else if (pendingContact.username != null)
                        {
                            contactMenu.replaceItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
                        }
                        else
                        {
                            contactMenu.replaceItem(0, -1, "Chat", (byte) 2, null, -1, null);
                        }
                    }
                    else
                    {
                        contactMenu.replaceItem(0, -1, "Chat", online ? (byte) 1 : (byte) 2, null, -1, null);
                    }
                    contactMenu.reset();
                }
                else if (pendingContact.kind == 0)
                {
                    setState(2);
                    groupMenu.reset();
                }
                commandAction(menuCmd, this);
                commandAction(selectCmd, this);
                break;
            }
            // Outside web pages, fire simply runs the current default command.
            if (currentScreenId != 48 && currentScreenId != 44 && currentScreenId != 46)
            {
                if (activeCommand != null)
                {
                    commandAction(activeCommand, this);
                }
                break;
            }
            // On pages, fire picks the open drop-down option, runs a dialog's default command, or
            // opens the page menu and selects its highlighted row.
            if (dropDownOpen)
            {
                commandAction(selectCmd, this);
                break;
            }
            if (activeCommand != null && getState() != 0)
            {
                commandAction(activeCommand, this);
                break;
            }
            commandAction(menuCmd, this);
            commandAction(selectCmd, this);
            break;

        default:
            if (getState() == 0)
            {
                // Number keys on the contact list: 3 pages up, 9 pages down, 1 jumps to the top
                // and 7 to the bottom.
                if (currentScreenId == 10)
                {
                    // contact list scrolling
                    if (keyCode == KEY_NUM3)
                    {
                        contactList.pageUp();
                        break;
                    }
                    if (keyCode == KEY_NUM9)
                    {
                        contactList.pageDown();
                        break;
                    }
                    if (keyCode == KEY_NUM1)
                    {
                        contactList.scrollToTop();
                        break;
                    }
                    if (keyCode == KEY_NUM7)
                    {
                        contactList.scrollToBottom();
                    }
                    break;
                }
                if (currentScreenId != 48 && currentScreenId != 46 && currentScreenId != 44)
                {
                    // In the emoticon browser, 9 jumps forward and 3 jumps back.
                    if (currentScreenId == 7)
                    {
                        if (keyCode == KEY_NUM9)
                        {
                            if (emoticonPicker.jumpForward())
                            {
                                repaint();
                            }
                            break;
                        }
                        if (keyCode == KEY_NUM3 && emoticonPicker.jumpBack())
                        {
                            repaint();
                        }
                    }
                    break;
                }
                // Pages scroll down with 9 and up with 3.
                if (keyCode == KEY_NUM9)
                {
                    browserPage.scrollDown();
                    break;
                }
                if (keyCode == KEY_NUM3)
                {
                    browserPage.scrollUp();
                }
            }
            break;
        }
    }

    public void keyRepeated(int keyCode)
    {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keyCode)
    {
    }

    public void keyReleased(int keyCode)
    {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode)
    {
    }

    /**
     * Sets every listed static to zero, false or null. Afterwards emoticonCache, the menu item
     * vectors and measureGraphics are null, so the startup values must be restored, for example
     * with staticClinitSuperClone, before the canvas is used again.
     */
    public static void staticSuperCleaningRoutine()
    {
        screenWidth = 0;
        screenHeight = 0;
        headerHeight = 0;
        contentHeight = 0;
        emoticonsEnabled = 0;
        totalImages = 0;
        loadedImages = 0;
        headerBlinking = false;
        loading = false;
        cameraTestRunning = false;
        cacheClearPending = false;
        captureCount = 0;
        cameraTestStep = 0;
        originNumber = null;
        accountActivated = false;
        msnSignedIn = false;
        yahooSignedIn = false;
        aimSignedIn = false;
        gtalkSignedIn = false;
        msnConfigured = false;
        yahooConfigured = false;
        aimConfigured = false;
        gtalkConfigured = false;
        showOfflineContacts = false;
        chatRoomPage = 0;
        deviceModel = null;
        cameraMode = 0;
        announcement = null;
        announcementMode = 0;
        pendingNotice = null;
        pendingNoticeMode = 0;
        reservedText = null;
        reservedTitle = null;
        unusedFlag = false;
        dropDownOpen = false;
        selectedLinkVisible = false;
        loadStage = 0;
        roomChatMenuItems = null;
        chatRoomListItems = null;
        talkspotChatMenuItems = null;
        msnChatMenuItems = null;
        yahooChatMenuItems = null;
        aimChatMenuItems = null;
        gtalkChatMenuItems = null;
        otherItems = null;
        emoticonCache = null;
        pendingAction = 0;
        draftText = null;
        destinationNumber = null;
        pendingFlagA = false;
        shareMobileOnAccept = false;
        currentScreenId = 0;
        unusedText = null;
        connectionTypeChosen = false;
        scrapbookUrl = null;
        announcementUrl = null;
        accountUrl = null;
        communityUrl = null;
        profileUrl = null;
        photoUrl = null;
        mailUrl = null;
        unusedInt = 0;
        emoticonImage = null;
        emoticonRow = null;
        recordStore = null;
        inputText = null;
        savedColor = 0;
        backgroundWidth = 0;
        backgroundHeight = 0;
        selectedTab = null;
        privateChatContact = null;
        selectedLink = null;
        acceptedRequest = null;
        recordEnum = null;
        formValid = false;
        shareMobile = false;
        usernameValue = null;
        passwordValue = null;
        mobileValue = null;
        destinationValue = null;
        originValue = null;
        roomNameValue = null;
        mig33Value = null;
        displayNameValue = null;
        msnValue = null;
        aimValue = null;
        yahooValue = null;
        gtalkValue = null;
        serverValue = null;
        portValue = null;
        fieldName = null;
        fieldValue = null;
        fieldFilled = false;
        amountLabel = null;
        measureGraphics = null;
        lineHeight = 0;
        emoticonSize = 0;
        boldFont = null;
        currencyName = null;
        contactInfo = null;
        unreadCount = 0;
    }
}
