/*
 * Carries client packets to the server, either over a persistent stream socket or as one HTTP
 * request per packet, and also fetches web pages and images over HTTP. The constructor starts the
 * thread at once. run polls about once a second until connect opens a socket, then reads packets
 * from it in a loop and hands each to the ServerLink listener. sendPacket picks the transport from
 * ClientState.connectionType: on the socket path the reply arrives later through run, while on the
 * HTTP path replies are parsed from the response body and returned directly. Most methods lock
 * this object, and connect calls notify to end run's wait early.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

import com.quavovia.Roshan.ClientState;

import multime.MultiME;

public  class ConnectionThread extends Thread {
	static {
		MultiME.classLoaded("aa");
	}

	/**
	 * Set by connect and cleared to null by disconnect; run reads only while socketInput is
	 * non-null, so these fields decide whether the reader loop is active.
	 */
	private StreamConnection socket = null;
	private OutputStream socketOutput = null;
	private InputStream socketInput = null;

	private ServerLink listener = null;

	/**
	 * Endpoint for HTTP-mode packets; sendPacket appends sessionId to it for every packet type
	 * other than the four it sends to the bare URL.
	 */
	private static String baseUrl = "http://wap3g.carrier.example@gateway.chatservice.example/";
	public static String gatewayHost = "gateway.chatservice.example";
	public static String gatewayPort = "9119";
	/**
	 * Sent with HTTP traffic: appended to baseUrl by sendPacket and sent as the sid header by
	 * fetchPage.
	 */
	public static String sessionId = null;

	/**
	 * Scratch state for sendPacket's HTTP path, kept in fields so the finally block can close
	 * whatever this call opened; each call resets them to null first.
	 */
	private ByteArrayOutputStream bodyBuffer = null;
	private HttpConnection httpConnection = null;
	private InputStream httpInput = null;
	private OutputStream httpOutput = null;

	/**
	 * The same pattern for fetchPage.
	 */
	private ByteArrayOutputStream pageBuffer = null;
	private ByteArrayInputStream pageInput = null;
	private HttpConnection pageConnection = null;
	private OutputStream pageOutput = null;
	private InputStream pageInputStream = null;

	/**
	 * The same pattern for fetchImage.
	 */
	private ByteArrayOutputStream imageBuffer = null;
	private HttpConnection imageConnection = null;
	private InputStream imageInput = null;

	/**
	 * Each method overwrites its own field here on every call, so these hold only the latest
	 * call's data.
	 */
	private byte[] requestBody = null;
	private PagePacket imageResponse = null;
	private StringBuffer lineBuffer = null;
	private Vector lines = null;
	private PagePacket response = null;

	/**
	 * Starts the reader thread immediately, so listener must be ready to receive responses as soon
	 * as connect opens a socket.
	 */
	public ConnectionThread(ServerLink listener) {
		this.listener = listener;
		start();
	}

	/**
	 * Gives true only when TCP is the selected transport and a socket is open; HTTP mode reports
	 * false even though requests can still be sent.
	 */
	public synchronized boolean isConnected() {
		if (ClientState.connectionType == ClientState.TCP && socket != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Routes one outgoing packet and returns any replies available now. Type 998 is handled as a
	 * page fetch whose result goes to HtmlPage.lines and is acknowledged with an empty type 1
	 * packet. In HTTP mode, or for a type 903 packet whose byte entry 2 is 3, the packet goes out
	 * as a blocking HTTP request. Otherwise it goes over the socket. A null return means there is
	 * nothing to hand back now.
	 */
	public synchronized PagePacket[] sendPacket(PagePacket packet) {
		if (packet != null && packet.getType() == 998) {
			HtmlPage.lines = fetchPage(packet.getEntryString((short)1), packet.getEntryString((short)2));
			return new PagePacket[] {new PagePacket((short)1)};
		}
		else if (ClientState.connectionType != ClientState.HTTP && (packet.getType() != 903 || packet.getEntryByte((short)2).byteValue() != 3)) {
			// Only the TCP connection type writes to the socket; any other non-HTTP type drops the
			// packet and returns null.
			if (ClientState.connectionType == ClientState.TCP) {
				try {
					// The reply is not awaited here; run reads it from socketInput and passes it
					// to the listener.
					packet.writeTo(socketOutput);
					return null;
				} catch (Exception ex) {
					// A write failure becomes a type 0 packet carrying a help message under key 2,
					// so the caller reports it like any server reply.
					PagePacket response = new PagePacket((short)0);
					response.addEntry(new Variant((short)2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone."));
					return new PagePacket[] {response};
				}
			} else {
				return null;
			}
		} else {
			// Reset so the finally block closes only what this call opens.
			bodyBuffer = null;
			httpConnection = null;
			httpInput = null;
			httpOutput = null;
			try {
				if (packet != null && (packet.getType() == 200 || packet.getType() == 100 || packet.getType() == 2 || packet.getType() == 904)) {
					httpConnection = (HttpConnection)Connector.open(baseUrl,Connector.READ_WRITE);
				} else {
					if (packet != null && packet.type == 200)
						sessionId = null;
					httpConnection = (HttpConnection)Connector.open(baseUrl + sessionId,Connector.READ_WRITE);
				}
				// In HTTP mode a null packet gets this far, because the mode test short-circuits
				// before packet is used, and it is sent as a GET with no body.
				if (packet == null) {
					httpConnection.setRequestMethod("GET");
					httpOutput = ((OutputConnection)httpConnection).openOutputStream();
				    httpOutput.flush();
				} else {
					// Packets are POSTed as their serialized bytes with an explicit
					// Content-Length; the content type is always sent as image/gif, whatever the
					// body holds.
					httpConnection.setRequestProperty("Content-Type", "image/gif");
					httpConnection.setRequestMethod("POST");
				    requestBody = packet.toBytes();
					httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBody.length));
				    httpOutput = ((OutputConnection)httpConnection).openOutputStream();
				    httpOutput.write(requestBody);
				}
				// Only status 200 is accepted; any other status becomes an exception whose message
				// is appended to the error text below.
				if (httpConnection.getResponseCode() == httpConnection.HTTP_OK) {
					String contentLength = httpConnection.getHeaderField("Content-Length");
					// A missing or zero Content-Length counts as no reply and returns null without
					// reading the body.
					if (contentLength == null || contentLength.equals("0")) {
						return null;
					} else {
						httpInput = ((InputConnection)httpConnection).openInputStream();
						bodyBuffer = new ByteArrayOutputStream();
						int chr = 0;
						// Reads byte by byte to end of stream, then PagePacket.parseAll splits the
						// buffer, since one response may carry several packets.
						while ((chr = httpInput.read()) != -1) {
							bodyBuffer.write(chr);
						}
						PagePacket[] packets = PagePacket.parseAll(bodyBuffer.toByteArray());
						return packets;
					}
				} else {
					throw new Exception("Response Code: " + httpConnection.getResponseCode());
				}
			} catch (javax.microedition.io.ConnectionNotFoundException cnfe) {
				PagePacket response = new PagePacket((short)0);
				response.addEntry(new Variant((short)2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone."));
				return new PagePacket[] {response};
			} catch (Exception ex) {
				PagePacket response = new PagePacket((short)0);
				response.addEntry(new Variant((short)2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone. :" + ex.getMessage()));
				return new PagePacket[] {response};
			} finally {
				// Each close has its own guard so that one failure does not stop the rest from
				// closing.
				try {
					if (httpConnection != null)
						httpConnection.close();
				} catch (Exception ex) {}
				try {
					if (httpInput != null)
						httpInput.close();
				} catch (Exception ex) {}
				try {
					if (bodyBuffer != null)
						bodyBuffer.close();
				} catch (Exception ex) {}
				try {
					if (httpOutput != null)
						httpOutput.close();
				} catch (Exception ex) {}
			}
		}
	}

	/**
	 * Opens the socket without requesting timeout exceptions, then opens both streams, then
	 * notifies so run's one-second wait ends and reading starts.
	 */
	public synchronized void connect(String url) throws ConnectionNotFoundException, Exception {
		socket = (StreamConnection)Connector.open(url,Connector.READ_WRITE,false);
		socketOutput = ((OutputConnection)socket).openOutputStream();
		socketInput = ((InputConnection)socket).openInputStream();
		notify();
	}

	/**
	 * Closes streams and socket, ignoring errors, then nulls the fields; run goes back to waiting
	 * and isConnected turns false. A repeated call skips every close because the fields are null.
	 */
	public synchronized void disconnect() {
		try {if (socketInput != null) socketInput.close();} catch (Exception ex) {}
		try {if (socketOutput != null) socketOutput.close();} catch (Exception ex) {}
		try {if (socket != null) socket.close();} catch (Exception ex) {}
		socketInput = null;
		socketOutput = null;
		socket = null;
	}

	/**
	 * Endless loop on this thread. While a socket is open it blocks reading one packet at a time
	 * and delivers each to listener.handleResponses. On a read error it disconnects and delivers a
	 * type 301 packet with a lost-connection message instead. With no socket it waits up to a
	 * second and checks again.
	 */
	public void run() {
		{ // in HTTP mode too: Connection Type may switch this link to TCP later, and then its replies are read here
			while (true) {
				// The read happens without holding this object's lock, so a blocking read does not
				// hold up sendPacket or disconnect.
				if (socketInput != null) {
					response = new PagePacket();
					try {
						response.readFrom(socketInput);
					} catch (Exception ex) {
						disconnect(); // the socket is done for: read no more of it (the next request connects again)
						response = new PagePacket((short)301);
						response.addEntry(new Variant((short)1, "Connection to server is lost. Please reconnect."));
						disconnect();
					}
					try {
						listener.handleResponses(new PagePacket[] {response});
					} catch (Exception ex) {
						// A listener failure is reported through onDisconnect with the exception
						// text; the socket is not closed here.
						listener.onDisconnect(ex.toString());
					}
					continue;
				}

				synchronized(this) {
					try {wait(1000);} catch(Exception ex) {}
				}
			}
		}
	}

	/**
	 * Loads a page over HTTP and returns it split into tag and text pieces by splitTags: a GET
	 * when postData is null, otherwise a form-encoded POST. Client version, session id, screen
	 * size and device model are sent as request headers. Any failure, including a status other
	 * than 200, is replaced by a small built-in error page, so the caller always gets a Vector.
	 */
	private synchronized Vector fetchPage(String url, String postData) {
		pageBuffer = null;
		pageInput = null;
		pageConnection = null;
		pageOutput = null;
		pageInputStream = null;
		try {
			pageConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
			pageConnection.setRequestProperty("mig33", ClientState.version);
			pageConnection.setRequestProperty("sid", sessionId);

			pageConnection.setRequestProperty("sw", "" + MainCanvas.screenWidth);
			pageConnection.setRequestProperty("sh", "" + MainCanvas.screenHeight);
			pageConnection.setRequestProperty("ver", "" + ClientState.version);
			// User-Agent is overridden only when a device model is known.
			if (MainCanvas.deviceModel!=null) pageConnection.setRequestProperty("User-Agent", MainCanvas.deviceModel);

			if (postData == null) {
				pageConnection.setRequestMethod("GET");
				pageOutput = ((OutputConnection)pageConnection).openOutputStream();
				pageOutput.flush();

			} else {
				pageConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				pageConnection.setRequestMethod("POST");
				pageConnection.setRequestProperty("Content-Length", Integer.toString(postData.length()));
				pageOutput = ((OutputConnection)pageConnection).openOutputStream();
				pageOutput.write(postData.getBytes());
			}
			if (pageConnection.getResponseCode() == pageConnection.HTTP_OK) {

				pageInputStream = ((InputConnection)pageConnection).openInputStream();
				pageBuffer = new ByteArrayOutputStream();
				int chr = 0;
				while ((chr = pageInputStream.read()) != -1) {
					pageBuffer.write(chr);
				}
				// The whole body is buffered first and then reread through a reader that uses the
				// platform default encoding.
				pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
				return splitTags(new InputStreamReader(pageInput));
			} else {
				throw new Exception();
			}
		} catch (Exception ex) {
			try {
				ex.printStackTrace();
			} catch (Exception ignored) {}
			String error = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
			pageBuffer = new ByteArrayOutputStream();
			try {pageBuffer.write(error.getBytes());} catch (Exception ignored) {}
			pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
			return splitTags(new InputStreamReader(pageInput));

		} finally {
			try {if (pageConnection != null) pageConnection.close();} catch (Exception ex) {}
			try {if (pageInputStream != null) pageInputStream.close();} catch (Exception ex) {}
			try {if (pageBuffer != null) pageBuffer.close();} catch (Exception ex) {}
			try {if (pageInput != null) pageInput.close();} catch (Exception ex) {}
			try {if (pageOutput != null) pageOutput.close();} catch (Exception ex) {}
		}
	}

	/**
	 * Downloads the URL in entry 1 of packet and returns one type 1 packet: key 1 holds a format
	 * code chosen from the URL suffix, ignoring case, and key 2 holds the raw bytes. A path ending
	 * in .JPG gives code 2, .gif gives 1 and any other suffix gives 3. On failure, including a
	 * status other than 200, the packet comes back without the image entries, so callers must
	 * check entries rather than null.
	 */
	public synchronized PagePacket[] fetchImage(PagePacket packet) {

		imageResponse = new PagePacket((short)1);
		imageBuffer = null;
		imageConnection = null;
		imageInput = null;
		try {
			String url = packet.getEntryString((short)1);
			imageConnection = (HttpConnection)Connector.open(url);
		    if (imageConnection.getResponseCode() == HttpConnection.HTTP_OK) {
				imageInput = ((InputConnection)imageConnection).openInputStream();
				imageBuffer = new ByteArrayOutputStream();
				int chr = 0;
				while ((chr = imageInput.read()) != -1) {
					imageBuffer.write(chr);
				}
				imageResponse.addEntry(new Variant((short)1, (url.toLowerCase().endsWith(".gif") ? 1 : (url.toLowerCase().endsWith(".jpg") ? 2 : 3))));
				imageResponse.addEntry(new Variant((short)2, imageBuffer.toByteArray()));
				return new PagePacket[] {imageResponse};
			} else {
				// Closed and nulled here so the finally block does not close it a second time.
				imageConnection.close();
				imageConnection = null;
				throw new Exception();
			}
		} catch (Exception ex) {
			return new PagePacket[] {imageResponse};
		} finally {
			try {if (imageConnection != null) imageConnection.close();} catch (Exception ex) {}
			try {if (imageInput != null) imageInput.close();} catch (Exception ex) {}
			try {if (imageBuffer != null) imageBuffer.close();} catch (Exception ex) {}
		}
	}

	/**
	 * Reads characters up to a newline, drops carriage returns, and returns the line without its
	 * terminator. It returns null only at end of input when nothing was collected, and an empty
	 * line returns an empty string. For example, input a\r\n\nb gives a, then the empty string,
	 * then b, then null.
	 */
	public String readLine(InputStreamReader reader) {
		lineBuffer = new StringBuffer();
		int chr = -1;
		try {
			while ((chr = reader.read()) != -1) {
				if ((char)chr == '\n') {

					break;
				} else if ((char)chr == '\r') {

					// do nothing
				} else {

					lineBuffer.append((char)chr);
				}
			}

		} catch (Exception ex) {}
		// chr shows whether the loop stopped at end of input (-1) or at a newline.
		if (lineBuffer.length() == 0) {
			if (chr == -1) {
				return null;
			} else {
				return "";
			}
		} else {
			return lineBuffer.toString();
		}
	}

	/**
	 * Breaks text into a Vector of pieces, each either a whole tag from < through > or the text
	 * between tags. Lines are trimmed and blank lines skipped. Text running across lines is joined
	 * with one space, and a tag split across lines is rejoined the same way. For example, the
	 * lines <p>Hi and there</p> give <p>, Hi there and </p>.
	 */
	public Vector splitTags(InputStreamReader reader)	 {
		int startIndex = -1;
		int endIndex = -1;
		String line = "";
		String piece = "";
		lines = new Vector();
		while ((line = readLine(reader)) != null) {
			line = line.trim();
			if (line.length() != 0) {
				if (piece.length() > 0) piece += " ";
				while (true) {
					if ((startIndex = line.indexOf("<")) != -1) {
						piece += line.substring(0, startIndex);
						if (piece.length() > 0) {
							lines.addElement(piece);
						}
						piece = "<";
						line = line.substring(startIndex + 1);
					}
					if ((endIndex = line.indexOf(">")) != -1) {
						piece += line.substring(0, endIndex + 1);
						if (piece.length() > 0) {
							lines.addElement(piece);
						}
						piece = "";
						line = line.substring(endIndex + 1);
					}
					// Keeps looping while the rest of the line still holds < or >, so each of
					// several tags on one line is split off.
					if (!((line.indexOf("<") != -1) || (line.indexOf(">") != -1))) break;
				}
				piece += line;
			}
		}
		// Adds any text still pending after the last line.
		if (piece.length() > 0) {
			lines.addElement(piece);
		}
		return lines;
	}

	/**
	 * Repeats the static initializer's work and restores the three endpoint defaults; sessionId is
	 * left as it is.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("aa");
		baseUrl = "http://wap3g.carrier.example@gateway.chatservice.example/";
		gatewayHost = "gateway.chatservice.example";
		gatewayPort = "9119";
	}

	/**
	 * Nulls all four static fields; baseUrl must be restored through staticClinitSuperClone before
	 * sendPacket builds another URL from it.
	 */
	public static void staticSuperCleaningRoutine() {
		baseUrl = null;
		gatewayHost = null;
		gatewayPort = null;
		sessionId = null;
	}
}
