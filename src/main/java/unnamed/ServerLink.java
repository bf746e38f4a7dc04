/*
 * Runs the client's link to the chat server, one request at a time. UI code calls the send and
 * request methods; each builds a PagePacket of a given type with numbered Variant entries and
 * queues it. The run loop takes packets in order, stamps a transaction id, sends them through a
 * ConnectionThread and passes the replies to handleResponses. That handler matches replies against
 * the request in the request field, updates MainCanvas, ContactList and ChatTabs, and then sets
 * responseReady and notifies to release the loop. Over TCP, replies arrive later, so run waits on
 * this object and turns a timeout into a lost-connection packet. Sign-in is a chain of packets
 * driven from the handler: login, challenge, hashed reply, account details and contact list
 * download, after which idle keep-alives start.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.quavovia.Roshan.ClientState;

import multime.MultiME;

/**
 * Extends Thread so that run becomes the sending loop; it must be started once, and work reaches
 * it through enqueue, which the handlers also use for follow-up steps.
 */
public class ServerLink extends Thread {

  private MainCanvas app;
  private ContactList contactList;
  private ChatTabs chatTabs;
  private ClientState midlet;
  private ConnectionThread connection;
  /**
   * First-in first-out queue of packets waiting to be sent. It is also the monitor that enqueue
   * notifies and run waits on, so both of them lock it.
   */
  private Vector pendingPackets;

  /**
   * The packet in flight. Run sets it before sending, and handleResponses reads it to make sense
   * of the replies. It is null during an HTTP idle poll.
   */
  private PagePacket request;
  /**
   * Run sets this to false before each send. A handler that finishes the current exchange sets it
   * to true, and so does wakeUp. Over TCP, run checks it after waiting to tell a real reply from a
   * timeout.
   */
  private boolean responseReady;

  /**
   * Turned on when the contact list download ends (reply type 403). Turned off by a failed login,
   * by a server logout or by the app ending. While it is on, run sends idle traffic.
   */
  private boolean keepAlive;
  /**
   * True from the account reply (type 203) until a teardown. Reply type 301 and onDisconnect only
   * drop the connection when this is set.
   */
  private boolean loggedIn;
  /**
   * Index 0 is the user name and index 1 the password, as read back from the record store. Message
   * sending and the participant list compare against index 0.
   */
  public static String[] credentials;

  /**
   * Scratch store and stream fields for loadCredentials and saveCredentials. Each call resets the
   * ones it uses before starting.
   */
  private static RecordStore readStore;
  private static RecordStore writeStore;
  /**
   * Result of the most recent loadCredentials call.
   */
  private static boolean signInValid;
  private static DataInputStream reader;
  private static ByteArrayOutputStream buffer;
  private static DataOutputStream writer;
  /**
   * Holds the contact built from the latest type 402 reply while it is inserted into the list and
   * matched against the open chat tab.
   */
  private static ContactItem receivedContact;
  /**
   * Holds the selected contact between its removal and its re-insertion after a successful move
   * (type 411).
   */
  private static ContactItem movedContact;

  static {
    // Registers the class with MultiME under the key shown and sets the statics to their starting
    // values. staticClinitSuperClone repeats exactly these steps, so they can be restored after
    // staticSuperCleaningRoutine.
    MultiME.classLoaded("bh");
    ServerLink.credentials = new String[2];
    ServerLink.readStore = null;
    ServerLink.writeStore = null;
    ServerLink.signInValid = true;
    ServerLink.reader = null;
    ServerLink.buffer = null;
    ServerLink.writer = null;
    ServerLink.receivedContact = null;
    ServerLink.movedContact = null;
  }

  /**
   * Stores the shared UI objects that the handlers update. No connection is made here, because
   * ensureConnected creates one lazily before the first send.
   */
  public ServerLink(MainCanvas canvas, ClientState midlet, ContactList contactList, ChatTabs chatTabs) {
    this.pendingPackets = new Vector();
    this.request = null;
    this.responseReady = false;
    this.keepAlive = false;
    this.loggedIn = false;

    this.app = canvas;
    this.midlet = midlet;
    this.chatTabs = chatTabs;
    this.contactList = contactList;
  }

  /**
   * Makes sure a ConnectionThread exists before each send, creating one when the field is null.
   * Only TCP needs an explicit connect; for any other transport the method returns true once the
   * object exists. A false result makes run raise a connection error, which reaches the user
   * through the type 0 branch of handleResponses. The fallback path can switch the transport to
   * HTTP and still return true.
   */
  private boolean ensureConnected() {
    if (this.connection == null) {
      this.connection = new ConnectionThread(this);
    }
    if (ClientState.connectionType == ClientState.TCP && !this.connection.isConnected()) {
      // Screen 13 connects to the host and port currently held in ConnectionThread's static
      // fields, not to the stored server settings. A failure discards the connection object, so
      // the next call starts fresh.
      if (MainCanvas.currentScreenId == 13) {
        try {
          this.connection.connect("socket://" + ConnectionThread.gatewayHost + ":" + ConnectionThread.gatewayPort);
        }
        catch (Exception e) {
          this.connection.disconnect();
          this.connection = null;
          return false;
        }
      }
      else if (MainCanvas.loadServerSetting(1) == null) {
        // With no stored host, the default gateway is tried on one port and then on a second. The
        // static host and port are updated only after a connect succeeds. That way a type 3 reply
        // on screen 42 or 13 saves the pair that actually worked.
        try {
          this.connection.connect("socket://gateway.chatservice.example:25");
          ConnectionThread.gatewayHost = "gateway.chatservice.example";
          ConnectionThread.gatewayPort = "25";
        }
        catch (Exception e) {
          this.connection.disconnect();
          this.connection = null;
          this.connection = new ConnectionThread(this);
          try {
            this.connection.connect("socket://gateway.chatservice.example:9119");
            ConnectionThread.gatewayHost = "gateway.chatservice.example";
            ConnectionThread.gatewayPort = "9119";
          }
          catch (Exception retryError) {
            // If both ports fail, the link falls back to HTTP with a new connection object and
            // still reports success, so the request goes out over HTTP. The type 403 reply later
            // saves this transport when no transport setting exists yet.
            this.connection.disconnect();
            ClientState.connectionType = ClientState.HTTP;
            this.connection = new ConnectionThread(this);
          }
        }
      }
      else {
        // A stored host and port (server settings 1 and 2) are used as they are, with no fallback;
        // a failure returns false.
        try {
          this.connection.connect("socket://" + MainCanvas.loadServerSetting(1) + ":" + MainCanvas.loadServerSetting(2));
        }
        catch (Exception e) {
          this.connection.disconnect();
          this.connection = null;
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Appends under the queue lock and notifies, so a run loop sleeping in its one-second wait picks
   * the packet up at once rather than at the next tick. Packets are sent in the order they were
   * queued.
   */
  public void enqueue(PagePacket packet) {
    synchronized (this.pendingPackets) {
      this.pendingPackets.addElement(packet);
      this.pendingPackets.notify();
    }
  }

  /**
   * Reads record 1 of the SignIn store as two UTF strings, user then password, into a fresh
   * credentials array. It returns false on any failure: a missing store or record, short data, or
   * a null string. After a failure the array may hold only the user name, or nothing at all.
   */
  public static boolean loadCredentials() {
    ServerLink.readStore = null;
    ServerLink.signInValid = true;
    ServerLink.credentials = new String[2];
    ServerLink.reader = null;

    try {
      // The false flag opens the store without creating it, so a device that never saved
      // credentials ends up in the catch.
      ServerLink.readStore = MultiME.openRecordStore("SignIn", false, "bh");
      ServerLink.reader = new DataInputStream(new ByteArrayInputStream(ServerLink.readStore.getRecord(1)));
      ServerLink.credentials[0] = ServerLink.reader.readUTF();
      ServerLink.credentials[1] = ServerLink.reader.readUTF();
      ServerLink.reader.close();
    }
    catch (Exception e) {
      ServerLink.signInValid = false;
    }
    finally {
      MainCanvas.closeStore(ServerLink.readStore);
    }

    if (ServerLink.credentials[0] == null || ServerLink.credentials[1] == null) {
      ServerLink.signInValid = false;
    }

    return ServerLink.signInValid;
  }

  /**
   * Replaces the stored pair by deleting the whole store and writing a single record into a newly
   * created one. In a new record store the first record id is 1, which is the id loadCredentials
   * reads. Errors are swallowed, so a caller can only learn whether saving worked by calling
   * loadCredentials afterwards. sendLoginInfo and the handlers for types 100 and 908 do exactly
   * that.
   */
  public static void saveCredentials(String user, String password) {
    ServerLink.writeStore = null;

    try {
      // Deletion fails when no store exists yet, which is expected on the first save and is
      // ignored.
      MultiME.deleteRecordStore("SignIn", "bh");
    }
    catch (RecordStoreException rse) {}

    try {
      ServerLink.writeStore = MultiME.openRecordStore("SignIn", true, "bh");
      ServerLink.buffer = new ByteArrayOutputStream();
      ServerLink.writer = new DataOutputStream(buffer);
      ServerLink.writer.writeUTF(user);
      ServerLink.writer.writeUTF(password);
      ServerLink.writer.close();
      // The password is written after the user name in the same record, matching the order
      // loadCredentials reads them in.
      ServerLink.writeStore.addRecord(ServerLink.buffer.toByteArray(), 0, ServerLink.buffer.size());
      ServerLink.buffer.close();
    }
    catch (Exception e) {}
    finally {
      MainCanvas.closeStore(ServerLink.writeStore);
    }
  }

  /**
   * Generic builder for request types whose only argument is one string in entry 1. The type alone
   * decides how the reply is handled.
   */
  public void sendStringRequest(short type, String text) {
    PagePacket packet = new PagePacket(type);
    packet.addEntry(new Variant((short)1, text));
    this.enqueue(packet);
  }

  /**
   * When postData is null, entry 2 is left out rather than sent empty.
   */
  public void sendStringPair(short type, String url, String postData) {
    PagePacket packet = new PagePacket(type);
    packet.addEntry(new Variant((short)1, url));
    if (postData != null)
      packet.addEntry(new Variant((short)2, postData));
    this.enqueue(packet);
  }

  /**
   * Builds a type 504 packet; entry 3 is not used. A successful reply opens the page URL it
   * returns, or the stored scrapbook URL when it returns none.
   */
  public void uploadPhoto(short subIndex, byte[] image, short uploadMode) {
    PagePacket packet = new PagePacket((short)504);
    packet.addEntry(new Variant((short)1, subIndex));
    packet.addEntry(new Variant((short)2, image));
    packet.addEntry(new Variant((short)4, uploadMode));
    this.enqueue(packet);
  }

  /**
   * Type 910 asks for a URL of the given kind. The reply handler caches the result for kinds 1, 3,
   * 4, 5 and 6. It opens the page with mode 44 for kind 2 and mode 48 for every other kind.
   */
  public void requestUrl(byte urlKind, String username) {
    PagePacket packet = new PagePacket((short)910);
    packet.addEntry(new Variant((short)1, urlKind));
    if (username != null)
      packet.addEntry(new Variant((short)2, username));
    this.enqueue(packet);
  }

  /**
   * Type 999 is the one request that run sends through fetchImage instead of sendPacket, and it
   * does not reset the idle timer. The reply handler passes entry 2 of this packet back to
   * setPageImage, so itemIndex must still be meaningful when the reply arrives.
   */
  public void requestImage(String url, int itemIndex) {
    PagePacket packet = new PagePacket((short)999);
    packet.addEntry(new Variant((short)1, url));
    packet.addEntry(new Variant((short)2, itemIndex));
    this.enqueue(packet);
  }

  /**
   * Only entry 2 is set. On success the handler switches to screen 15.
   */
  public void requestForgotDetails(String mobile) {
    PagePacket packet = new PagePacket((short)904);
    packet.addEntry(new Variant((short)2, mobile));
    this.enqueue(packet);
  }

  /**
   * Entry 2 encodes the flag as byte 2 for blocked and byte 1 for unblocked. This differs from the
   * 1/0 encoding that the other boolean entries in this class use.
   */
  public void setBlocked(String username, boolean blocked) {
    PagePacket packet = new PagePacket((short)417);
    packet.addEntry(new Variant((short)1, username));
    packet.addEntry(new Variant((short)2, blocked ? (byte)2 : (byte)1));
    this.enqueue(packet);
  }

  /**
   * Entry order is the reverse of the argument order: the room goes in entry 1 and the user in
   * entry 2.
   */
  public void kickUser(String username, String room) {
    PagePacket packet = new PagePacket((short)706);
    packet.addEntry(new Variant((short)1, room));
    packet.addEntry(new Variant((short)2, username));
    this.enqueue(packet);
  }

  /**
   * An existing group chat id selects type 752, with that id in entry 1. Otherwise type 751 starts
   * a new group from a one-to-one chat, with the partner in entry 1. The invitee is in entry 2
   * either way. A type 750 reply matched to a 751 request opens the new group tab.
   */
  public void inviteToGroupChat(String partner, String invitee, String groupChatId) {
    PagePacket packet = null;
    if (groupChatId != null) {
      packet = new PagePacket((short)752);
      packet.addEntry(new Variant((short)1, groupChatId));
    }
    else {
      packet = new PagePacket((short)751);
      packet.addEntry(new Variant((short)1, partner));
    }
    packet.addEntry(new Variant((short)2, invitee));
    this.enqueue(packet);
  }

  /**
   * Starts the sign-in chain. It stores the typed user name and password and reloads them, so that
   * credentials holds the password for the challenge step. It then queues a type 200 packet
   * describing the client version, device model, usable screen area and saved settings. The
   * server's type 201 challenge is later answered from credentials[1] by sendHashedRequest.
   */
  public void sendLoginInfo(String user, String password) {
    ServerLink.saveCredentials(user, password);
    if (!ServerLink.loadCredentials()) // not stored (e.g. storage full): sign in with what was typed
      ServerLink.credentials = new String[] {user, password};

    PagePacket packet = new PagePacket((short)200);
    packet.addEntry(new Variant((short)1, (short)1));
    packet.addEntry(new Variant((short)2, (byte)2));

    // Version "major.minor" encoded as major * 100 + minor
    int versionCode = Integer.parseInt(ClientState.version.substring(0, ClientState.version.indexOf("."))) * 100;
    // For example, version "1.5" gives 1 * 100 + 5 = 105, and "2.10" gives 210. The version needs
    // a dot with digits on both sides, or parseInt throws before anything is queued.
    versionCode += Integer.parseInt(ClientState.version.substring(ClientState.version.indexOf(".") + 1, ClientState.version.length()));
    packet.addEntry(new Variant((short)3, (short)versionCode));
    packet.addEntry(new Variant((short)5, user));
    packet.addEntry(new Variant((short)7, "J2MEv" + ClientState.version));
    // The platform property is read once and cached in MainCanvas.deviceModel. If it contains a
    // particular vendor substring, cameraMode is also set to 1 as a side effect.
    if (MainCanvas.deviceModel == null) {
      try {
        MainCanvas.deviceModel = System.getProperty("microedition.platform");
      }
      catch (Exception e) {}
      if (MainCanvas.deviceModel != null && MainCanvas.deviceModel.indexOf("Sony") != -1) {
        MainCanvas.cameraMode = 1;
      }
    }
    packet.addEntry(new Variant((short)8, (MainCanvas.deviceModel != null ? MainCanvas.deviceModel : "Unknown")));

    // Setting 13 equal to 1 sends 99 in entry 9; any other value sends 1.
    if (MainCanvas.loadSetting(13) == 1) {
      packet.addEntry(new Variant((short)9, (byte)99));
    }
    else {
      packet.addEntry(new Variant((short)9, (byte)1));
    }
    packet.addEntry(new Variant((short)11, MainCanvas.lineHeight));

    // Entries 12 and 13 report the usable content area: screen width less 6, and screen height
    // less the header. For example, a 176 by 208 screen with a 20 pixel header reports 170 and
    // 188.
    packet.addEntry(new Variant((short)12, MainCanvas.screenWidth - 6));
    packet.addEntry(new Variant((short)13, MainCanvas.screenHeight - MainCanvas.headerHeight));
    // Entry 14 reports saved setting 14, the same setting that a type 912 reply writes together
    // with a new background image.
    packet.addEntry(new Variant((short)14, MainCanvas.loadSetting(14)));

    this.enqueue(packet);
  }

  /**
   * Entry 4 carries callKind as a byte. A successful reply for kind 1 opens a confirm screen and
   * keeps origin and destination in MainCanvas; for any other kind it shows a success notice.
   */
  public void requestCall(String origin, String destination, int callKind) {
    PagePacket packet = new PagePacket((short)800);
    packet.addEntry(new Variant((short)1, origin));
    packet.addEntry(new Variant((short)2, destination));
    packet.addEntry(new Variant((short)4, (byte)callKind));
    this.enqueue(packet);
  }

  /**
   * Resends the packet last received as type 906 (kept in app.imDetails) after retyping it to 907,
   * so it should only be called once such a reply has arrived. The packet is changed in place. The
   * 907 reply handler reads its entries 15, 18, 24 and 21, the same entries the 906 handler loads
   * into the setup form.
   */
  public void sendImSettings() {
    PagePacket packet = this.app.imDetails;
    packet.type = 907;
    this.enqueue(packet);
  }

  /**
   * Every type carries the network byte in entry 1. Only type 206 adds the presence and the
   * show-offline flag (1 or 0).
   */
  public void sendImRequest(short type, int network, int presence, boolean showOffline) {
    PagePacket packet = new PagePacket(type);
    packet.addEntry(new Variant((short)1, (byte)network));
    if (type == 206) {
      packet.addEntry(new Variant((short)2, (byte)presence));
      packet.addEntry(new Variant((short)3, showOffline ? (byte)1 : (byte)0));
    }
    this.enqueue(packet);
  }

  /**
   * Clears the active menu first, so the type 701 rows of this query build a fresh Chat Rooms list
   * instead of adding to an old one. Each entry is sent only when given; page -1 means no page.
   * When recentRooms is present, the handler stores the rows in app.chatRooms and shows them
   * through showChatRooms at the closing type 702.
   */
  public void sendRoomQuery(String search, int page, String recentRooms) {
    this.app.activeMenu = null;
    PagePacket packet = new PagePacket((short)700);
    if (search != null)
      packet.addEntry(new Variant((short)1, search));
    if (page != -1)
      packet.addEntry(new Variant((short)2, (byte)page));
    if (recentRooms != null)
      packet.addEntry(new Variant((short)3, recentRooms));
    this.enqueue(packet);
  }

  /**
   * Type 413 answers the oldest queued contact request. Both of its success paths (a plain type 1
   * reply or a type 402 item) remove element 0 of app.contactRequests, so requests must be
   * answered in the order they arrived.
   */
  public void acceptContactRequest(String username, boolean addToList, boolean shareMobile, int groupId) {
    PagePacket packet = new PagePacket((short)413);
    packet.addEntry(new Variant((short)1, username));
    packet.addEntry(new Variant((short)2, addToList ? (byte)1 : (byte)0));
    packet.addEntry(new Variant((short)3, groupId));
    packet.addEntry(new Variant((short)4, shareMobile ? (byte)1 : (byte)0));
    this.enqueue(packet);
  }

  /**
   * On success, the type 100 handler saves username and password from entries 2 and 3 of this
   * packet as the stored sign-in pair.
   */
  public void register(String username, String password, String mobile) {
    PagePacket packet = new PagePacket((short)100);
    packet.addEntry(new Variant((short)1, (byte)1));
    packet.addEntry(new Variant((short)2, username));
    packet.addEntry(new Variant((short)3, password));
    packet.addEntry(new Variant((short)4, mobile));
    this.enqueue(packet);
  }

  public void requestHelp(int topic) {
    PagePacket packet = new PagePacket((short)7);
    packet.addEntry(new Variant((short)1, topic));
    this.enqueue(packet);
  }

  /**
   * The handler itself uses this to request the contact list (type 400) after the account reply.
   * Run gives type 400 a longer TCP wait than other requests.
   */
  public void sendEmptyRequest(short type) {
    PagePacket packet = new PagePacket(type);
    this.enqueue(packet);
  }

  /**
   * Answers the challenge from reply type 201. The int sent is Java's String.hashCode of the
   * challenge followed by the lowercased password, so the packet does not contain the password
   * text and letter case does not matter.
   */
  public void sendHashedRequest(String password, String challenge) {
    PagePacket packet = new PagePacket((short)202);
    packet.addEntry(new Variant((short)1, (challenge + password.toLowerCase()).hashCode()));
    this.enqueue(packet);
  }

  /**
   * A successful reply shows its entry 1 text as a success notice and returns to screen 10.
   */
  public void inviteFriend(String mobile, String name) {
    PagePacket packet = new PagePacket((short)900);
    packet.addEntry(new Variant((short)1, mobile));
    packet.addEntry(new Variant((short)2, name));
    this.enqueue(packet);
  }

  /**
   * Builds a type 500 message. Kind 2 is signed with MainCanvas.originNumber, which the 203 and
   * 205 replies set; every other kind is signed with the stored user name. Entry 3 is fixed at 1
   * here, while sendRoomMessage puts the destination type there. The error handler uses a value
   * above 1 to report by destination instead of by recipient. Entry 8 holds the image bytes when
   * given, otherwise the text.
   */
  public void sendMessage(short messageKind, String recipient, int contactId, String messageBody, byte[] imageData, short contentType) {
    PagePacket packet = new PagePacket((short)500);
    packet.addEntry(new Variant((short)1, (byte)messageKind));
    packet.addEntry(new Variant((short)2, (messageKind == 2 ? MainCanvas.originNumber : ServerLink.credentials[0])));
    packet.addEntry(new Variant((short)3, (byte)1));
    packet.addEntry(new Variant((short)4, recipient));
    // A contactId of -1 means no contact. The error and photo-sent handlers then find the tab
    // without a contact id.
    if (contactId != -1)
      packet.addEntry(new Variant((short)5, contactId));
    packet.addEntry(new Variant((short)6, contentType));
    if (imageData == null)
      packet.addEntry(new Variant((short)8, messageBody));
    else
      packet.addEntry(new Variant((short)8, imageData));
    this.enqueue(packet);
  }

  /**
   * Same layout as sendMessage, but with no contact id and with the caller's destination type in
   * entry 3. The sender is the stored user name whatever the kind.
   */
  public void sendRoomMessage(short messageKind, String destination, String messageBody, int destinationType, byte[] imageData, short contentType) {
    PagePacket packet = new PagePacket((short)500);
    packet.addEntry(new Variant((short)1, (byte)messageKind));
    packet.addEntry(new Variant((short)2, ServerLink.credentials[0]));
    packet.addEntry(new Variant((short)3, (byte)destinationType));
    packet.addEntry(new Variant((short)4, destination));
    packet.addEntry(new Variant((short)6, contentType));
    if (imageData == null)
      packet.addEntry(new Variant((short)8, messageBody));
    else
      packet.addEntry(new Variant((short)8, imageData));
    this.enqueue(packet);
  }

  public void sendRemoveRequest(short type, int id) {
    PagePacket packet = new PagePacket(type);
    packet.addEntry(new Variant((short)1, id));
    this.enqueue(packet);
  }

  /**
   * Type 408. The server answers with a type 401 group item, which the handler inserts and treats
   * as the end of this request.
   */
  public void addGroup(String name) {
    PagePacket packet = new PagePacket((short)408);
    packet.addEntry(new Variant((short)2, name));
    this.enqueue(packet);
  }

  /**
   * On success the handler renames the selected list item to entry 2, so the selected group should
   * be the one that groupId names.
   */
  public void renameGroup(String name, int groupId) {
    PagePacket packet = new PagePacket((short)410);
    packet.addEntry(new Variant((short)1, groupId));
    packet.addEntry(new Variant((short)2, name));
    this.enqueue(packet);
  }

  /**
   * Presence is sent as a byte. On success the screen returns to 10 and to the state saved in
   * infoScreen.
   */
  public void setPresence(int presence) {
    PagePacket packet = new PagePacket((short)600);
    packet.addEntry(new Variant((short)1, (byte)presence));
    this.enqueue(packet);
  }

  /**
   * Entry 2 carries the new group id. On success the handler removes the selected contact and
   * reinserts it with field 54 set to this value. If removal fails, it scrolls to the contact
   * whose id is in entry 1 instead.
   */
  public void moveContact(int contactId, int groupId) {
    PagePacket packet = new PagePacket((short)411);
    packet.addEntry(new Variant((short)1, contactId));
    packet.addEntry(new Variant((short)2, groupId));
    this.enqueue(packet);
  }

  /**
   * The type 416 reply carries the blocked names as one semicolon-separated string in entry 2.
   */
  public void requestBlockList() {
    PagePacket packet = new PagePacket((short)415);
    packet.addEntry(new Variant((short)1, (byte)2));
    this.enqueue(packet);
  }

  /**
   * Type 405. Each id or address is sent only when it is not null, and groupId -1 leaves the group
   * out. Entry 24, the share-mobile flag, is sent only together with a user name in entry 12. The
   * new contact comes back as a type 402 item matched to this request.
   */
  public void addContact(String displayName, String mobile, String username, String aim, String msn, String yahoo, String gtalk, int groupId, boolean shareMobile) {
    PagePacket packet = new PagePacket((short)405);
    if (groupId != -1) {
      packet.addEntry(new Variant((short)2, groupId));
    }
    if (displayName != null) {
      packet.addEntry(new Variant((short)3, displayName));
    }
    if (username != null) {
      packet.addEntry(new Variant((short)12, username));
      packet.addEntry(new Variant((short)24, shareMobile ? (byte)1 : (byte)0));
    }
    if (msn != null) {
      packet.addEntry(new Variant((short)14, msn));
    }
    if (aim != null) {
      packet.addEntry(new Variant((short)16, aim));
    }
    if (yahoo != null) {
      packet.addEntry(new Variant((short)18, yahoo));
    }
    if (gtalk != null) {
      packet.addEntry(new Variant((short)22, gtalk));
    }
    if (mobile != null) {
      packet.addEntry(new Variant((short)8, mobile));
    }
    this.enqueue(packet);
  }

  /**
   * Type 407 always sends the contact id and the group id; the other fields are sent only when not
   * null. The three string arguments after username come in a different order from addContact, but
   * each still maps to the same entry number (14, 16 or 18) by its parameter name.
   */
  public void updateContact(String displayName, String mobile, String username, String msn, String yahoo, String aim, String gtalk, int contactId, int groupId) {
    PagePacket packet = new PagePacket((short)407);
    packet.addEntry(new Variant((short)1, contactId));
    if (displayName != null) {
      packet.addEntry(new Variant((short)3, displayName));
    }
    if (gtalk != null) {
      packet.addEntry(new Variant((short)22, gtalk));
    }
    if (mobile != null) {
      packet.addEntry(new Variant((short)8, mobile));
    }
    if (username != null) {
      packet.addEntry(new Variant((short)12, username));
    }
    if (msn != null) {
      packet.addEntry(new Variant((short)14, msn));
    }
    if (aim != null) {
      packet.addEntry(new Variant((short)16, aim));
    }
    if (yahoo != null) {
      packet.addEntry(new Variant((short)18, yahoo));
    }
    packet.addEntry(new Variant((short)2, groupId));
    this.enqueue(packet);
  }

  /**
   * Lets another thread release run's TCP wait when a reply needs no handling here. Setting
   * responseReady first stops run from treating the wake-up as a timeout.
   */
  public synchronized void wakeUp() {
    this.responseReady = true;
    this.notify();
  }

  /**
   * Interprets one reply batch against the request in flight. It is synchronized on this, the
   * monitor run holds, so a call from another thread can only proceed while run sleeps in wait.
   * Each packet is dispatched by type. Packets that complete the current exchange stop the
   * progress screen, set responseReady and notify. Many branches accept a packet only if its
   * transaction id matches the request's or is zero or less. An exception thrown here reaches run,
   * which calls onDisconnect.
   */
  public synchronized void handleResponses(PagePacket[] batch) throws Exception {
    PagePacket pendingRequest = this.request;
    // A pending type 300 request ends the session whatever the batch holds; the batch is not read.
    if (pendingRequest != null && pendingRequest.getType() == 300) {
      this.keepAlive = false; // the app ends: no keep-alive or poll after it,
      if (this.connection != null) this.connection.disconnect(); // and no reading of the socket the server closes
      this.midlet.disconnect();
      return;
    }

    if (batch != null) {
      for (int i = 0; i < batch.length; i++) {
        switch (batch[i].getType()) {
          // Error reply. Run also produces one itself from a failed send, with the message in
          // entry 2. It is acted on only while a request is pending, and the notice depends on
          // that request's type.
          case 0:
            if (pendingRequest != null) {
              this.app.infoScreen.stop();
              switch (pendingRequest.getType()) {
                // A failed login tears down the connection so the next attempt reconnects from
                // scratch. The saved transport is restored, as on the other teardown paths.
                case 200:
                  this.keepAlive = false;
                  if (this.connection != null) {
                    this.connection.disconnect();
                    this.connection = null;
                    if (MainCanvas.loadSetting(10) != -1) // unset (first run, TCP): keep the transport in use
                    ClientState.connectionType = MainCanvas.loadSetting(10);
                  }
                  this.app.showNotice(batch[i].getEntryString((short)2), MainCanvas.pendingAction, "Error", this.app.infoScreen.getReturnState(), MainCanvas.currentScreenId, 21);
                  this.loggedIn = false;
                  break;
                case 300:
                  this.midlet.disconnect();
                  break;
                case 500:
                  // For a failed message, the kind byte decides where the error goes. Kinds 1, 4,
                  // 5, 6 and 8 become an error line in a chat tab. That tab is found by contact id
                  // if there is one; otherwise by destination when entry 3 is above 1; otherwise
                  // by recipient. Kinds 2 and 9 show a notice, and other kinds produce nothing.
                  switch ((short)pendingRequest.getEntryByte((short)1).byteValue()) {
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                      if (pendingRequest.getEntryInt((short)5) != null) {
                        this.chatTabs.receiveMessage(2, pendingRequest.getEntryInt((short)5).intValue(), batch[i].getEntryString((short)2), pendingRequest.getEntryByte((short)1).byteValue(), pendingRequest.getEntryString((short)4).toString(), "Error", 1, null, null, (short)1);
                      }
                      else if (pendingRequest.getEntryByte((short)3) != null && pendingRequest.getEntryByte((short)3).byteValue() > 1) {
                        this.chatTabs.receiveMessage(2, -1, batch[i].getEntryString((short)2), pendingRequest.getEntryByte((short)1).byteValue(), null, "Error", pendingRequest.getEntryByte((short)3).byteValue(), pendingRequest.getEntryString((short)4), null, (short)1);
                      }
                      else {
                        this.chatTabs.receiveMessage(2, -1, batch[i].getEntryString((short)2), pendingRequest.getEntryByte((short)1).byteValue(), pendingRequest.getEntryString((short)4).toString(), "Error", 1, null, null, (short)1);
                      }
                      break;
                    case 2:
                    case 9:
                      this.app.showNotice(batch[i].getEntryString((short)2), MainCanvas.pendingAction, "Error", this.app.infoScreen.getReturnState(), MainCanvas.currentScreenId, 21);
                      break;
                    default:
                      break;
                  }
                  break;
                case 913:
                  // A failed emoticon request (type 913) stores placeholder pixels with the text
                  // "not found" under the requested alias. It then clears the pending emoticon
                  // request under the cache lock, as the type 914 success path does.
                  synchronized (EmoticonPicker.imageCache) {
                    EmoticonPicker.storeAlias(pendingRequest.getEntryString((short)1), MainCanvas.getEmoticonPixels(41), null, "not found");
                    this.app.clearEmoticonRequest();
                  }
                  break;
                default:
                  this.app.showNotice(batch[i].getEntryString((short)2), MainCanvas.pendingAction, "Error", this.app.infoScreen.getReturnState(), MainCanvas.currentScreenId, 21);
                  break;
              }
              this.responseReady = true;
              this.notify();
            }
            break;
          // Generic success reply. Types 998 and 999 are matched by request type alone, before the
          // transaction check, and finish the exchange at once.
          case 1:
            if (pendingRequest != null && pendingRequest.getType() == 998) {
              MainCanvas.loadStage = 1;
              this.responseReady = true;
              this.notify();
              break;
            }
            // For an image fetch, entry 2 of the reply holds the bytes and entry 1 an int passed
            // on with them. With no bytes, a null image and -1 are passed, so the item at the
            // requested index is still updated.
            if (pendingRequest != null && pendingRequest.getType() == 999) {
              if (batch[i].getEntryBytes((short)2) != null) {
                this.app.setPageImage(batch[i].getEntryBytes((short)2), pendingRequest.getEntryInt((short)2).intValue(), batch[i].getEntryInt((short)1).intValue());
              }
              else {
                this.app.setPageImage((byte[])null, pendingRequest.getEntryInt((short)2).intValue(), -1);
              }
              this.responseReady = true;
              this.notify();
              break;
            }
            // A transaction id of zero or less matches any pending request
            if (pendingRequest != null && (batch[i].getTransactionId() == pendingRequest.getTransactionId() || batch[i].getTransactionId() <= 0)) {
              // Each matched success stops the progress screen before the handling for its type.
              // Types not listed below just finish the exchange.
              this.app.infoScreen.stop();
              switch (pendingRequest.getType()) {
                // A successful registration stores the new user name and password from the
                // request, reloads them into credentials and shows a success notice.
                case 100:
                  ServerLink.saveCredentials(pendingRequest.getEntryString((short)2), pendingRequest.getEntryString((short)3));
                  ServerLink.loadCredentials();
                  this.app.showNotice(batch[i].getEntryString((short)1), 12, "Success", 0, 15, 20);
                  break;
                case 204:
                  MainCanvas.accountActivated = true;
                  this.app.showNotice(batch[i].getEntryString((short)1), 18, "Success", 0, 10, 20);
                  break;
                case 205:
                  this.app.setState(0);
                  MainCanvas.currentScreenId = 41;
                  MainCanvas.originNumber = pendingRequest.getEntryString((short)1);
                  break;
                case 206:
                  // connectState 1 means a chain of sign-ins. Each success marks the current
                  // network signed in, steps imType from 85 up to 89 and calls connectNextIm for
                  // the next one. In any other state, only the network named by imType is marked
                  // and the screen returns to 10.
                  if (this.app.connectState == 1) {
                    if (this.app.imType == 85) {
                      MainCanvas.msnSignedIn = true;
                      this.app.imType = 86;
                      this.app.connectNextIm();
                    }
                    else if (this.app.imType == 86) {
                      MainCanvas.yahooSignedIn = true;
                      this.app.imType = 87;
                      this.app.connectNextIm();
                    }
                    else if (this.app.imType == 87) {
                      MainCanvas.gtalkSignedIn = true;
                      this.app.imType = 88;
                      this.app.connectNextIm();
                    }
                    else if (this.app.imType == 88) {
                      MainCanvas.aimSignedIn = true;
                      this.app.imType = 89;
                      this.app.connectNextIm();
                    }
                  }
                  else {
                    MainCanvas.currentScreenId = 10;
                    this.app.setState(0);
                    if (this.app.imType == 85) {
                      MainCanvas.msnSignedIn = true;
                    }
                    else if (this.app.imType == 86) {
                      MainCanvas.yahooSignedIn = true;
                    }
                    else if (this.app.imType == 87) {
                      MainCanvas.gtalkSignedIn = true;
                    }
                    else if (this.app.imType == 88) {
                      MainCanvas.aimSignedIn = true;
                    }
                  }
                  break;
                case 302:
                  MainCanvas.currentScreenId = 10;
                  this.app.setState(24);
                  this.app.reopenItemMenu();
                  break;
                case 405:
                  this.app.setState(0);
                  MainCanvas.currentScreenId = 10;
                  break;
                case 406:
                case 409:
                case 410:
                case 413:
                case 414:
                  // These five types share the return to screen 10; what gets removed depends on
                  // the request type. Types 413 and 414 drop the oldest entry of contactRequests
                  // under its lock, because reply type 412 appends to that vector.
                  if (pendingRequest.getType() == 406)
                    this.contactList.removeItem(this.app.selectedContact);
                  else if (pendingRequest.getType() == 409)
                    this.contactList.removeItem(this.app.selectedGroup);
                  else if (pendingRequest.getType() == 410)
                    this.contactList.renameSelected(pendingRequest.getEntryString((short)2));
                  else if (pendingRequest.getType() == 413 || pendingRequest.getType() == 414) {
                    synchronized(this.app.contactRequests) {
                      this.app.contactRequests.removeElementAt(0);
                    }
                  }
                  MainCanvas.currentScreenId = 10;
                  this.app.setState(0);
                  break;
                case 411:
                  // The contact is removed and reinserted so the list files it under its new
                  // group; movedContact holds it in between. If removal fails, the list only
                  // scrolls to the contact found by the id in entry 1.
                  ServerLink.movedContact = this.app.selectedContact;
                  if (this.contactList.removeItem(this.app.selectedContact)) {
                    ServerLink.movedContact.setField(54, "" + pendingRequest.getEntryInt((short)2).intValue());
                    this.contactList.insertItem(ServerLink.movedContact, true, false);
                  }
                  else
                    this.contactList.scrollTo(this.contactList.indexOfAccount(pendingRequest.getEntryInt((short)1).intValue()));
                  this.app.setState(0);
                  break;
                case 417:
                case 703:
                case 705:
                case 706:
                case 752:
                  this.app.setState(0);
                  // Only types 703 and 705 record the room from entry 1 as recent. They also move
                  // to screen 10, unless the screen is already 10 or 6.
                  if (pendingRequest.getType() == 703 || pendingRequest.getType() == 705) {
                    if (MainCanvas.currentScreenId != 10 && MainCanvas.currentScreenId != 6)
                      MainCanvas.currentScreenId = 10;
                    this.app.addRecentRoom(pendingRequest.getEntryString((short)1));
                  }
                  break;
                case 500:
                  // Sends of kind 2 and kind 9 end with a notice. Photo sends (content types 2 and
                  // 5) post an info line in the chat tab. In all three cases the break leads to
                  // the responseReady step below.
                  if ((short)pendingRequest.getEntryByte((short)1).byteValue() == 2) {
                    this.app.showNotice("Your SMS has been sent.", 43, "Sending SMS...", 0, MainCanvas.currentScreenId, 20);
                    break;
                  }
                  if ((short)pendingRequest.getEntryByte((short)1).byteValue() == 9) {
                    this.app.showNotice(batch[i].getEntryString((short)1), 43, "Send Mail", 0, MainCanvas.currentScreenId, 20);
                    break;
                  }
                  if (pendingRequest.getEntryShort((short)6) != null
                      && (pendingRequest.getEntryShort((short)6).shortValue() == 2 || pendingRequest.getEntryShort((short)6).shortValue() == 5)) {
                    this.chatTabs.receiveMessage(2, (pendingRequest.getEntryInt((short)5) != null ? pendingRequest.getEntryInt((short)5).intValue() : -1), "Photo Sent!", pendingRequest.getEntryByte((short)1).byteValue(), (pendingRequest.getEntryString((short)4) != null ? pendingRequest.getEntryString((short)4).toString() : null), "Info", pendingRequest.getEntryByte((short)3).byteValue(), pendingRequest.getEntryString((short)4), null, (short)1);
                    break;
                  }
                  // A plain message success shows nothing. It finishes the exchange and returns
                  // straight from the handler.
                  this.responseReady = true;
                  this.notify();
                  return;
                case 504:
                  if (batch[i].getEntryString((short)1) != null)
                    this.app.openPage(batch[i].getEntryString((short)1), null, 48);
                  else
                    this.app.openPage(MainCanvas.scrapbookUrl, null, 48);
                  break;
                case 600:
                  MainCanvas.currentScreenId = 10;
                  this.app.setState(this.app.infoScreen.getReturnState());
                  break;
                case 704:
                case 753:
                  this.app.setState(0);
                  this.chatTabs.removeSelected();
                  break;
                case 800:
                  // Call kind 1 asks for confirmation. Origin and destination are kept as the
                  // draft text and destination number, pendingAction becomes 29, and the server's
                  // text fills a confirm list shown in state 22. Other kinds just report success.
                  if (pendingRequest.getEntryByte((short)4).byteValue() == 1) {
                    MainCanvas.draftText = pendingRequest.getEntryString((short)1);
                    MainCanvas.destinationNumber = pendingRequest.getEntryString((short)2);
                    MainCanvas.pendingAction = 29;
                    this.app.confirmScreen = new ListPanel(this.app, 22, "Confirm", 0);
                    this.app.confirmScreen.wrapText(batch[i].getEntryString((short)1));
                    this.app.setState(22);
                    break;
                  }
                  this.app.showNotice(batch[i].getEntryString((short)1), 16, "Success", 0, 10, 20);
                  break;
                case 900:
                  this.app.showNotice(batch[i].getEntryString((short)1), 16, "Success", 0, 10, 20);
                  break;
                case 904:
                  this.app.setState(0);
                  MainCanvas.currentScreenId = 15;
                  break;
                case 907:
                  // In connectState 3, the current network's configured flag is cleared instead of
                  // set. Otherwise, any account text present in the sent packet marks its network
                  // configured. Then connectState 0 continues with connectStep(3), and other
                  // states return to the item menu in state 4.
                  if (this.app.connectState == 3) {
                    if (this.app.imType == 85)
                      MainCanvas.msnConfigured = false;
                    if (this.app.imType == 86)
                      MainCanvas.yahooConfigured = false;
                    if (this.app.imType == 87)
                      MainCanvas.gtalkConfigured = false;
                    if (this.app.imType == 88)
                      MainCanvas.aimConfigured = false;
                    this.app.connectState = 4;
                    this.app.reopenItemMenu();
                    break;
                  }
                  if (pendingRequest.getEntryString((short)15) != null)
                    MainCanvas.msnConfigured = true;
                  if (pendingRequest.getEntryString((short)18) != null)
                    MainCanvas.yahooConfigured = true;
                  if (pendingRequest.getEntryString((short)24) != null)
                    MainCanvas.gtalkConfigured = true;
                  if (pendingRequest.getEntryString((short)21) != null)
                    MainCanvas.aimConfigured = true;
                  if (this.app.connectState == 0) {
                    this.app.connectStep(3);
                    break;
                  }
                  this.app.connectState = 4;
                  MainCanvas.currentScreenId = 10;
                  this.app.reopenItemMenu();
                  break;
                case 908:
                  this.app.showNotice("Your password has been changed.", 34, "Success", 26, 10, 20);
                  // After a password change, the stored pair is rewritten with the current user
                  // name and the new password from entry 2 of the request, then reloaded.
                  ServerLink.saveCredentials(ServerLink.credentials[0], pendingRequest.getEntryString((short)2));
                  ServerLink.loadCredentials();
                  break;
                case 910:
                  // The URL kind sent in entry 1 decides which MainCanvas URL is cached. Kind 2
                  // and kinds outside 1, 3, 4, 5 and 6 are opened without caching.
                  switch (this.request.findEntry((short)1).asByte()) {
                    case 1:
                      MainCanvas.scrapbookUrl = batch[i].getEntryString((short)1);
                      break;
                    case 3:
                      MainCanvas.profileUrl = batch[i].getEntryString((short)1);
                      break;
                    case 4:
                      MainCanvas.accountUrl = batch[i].getEntryString((short)1);
                      break;
                    case 5:
                      MainCanvas.communityUrl = batch[i].getEntryString((short)1);
                      break;
                    case 6:
                      MainCanvas.photoUrl = batch[i].getEntryString((short)1);
                      break;
                    default:
                      break;
                  }
                  this.app.openPage(batch[i].getEntryString((short)1), null, (this.request.findEntry((short)1).asByte().byteValue() == 2 ? 44 : 48));
                  break;
                default:
                  break;
              }
              this.responseReady = true;
              this.notify();
            }
            break;
          case 3:
            // On screen 42 or 13, this reply confirms the current transport and gateway. They are
            // saved as setting 10 and server settings 1 and 2. The next screen is 15 when a
            // sign-in pair is stored and 43 when not, and the connection is dropped so login
            // starts on a new one. On other screens the reply only finishes the exchange.
            if (pendingRequest != null && (batch[i].getTransactionId() == pendingRequest.getTransactionId() || batch[i].getTransactionId() <= 0)) {
              if (MainCanvas.currentScreenId == 42 || MainCanvas.currentScreenId == 13) {
                this.app.infoScreen.stop();
                this.app.setState(0);
                MainCanvas.saveSetting(10, ClientState.connectionType);
                MainCanvas.saveServerSetting(1, ConnectionThread.gatewayHost);
                MainCanvas.saveServerSetting(2, ConnectionThread.gatewayPort);
                if (ServerLink.loadCredentials())
                  MainCanvas.currentScreenId = 15;
                else
                  MainCanvas.currentScreenId = 43;
                this.connection.disconnect();
                this.connection = null;
              }
              this.responseReady = true;
              this.notify();
            }
            break;
          case 5:
            // Unsolicited notice: its text and mode are parked in MainCanvas for the UI to show,
            // and no exchange ends.
            MainCanvas.pendingNotice = batch[i].getEntryString((short)2);
            MainCanvas.pendingNoticeMode = batch[i].getEntryByte((short)3).byteValue();
            break;
          case 6:
            // Entry 1 of the request, read as an int, picks the help form to open with the
            // server's text. Values other than 1, 2, 4 and 5 open no form but still end the
            // exchange.
            if (pendingRequest != null && (batch[i].getTransactionId() == pendingRequest.getTransactionId() || batch[i].getTransactionId() <= 0)) {
              this.app.infoScreen.stop();
              if (pendingRequest.getEntryInt((short)1).intValue() == 1) {
                this.app.alertScreen = new FormScreen("Search Room", 35, batch[i].getEntryString((short)1));
                MainCanvas.currentScreenId = 35;
              }
              else if (pendingRequest.getEntryInt((short)1).intValue() == 2) {
                this.app.alertScreen = new FormScreen("Create Room", 12, batch[i].getEntryString((short)1));
                MainCanvas.currentScreenId = 12;
              }
              else if (pendingRequest.getEntryInt((short)1).intValue() == 4) {
                this.app.alertScreen = new FormScreen("Make Call", 18, batch[i].getEntryString((short)1));
                MainCanvas.currentScreenId = 18;
              }
              else if (pendingRequest.getEntryInt((short)1).intValue() == 5) {
                this.app.alertScreen = new FormScreen("Registration Help?", 36, batch[i].getEntryString((short)1));
                MainCanvas.currentScreenId = 36;
              }
              this.app.setState(0);
              this.responseReady = true;
              this.notify();
            }
            break;
          case 201:
            if (pendingRequest == null || (batch[i].getTransactionId() != pendingRequest.getTransactionId() && batch[i].getTransactionId() > 0)) {
              break;
            }
            // Challenge step of sign-in. Entry 2 becomes the session id, and entry 1, the
            // challenge, is hashed with the stored password by sendHashedRequest. That call queues
            // the answer before this exchange finishes, so credentials must already be loaded, as
            // sendLoginInfo does.
            ConnectionThread.sessionId = batch[i].getEntryString((short)2);
            this.app.infoScreen.setText("Logging in...");
            this.sendHashedRequest(ServerLink.credentials[1], batch[i].getEntryString((short)1));
            this.responseReady = true;
            this.notify();
            break;
          case 203:
            if (pendingRequest == null || (batch[i].getTransactionId() != pendingRequest.getTransactionId() && batch[i].getTransactionId() > 0)) {
              break;
            }
            // Account reply. It marks the session logged in and copies the origin number, the
            // activation flag and the per-network flags (byte 0 means not configured, 2 means
            // signed in). It also takes the currency, contact info and mail data. Entry 17 is
            // optional, but entries 2, 6, 7 and 8 are read without a null check and must be
            // present.
            this.loggedIn = true;
            MainCanvas.originNumber = batch[i].getEntryString((short)1);
            MainCanvas.accountActivated = (batch[i].getEntryByte((short)2).byteValue() != 0);
            MainCanvas.msnConfigured = (batch[i].getEntryByte((short)6).byteValue() != 0);
            MainCanvas.msnSignedIn = (batch[i].getEntryByte((short)6).byteValue() == 2);
            if (batch[i].getEntryByte((short)17) != null) {
              MainCanvas.gtalkConfigured = (batch[i].getEntryByte((short)17).byteValue() != 0);
              MainCanvas.gtalkSignedIn = (batch[i].getEntryByte((short)17).byteValue() == 2);
            }
            MainCanvas.yahooConfigured = (batch[i].getEntryByte((short)8).byteValue() != 0);
            MainCanvas.yahooSignedIn = (batch[i].getEntryByte((short)8).byteValue() == 2);
            MainCanvas.aimConfigured = (batch[i].getEntryByte((short)7).byteValue() != 0);
            MainCanvas.aimSignedIn = (batch[i].getEntryByte((short)7).byteValue() == 2);
            MainCanvas.currencyName = batch[i].getEntryString((short)11);
            MainCanvas.contactInfo = batch[i].getEntryString((short)12);
            MainCanvas.mailUrl = batch[i].getEntryString((short)13);
            if (MainCanvas.mailUrl != null)
              MainCanvas.unreadCount = batch[i].getEntryInt((short)14).intValue();
            // The contact list and the server-provided menu vectors are emptied before the type
            // 911 and 40x packets of the new session refill them, so signing in again does not
            // duplicate entries.
            this.app.contactList.reset();
            MainCanvas.roomChatMenuItems.removeAllElements();
            MainCanvas.chatRoomListItems.removeAllElements();
            MainCanvas.talkspotChatMenuItems.removeAllElements();
            MainCanvas.msnChatMenuItems.removeAllElements();
            MainCanvas.yahooChatMenuItems.removeAllElements();
            MainCanvas.aimChatMenuItems.removeAllElements();
            MainCanvas.gtalkChatMenuItems.removeAllElements();
            MainCanvas.otherItems.removeAllElements();
            MainCanvas.amountLabel = "Amount (" + MainCanvas.currencyName + ")";

            // Announcement mode 1 stores entry 3 as text; any other mode stores it as a URL.
            if (batch[i].getEntryString((short)3) != null) {
              MainCanvas.announcementMode = batch[i].getEntryByte((short)4).byteValue();
              if (MainCanvas.announcementMode == 1)
                MainCanvas.announcement = (batch[i].getEntryString((short)3));
              else
                MainCanvas.announcementUrl = (batch[i].getEntryString((short)3));
            }

            // A new emoticon size from the server is saved as setting 12, and the emoticon layout
            // and stores are refreshed. An unchanged or missing size does nothing.
            if (batch[i].getEntryInt((short)16) != null && MainCanvas.emoticonSize != batch[i].getEntryInt((short)16).intValue()) {
              MainCanvas.emoticonSize = batch[i].getEntryInt((short)16).intValue();
              MainCanvas.saveSetting(12, MainCanvas.emoticonSize);
              EmoticonPicker.refreshLayout();
              EmoticonPicker.cleanupStores();
            }
            this.app.infoScreen.setText("Downloading contact list...");
            // Queues the contact list request (type 400) as the next step. Run gives it a 90
            // second TCP wait, and reply type 403 ends it.
            this.sendEmptyRequest((short)400);
            this.responseReady = true;
            this.notify();
            break;
          case 207:
            // Network status. When entry 2 equals 1, the network whose code is in entry 1 (2, 4, 6
            // or 3) is marked signed in. Otherwise, a matching network that is currently signed in
            // is signed out and its contacts are set offline. An error panel titled after it then
            // shows entry 3. When none matches, a generic Error panel is used.
            if (batch[i].getEntryByte((short)2).byteValue() == 1) {
              if (batch[i].getEntryByte((short)1).byteValue() == 2) {
                MainCanvas.msnSignedIn = true;
              }
              else if (batch[i].getEntryByte((short)1).byteValue() == 4) {
                MainCanvas.yahooSignedIn = true;
              }
              else if (batch[i].getEntryByte((short)1).byteValue() == 6) {
                MainCanvas.gtalkSignedIn = true;
              }
              else if (batch[i].getEntryByte((short)1).byteValue() == 3) {
                MainCanvas.aimSignedIn = true;
              }
              break;
            }
            if (MainCanvas.msnSignedIn && batch[i].getEntryByte((short)1).byteValue() == 2) {
              this.app.errorScreen = new ListPanel(this.app, 21, "MSN", 0);
              this.contactList.setImOffline(1, false);
              MainCanvas.msnSignedIn = false;
            }
            else if (MainCanvas.yahooSignedIn && batch[i].getEntryByte((short)1).byteValue() == 4) {
              this.app.errorScreen = new ListPanel(this.app, 21, "Yahoo!", 0);
              this.contactList.setImOffline(2, false);
              MainCanvas.yahooSignedIn = false;
            }
            else if (MainCanvas.gtalkSignedIn && batch[i].getEntryByte((short)1).byteValue() == 6) {
              this.app.errorScreen = new ListPanel(this.app, 21, "Google Talk", 0);
              this.contactList.setImOffline(4, false);
              MainCanvas.gtalkSignedIn = false;
            }
            else if (MainCanvas.aimSignedIn && batch[i].getEntryByte((short)1).byteValue() == 3) {
              this.app.errorScreen = new ListPanel(this.app, 21, "AIM", 0);
              this.contactList.setImOffline(3, false);
              MainCanvas.aimSignedIn = false;
            }
            else
              this.app.errorScreen = new ListPanel(this.app, 21, "Error", 0);
            this.app.errorScreen.setText(batch[i].getEntryString((short)3));
            this.app.setState(21);
            break;
          // Server-side logout; run also creates one when a TCP wait times out. When logged in, it
          // stops keep-alives, drops the connection, shows the message and rebuilds the menus. It
          // finishes the exchange in every case so run can carry on.
          case 301:
            if (this.loggedIn) {
              this.keepAlive = false;
              this.app.infoScreen.stop();
              if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
                if (MainCanvas.loadSetting(10) != -1) // unset (first run, TCP): keep the transport in use
                ClientState.connectionType = MainCanvas.loadSetting(10);
              }
              this.loggedIn = false;
              this.app.showNotice(batch[i].getEntryString((short)1), MainCanvas.pendingAction, "Error", -1, MainCanvas.currentScreenId, 21);
              this.app.display.setCurrent(this.app);
              this.app.buildMenus();
            }
            this.responseReady = true;
            this.notify();
            break;
          case 401: {
            // Group item. Items with no pending request, or whose positive id does not match, are
            // inserted as they come. A match to an add-group request (408) inserts the item and
            // ends that exchange. A match to any other request inserts it only if its group is not
            // listed yet.
            ContactItem contact = new ContactItem(batch[i].getEntryString((short)2), batch[i].getEntryInt((short)1).intValue(), false, 0);
            if (pendingRequest == null || (batch[i].getTransactionId() != pendingRequest.getTransactionId() && batch[i].getTransactionId() > 0)) {
              this.contactList.insertItem(contact, true, false);
            }
            else if (pendingRequest != null && pendingRequest.getType() == 408) {
              MainCanvas.currentScreenId = 10;
              this.app.setState(0);
              this.app.infoScreen.stop();
              this.contactList.insertItem(contact, true, false);
              this.responseReady = true;
              this.notify();
            }
            else if (this.contactList.indexOfGroup(contact.groupId) == -1) {
              this.contactList.insertItem(contact, false, false);
            }
            break;
          }
          case 402: {
            boolean applied = false;
            // Contact item. A ContactItem is filled from whichever account entries are present,
            // with 99 as the presence when a network's presence byte is missing. The applied flag
            // lets the first present account supply the overall presence in field 69. Accounts are
            // checked in this order: the user name entry 12, then entries 14, 18, 22 and 16.
            receivedContact = new ContactItem(null, 99, -1, 0);
            receivedContact.setField(53, "" + batch[i].getEntryInt((short)1));

            if (batch[i].getEntryInt((short)2) != null)
              receivedContact.setField(54, "" + batch[i].getEntryInt((short)2));
            if (batch[i].getEntryString((short)3) != null)
              receivedContact.setField(4, batch[i].getEntryString((short)3));
            if (batch[i].getEntryString((short)8) != null)
              receivedContact.setField(1, batch[i].getEntryString((short)8));

            if (batch[i].getEntryString((short)12) != null) {
              receivedContact.setField(57, batch[i].getEntryString((short)12));
              receivedContact.setField(58, "" + (int)(batch[i].getEntryByte((short)13).byteValue()));
              if (!applied) {
                receivedContact.setField(69, "" + receivedContact.mig33Presence);
                applied = true;
              }
            }
            if (batch[i].getEntryString((short)14) != null) {
              receivedContact.setField(59, batch[i].getEntryString((short)14));
              receivedContact.setField(60, "" + ((batch[i].getEntryByte((short)15) != null) ? (int)(batch[i].getEntryByte((short)15).byteValue()) : 99));
              if (!applied) {
                receivedContact.setField(69, "" + receivedContact.msnPresence);
                applied = true;
              }
            }
            if (batch[i].getEntryString((short)18) != null) {
              receivedContact.setField(75, batch[i].getEntryString((short)18));
              receivedContact.setField(76, "" + ((batch[i].getEntryByte((short)19) != null) ? (int)(batch[i].getEntryByte((short)19).byteValue()) : 99));
              if (!applied) {
                receivedContact.setField(69, "" + receivedContact.yahooPresence);
                applied = true;
              }
            }
            if (batch[i].getEntryString((short)22) != null) {
              receivedContact.setField(79, batch[i].getEntryString((short)22));
              receivedContact.setField(80, "" + ((batch[i].getEntryByte((short)23) != null) ? (int)(batch[i].getEntryByte((short)23).byteValue()) : 99));
              if (!applied) {
                receivedContact.setField(69, "" + receivedContact.gtalkPresence);
                applied = true;
              }
            }
            if (batch[i].getEntryString((short)16) != null) {
              receivedContact.setField(77, batch[i].getEntryString((short)16));
              receivedContact.setField(78, "" + ((batch[i].getEntryByte((short)17) != null) ? (int)(batch[i].getEntryByte((short)17).byteValue()) : 99));
              if (!applied) {
                receivedContact.setField(69, "" + receivedContact.aimPresence);
                applied = true;
              }
            }

            // This branch handles an item that answers an add (405), edit (407) or accept (413)
            // request. It removes the old entry or dequeues the request, then inserts the contact.
            // An open chat tab with the same user name is pointed at the new object. Clearing
            // pendingRequest sends any later type 402 in this batch down the plain update path.
            if (pendingRequest != null && (batch[i].getTransactionId() == pendingRequest.getTransactionId() || batch[i].getTransactionId() <= 0)
                && (pendingRequest.getType() == 405 || pendingRequest.getType() == 407 || pendingRequest.getType() == 413)) {
              this.app.infoScreen.stop();
              this.app.setState(0);

              if (pendingRequest.getType() == 407)
                this.contactList.removeItem(this.app.selectedContact);
              if (pendingRequest.getType() == 413) {
                synchronized(this.app.contactRequests) {
                  this.app.contactRequests.removeElementAt(0);
                }
              }

              this.contactList.insertItem(receivedContact, true, false);

              if (this.chatTabs.getSelectedIndex() == -1)
                MainCanvas.currentScreenId = 10;
              else {
                MainCanvas.currentScreenId = 6;
                if (this.chatTabs.getItem(this.chatTabs.getSelectedIndex()).getUsername() != null && this.chatTabs.getItem(this.chatTabs.getSelectedIndex()).getUsername().equals(receivedContact.username)) {
                  this.chatTabs.getItem(this.chatTabs.getSelectedIndex()).setContact(receivedContact);
                }
              }

              pendingRequest = null;
              this.responseReady = true;
              this.notify();
              break;
            }
            // Plain update path: an existing item with the same account id (entry 1) is removed
            // before the new one is inserted, so a repeated item replaces the old one rather than
            // duplicating it.
            int index = -1;
            if ((index = this.contactList.indexOfAccount(batch[i].getEntryInt((short)1).intValue())) != -1) {
              this.contactList.removeItem(this.contactList.itemAt(index));
            }
            this.contactList.insertItem(receivedContact, false, false);
            break;
          }
          // End of the contact list download and of sign-in. The list is scrolled to the top with
          // no chat tab selected. The transport is saved as setting 10 if none is saved yet, and
          // keep-alives begin.
          case 403:
            if (pendingRequest == null || (batch[i].getTransactionId() != pendingRequest.getTransactionId() && batch[i].getTransactionId() > 0)) {
              break;
            }
            this.app.infoScreen.stop();
            this.app.setState(0);
            this.contactList.scrollTo(0);
            this.chatTabs.setSelectedIndex(-1);
            this.app.connectStep(0);

            if (MainCanvas.loadSetting(10) == -1) {
              MainCanvas.saveSetting(10, ClientState.connectionType);
            }

            this.keepAlive = true;
            this.responseReady = true;
            this.notify();
            break;
          // Presence change for the account id in entry 1. A missing status byte is passed as -1.
          // The entries are passed in the order 2, 3, 5, 4, 7.
          case 404:
            this.contactList.updateStatus(batch[i].getEntryInt((short)1).intValue(), (batch[i].getEntryByte((short)2) != null ? (int)(batch[i].getEntryByte((short)2).byteValue()) : -1),
                                       (batch[i].getEntryByte((short)3) != null ? (int)(batch[i].getEntryByte((short)3).byteValue()) : -1),
                                       (batch[i].getEntryByte((short)5) != null ? (int)(batch[i].getEntryByte((short)5).byteValue()) : -1),
                                       (batch[i].getEntryByte((short)4) != null ? (int)(batch[i].getEntryByte((short)4).byteValue()) : -1),
                                       (batch[i].getEntryByte((short)7) != null ? (int)(batch[i].getEntryByte((short)7).byteValue()) : -1));
            break;
          // Incoming contact request. Its two strings are appended to the queue, which answers
          // remove from the front.
          case 412:
            synchronized(this.app.contactRequests) {
              String[] details = new String[2];
              details[0] = batch[i].getEntryString((short)1);
              details[1] = batch[i].getEntryString((short)2);
              this.app.contactRequests.addElement(details);
            }
            break;
          // Blocked-user list. Entry 2 holds names each ended by ";", so "ann;bob;" gives ann and
          // then bob. An empty or missing string leaves the panel empty and shows a notice
          // instead.
          case 416:
            this.app.infoScreen.stop();
            this.app.activeMenu = new ListPanel(this.app, 34, "Blocked Users", 29);
            for (int start = 0, end = 0; batch[i].getEntryString((short)2) != null && start < batch[i].getEntryString((short)2).length(); start = end + 1) {
              end = batch[i].getEntryString((short)2).indexOf(";", start);
              this.app.activeMenu.addItem(-1, batch[i].getEntryString((short)2).substring(start, end), (byte)1, null, -1);
            }
            if (this.app.activeMenu.getItemCount() == 0) {
              this.app.showNotice("Your block list is empty.", MainCanvas.pendingAction, "Error", 3, MainCanvas.currentScreenId, 21);
            }
            else {
              this.app.setState(34);
            }
            this.responseReady = true;
            this.notify();
            break;
          case 500:
            // Incoming message. Destination types other than 2 and 3 go to a tab by contact id or
            // sender. Types 2 and 3 go by the destination in entry 4, with mode 4 instead of 1
            // when entry 9 is present. Entries 3 and 6 must be present.
            if (batch[i].getEntryByte((short)3).byteValue() != 3 && batch[i].getEntryByte((short)3).byteValue() != 2) {
              this.chatTabs.receiveMessage(1, (batch[i].getEntryInt((short)5) != null ? (batch[i].getEntryInt((short)5)).intValue() : -1), batch[i].getEntryString((short)8), batch[i].getEntryByte((short)1).byteValue(), batch[i].getEntryString((short)2), batch[i].getEntryString((short)2), batch[i].getEntryByte((short)3).byteValue(), null, batch[i].getEntryString((short)11), batch[i].getEntryShort((short)6).shortValue());
            }
            else {
              this.chatTabs.receiveMessage((batch[i].getEntryByte((short)9) != null) ? 4 : 1, -1, batch[i].getEntryString((short)8), batch[i].getEntryByte((short)1).byteValue(), null, batch[i].getEntryString((short)2), batch[i].getEntryByte((short)3).byteValue(), batch[i].getEntryString((short)4), batch[i].getEntryString((short)11), batch[i].getEntryShort((short)6).shortValue());
            }
            break;
          case 502:
            synchronized(this.app.chatTabs) {
              this.app.addReceivedFile(batch[i]);
            }
            break;
          case 503:
            // Unread count update; it is unsolicited, so no exchange ends.
            MainCanvas.unreadCount = batch[i].getEntryInt((short)1).intValue();
            break;
          case 701:
            if (pendingRequest != null && (batch[i].getTransactionId() == pendingRequest.getTransactionId() || batch[i].getTransactionId() <= 0)) {
              // Room row. For a recent-rooms query, the raw packet is stored for showChatRooms.
              // Otherwise a Chat Rooms panel (type 7) is created unless the active menu already is
              // one, and the row is added with entry 4 over entry 3 as its hint. For example, 12
              // and 25 give "(12/25)".
              if (pendingRequest.getType() == 700 && pendingRequest.getEntryString((short)3) != null) {
                this.app.chatRooms.addElement(batch[i]);
                break;
              }
              if (this.app.activeMenu == null || this.app.activeMenu.type != 7) {
                this.app.activeMenu = new ListPanel(this.app, 7, "Chat Rooms", 0);
              }
              this.app.activeMenu.addItem(40, batch[i].getEntryString((short)1), (byte)1, "(" + batch[i].getEntryInt((short)4) + "/" + batch[i].getEntryInt((short)3) + ")", -1);
            }
            break;
          case 702:
            if (pendingRequest != null && (batch[i].getTransactionId() == pendingRequest.getTransactionId() || batch[i].getTransactionId() <= 0)) {
              this.app.infoScreen.stop();
              if (pendingRequest.getType() == 700 && pendingRequest.getEntryString((short)3) != null)
                this.app.showChatRooms();
              else {
                // If no rows arrived, this shows a notice, repaints and finishes here, skipping
                // the state change below.
                if (this.app.activeMenu == null || this.app.activeMenu.getItemCount() == 0) {
                  this.app.showNotice("No chat rooms found.", MainCanvas.pendingAction, "Error", 7, MainCanvas.currentScreenId, 21);
                  this.app.repaint();
                  this.responseReady = true;
                  this.notify();
                  return;
                }

                this.app.activeMenu.title = "Chat Rooms (" + MainCanvas.chatRoomPage + "/" + batch[i].getEntryByte((short)1).byteValue() + ")";

                // Example: on page 2 of 3, a blank separator is added, then Next and Previous.
                // Page 1 of 1 adds none of them. The title shows the same numbers, for example
                // "Chat Rooms (2/3)".
                if (MainCanvas.chatRoomPage < batch[i].getEntryByte((short)1).byteValue() || MainCanvas.chatRoomPage > 1)
                  this.app.activeMenu.addItem(-1, null, (byte)1, null, -1);
                if (MainCanvas.chatRoomPage < batch[i].getEntryByte((short)1).byteValue())
                  this.app.activeMenu.addItem(-1, "Next", (byte)1, null, 4);
                if (MainCanvas.chatRoomPage > 1)
                  this.app.activeMenu.addItem(-1, "Previous", MainCanvas.chatRoomPage == 1 ? (byte)2 : (byte)1, null, 5);
              }

              MainCanvas.currentScreenId = 10;
              this.app.setState(7);

              if (batch[i].getEntryString((short)2) != null)
                this.app.showNotice(batch[i].getEntryString((short)2), 43, "Info", this.app.getState(), MainCanvas.currentScreenId, 20);
              this.responseReady = true;
              this.notify();
            }
            break;
          case 708:
          case 755: {
            this.app.infoScreen.stop();
            // Participant list for a room or group chat, with pendingAction choosing the panel.
            // Action 39 gives kick, 41 private chat, 42 add to contacts, and 40 or 44 a profile or
            // emote target. Any other action leaves the active menu as it was.
            if (MainCanvas.pendingAction == 39) {
              this.app.activeMenu = new ListPanel(this.app, 30, "Kick User", 0);
              this.app.setState(30);
            }
            else if (MainCanvas.pendingAction != 40 && MainCanvas.pendingAction != 44) {
              if (MainCanvas.pendingAction == 41) {
                this.app.activeMenu = new ListPanel(this.app, 31, "Private Chat", 0);
                this.app.setState(31);
              }
              else if (MainCanvas.pendingAction == 42) {
                this.app.activeMenu = new ListPanel(this.app, 35, "Add to Contact List", 0);
                this.app.setState(35);
              }
            }
            else {
              if (MainCanvas.pendingAction == 44)
                this.app.activeMenu = new ListPanel(this.app, 33, "Emote Target", 0);
              else
                this.app.activeMenu = new ListPanel(this.app, 33, "View User's Profile", 0);
              this.app.setState(33);
            }
            // Entry 3 lists the admins and entry 2 all participants, each name ended by ";". Each
            // listed participant who is also an admin gets the "(Admin)" hint on the item just
            // added.
            Vector admins = new Vector();
            for (int start = 0, end = 0; batch[i].getEntryString((short)3) != null && start < batch[i].getEntryString((short)3).length(); start = end + 1) {
              end = batch[i].getEntryString((short)3).indexOf(";", start);
              admins.addElement(batch[i].getEntryString((short)3).substring(start, end));
            }
            for (int start = 0, end = 0; batch[i].getEntryString((short)2) != null && start < batch[i].getEntryString((short)2).length(); start = end + 1) {
              end = batch[i].getEntryString((short)2).indexOf(";", start);
              String name = batch[i].getEntryString((short)2).substring(start, end);
              // In the add-to-contacts panel (state 35) the user's own name is skipped; in every
              // other panel it is listed like any other name.
              if (name.equals(ServerLink.credentials[0])) {
                if (this.app.getState() != 35)
                  this.app.activeMenu.addItem(-1, name, (byte)1, null, -1);
                else
                  continue; // not listed, so no admin hint for it
              }
              else {
                this.app.activeMenu.addItem(-1, name, (byte)1, null, -1);
              }
              for (int s = 0; s < admins.size(); s++) {
                if (name.equals(admins.elementAt(s).toString())) {
                  this.app.activeMenu.setItemHint(this.app.activeMenu.getItemCount() - 1, "(Admin)");
                  break;
                }
              }
            }
            // An add-to-contacts list that ends up empty becomes a notice. The private chat list
            // gets an "Enter Username" item and a blank row at the top.
            if (this.app.getState() == 35 && this.app.activeMenu.getItemCount() == 0)
              this.app.showNotice("The chat room is empty.", MainCanvas.pendingAction, "Error", 0, MainCanvas.currentScreenId, 21);
            else if (this.app.getState() == 31) {
              this.app.activeMenu.insertItem(-1, 0, "Enter Username", (byte)1, null);
              this.app.activeMenu.insertItem(-1, 1, null, (byte)1, null);
            }
            this.responseReady = true;
            this.notify();
            break;
          }
          case 750:
            // Group chat creation. A match to the user's own type 751 request opens the tab with a
            // null second value and ends the exchange. Otherwise entry 2 is passed along and no
            // exchange ends.
            if (pendingRequest != null && pendingRequest.getType() == 751 && (batch[i].getTransactionId() == pendingRequest.getTransactionId() || batch[i].getTransactionId() <= 0)) {
              this.app.infoScreen.stop();
              this.chatTabs.makeGroupChat(batch[i].getEntryString((short)1), null);
              this.responseReady = true;
              this.notify();
            }
            else
              this.chatTabs.makeGroupChat(batch[i].getEntryString((short)1), batch[i].getEntryString((short)2));
            this.app.setState(0);
            break;
          case 906:
            if (pendingRequest != null && (batch[i].getTransactionId() == pendingRequest.getTransactionId() || batch[i].getTransactionId() <= 0)) {
              // Account details for the network in imType are kept in app.imDetails, which
              // sendImSettings later resends as type 907. A setup form is built with the saved
              // account text from entry 15, 18, 21 or 24, for imType 85, 86, 88 or 87
              // respectively.
              this.app.imDetails = batch[i];
              if (this.app.imType == 85) {
                this.app.mainScreen = new FormScreen("MSN Setup", 22, "MSN");
                if (batch[i].getEntryString((short)15) != null)
                  this.app.mainScreen.setFieldValues(batch[i].getEntryString((short)15), null);
              }
              else if (this.app.imType == 86) {
                this.app.mainScreen = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
                if (batch[i].getEntryString((short)18) != null)
                  this.app.mainScreen.setFieldValues(batch[i].getEntryString((short)18), null);
              }
              else if (this.app.imType == 88) {
                this.app.mainScreen = new FormScreen("AIM Setup", 22, "AIM");
                if (batch[i].getEntryString((short)21) != null)
                  this.app.mainScreen.setFieldValues(batch[i].getEntryString((short)21), null);
              }
              else if (this.app.imType == 87) {
                this.app.mainScreen = new FormScreen("Gtalk Setup", 22, "Google Talk");
                if (batch[i].getEntryString((short)24) != null)
                  this.app.mainScreen.setFieldValues(batch[i].getEntryString((short)24), null);
              }
              MainCanvas.currentScreenId = 22;
              this.app.setState(0);
              this.responseReady = true;
              this.notify();
            }
            break;
          case 911: {
            // Server-defined menu item. Kinds 1 to 5 insert into one of the app's menus at the
            // position given in entry 2. Kinds 6 and 8 to 14 append a ListItem to one of the
            // MainCanvas vectors that reply type 203 empties, and other kinds are dropped. Entries
            // 2, 3 and 4 are read for every kind.
            int kind = batch[i].getEntryInt((short)1).intValue();
            switch (kind) {
              case 1:
                synchronized(this.app.contactMenu) {
                  this.app.contactMenu.insertItem(-1, batch[i].getEntryInt((short)2).intValue(), batch[i].getEntryString((short)3).toString(), (byte)1, batch[i].getEntryString((short)4).toString());
                }
                break;
              case 2:
                synchronized(this.app.groupMenu) {
                  this.app.groupMenu.insertItem(-1, batch[i].getEntryInt((short)2).intValue(), batch[i].getEntryString((short)3).toString(), (byte)1, batch[i].getEntryString((short)4).toString());
                }
                break;
              case 3:
                synchronized(this.app.settingsMenu) {
                  this.app.settingsMenu.insertItem(-1, batch[i].getEntryInt((short)2).intValue(), batch[i].getEntryString((short)3).toString(), (byte)1, batch[i].getEntryString((short)4).toString());
                }
                break;
              case 4:
                synchronized(this.app.chatRoomsMenu) {
                  this.app.chatRoomsMenu.insertItem(-1, batch[i].getEntryInt((short)2).intValue(), batch[i].getEntryString((short)3).toString(), (byte)1, batch[i].getEntryString((short)4).toString());
                }
                break;
              case 5:
                synchronized(this.app.mailMenu) {
                  this.app.mailMenu.insertItem(-1, batch[i].getEntryInt((short)2).intValue(), batch[i].getEntryString((short)3).toString(), (byte)1, batch[i].getEntryString((short)4).toString());
                }
                break;
              default:
                ListItem item = new ListItem(-1, batch[i].getEntryString((short)3).toString(), (byte)1, null, batch[i].getEntryInt((short)2).intValue(), batch[i].getEntryString((short)4).toString());
                if (kind == 9) {
                  synchronized(MainCanvas.roomChatMenuItems) {
                    MainCanvas.roomChatMenuItems.addElement(item);
                  }
                }
                else if (kind == 6) {
                  synchronized(MainCanvas.chatRoomListItems) {
                    MainCanvas.chatRoomListItems.addElement(item);
                  }
                }
                else if (kind == 10) {
                  synchronized(MainCanvas.talkspotChatMenuItems) {
                    MainCanvas.talkspotChatMenuItems.addElement(item);
                  }
                }
                else if (kind == 11) {
                  synchronized(MainCanvas.msnChatMenuItems) {
                    MainCanvas.msnChatMenuItems.addElement(item);
                  }
                }
                else if (kind == 12) {
                  synchronized(MainCanvas.yahooChatMenuItems) {
                    MainCanvas.yahooChatMenuItems.addElement(item);
                  }
                }
                else if (kind == 13) {
                  synchronized(MainCanvas.aimChatMenuItems) {
                    MainCanvas.aimChatMenuItems.addElement(item);
                  }
                }
                else if (kind == 14) {
                  synchronized(MainCanvas.gtalkChatMenuItems) {
                    MainCanvas.gtalkChatMenuItems.addElement(item);
                  }
                }
                else if (kind == 8) {
                  synchronized(MainCanvas.otherItems) {
                    MainCanvas.otherItems.addElement(item);
                  }
                }
            }
            break;
          }
          case 912:
            // Saves the new setting value and background image, then reloads the image. No
            // exchange ends here.
            MainCanvas.saveSetting(14, (batch[i].getEntryInt((short)1)).intValue());
            MainCanvas.saveBackground(batch[i].getEntryBytes((short)2));
            MainCanvas.loadBackgroundImage();
            break;
          case 914:
            // Emoticon image: it is stored and the pending emoticon request cleared under the
            // cache lock, and then the exchange ends.
            synchronized(EmoticonPicker.imageCache) {
              EmoticonPicker.storeImage(batch[i].getEntryString((short)1), batch[i].getEntryString((short)2), batch[i].getEntryString((short)3), batch[i].getEntryBytes((short)4));
              this.app.clearEmoticonRequest();
            }
            this.responseReady = true;
            this.notify();
            break;
          case 915:
            EmoticonPicker.cleanupStores();
            break;
          case 916:
            this.app.setEmoticonHotKeys(batch[i].getEntryString((short)1), batch[i].getEntryString((short)2));
            break;
          default:
            break;
        }
      }
    }
    else if (pendingRequest != null) {
      // A null batch while a request is pending is reported as an unexpected response. With no
      // request, as in an HTTP idle poll, it is ignored.
      this.app.infoScreen.stop();
      this.app.showNotice("Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone. Unexpected response.", MainCanvas.pendingAction, "Error", this.app.infoScreen.getReturnState(), MainCanvas.currentScreenId, 21);
    }
    // Repaints once for the whole batch rather than once per packet.
    this.app.repaint();
  }

  /**
   * Called when handling a reply throws. The message is appended to a fixed notice. If logged in,
   * the connection is dropped and the saved transport restored. In every case unread tabs are
   * cleared and the menus rebuilt.
   */
  public void onDisconnect(String message) {
    this.app.infoScreen.stop();
    this.app.showNotice("Unexpected disconnection. Please reconnect." + message, MainCanvas.pendingAction, "Error", -1, MainCanvas.currentScreenId, 21);
    if (this.loggedIn) {
      if (this.connection != null) {
        this.connection.disconnect();
        this.connection = null;
        if (MainCanvas.loadSetting(10) != -1) // unset (first run, TCP): keep the transport in use
        ClientState.connectionType = MainCanvas.loadSetting(10);
      }
      this.loggedIn = false;
    }
    this.app.clearUnreadTabs();
    this.app.buildMenus();
    this.app.repaint();
  }

  /**
   * Sending loop, one exchange per pass. It takes the next queued packet, or makes a keep-alive
   * when idle and signed in, and stamps a transaction id. It connects if needed and sends under
   * the object lock. It then passes the replies to handleResponses or, over TCP, waits for them. A
   * failure at any step becomes a type 0 error packet, so the UI reports it through the normal
   * handler.
   */
  public void run() {
    // Time of the last send that counted as activity. Its starting value of 0 makes the first idle
    // check pass as soon as keepAlive is on.
    long lastActivity = 0;
    // Counts passes and yields transaction ids. sentCount % 32767 + 1 runs 1, 2 and so on up to
    // 32767, then back to 1; for example, a count of 32767 gives 1.
    short sentCount = 0;
    while (true) {
      synchronized (this.pendingPackets) {
        if (this.pendingPackets.isEmpty()) {
          // Once signed in, an idle link sends a keep-alive request
          if (this.keepAlive && System.currentTimeMillis() - lastActivity > (ClientState.connectionType == ClientState.HTTP ? 5 : 60) * 1000) {
            // The idle threshold is 5 seconds for HTTP and 60 for TCP. HTTP leaves request null,
            // so the connection is called with no packet; TCP sends a type 2 packet with its own
            // id. Until the threshold passes, the loop waits up to one second for enqueue and then
            // checks again.
            if (ClientState.connectionType == ClientState.HTTP)
              this.request = null;
            else if (ClientState.connectionType == ClientState.TCP) {
              this.request = new PagePacket((short)2);
              this.request.setTransactionId((short)(sentCount % 32767 + 1));
            }
          }
          else {
            try {
              this.pendingPackets.wait(1000);
            }
            catch (Exception e) {}
            continue;
          }
        }
        else {
          // Queued packets go out first in, first out. Each gets a fresh id, even an object sent
          // before, such as imDetails resent by sendImSettings.
          this.request = (PagePacket)this.pendingPackets.firstElement();
          this.request.setTransactionId((short)(sentCount % 32767 + 1));
          this.pendingPackets.removeElementAt(0);
        }
      }
      // Cleared before sending, so only a handler or wakeUp for this exchange can set it.
      this.responseReady = false;
      try {
        // The exception text becomes entry 2 of the type 0 error packet built in the catch below.
        if (!this.ensureConnected()) {
          throw new Exception("Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone.");
        }
        else {
          // The lock on this is held through the send and the wait. wait releases it, so
          // handleResponses, synchronized on the same object, can run from another thread and
          // notify.
          synchronized (this) {
            PagePacket[] batch = null;
            if (this.request != null && this.request.getType() == 999)
              batch = this.connection.fetchImage(this.request);
            else
              batch = this.connection.sendPacket(this.request);

            // Image fetches (999) and type 998 do not count as activity, so they do not push back
            // the next keep-alive; an HTTP idle poll does count.
            if (this.request == null || (this.request.getType() != 999 && this.request.getType() != 998)) {
              lastActivity = System.currentTimeMillis();
            }
            // Over TCP, a null batch means the reply arrives asynchronously. The contact list
            // request (400) gets 90 seconds and other requests 60.
            if (ClientState.connectionType == ClientState.TCP && batch == null) {
              try {
                // Wait for the response to be delivered through wakeUp()
                if (this.request.getType() == 400)
                  this.wait(90000);
                else
                  this.wait(60000);
              }
              catch (Exception e) {}
              // No handler finished the exchange in time. A synthetic type 301, with the pending
              // type appended to its message, is handled; it drops the connection only when logged
              // in.
              if (!this.responseReady) {
                int pendingType = this.request.getType();
                PagePacket error = new PagePacket((short)301);
                error.addEntry(new Variant((short)1, "Connection to server is lost. Please reconnect." + pendingType));
                try {
                  this.handleResponses(new PagePacket[] { error });
                }
                catch (Exception e) {
                  this.onDisconnect(e.getMessage());
                }
              }
            }
            else {
              try {
                this.handleResponses(batch);
              }
              catch (Exception e) {
                this.onDisconnect(e.getMessage());
              }
            }
          }
        }
      }
      catch (Exception e) {
        // Any failure in connecting or sending becomes a type 0 packet with the message in entry
        // 2, so the case 0 branch reports it against the pending request. If that handler fails
        // too, onDisconnect reports it.
        PagePacket error = new PagePacket((short)0);
        error.addEntry(new Variant((short)2, e.getMessage()));
        try {
          this.handleResponses(new PagePacket[] { error });
        }
        catch (Exception handlerError) {
          this.onDisconnect(e.getMessage());
        }
      }
      // Incremented at the end of every pass, failed ones included, so consecutive packets get
      // different ids.
      ++sentCount;
    }
  }

  /**
   * Repeats the static initializer step for step: it registers with MultiME and resets each static
   * to its starting value, including a fresh empty credentials array.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("bh");
    ServerLink.credentials = new String[2];
    ServerLink.readStore = null;
    ServerLink.writeStore = null;
    ServerLink.signInValid = true;
    ServerLink.reader = null;
    ServerLink.buffer = null;
    ServerLink.writer = null;
    ServerLink.receivedContact = null;
    ServerLink.movedContact = null;
  }

  /**
   * Releases the static references. Afterwards credentials is null, so code that reads it needs
   * staticClinitSuperClone or loadCredentials to run first. Examples are sendMessage and the type
   * 201 challenge step.
   */
  public static void staticSuperCleaningRoutine() {
    ServerLink.credentials = null;
    ServerLink.readStore = null;
    ServerLink.writeStore = null;
    ServerLink.signInValid = false;
    ServerLink.reader = null;
    ServerLink.buffer = null;
    ServerLink.writer = null;
    ServerLink.receivedContact = null;
    ServerLink.movedContact = null;
  }

}
