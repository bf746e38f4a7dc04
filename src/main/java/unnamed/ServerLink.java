package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.quavovia.Roshan.ClientState;

import multime.MultiME;

public class ServerLink extends Thread {

  private MainCanvas app;
  private ContactList contacts;
  private ChatTabs messageSink;
  private ClientState state;
  private ConnectionThread connection;
  private Vector pendingPackets;

  private PagePacket request;
  private boolean responseReady;

  private boolean reconnecting;
  private boolean loggedIn;
  public static String[] credentials;

  private static RecordStore readStore;
  private static RecordStore writeStore;
  private static boolean signInValid;
  private static DataInputStream reader;
  private static ByteArrayOutputStream buffer;
  private static DataOutputStream writer;
  private static ContactItem lookupResult;
  private static ContactItem selectedContact;

  static {
    MultiME.classLoaded("bh");
    ServerLink.credentials = new String[2];
    ServerLink.readStore = null;
    ServerLink.writeStore = null;
    ServerLink.signInValid = true;
    ServerLink.reader = null;
    ServerLink.buffer = null;
    ServerLink.writer = null;
    ServerLink.lookupResult = null;
    ServerLink.selectedContact = null;
  }

  public ServerLink(MainCanvas ui, ClientState st, ContactList list, ChatTabs sink) {
    this.pendingPackets = new Vector();
    this.request = null;
    this.responseReady = false;
    this.reconnecting = false;
    this.loggedIn = false;

    this.app = ui;
    this.state = st;
    this.messageSink = sink;
    this.contacts = list;
  }

  private boolean ensureConnected() {
    if (this.connection == null) {
      this.connection = new ConnectionThread(this);
    }
    if (ClientState.current == ClientState.online && !this.connection.isConnected()) {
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
          catch (Exception e2) {
            this.connection.disconnect();
            ClientState.current = ClientState.offline;
            this.connection = new ConnectionThread(this);
          }
        }
      }
      else {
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

  public void enqueue(PagePacket p) {
    synchronized (this.pendingPackets) {
      this.pendingPackets.addElement(p);
      this.pendingPackets.notify();
    }
  }

  public static boolean loadCredentials() {
    ServerLink.readStore = null;
    ServerLink.signInValid = true;
    ServerLink.credentials = new String[2];
    ServerLink.reader = null;

    try {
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

  public static void saveCredentials(String user, String password) {
    ServerLink.writeStore = null;

    try {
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
      ServerLink.writeStore.addRecord(ServerLink.buffer.toByteArray(), 0, ServerLink.buffer.size());
      ServerLink.buffer.close();
    }
    catch (Exception e1) {}
    finally {
      MainCanvas.closeStore(ServerLink.writeStore);
    }
  }

  public void sendStringRequest(short pageIndex, String text) {
    PagePacket packet = new PagePacket(pageIndex);
    packet.addEntry(new Variant((short)1, text));
    this.enqueue(packet);
  }

  public void sendStringPair(short pageIndex, String first, String second) {
    PagePacket packet = new PagePacket(pageIndex);
    packet.addEntry(new Variant((short)1, first));
    if (second != null)
      packet.addEntry(new Variant((short)2, second));
    this.enqueue(packet);
  }

  public void sendBinaryRequest(short subIndex, byte[] data, short length) {
    PagePacket packet = new PagePacket((short)504);
    packet.addEntry(new Variant((short)1, subIndex));
    packet.addEntry(new Variant((short)2, data));
    packet.addEntry(new Variant((short)4, length));
    this.enqueue(packet);
  }

  public void sendByteAndString(byte accountKind, String accountName) {
    PagePacket packet = new PagePacket((short)910);
    packet.addEntry(new Variant((short)1, accountKind));
    if (accountName != null)
      packet.addEntry(new Variant((short)2, accountName));
    this.enqueue(packet);
  }

  public void sendStringInt(String key, int value) {
    PagePacket packet = new PagePacket((short)999);
    packet.addEntry(new Variant((short)1, key));
    packet.addEntry(new Variant((short)2, value));
    this.enqueue(packet);
  }

  public void sendCommandString(String command) {
    PagePacket packet = new PagePacket((short)904);
    packet.addEntry(new Variant((short)2, command));
    this.enqueue(packet);
  }

  public void sendStringFlag(String extra, boolean value) {
    PagePacket packet = new PagePacket((short)417);
    packet.addEntry(new Variant((short)1, extra));
    packet.addEntry(new Variant((short)2, value ? (byte)2 : (byte)1));
    this.enqueue(packet);
  }

  public void sendTwoStrings(String first, String second) {
    PagePacket packet = new PagePacket((short)706);
    packet.addEntry(new Variant((short)1, second));
    packet.addEntry(new Variant((short)2, first));
    this.enqueue(packet);
  }

  public void sendOptionalTarget(String targetUser, String messageBody, String accountName) {
    PagePacket packet = null;
    if (accountName != null) {
      packet = new PagePacket((short)752);
      packet.addEntry(new Variant((short)1, accountName));
    }
    else {
      packet = new PagePacket((short)751);
      packet.addEntry(new Variant((short)1, targetUser));
    }
    packet.addEntry(new Variant((short)2, messageBody));
    this.enqueue(packet);
  }

  public void sendLoginInfo(String user, String password) {
    ServerLink.saveCredentials(user, password);
    if (!ServerLink.loadCredentials()) // not stored (e.g. storage full): sign in with what was typed
      ServerLink.credentials = new String[] {user, password};

    PagePacket packet = new PagePacket((short)200);
    packet.addEntry(new Variant((short)1, (short)1));
    packet.addEntry(new Variant((short)2, (byte)2));

    // Version "major.minor" encoded as major * 100 + minor
    int numKindId = Integer.parseInt(ClientState.version.substring(0, ClientState.version.indexOf("."))) * 100;
    numKindId += Integer.parseInt(ClientState.version.substring(ClientState.version.indexOf(".") + 1, ClientState.version.length()));
    packet.addEntry(new Variant((short)3, (short)numKindId));
    packet.addEntry(new Variant((short)5, user));
    packet.addEntry(new Variant((short)7, "J2MEv" + ClientState.version));
    if (MainCanvas.deviceModel == null) {
      try {
        MainCanvas.deviceModel = System.getProperty("microedition.platform");
      }
      catch (Exception f) {}
      if (MainCanvas.deviceModel != null && MainCanvas.deviceModel.indexOf("Sony") != -1) {
        MainCanvas.cameraMode = 1;
      }
    }
    packet.addEntry(new Variant((short)8, (MainCanvas.deviceModel != null ? MainCanvas.deviceModel : "Unknown")));

    if (MainCanvas.loadSetting(13) == 1) {
      packet.addEntry(new Variant((short)9, (byte)99));
    }
    else {
      packet.addEntry(new Variant((short)9, (byte)1));
    }
    packet.addEntry(new Variant((short)11, MainCanvas.lineHeight));

    packet.addEntry(new Variant((short)12, MainCanvas.screenWidth - 6));
    packet.addEntry(new Variant((short)13, MainCanvas.screenHeight - MainCanvas.headerHeight));
    packet.addEntry(new Variant((short)14, MainCanvas.loadSetting(14)));

    this.enqueue(packet);
  }

  public void sendStringStringInt(String key, String contactRange, int contactKind) {
    PagePacket packet = new PagePacket((short)800);
    packet.addEntry(new Variant((short)1, key));
    packet.addEntry(new Variant((short)2, contactRange));
    packet.addEntry(new Variant((short)4, (byte)contactKind));
    this.enqueue(packet);
  }

  public void requestAccountSettings() {
    PagePacket packet = this.app.imDetails;
    packet.pageIndex = 907;
    this.enqueue(packet);
  }

  public void sendByteFields(short pageIndex, int statusKind, int statusValue, boolean setAvatar) {
    PagePacket packet = new PagePacket(pageIndex);
    packet.addEntry(new Variant((short)1, (byte)statusKind));
    if (pageIndex == 206) {
      packet.addEntry(new Variant((short)2, (byte)statusValue));
      packet.addEntry(new Variant((short)3, setAvatar ? (byte)1 : (byte)0));
    }
    this.enqueue(packet);
  }

  public void sendRoomQuery(String senderId, int minOccupants, String keyword) {
    this.app.activeMenu = null;
    PagePacket packet = new PagePacket((short)700);
    if (senderId != null)
      packet.addEntry(new Variant((short)1, senderId));
    if (minOccupants != -1)
      packet.addEntry(new Variant((short)2, (byte)minOccupants));
    if (keyword != null)
      packet.addEntry(new Variant((short)3, keyword));
    this.enqueue(packet);
  }

  public void sendContactUpdate(String contactName, boolean isInContactList, boolean isBlocked, int groupCode) {
    PagePacket packet = new PagePacket((short)413);
    packet.addEntry(new Variant((short)1, contactName));
    packet.addEntry(new Variant((short)2, isInContactList ? (byte)1 : (byte)0));
    packet.addEntry(new Variant((short)3, groupCode));
    packet.addEntry(new Variant((short)4, isBlocked ? (byte)1 : (byte)0));
    this.enqueue(packet);
  }

  public void sendThreeStrings(String password, String sessionId, String newPassword) {
    PagePacket packet = new PagePacket((short)100);
    packet.addEntry(new Variant((short)1, (byte)1));
    packet.addEntry(new Variant((short)2, password));
    packet.addEntry(new Variant((short)3, sessionId));
    packet.addEntry(new Variant((short)4, newPassword));
    this.enqueue(packet);
  }

  public void sendIntRequest(int value) {
    PagePacket packet = new PagePacket((short)7);
    packet.addEntry(new Variant((short)1, value));
    this.enqueue(packet);
  }

  public void sendEmptyRequest(short pageIndex) {
    PagePacket packet = new PagePacket(pageIndex);
    this.enqueue(packet);
  }

  public void sendHashedRequest(String password, String challenge) {
    PagePacket packet = new PagePacket((short)202);
    packet.addEntry(new Variant((short)1, (challenge + password.toLowerCase()).hashCode()));
    this.enqueue(packet);
  }

  public void sendPairRequest(String first, String second) {
    PagePacket packet = new PagePacket((short)900);
    packet.addEntry(new Variant((short)1, first));
    packet.addEntry(new Variant((short)2, second));
    this.enqueue(packet);
  }

  public void sendMessage(short messageKind, String target, int contactIndex, String messageBody, byte[] imageUrl, short imageType) {
    PagePacket packet = new PagePacket((short)500);
    packet.addEntry(new Variant((short)1, (byte)messageKind));
    packet.addEntry(new Variant((short)2, (messageKind == 2 ? MainCanvas.originNumber : ServerLink.credentials[0])));
    packet.addEntry(new Variant((short)3, (byte)1));
    packet.addEntry(new Variant((short)4, target));
    if (contactIndex != -1)
      packet.addEntry(new Variant((short)5, contactIndex));
    packet.addEntry(new Variant((short)6, imageType));
    if (imageUrl == null)
      packet.addEntry(new Variant((short)8, messageBody));
    else
      packet.addEntry(new Variant((short)8, imageUrl));
    this.enqueue(packet);
  }

  public void sendMessageAlt(short messageKind, String messageBody, String target, int contactIndex, byte[] imageUrl, short imageType) {
    PagePacket packet = new PagePacket((short)500);
    packet.addEntry(new Variant((short)1, (byte)messageKind));
    packet.addEntry(new Variant((short)2, ServerLink.credentials[0]));
    packet.addEntry(new Variant((short)3, (byte)contactIndex));
    packet.addEntry(new Variant((short)4, messageBody));
    packet.addEntry(new Variant((short)6, imageType));
    if (imageUrl == null)
      packet.addEntry(new Variant((short)8, target));
    else
      packet.addEntry(new Variant((short)8, imageUrl));
    this.enqueue(packet);
  }

  public void sendShortInt(short pageIndex, int value) {
    PagePacket packet = new PagePacket(pageIndex);
    packet.addEntry(new Variant((short)1, value));
    this.enqueue(packet);
  }

  public void sendSingleString(String contactName) {
    PagePacket packet = new PagePacket((short)408);
    packet.addEntry(new Variant((short)2, contactName));
    this.enqueue(packet);
  }

  public void sendStringIntPair(String key, int value) {
    PagePacket packet = new PagePacket((short)410);
    packet.addEntry(new Variant((short)1, value));
    packet.addEntry(new Variant((short)2, key));
    this.enqueue(packet);
  }

  public void sendByteValue(int value) {
    PagePacket packet = new PagePacket((short)600);
    packet.addEntry(new Variant((short)1, (byte)value));
    this.enqueue(packet);
  }

  public void sendIntPair(int first, int second) {
    PagePacket packet = new PagePacket((short)411);
    packet.addEntry(new Variant((short)1, first));
    packet.addEntry(new Variant((short)2, second));
    this.enqueue(packet);
  }

  public void sendFlagRequest() {
    PagePacket packet = new PagePacket((short)415);
    packet.addEntry(new Variant((short)1, (byte)2));
    this.enqueue(packet);
  }

  public void sendProfileUpdate(String accountName, String displayName, String picture, String allowChat, String event, String area, String location, int flag, boolean allPms) {
    PagePacket packet = new PagePacket((short)405);
    if (flag != -1) {
      packet.addEntry(new Variant((short)2, flag));
    }
    if (accountName != null) {
      packet.addEntry(new Variant((short)3, accountName));
    }
    if (picture != null) {
      packet.addEntry(new Variant((short)12, picture));
      packet.addEntry(new Variant((short)24, allPms ? (byte)1 : (byte)0));
    }
    if (event != null) {
      packet.addEntry(new Variant((short)14, event));
    }
    if (allowChat != null) {
      packet.addEntry(new Variant((short)16, allowChat));
    }
    if (area != null) {
      packet.addEntry(new Variant((short)18, area));
    }
    if (location != null) {
      packet.addEntry(new Variant((short)22, location));
    }
    if (displayName != null) {
      packet.addEntry(new Variant((short)8, displayName));
    }
    this.enqueue(packet);
  }

  public void sendSearchRequest(String stayDesc, String area, String picture, String allowChat, String event, String displayName, String location, int flag, int groupFlag) {
    PagePacket packet = new PagePacket((short)407);
    packet.addEntry(new Variant((short)1, flag));
    if (stayDesc != null) {
      packet.addEntry(new Variant((short)3, stayDesc));
    }
    if (location != null) {
      packet.addEntry(new Variant((short)22, location));
    }
    if (area != null) {
      packet.addEntry(new Variant((short)8, area));
    }
    if (picture != null) {
      packet.addEntry(new Variant((short)12, picture));
    }
    if (allowChat != null) {
      packet.addEntry(new Variant((short)14, allowChat));
    }
    if (displayName != null) {
      packet.addEntry(new Variant((short)16, displayName));
    }
    if (event != null) {
      packet.addEntry(new Variant((short)18, event));
    }
    packet.addEntry(new Variant((short)2, groupFlag));
    this.enqueue(packet);
  }

  public synchronized void wakeUp() {
    this.responseReady = true;
    this.notify();
  }

  public synchronized void handleResponses(PagePacket[] batch) throws Exception {
    PagePacket pendingRequest = this.request;
    if (pendingRequest != null && pendingRequest.getPageIndex() == 300) {
      this.reconnecting = false; // the app ends: no keep-alive or poll after it,
      if (this.connection != null) this.connection.disconnect(); // and no reading of the socket the server closes
      this.state.disconnect();
      return;
    }

    if (batch != null) {
      for (int i = 0; i < batch.length; i++) {
        switch (batch[i].getPageIndex()) {
          case 0:
            if (pendingRequest != null) {
              this.app.infoScreen.stop();
              switch (pendingRequest.getPageIndex()) {
                case 200:
                  this.reconnecting = false;
                  if (this.connection != null) {
                    this.connection.disconnect();
                    this.connection = null;
                    if (MainCanvas.loadSetting(10) != -1) // unset (first run, TCP): keep the transport in use
                    ClientState.current = MainCanvas.loadSetting(10);
                  }
                  this.app.showNotice(batch[i].getEntryString((short)2), MainCanvas.pendingAction, "Error", this.app.infoScreen.getReturnState(), MainCanvas.currentScreenId, 21);
                  this.loggedIn = false;
                  break;
                case 300:
                  this.state.disconnect();
                  break;
                case 500:
                  switch ((short)pendingRequest.getEntryByte((short)1).byteValue()) {
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                      if (pendingRequest.getEntryInt((short)5) != null) {
                        this.messageSink.receiveMessage(2, pendingRequest.getEntryInt((short)5).intValue(), batch[i].getEntryString((short)2), pendingRequest.getEntryByte((short)1).byteValue(), pendingRequest.getEntryString((short)4).toString(), "Error", 1, null, null, (short)1);
                      }
                      else if (pendingRequest.getEntryByte((short)3) != null && pendingRequest.getEntryByte((short)3).byteValue() > 1) {
                        this.messageSink.receiveMessage(2, -1, batch[i].getEntryString((short)2), pendingRequest.getEntryByte((short)1).byteValue(), null, "Error", pendingRequest.getEntryByte((short)3).byteValue(), pendingRequest.getEntryString((short)4), null, (short)1);
                      }
                      else {
                        this.messageSink.receiveMessage(2, -1, batch[i].getEntryString((short)2), pendingRequest.getEntryByte((short)1).byteValue(), pendingRequest.getEntryString((short)4).toString(), "Error", 1, null, null, (short)1);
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
                  synchronized (ImageBrowser.imageCache) {
                    ImageBrowser.storeAlias(pendingRequest.getEntryString((short)1), MainCanvas.getEmoticonPixels(41), null, "not found");
                    this.app.clearStatusText();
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
          case 1:
            if (pendingRequest != null && pendingRequest.getPageIndex() == 998) {
              MainCanvas.loadStage = 1;
              this.responseReady = true;
              this.notify();
              break;
            }
            if (pendingRequest != null && pendingRequest.getPageIndex() == 999) {
              if (batch[i].getEntryBytes((short)2) != null) {
                this.app.onDataReceived(batch[i].getEntryBytes((short)2), pendingRequest.getEntryInt((short)2).intValue(), batch[i].getEntryInt((short)1).intValue());
              }
              else {
                this.app.onDataReceived((byte[])null, pendingRequest.getEntryInt((short)2).intValue(), -1);
              }
              this.responseReady = true;
              this.notify();
              break;
            }
            // A page count of zero or less matches any pending request
            if (pendingRequest != null && (batch[i].getPageCount() == pendingRequest.getPageCount() || batch[i].getPageCount() <= 0)) {
              this.app.infoScreen.stop();
              switch (pendingRequest.getPageIndex()) {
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
                  if (this.app.connectState == 1) {
                    if (this.app.imType == 85) {
                      MainCanvas.msnChatEnabled = true;
                      this.app.imType = 86;
                      this.app.connect();
                    }
                    else if (this.app.imType == 86) {
                      MainCanvas.yahooChatEnabled = true;
                      this.app.imType = 87;
                      this.app.connect();
                    }
                    else if (this.app.imType == 87) {
                      MainCanvas.gtalkChatEnabled = true;
                      this.app.imType = 88;
                      this.app.connect();
                    }
                    else if (this.app.imType == 88) {
                      MainCanvas.aimChatEnabled = true;
                      this.app.imType = 89;
                      this.app.connect();
                    }
                  }
                  else {
                    MainCanvas.currentScreenId = 10;
                    this.app.setState(0);
                    if (this.app.imType == 85) {
                      MainCanvas.msnChatEnabled = true;
                    }
                    else if (this.app.imType == 86) {
                      MainCanvas.yahooChatEnabled = true;
                    }
                    else if (this.app.imType == 87) {
                      MainCanvas.gtalkChatEnabled = true;
                    }
                    else if (this.app.imType == 88) {
                      MainCanvas.aimChatEnabled = true;
                    }
                  }
                  break;
                case 302:
                  MainCanvas.currentScreenId = 10;
                  this.app.setState(24);
                  this.app.returnToMain();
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
                  if (pendingRequest.getPageIndex() == 406)
                    this.contacts.removeItem(this.app.selectedContact);
                  else if (pendingRequest.getPageIndex() == 409)
                    this.contacts.removeItem(this.app.selectedGroup);
                  else if (pendingRequest.getPageIndex() == 410)
                    this.contacts.renameSelected(pendingRequest.getEntryString((short)2));
                  else if (pendingRequest.getPageIndex() == 413 || pendingRequest.getPageIndex() == 414) {
                    synchronized(this.app.pendingRequests) {
                      this.app.pendingRequests.removeElementAt(0);
                    }
                  }
                  MainCanvas.currentScreenId = 10;
                  this.app.setState(0);
                  break;
                case 411:
                  ServerLink.selectedContact = this.app.selectedContact;
                  if (this.contacts.removeItem(this.app.selectedContact)) {
                    ServerLink.selectedContact.setField(54, "" + pendingRequest.getEntryInt((short)2).intValue());
                    this.contacts.insertItem(ServerLink.selectedContact, true, false);
                  }
                  else
                    this.contacts.scrollTo(this.contacts.indexOfAccount(pendingRequest.getEntryInt((short)1).intValue()));
                  this.app.setState(0);
                  break;
                case 417:
                case 703:
                case 705:
                case 706:
                case 752:
                  this.app.setState(0);
                  if (pendingRequest.getPageIndex() == 703 || pendingRequest.getPageIndex() == 705) {
                    if (MainCanvas.currentScreenId != 10 && MainCanvas.currentScreenId != 6)
                      MainCanvas.currentScreenId = 10;
                    this.app.addRecentFrame(pendingRequest.getEntryString((short)1));
                  }
                  break;
                case 500:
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
                    this.messageSink.receiveMessage(2, (pendingRequest.getEntryInt((short)5) != null ? pendingRequest.getEntryInt((short)5).intValue() : -1), "Photo Sent!", pendingRequest.getEntryByte((short)1).byteValue(), (pendingRequest.getEntryString((short)4) != null ? pendingRequest.getEntryString((short)4).toString() : null), "Info", pendingRequest.getEntryByte((short)3).byteValue(), pendingRequest.getEntryString((short)4), null, (short)1);
                    break;
                  }
                  this.responseReady = true;
                  this.notify();
                  return;
                case 504:
                  if (batch[i].getEntryString((short)1) != null)
                    this.app.openChat(batch[i].getEntryString((short)1), null, 48);
                  else
                    this.app.openChat(MainCanvas.scrapbookUrl, null, 48);
                  break;
                case 600:
                  MainCanvas.currentScreenId = 10;
                  this.app.setState(this.app.infoScreen.getReturnState());
                  break;
                case 704:
                case 753:
                  this.app.setState(0);
                  this.messageSink.removeSelected();
                  break;
                case 800:
                  if (pendingRequest.getEntryByte((short)4).byteValue() == 1) {
                    MainCanvas.draftText = pendingRequest.getEntryString((short)1);
                    MainCanvas.callbackNumber = pendingRequest.getEntryString((short)2);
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
                  if (this.app.connectState == 3) {
                    if (this.app.imType == 85)
                      MainCanvas.msnOnline = false;
                    if (this.app.imType == 86)
                      MainCanvas.yahooOnline = false;
                    if (this.app.imType == 87)
                      MainCanvas.gtalkOnline = false;
                    if (this.app.imType == 88)
                      MainCanvas.aimOnline = false;
                    this.app.connectState = 4;
                    this.app.returnToMain();
                    break;
                  }
                  if (pendingRequest.getEntryString((short)15) != null)
                    MainCanvas.msnOnline = true;
                  if (pendingRequest.getEntryString((short)18) != null)
                    MainCanvas.yahooOnline = true;
                  if (pendingRequest.getEntryString((short)24) != null)
                    MainCanvas.gtalkOnline = true;
                  if (pendingRequest.getEntryString((short)21) != null)
                    MainCanvas.aimOnline = true;
                  if (this.app.connectState == 0) {
                    this.app.connectStep(3);
                    break;
                  }
                  this.app.connectState = 4;
                  MainCanvas.currentScreenId = 10;
                  this.app.returnToMain();
                  break;
                case 908:
                  this.app.showNotice("Your password has been changed.", 34, "Success", 26, 10, 20);
                  ServerLink.saveCredentials(ServerLink.credentials[0], pendingRequest.getEntryString((short)2));
                  ServerLink.loadCredentials();
                  break;
                case 910:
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
                  this.app.openChat(batch[i].getEntryString((short)1), null, (this.request.findEntry((short)1).asByte().byteValue() == 2 ? 44 : 48));
                  break;
                default:
                  break;
              }
              this.responseReady = true;
              this.notify();
            }
            break;
          case 3:
            if (pendingRequest != null && (batch[i].getPageCount() == pendingRequest.getPageCount() || batch[i].getPageCount() <= 0)) {
              if (MainCanvas.currentScreenId == 42 || MainCanvas.currentScreenId == 13) {
                this.app.infoScreen.stop();
                this.app.setState(0);
                MainCanvas.saveSetting(10, ClientState.current);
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
            MainCanvas.pendingNotice = batch[i].getEntryString((short)2);
            MainCanvas.pendingNoticeMode = batch[i].getEntryByte((short)3).byteValue();
            break;
          case 6:
            if (pendingRequest != null && (batch[i].getPageCount() == pendingRequest.getPageCount() || batch[i].getPageCount() <= 0)) {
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
            if (pendingRequest == null || (batch[i].getPageCount() != pendingRequest.getPageCount() && batch[i].getPageCount() > 0)) {
              break;
            }
            ConnectionThread.sessionId = batch[i].getEntryString((short)2);
            this.app.infoScreen.setText("Logging in...");
            this.sendHashedRequest(ServerLink.credentials[1], batch[i].getEntryString((short)1));
            this.responseReady = true;
            this.notify();
            break;
          case 203:
            if (pendingRequest == null || (batch[i].getPageCount() != pendingRequest.getPageCount() && batch[i].getPageCount() > 0)) {
              break;
            }
            this.loggedIn = true;
            MainCanvas.originNumber = batch[i].getEntryString((short)1);
            MainCanvas.accountActivated = (batch[i].getEntryByte((short)2).byteValue() != 0);
            MainCanvas.msnOnline = (batch[i].getEntryByte((short)6).byteValue() != 0);
            MainCanvas.msnChatEnabled = (batch[i].getEntryByte((short)6).byteValue() == 2);
            if (batch[i].getEntryByte((short)17) != null) {
              MainCanvas.gtalkOnline = (batch[i].getEntryByte((short)17).byteValue() != 0);
              MainCanvas.gtalkChatEnabled = (batch[i].getEntryByte((short)17).byteValue() == 2);
            }
            MainCanvas.yahooOnline = (batch[i].getEntryByte((short)8).byteValue() != 0);
            MainCanvas.yahooChatEnabled = (batch[i].getEntryByte((short)8).byteValue() == 2);
            MainCanvas.aimOnline = (batch[i].getEntryByte((short)7).byteValue() != 0);
            MainCanvas.aimChatEnabled = (batch[i].getEntryByte((short)7).byteValue() == 2);
            MainCanvas.currencyName = batch[i].getEntryString((short)11);
            MainCanvas.contactInfo = batch[i].getEntryString((short)12);
            MainCanvas.mailUrl = batch[i].getEntryString((short)13);
            if (MainCanvas.mailUrl != null)
              MainCanvas.unreadCount = batch[i].getEntryInt((short)14).intValue();
            this.app.contactList.reset();
            MainCanvas.roomUsers.removeAllElements();
            MainCanvas.extraRooms.removeAllElements();
            MainCanvas.typeOneItems.removeAllElements();
            MainCanvas.typeFourItems.removeAllElements();
            MainCanvas.typeSixItems.removeAllElements();
            MainCanvas.typeFiveItems.removeAllElements();
            MainCanvas.typeEightItems.removeAllElements();
            MainCanvas.otherItems.removeAllElements();
            MainCanvas.amountLabel = "Amount (" + MainCanvas.currencyName + ")";

            if (batch[i].getEntryString((short)3) != null) {
              MainCanvas.announcementMode = batch[i].getEntryByte((short)4).byteValue();
              if (MainCanvas.announcementMode == 1)
                MainCanvas.announcement = (batch[i].getEntryString((short)3));
              else
                MainCanvas.announcementUrl = (batch[i].getEntryString((short)3));
            }

            if (batch[i].getEntryInt((short)16) != null && MainCanvas.emoticonSize != batch[i].getEntryInt((short)16).intValue()) {
              MainCanvas.emoticonSize = batch[i].getEntryInt((short)16).intValue();
              MainCanvas.saveSetting(12, MainCanvas.emoticonSize);
              ImageBrowser.refreshLayout();
              ImageBrowser.cleanupStores();
            }
            this.app.infoScreen.setText("Downloading contact list...");
            this.sendEmptyRequest((short)400);
            this.responseReady = true;
            this.notify();
            break;
          case 207:
            if (batch[i].getEntryByte((short)2).byteValue() == 1) {
              if (batch[i].getEntryByte((short)1).byteValue() == 2) {
                MainCanvas.msnChatEnabled = true;
              }
              else if (batch[i].getEntryByte((short)1).byteValue() == 4) {
                MainCanvas.yahooChatEnabled = true;
              }
              else if (batch[i].getEntryByte((short)1).byteValue() == 6) {
                MainCanvas.gtalkChatEnabled = true;
              }
              else if (batch[i].getEntryByte((short)1).byteValue() == 3) {
                MainCanvas.aimChatEnabled = true;
              }
              break;
            }
            if (MainCanvas.msnChatEnabled && batch[i].getEntryByte((short)1).byteValue() == 2) {
              this.app.errorScreen = new ListPanel(this.app, 21, "MSN", 0);
              this.contacts.setImOffline(1, false);
              MainCanvas.msnChatEnabled = false;
            }
            else if (MainCanvas.yahooChatEnabled && batch[i].getEntryByte((short)1).byteValue() == 4) {
              this.app.errorScreen = new ListPanel(this.app, 21, "Yahoo!", 0);
              this.contacts.setImOffline(2, false);
              MainCanvas.yahooChatEnabled = false;
            }
            else if (MainCanvas.gtalkChatEnabled && batch[i].getEntryByte((short)1).byteValue() == 6) {
              this.app.errorScreen = new ListPanel(this.app, 21, "Google Talk", 0);
              this.contacts.setImOffline(4, false);
              MainCanvas.gtalkChatEnabled = false;
            }
            else if (MainCanvas.aimChatEnabled && batch[i].getEntryByte((short)1).byteValue() == 3) {
              this.app.errorScreen = new ListPanel(this.app, 21, "AIM", 0);
              this.contacts.setImOffline(3, false);
              MainCanvas.aimChatEnabled = false;
            }
            else
              this.app.errorScreen = new ListPanel(this.app, 21, "Error", 0);
            this.app.errorScreen.setText(batch[i].getEntryString((short)3));
            this.app.setState(21);
            break;
          case 301:
            if (this.loggedIn) {
              this.reconnecting = false;
              this.app.infoScreen.stop();
              if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
                if (MainCanvas.loadSetting(10) != -1) // unset (first run, TCP): keep the transport in use
                ClientState.current = MainCanvas.loadSetting(10);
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
            ContactItem contact = new ContactItem(batch[i].getEntryString((short)2), batch[i].getEntryInt((short)1).intValue(), false, 0);
            if (pendingRequest == null || (batch[i].getPageCount() != pendingRequest.getPageCount() && batch[i].getPageCount() > 0)) {
              this.contacts.insertItem(contact, true, false);
            }
            else if (pendingRequest != null && pendingRequest.getPageIndex() == 408) {
              MainCanvas.currentScreenId = 10;
              this.app.setState(0);
              this.app.infoScreen.stop();
              this.contacts.insertItem(contact, true, false);
              this.responseReady = true;
              this.notify();
            }
            else if (this.contacts.indexOfGroup(contact.groupId) == -1) {
              this.contacts.insertItem(contact, false, false);
            }
            break;
          }
          case 402: {
            boolean applied = false;
            lookupResult = new ContactItem(null, 99, -1, 0);
            lookupResult.setField(53, "" + batch[i].getEntryInt((short)1));

            if (batch[i].getEntryInt((short)2) != null)
              lookupResult.setField(54, "" + batch[i].getEntryInt((short)2));
            if (batch[i].getEntryString((short)3) != null)
              lookupResult.setField(4, batch[i].getEntryString((short)3));
            if (batch[i].getEntryString((short)8) != null)
              lookupResult.setField(1, batch[i].getEntryString((short)8));

            if (batch[i].getEntryString((short)12) != null) {
              lookupResult.setField(57, batch[i].getEntryString((short)12));
              lookupResult.setField(58, "" + (int)(batch[i].getEntryByte((short)13).byteValue()));
              if (!applied) {
                lookupResult.setField(69, "" + lookupResult.mig33Presence);
                applied = true;
              }
            }
            if (batch[i].getEntryString((short)14) != null) {
              lookupResult.setField(59, batch[i].getEntryString((short)14));
              lookupResult.setField(60, "" + ((batch[i].getEntryByte((short)15) != null) ? (int)(batch[i].getEntryByte((short)15).byteValue()) : 99));
              if (!applied) {
                lookupResult.setField(69, "" + lookupResult.msnPresence);
                applied = true;
              }
            }
            if (batch[i].getEntryString((short)18) != null) {
              lookupResult.setField(75, batch[i].getEntryString((short)18));
              lookupResult.setField(76, "" + ((batch[i].getEntryByte((short)19) != null) ? (int)(batch[i].getEntryByte((short)19).byteValue()) : 99));
              if (!applied) {
                lookupResult.setField(69, "" + lookupResult.yahooPresence);
                applied = true;
              }
            }
            if (batch[i].getEntryString((short)22) != null) {
              lookupResult.setField(79, batch[i].getEntryString((short)22));
              lookupResult.setField(80, "" + ((batch[i].getEntryByte((short)23) != null) ? (int)(batch[i].getEntryByte((short)23).byteValue()) : 99));
              if (!applied) {
                lookupResult.setField(69, "" + lookupResult.gtalkPresence);
                applied = true;
              }
            }
            if (batch[i].getEntryString((short)16) != null) {
              lookupResult.setField(77, batch[i].getEntryString((short)16));
              lookupResult.setField(78, "" + ((batch[i].getEntryByte((short)17) != null) ? (int)(batch[i].getEntryByte((short)17).byteValue()) : 99));
              if (!applied) {
                lookupResult.setField(69, "" + lookupResult.aimPresence);
                applied = true;
              }
            }

            if (pendingRequest != null && (batch[i].getPageCount() == pendingRequest.getPageCount() || batch[i].getPageCount() <= 0)
                && (pendingRequest.getPageIndex() == 405 || pendingRequest.getPageIndex() == 407 || pendingRequest.getPageIndex() == 413)) {
              this.app.infoScreen.stop();
              this.app.setState(0);

              if (pendingRequest.getPageIndex() == 407)
                this.contacts.removeItem(this.app.selectedContact);
              if (pendingRequest.getPageIndex() == 413) {
                synchronized(this.app.pendingRequests) {
                  this.app.pendingRequests.removeElementAt(0);
                }
              }

              this.contacts.insertItem(lookupResult, true, false);

              if (this.messageSink.getSelectedIndex() == -1)
                MainCanvas.currentScreenId = 10;
              else {
                MainCanvas.currentScreenId = 6;
                if (this.messageSink.getItem(this.messageSink.getSelectedIndex()).getUsername() != null && this.messageSink.getItem(this.messageSink.getSelectedIndex()).getUsername().equals(lookupResult.username)) {
                  this.messageSink.getItem(this.messageSink.getSelectedIndex()).setContact(lookupResult);
                }
              }

              pendingRequest = null;
              this.responseReady = true;
              this.notify();
              break;
            }
            int index = -1;
            if ((index = this.contacts.indexOfAccount(batch[i].getEntryInt((short)1).intValue())) != -1) {
              this.contacts.removeItem(this.contacts.itemAt(index));
            }
            this.contacts.insertItem(lookupResult, false, false);
            break;
          }
          case 403:
            if (pendingRequest == null || (batch[i].getPageCount() != pendingRequest.getPageCount() && batch[i].getPageCount() > 0)) {
              break;
            }
            this.app.infoScreen.stop();
            this.app.setState(0);
            this.contacts.scrollTo(0);
            this.messageSink.setSelectedIndex(-1);
            this.app.connectStep(0);

            if (MainCanvas.loadSetting(10) == -1) {
              MainCanvas.saveSetting(10, ClientState.current);
            }

            this.reconnecting = true;
            this.responseReady = true;
            this.notify();
            break;
          case 404:
            this.contacts.updateStatus(batch[i].getEntryInt((short)1).intValue(), (batch[i].getEntryByte((short)2) != null ? (int)(batch[i].getEntryByte((short)2).byteValue()) : -1),
                                       (batch[i].getEntryByte((short)3) != null ? (int)(batch[i].getEntryByte((short)3).byteValue()) : -1),
                                       (batch[i].getEntryByte((short)5) != null ? (int)(batch[i].getEntryByte((short)5).byteValue()) : -1),
                                       (batch[i].getEntryByte((short)4) != null ? (int)(batch[i].getEntryByte((short)4).byteValue()) : -1),
                                       (batch[i].getEntryByte((short)7) != null ? (int)(batch[i].getEntryByte((short)7).byteValue()) : -1));
            break;
          case 412:
            synchronized(this.app.pendingRequests) {
              String[] details = new String[2];
              details[0] = batch[i].getEntryString((short)1);
              details[1] = batch[i].getEntryString((short)2);
              this.app.pendingRequests.addElement(details);
            }
            break;
          case 416:
            this.app.infoScreen.stop();
            this.app.activeMenu = new ListPanel(this.app, 34, "Blocked Users", 29);
            for (int p = 0, n = 0; batch[i].getEntryString((short)2) != null && p < batch[i].getEntryString((short)2).length(); p = n + 1) {
              n = batch[i].getEntryString((short)2).indexOf(";", p);
              this.app.activeMenu.addItem(-1, batch[i].getEntryString((short)2).substring(p, n), (byte)1, null, -1);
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
            if (batch[i].getEntryByte((short)3).byteValue() != 3 && batch[i].getEntryByte((short)3).byteValue() != 2) {
              this.messageSink.receiveMessage(1, (batch[i].getEntryInt((short)5) != null ? (batch[i].getEntryInt((short)5)).intValue() : -1), batch[i].getEntryString((short)8), batch[i].getEntryByte((short)1).byteValue(), batch[i].getEntryString((short)2), batch[i].getEntryString((short)2), batch[i].getEntryByte((short)3).byteValue(), null, batch[i].getEntryString((short)11), batch[i].getEntryShort((short)6).shortValue());
            }
            else {
              this.messageSink.receiveMessage((batch[i].getEntryByte((short)9) != null) ? 4 : 1, -1, batch[i].getEntryString((short)8), batch[i].getEntryByte((short)1).byteValue(), null, batch[i].getEntryString((short)2), batch[i].getEntryByte((short)3).byteValue(), batch[i].getEntryString((short)4), batch[i].getEntryString((short)11), batch[i].getEntryShort((short)6).shortValue());
            }
            break;
          case 502:
            synchronized(this.app.roster) {
              this.app.addPendingItem(batch[i]);
            }
            break;
          case 503:
            MainCanvas.unreadCount = batch[i].getEntryInt((short)1).intValue();
            break;
          case 701:
            if (pendingRequest != null && (batch[i].getPageCount() == pendingRequest.getPageCount() || batch[i].getPageCount() <= 0)) {
              if (pendingRequest.getPageIndex() == 700 && pendingRequest.getEntryString((short)3) != null) {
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
            if (pendingRequest != null && (batch[i].getPageCount() == pendingRequest.getPageCount() || batch[i].getPageCount() <= 0)) {
              this.app.infoScreen.stop();
              if (pendingRequest.getPageIndex() == 700 && pendingRequest.getEntryString((short)3) != null)
                this.app.showChatRooms();
              else {
                if (this.app.activeMenu == null || this.app.activeMenu.getItemCount() == 0) {
                  this.app.showNotice("No chat rooms found.", MainCanvas.pendingAction, "Error", 7, MainCanvas.currentScreenId, 21);
                  ((Canvas)this.app).repaint();
                  this.responseReady = true;
                  this.notify();
                  return;
                }

                this.app.activeMenu.title = "Chat Rooms (" + MainCanvas.chatRoomPage + "/" + batch[i].getEntryByte((short)1).byteValue() + ")";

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
            Vector admins = new Vector();
            for (int q = 0, r = 0; batch[i].getEntryString((short)3) != null && q < batch[i].getEntryString((short)3).length(); q = r + 1) {
              r = batch[i].getEntryString((short)3).indexOf(";", q);
              admins.addElement(batch[i].getEntryString((short)3).substring(q, r));
            }
            for (int q = 0, r = 0; batch[i].getEntryString((short)2) != null && q < batch[i].getEntryString((short)2).length(); q = r + 1) {
              r = batch[i].getEntryString((short)2).indexOf(";", q);
              String name = batch[i].getEntryString((short)2).substring(q, r);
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
            if (pendingRequest != null && pendingRequest.getPageIndex() == 751 && (batch[i].getPageCount() == pendingRequest.getPageCount() || batch[i].getPageCount() <= 0)) {
              this.app.infoScreen.stop();
              this.messageSink.makeGroupChat(batch[i].getEntryString((short)1), null);
              this.responseReady = true;
              this.notify();
            }
            else
              this.messageSink.makeGroupChat(batch[i].getEntryString((short)1), batch[i].getEntryString((short)2));
            this.app.setState(0);
            break;
          case 906:
            if (pendingRequest != null && (batch[i].getPageCount() == pendingRequest.getPageCount() || batch[i].getPageCount() <= 0)) {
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
                synchronized(this.app.openChatMenu) {
                  this.app.openChatMenu.insertItem(-1, batch[i].getEntryInt((short)2).intValue(), batch[i].getEntryString((short)3).toString(), (byte)1, batch[i].getEntryString((short)4).toString());
                }
                break;
              case 5:
                synchronized(this.app.openMailMenu) {
                  this.app.openMailMenu.insertItem(-1, batch[i].getEntryInt((short)2).intValue(), batch[i].getEntryString((short)3).toString(), (byte)1, batch[i].getEntryString((short)4).toString());
                }
                break;
              default:
                ListItem item = new ListItem(-1, batch[i].getEntryString((short)3).toString(), (byte)1, null, batch[i].getEntryInt((short)2).intValue(), batch[i].getEntryString((short)4).toString());
                if (kind == 9) {
                  synchronized(MainCanvas.roomUsers) {
                    MainCanvas.roomUsers.addElement(item);
                  }
                }
                else if (kind == 6) {
                  synchronized(MainCanvas.extraRooms) {
                    MainCanvas.extraRooms.addElement(item);
                  }
                }
                else if (kind == 10) {
                  synchronized(MainCanvas.typeOneItems) {
                    MainCanvas.typeOneItems.addElement(item);
                  }
                }
                else if (kind == 11) {
                  synchronized(MainCanvas.typeFourItems) {
                    MainCanvas.typeFourItems.addElement(item);
                  }
                }
                else if (kind == 12) {
                  synchronized(MainCanvas.typeSixItems) {
                    MainCanvas.typeSixItems.addElement(item);
                  }
                }
                else if (kind == 13) {
                  synchronized(MainCanvas.typeFiveItems) {
                    MainCanvas.typeFiveItems.addElement(item);
                  }
                }
                else if (kind == 14) {
                  synchronized(MainCanvas.typeEightItems) {
                    MainCanvas.typeEightItems.addElement(item);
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
            MainCanvas.saveSetting(14, (batch[i].getEntryInt((short)1)).intValue());
            MainCanvas.saveBackground(batch[i].getEntryBytes((short)2));
            MainCanvas.loadBackgroundImage();
            break;
          case 914:
            synchronized(ImageBrowser.imageCache) {
              ImageBrowser.storeImage(batch[i].getEntryString((short)1), batch[i].getEntryString((short)2), batch[i].getEntryString((short)3), batch[i].getEntryBytes((short)4));
              this.app.clearStatusText();
            }
            this.responseReady = true;
            this.notify();
            break;
          case 915:
            ImageBrowser.cleanupStores();
            break;
          case 916:
            this.app.setSearchTerms(batch[i].getEntryString((short)1), batch[i].getEntryString((short)2));
            break;
          default:
            break;
        }
      }
    }
    else if (pendingRequest != null) {
      this.app.infoScreen.stop();
      this.app.showNotice("Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone. Unexpected response.", MainCanvas.pendingAction, "Error", this.app.infoScreen.getReturnState(), MainCanvas.currentScreenId, 21);
    }
    ((Canvas)this.app).repaint();
  }

  public void onDisconnect(String message) {
    this.app.infoScreen.stop();
    this.app.showNotice("Unexpected disconnection. Please reconnect." + message, MainCanvas.pendingAction, "Error", -1, MainCanvas.currentScreenId, 21);
    if (this.loggedIn) {
      if (this.connection != null) {
        this.connection.disconnect();
        this.connection = null;
        if (MainCanvas.loadSetting(10) != -1) // unset (first run, TCP): keep the transport in use
        ClientState.current = MainCanvas.loadSetting(10);
      }
      this.loggedIn = false;
    }
    this.app.resetBusy();
    this.app.buildMenus();
    ((Canvas)this.app).repaint();
  }

  public void run() {
    long lastActivity = 0;
    short index = 0;
    while (true) {
      synchronized (this.pendingPackets) {
        if (this.pendingPackets.isEmpty()) {
          // Once signed in, an idle link sends a keep-alive request
          if (this.reconnecting && System.currentTimeMillis() - lastActivity > (ClientState.current == ClientState.offline ? 5 : 60) * 1000) {
            if (ClientState.current == ClientState.offline)
              this.request = null;
            else if (ClientState.current == ClientState.online) {
              this.request = new PagePacket((short)2);
              this.request.setPageCount((short)(index % 32767 + 1));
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
          this.request = (PagePacket)this.pendingPackets.firstElement();
          this.request.setPageCount((short)(index % 32767 + 1));
          this.pendingPackets.removeElementAt(0);
        }
      }
      this.responseReady = false;
      try {
        if (!this.ensureConnected()) {
          String connError = "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone.";
          throw new Exception(connError);
        }
        else {
          synchronized (this) {
            PagePacket[] batch = null;
            if (this.request != null && this.request.getPageIndex() == 999)
              batch = this.connection.fetchImage(this.request);
            else
              batch = this.connection.sendPacket(this.request);

            if (this.request == null || (this.request.getPageIndex() != 999 && this.request.getPageIndex() != 998)) {
              lastActivity = System.currentTimeMillis();
            }
            if (ClientState.current == ClientState.online && batch == null) {
              try {
                // Wait for the response to be delivered through wakeUp()
                if (this.request.getPageIndex() == 400)
                  this.wait(90000);
                else
                  this.wait(60000);
              }
              catch (Exception e) {}
              if (!this.responseReady) {
                int pendingKind = this.request.getPageIndex();
                PagePacket error = new PagePacket((short)301);
                error.addEntry(new Variant((short)1, "Connection to server is lost. Please reconnect." + pendingKind));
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
        PagePacket error = new PagePacket((short)0);
        error.addEntry(new Variant((short)2, e.getMessage()));
        try {
          this.handleResponses(new PagePacket[] { error });
        }
        catch (Exception f) {
          this.onDisconnect(e.getMessage());
        }
      }
      ++index;
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("bh");
    ServerLink.credentials = new String[2];
    ServerLink.readStore = null;
    ServerLink.writeStore = null;
    ServerLink.signInValid = true;
    ServerLink.reader = null;
    ServerLink.buffer = null;
    ServerLink.writer = null;
    ServerLink.lookupResult = null;
    ServerLink.selectedContact = null;
  }

  public static void staticSuperCleaningRoutine() {
    ServerLink.credentials = null;
    ServerLink.readStore = null;
    ServerLink.writeStore = null;
    ServerLink.signInValid = false;
    ServerLink.reader = null;
    ServerLink.buffer = null;
    ServerLink.writer = null;
    ServerLink.lookupResult = null;
    ServerLink.selectedContact = null;
  }

}
