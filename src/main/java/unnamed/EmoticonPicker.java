/*
 * Manages a scrolling grid picker of emoticons. A static Hashtable caches each image as an
 * Emoticon under its key and maps each alias to that key as a String. Each image and each alias is
 * also written to its own record store, so lookupEntry can rebuild the cache lazily after a
 * restart. storeImage saves the aliases first and then the image, through saveRecord and
 * serialize, and loadRecord and deserialize read them back. paint walks the visible rows from
 * topRow and calls canvas.requestEmoticon for hot keys that have no pixels yet, while the
 * navigation methods move the 1-based cursor and topRow within hotKeys.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.MultiME;

public class EmoticonPicker {

	static {
		MultiME.classLoaded("v");
	}

	/**
	 * Number of grid cells per row, shared by all instances and recomputed by the constructor and
	 * refreshLayout.
	 */
	public static int columns;

	public static int rows;

	/**
	 * 1-based index into hotKeys of the highlighted cell; currentHotKey reads element cursor - 1.
	 */
	private int cursor = 1;

	/**
	 * 1-based grid row shown at the top of the picker; the first visible slot is (topRow - 1) *
	 * columns + 1.
	 */
	private int topRow = 1;

	/**
	 * Maps an image key to its Emoticon and each alias to the image key as a String; lookupEntry
	 * follows one such String hop.
	 */
	public static Hashtable imageCache = new Hashtable();

	private MainCanvas canvas;

	public static Vector hotKeys = new Vector();

	public static Vector aliases = new Vector();

	public String pendingHotKey = null;

	public boolean modified = false;

	/**
	 * Side of one grid cell in pixels: the emoticon plus a 3-pixel margin, which holds the cursor
	 * frame.
	 */
	public static int cellSize = (MainCanvas.emoticonSize + 3);

	private static ByteArrayInputStream byteIn = null;

	private static DataInputStream dataIn = null;

	private static ByteArrayOutputStream byteOut = null;

	private static DataOutputStream dataOut = null;

	private static RecordStore recordStore = null;

	/**
	 * Guards the shared recordStore field, so saveRecord and loadRecord never open and close
	 * stores at the same time.
	 */
	private static Object storeLock = new Object();

	/**
	 * Shared result slot of deserialize; the method is static synchronized, so only one call fills
	 * it at a time.
	 */
	private static Emoticon cachedRecord = null;

	private static int slotIndex = 0;

	private static boolean emptySlot = true;

	public EmoticonPicker(MainCanvas canvas) {
		this.canvas = canvas;
		// Two cells are left free. For example, a 176-pixel-wide screen with cellSize 15 gives 176
		// / 15 = 11, so 9 columns.
		columns = MainCanvas.screenWidth / cellSize - 2;
		rows = MainCanvas.screenHeight / cellSize - 2;
	}

	/**
	 * Must be called after MainCanvas.emoticonSize or the screen size changes, because cellSize,
	 * columns and rows are otherwise kept from earlier.
	 */
	public static void refreshLayout() {
		cellSize = (MainCanvas.emoticonSize + 3);
		columns = MainCanvas.screenWidth / cellSize - 2;
		rows = MainCanvas.screenHeight / cellSize - 2;

	}

	/**
	 * Scans query from left to right. At each position, the first hot key (or else the first
	 * alias) that starts there is appended, space-separated unless it is already a substring of
	 * the result, and the scan skips past it, so matches never overlap. Returns null when nothing
	 * matches. For example, hot key ':)' on 'a:)b:)' matches at 1 and 4 and yields ':)' once.
	 */
	public String matchKeywords(String query) {
		// Locks both vectors, hotKeys first; any other code that takes both locks should use the
		// same order to avoid deadlock.
		synchronized (hotKeys) {
			synchronized (aliases) {
				String result = null;
				String hotKey;
				for (int i = 0; i < query.length(); i++) {
					boolean found = false;
					for (int j = 0; j < hotKeys.size(); j++) {
						hotKey = hotKeys.elementAt(j).toString();
						if (query.startsWith(hotKey, i)) {
							if (result == null)
								result = hotKey;
							else if (result.indexOf(hotKey) < 0)
								result = result.concat(" " + hotKey);
							// Minus one because the loop's i++ supplies the last step past the
							// match.
							i += hotKey.length() - 1;
							found = true;
							break;
						}
					}
					// Aliases are tried only when no hot key matched at this position, so a hot
					// key wins when both start here.
					if (found)
						continue;
					for (int j = 0; j < aliases.size(); j++) {
						hotKey = aliases.elementAt(j).toString();
						if (query.startsWith(hotKey, i)) {
							if (result == null)
								result = hotKey;
							else if (result.indexOf(hotKey) < 0)
								result = result.concat(" " + hotKey);
							i += hotKey.length() - 1;
							found = true;
							break;
						}
					}
				}

				return result;
			}
		}
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException if hotKeys is empty or cursor exceeds
	 * its size.
	 */
	public synchronized String currentHotKey() {
		return hotKeys.elementAt(cursor - 1).toString();
	}

	/**
	 * Deletes each record store returned by MultiME.listRecordStores whose name is not on the list
	 * below, so emoticon and alias stores written by saveRecord are removed unless their names
	 * happen to match an entry. A failure on a single store is ignored; only an exception outside
	 * those deletions returns false.
	 */
	public static boolean cleanupStores() {
		try {
			Vector whiteList = new Vector();
			Vector targetList = new Vector();
			whiteList.addElement("Save Password");
			whiteList.addElement("Sound");
			whiteList.addElement("Google Talk");
			whiteList.addElement("MSN");
			whiteList.addElement("Yahoo!");
			whiteList.addElement("Show offline contacts");
			whiteList.addElement("AIM");
			whiteList.addElement("Camera Settings");
			whiteList.addElement("Camera Calibration");
			whiteList.addElement("TCP");
			whiteList.addElement("Emoticons");
			whiteList.addElement("Emoticon Size");
			whiteList.addElement("Sign in as Invisible");
			whiteList.addElement("Background");
			whiteList.addElement("Wallpaper");
			whiteList.addElement("&width=120&height=160");
			whiteList.addElement("&width=240&height=320");
			whiteList.addElement("&width=288&height=352");
			whiteList.addElement("&width=480&height=640");
			whiteList.addElement("&width=160&height=120");
			whiteList.addElement("&width=320&height=240");
			whiteList.addElement("&width=352&height=288");
			whiteList.addElement("&width=640&height=480");
			whiteList.addElement("Server");
			whiteList.addElement("Port");
			whiteList.addElement("SignIn");
			String[] rmsFiles = MultiME.listRecordStores("v");
			for (int i = 0; i < rmsFiles.length; i++) {
				targetList.addElement(rmsFiles[i]);
			}

			for (int i = 0; i < targetList.size(); i++) {
				String rmsFile = targetList.elementAt(i).toString();
				// Vector.contains uses equals, so names must match exactly, including case.
				if (!whiteList.contains(rmsFile)) {
					try {
						MultiME.deleteRecordStore(targetList.elementAt(i)
								.toString(), "v");
					} catch (Exception ex) {
					}
				}
			}

			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Record layout: an image with pixels is int 1, then name, aliases and description as modified
	 * UTF-8, then an int pixel count and each pixel as an int. A record without pixels is int 0,
	 * name and aliases. Returns null when any write throws, for example writeUTF on a null string.
	 */
	public static synchronized byte[] serialize(Emoticon image) throws IOException {
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			if (image.pixels != null) {
				dataOut.writeInt(1);
				dataOut.writeUTF(image.name);
				dataOut.writeUTF(image.aliases);
				dataOut.writeUTF(image.description);
				int pixelCount = image.pixels.length;
				dataOut.writeInt(pixelCount);
				for (int i = 0; i < pixelCount; i++)
					dataOut.writeInt(image.pixels[i]);

			} else {
				dataOut.writeInt(0);
				dataOut.writeUTF(image.name);
				dataOut.writeUTF(image.aliases);
			}
			// Flushes so every written byte has reached byteOut before toByteArray.
			dataOut.flush();
		} catch (Exception ex) {
			return null;
		} finally {
			if (byteOut != null) {
				byteOut.close();
			}
			if (dataOut != null) {
				dataOut.close();
			}
		}

		// ByteArrayOutputStream keeps its buffer after close, so the bytes can still be read here.
		return byteOut.toByteArray();
	}

	/**
	 * Reads the layout written by serialize. A nonzero leading int means a full record with
	 * description and pixels; zero means only name and aliases follow. Truncated or malformed
	 * bytes make it return null.
	 */
	public static synchronized Emoticon deserialize(byte[] bytes) throws IOException {
		cachedRecord = null;
		try {
			byteIn = new ByteArrayInputStream(bytes);
			dataIn = new DataInputStream(byteIn);
			cachedRecord = new Emoticon();
			int pixelCount = 0;
			int kind = dataIn.readInt();
			if (kind != 0) {
				cachedRecord.name = dataIn.readUTF();
				cachedRecord.aliases = dataIn.readUTF();
				cachedRecord.description = dataIn.readUTF();
				pixelCount = dataIn.readInt();
				cachedRecord.pixels = new int[pixelCount];
				for (int i = 0; i < pixelCount; i++)
					cachedRecord.pixels[i] = dataIn.readInt();

			} else {
				cachedRecord.name = dataIn.readUTF();
				cachedRecord.aliases = dataIn.readUTF();
			}

		} catch (Exception ex) {
			return null;
		} finally {
			if (byteIn != null) {
				byteIn.close();
			}
			if (dataIn != null) {
				dataIn.close();
			}
		}

		return cachedRecord;
	}

	/**
	 * Each store holds a single record. An image goes into a store named after its key, and an
	 * alias record into a store named after the alias passed as hotKeys. A full store triggers
	 * cleanupStores and returns false; any other exception is only printed and still returns true.
	 */
	private static boolean saveRecord(String key, String hotKeys, String description,
			int[] pixels) {
		synchronized (storeLock) {
			recordStore = null;
			byte[] recordBytes = null;
			try {
				recordBytes = serialize(new Emoticon(key, hotKeys, description, pixels));
				recordStore = MultiME.openRecordStore(
						(pixels != null ? key : hotKeys), true,
						"v");
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(recordBytes, 0, recordBytes.length);
				} else {
					// Record IDs start at 1, so the store's existing record is overwritten in
					// place.
					recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
				}
			} catch (RecordStoreFullException ex) {
				cleanupStores();
				return false;
			} catch (Exception ex) {
				MultiME.out.println("ex:" + ex);
			} finally {
				MainCanvas.closeStore(recordStore);
			}

			return true;
		}
	}

	/**
	 * Does nothing when lookupEntry already finds key in the cache or in storage. Otherwise, each
	 * space-separated alias is cached as a pointer to key and saved as its own record. Then the
	 * image is decoded, its top-left emoticonSize square is read as ARGB, and the result is cached
	 * and saved with the full alias list. A failed alias save returns before the image is decoded
	 * or stored.
	 */
	public static void storeImage(String key, String hotKeys, String description,
			byte[] imageBytes) {
		synchronized (imageCache) {
			// Trimming keeps a leading or trailing space from producing an empty alias at either
			// end.
			if (hotKeys != null)
				hotKeys = hotKeys.trim();

			if (lookupEntry(key) == null) {
				int r = 0, nextpos;
				if (hotKeys != null) {
					while (r < hotKeys.length()) {
						// For example, with 'a b' the first pass finds the space at 1 and takes
						// 'a'; the next starts at r = 2, finds no space and takes 'b' up to the
						// end.
						nextpos = hotKeys.indexOf(" ", r);
						if (nextpos == -1) {
							nextpos = hotKeys.length();
						}
						String hotKey = hotKeys.substring(r, nextpos);
						imageCache.put(hotKey, key);
						if (!saveRecord(key, hotKey, null, null)) {
							MultiME.out
									.println(">>>>>>>>>>>>>>>>>>>>>>Problem");
							return;
						}
						r = nextpos + 1;
					}
				}

				Image img = HtmlPage.decodeImage(imageBytes);
				int[] pixels = new int[MainCanvas.emoticonSize * MainCanvas.emoticonSize];
				// The decoded image must be at least emoticonSize wide and high, or MIDP's getRGB
				// throws IllegalArgumentException.
				img.getRGB(pixels, 0, MainCanvas.emoticonSize, 0, 0, MainCanvas.emoticonSize,
						MainCanvas.emoticonSize);
				imageCache.put(key, new Emoticon(key, hotKeys, description, pixels));
				if (!saveRecord(key, hotKeys, description, pixels)) {
					return;
				}
			}
		}
	}

	/**
	 * Updates only the cache and writes no record. With a key, the alias points to that image;
	 * without one, the alias gets its own Emoticon with the given pixels and no aliases.
	 */
	public static void storeAlias(String hotKey, int[] pixels, String key,
			String description) {
		synchronized (imageCache) {
			if (key != null)
				imageCache.put(hotKey, key);
			else
				imageCache.put(hotKey, new Emoticon(hotKey, null, description, pixels));
		}

	}

	/**
	 * Opens an existing store without creating one and decodes record 1. A missing store or
	 * record, or bad bytes, gives null.
	 */
	public static Emoticon loadRecord(String key) {
		synchronized (storeLock) {
			recordStore = null;
			try {
				recordStore = MultiME.openRecordStore(key, false,
						"v");
				return deserialize(recordStore.getRecord(1));
			} catch (Exception ex) {
				return null;
			} finally {
				MainCanvas.closeStore(recordStore);
			}
		}
	}

	public static String lastKey = null;

	/**
	 * Resolves key through the cache, following one alias hop to the image key. On a miss it loads
	 * the record, and a pixel-less alias record leads to a second load by the name it holds. The
	 * loaded image and every alias in its list are then cached, so later lookups stay in memory.
	 * For example, loading alias ':)' whose record names 'smile' caches 'smile' and maps each of
	 * its aliases to 'smile'.
	 */
	public static Emoticon lookupEntry(String key) {
		synchronized (imageCache) {
			if (imageCache.containsKey(key)) {
				// an alias maps to the key of the stored image
				if (imageCache.get(key) instanceof String)
					key = imageCache.get(key).toString();
				return (Emoticon) imageCache.get(key);
			} else {
				Emoticon image = loadRecord(key);
				if (image == null)
					return null;
				// An image with an empty alias list returns at once; otherwise control falls
				// through to register its aliases.
				if (image.pixels != null) {
					imageCache.put(key, image);
					if (image.aliases == null || image.aliases.length() == 0)
						return image;
				} else {
					image = loadRecord(image.name);
					if (image == null)
						return null;
					imageCache.put(image.name, image);
				}

				for (int i = 0; i < image.aliases.length();) {
					int nextpos = image.aliases.indexOf(" ", i);
					if (nextpos == -1) {
						nextpos = image.aliases.length();
					}
					String hotKey = image.aliases.substring(i, nextpos);
					imageCache.put(hotKey, image.name);
					i = nextpos + 1;
				}

				return (Emoticon) imageCache.get(image.name);
			}
		}
	}

	/**
	 * Draws the rows by columns window starting at topRow, centred horizontally on the screen and
	 * vertically within contentHeight. A slot with pixels draws them. A slot without pixels calls
	 * canvas.requestEmoticon, and it and any slot past the end of hotKeys show a dotted outline.
	 * The cursor slot gets a double frame, and its emoticon and caption are drawn below the grid.
	 */
	public void paint(Graphics g) {
		synchronized (hotKeys) {

			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			int startx = (MainCanvas.screenWidth - (columns * cellSize)) / 2;
			int starty = (MainCanvas.contentHeight - (rows * cellSize)) / 2;

			g.setColor(255, 255, 255);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(0, 0, 0);

			Emoticon image = null;
			int[] pixels = null;
			int shiftx = startx;
			int shifty = starty;
			slotIndex = 0;
			emptySlot = true;
			String caption = null;
			pixels = null;
			int gridRow = topRow;
			for (int r = 1; r <= rows; r++) {
				for (int c = 1; c <= columns; c++) {
					// For example, with 9 columns and topRow 2, the first cell of the first
					// visible row is slot (2 - 1) * 9 + 1 = 10.
					slotIndex = ((gridRow - 1) * columns) + c;

					if (slotIndex <= hotKeys.size()) {
						image = lookupEntry(hotKeys.elementAt(slotIndex - 1)
								.toString());
						if (image != null)
							pixels = image.pixels;

						if (pixels != null) {
							// Arrays of 12 by 12 pixels are drawn with a 12-pixel stride whatever
							// the current emoticonSize; all others use emoticonSize as width and
							// stride.
							if (pixels.length == (12 * 12)) {
								g.drawRGB(pixels, 0, 12, shiftx, shifty, 12,
										12, true);
							} else {
								g.drawRGB(pixels, 0, MainCanvas.emoticonSize, shiftx,
										shifty, MainCanvas.emoticonSize, MainCanvas.emoticonSize,
										true);
							}
							emptySlot = false;
						} else {
							canvas.requestEmoticon(hotKeys
									.elementAt(slotIndex - 1).toString());
						}

					} else {
						image = null;
					}
					if (emptySlot) {
						g.setColor(204, 204, 204);
						g.setStrokeStyle(Graphics.DOTTED);
						g.drawRect(shiftx, shifty, MainCanvas.emoticonSize,
								MainCanvas.emoticonSize);
						g.setStrokeStyle(Graphics.SOLID);
						g.setColor(0, 0, 0);
					}

					emptySlot = true;

					if (cursor == slotIndex) {
						g.drawRect(shiftx - 2, shifty - 2, cellSize, cellSize);
						g.drawRect(shiftx - 3, shifty - 3, cellSize + 2,
								cellSize + 2);
						if (pixels != null) {
							if (pixels.length == (12 * 12)) {
								g.drawRGB(pixels, 0, 12, startx,
										MainCanvas.screenHeight - starty
												- cellSize, 12, 12, true);
							} else {
								g.drawRGB(pixels, 0, MainCanvas.emoticonSize, startx,
										MainCanvas.screenHeight - starty
												- cellSize, MainCanvas.emoticonSize,
										MainCanvas.emoticonSize, true);
							}
						}
						if (image != null) {
							// The description is cut to half the screen width before being wrapped
							// as '[description] name'.
							caption = MainCanvas.truncateText(image.description,
									MainCanvas.screenWidth / 2, g);
							caption = new StringBuffer().append("[").append(
									caption).append("] ").append(image.name)
									.toString();
						}

					}

					// Cleared so that a following cell whose lookup fails does not reuse this
					// cell's pixels or caption data.
					image = null;
					pixels = null;
					shiftx += cellSize;
				}
				gridRow += 1;
				shiftx = startx;
				shifty += cellSize;
			}

			if (caption != null)
				g.drawString(caption, startx + cellSize, shifty, Graphics.TOP
						| Graphics.LEFT);
			if (topRow > 1)
				MainCanvas.drawArrowUp(g, startx + (16 * columns), starty);
			// Shows the down arrow when slots before the window plus those in it are fewer than
			// the hot keys. For example, topRow 1 with 3 rows of 9 columns and 30 hot keys gives
			// 27 < 30.
			if (((topRow - 1) * columns) + (rows * columns) < hotKeys.size())
				MainCanvas.drawArrowDown(g, startx + (16 * columns), starty + 6
						+ ((rows - 1) * 16));

		}
	}

	/**
	 * The cursor is in the top visible row when cursor <= topRow * columns; then the window
	 * scrolls up one row, or the method returns false if topRow is already 1.
	 */
	public boolean pageUp() {
		synchronized (this) {
			// check boundary
			if ((topRow * columns) >= cursor) {
				if (topRow == 1)
					return false;
				topRow--;
				cursor -= columns;
			} else {
				cursor -= columns;
			}
		}
		return true;
	}

	/**
	 * Returns false when the slot below is past the end of hotKeys. Within the first rows - 1
	 * visible rows the cursor just moves down. From the last visible row the window scrolls one
	 * row, but the method returns false when the window's last slot, (topRow + rows - 1) *
	 * columns, is beyond hotKeys.size().
	 */
	public boolean pageDown() {
		synchronized (this) {
			// check boundary
			if (cursor + columns > hotKeys.size())
				return false;
			if (((topRow + rows - 2) * columns) >= cursor) {
				cursor += columns;
			} else {
				if (((topRow + rows - 1) * columns) > hotKeys.size())
					return false;
				topRow += 1;
				cursor += columns;
			}
		}
		return true;
	}

	/**
	 * A cursor divisible by columns sits in the last column, so stepping right wraps to the next
	 * row and scrolls one row if that row is below the window. Returns false at the last hot key.
	 */
	public boolean moveNext() {
		synchronized (this) {
			if ((cursor % columns) == 0) {
				// check boundary
				if (cursor >= hotKeys.size())
					return false;

				cursor += 1;

				if (((topRow + rows - 1) * columns) < cursor)
					topRow += 1;

			} else {
				if (cursor >= hotKeys.size())
					return false;
				cursor += 1;
			}
		}
		return true;
	}

	public boolean movePrevious() {
		synchronized (this) {
			// A remainder of 1 marks the first column, so stepping left wraps to the previous row
			// and scrolls up if that row is above the window.
			if ((cursor % columns) == 1) {
				if (cursor <= 1)
					return false;
				cursor -= 1;
				if (((topRow - 1) * columns) >= cursor)
					topRow -= 1;
			} else {
				cursor -= 1;
			}
		}
		return true;
	}

	/**
	 * Pages forward, keeping one row of overlap, and puts the cursor on the first slot of the new
	 * top row. For example, with 9 columns, 3 rows, 100 hot keys and topRow 1: 27 is not above 100
	 * and 54 < 100, so topRow becomes 3 and cursor 19. Otherwise topRow comes from
	 * Utils.divideRoundUp(hotKeys.size(), columns) - rows + 1.
	 */
	public boolean jumpForward() {
		synchronized (this) {
			// check boundary

			if ((topRow + rows - 1) * columns > hotKeys.size())
				return false;

			if ((topRow + (2 * rows) - 1) * columns < hotKeys.size()) {
				topRow = topRow + rows - 1;
				cursor = ((topRow - 1) * columns) + 1;
			} else {
				topRow = (Utils.divideRoundUp(hotKeys.size(), columns))
						- rows + 1;
				cursor = ((topRow - 1) * columns) + 1;
			}
		}
		return true;
	}

	/**
	 * Mirrors jumpForward: topRow moves back by rows - 1 but not below 1, and the cursor goes to
	 * the first slot of the new top row.
	 */
	public boolean jumpBack() {
		synchronized (this) {
			// check boundary
			if (topRow == 1)
				return false;

			if ((topRow - rows + 1) <= 1) {
				topRow = 1;
				cursor = 1;
			} else {
				topRow = topRow - rows + 1;
				cursor = ((topRow - 1) * columns) + 1;
			}
		}
		return true;
	}

	/**
	 * Repeats the static initialization: it registers with MultiME again and resets every static
	 * field except columns and rows, which wait for the constructor or refreshLayout.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("v");
		imageCache = new Hashtable();
		hotKeys = new Vector();
		aliases = new Vector();
		cellSize = (MainCanvas.emoticonSize + 3);
		byteIn = null;
		dataIn = null;
		byteOut = null;
		dataOut = null;
		recordStore = null;
		storeLock = new Object();
		cachedRecord = null;
		slotIndex = 0;
		emptySlot = true;
		lastKey = null;
	}

	/**
	 * Nulls imageCache, hotKeys and aliases, so staticClinitSuperClone must run before any other
	 * static method is used again.
	 */
	public static void staticSuperCleaningRoutine() {
		columns = 0;
		rows = 0;

		imageCache = null;
		hotKeys = null;
		aliases = null;
		cellSize = 0;
		byteIn = null;
		dataIn = null;
		byteOut = null;
		dataOut = null;
		recordStore = null;

		cachedRecord = null;
		slotIndex = 0;
		emptySlot = false;
		lastKey = null;

	}

}
