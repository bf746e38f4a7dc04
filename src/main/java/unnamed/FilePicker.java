/*
 * Runs as a background thread that browses the device file system through FileConnection and
 * previews a chosen image. Key handlers (moveUp, moveDown, panLeft, panRight, confirm) run on the
 * caller's thread and change selection, scroll offsets, mode, pendingPath and action while holding
 * this object's lock. confirm then notifies run, which does the slow listing or file read and
 * repaints the canvas. In mode 0 paint draws the entry list centred on the selected row, and in
 * mode 1 it draws the loaded image or statusText. pathStack records each directory entered, so the
 * parent entry can step back.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class FilePicker extends Thread {
	
	private MainCanvas canvas;
	/**
	 * ListEntry objects shown in mode 0, refilled by loadRoots and listDirectory.
	 */
	private Vector entries = new Vector();
	/**
	 * Paths of the directories entered, innermost last; listDirectory's argument is normally this
	 * last element.
	 */
	private Vector pathStack;
	private int selected;
	private int lineHeight;
	private int rowHeight;
	private int textWidth;
	private int padding;
	private int scrollY;
	private int scrollX;
	/**
	 * Prefix joined to every relative path before Connector.open.
	 */
	public static String basePath;
	/**
	 * 0 shows the file list, 1 shows the image preview.
	 */
	public int mode;
	/**
	 * Work for run: -1 idle, 0 list roots, 1 list pendingPath, 2 load pendingPath as an image. The
	 * constructor leaves it at the int default 0, so run lists the roots first.
	 */
	public int action;
	private String pendingPath;
	
	/**
	 * Assigned only after the image decodes, so a non-null value means image is ready to draw.
	 */
	public byte[] fileBytes;
	public Image image; 
	public String statusText = "Processing...";
	
	static {
		MultiME.classLoaded("i");
		basePath = "file:///";
	}
	
	public FilePicker(MainCanvas mc) {
		pathStack = new Vector();
		selected = 0;
		canvas = mc;
		lineHeight = MainCanvas.measureGraphics.getFont().getHeight();
		rowHeight = MainCanvas.boldFont.getHeight() + 4;		
		// Leaves a lineHeight-wide column on the right for the scroll arrows.
		textWidth = MainCanvas.screenWidth - lineHeight;
		padding = 4;
		mode = 0;
	}
	
	public void loadRoots() {
		try {			
			Enumeration en = FileSystemRegistry.listRoots();
			entries.removeAllElements();
			while (en.hasMoreElements()) {
				String root = (String) en.nextElement();
				// Only root names shorter than five characters are listed, as directories (type
				// 32).
				if (root.length() < 5)
					entries.addElement(new ListEntry(32, 0, root, root));
			}
		} catch (Exception ex) {
			canvas.showNotice(ex.toString(), MainCanvas.pendingAction, "Error", 0, MainCanvas.currentScreenId, 21);
		}
	}
	
	public byte[] readFile(String path) throws Exception {
		FileConnection fc = null;
		ByteArrayOutputStream baos = null;
		InputStream inputStream = null;
		
		try {
			fc = (FileConnection) Connector.open(basePath + path, Connector.READ);
			// Files over 150 * 1024 = 153600 bytes are rejected before any byte is read.
			if ((int) fc.fileSize() > 150 * 1024) {			
				throw new Exception("File size too large.");
			}			
			inputStream = fc.openInputStream();
			baos = new ByteArrayOutputStream();				
			int ch;

			// Copies one byte per read call until end of stream.
			while ((ch = inputStream.read()) != -1)
				baos.write(ch);
	
			return baos.toByteArray();			
		} catch (Exception ex) {
			// Failures are rethrown carrying only the message; the finally block still closes all
			// three resources.
			throw new Exception(ex.getMessage());
		} finally {
			if (inputStream != null)
				try { inputStream.close(); } catch (Exception ex) { }
			if (fc != null)
				try { fc.close(); } catch (Exception ex) { }
			if (baos != null)
				try { baos.close(); } catch (Exception ex) { }
		}		
	}
	
	public void listDirectory(String path) {
		selected = 0;
		FileConnection fc = null;
		Enumeration en;
		try {			
			fc = (FileConnection) Connector.open(basePath + path, Connector.READ);
			en = fc.list();
			entries.removeAllElements();
			// The parent entry always comes first. With one directory on the stack its path is
			// null, so confirming it returns to the roots. Otherwise confirm only checks that the
			// path is non-null and pops pathStack itself.
			if (pathStack.size() == 1)
				entries.addElement(new ListEntry(36, 0, null, "..."));
			else
				entries.addElement(new ListEntry(36, 0, pathStack.elementAt(pathStack.size() - 1).toString(), "..."));
			while (en.hasMoreElements()) {
				String name = (String) en.nextElement();
				// Each entry path is the directory path plus the listed name, so typeOf sees the
				// trailing "/" that marks a subdirectory.
				entries.addElement(new ListEntry(typeOf(name), 0, path + name, name));
			}
		} catch (Exception ex) {
			canvas.showNotice(ex.toString(), MainCanvas.pendingAction, "Error", 0, MainCanvas.currentScreenId, 21);	
		} finally {
			if (fc != null)
				try { fc.close(); } catch (Exception ex) { }
		}		
	}
	
	public void paint(Graphics g) {
		Utils.clearArea(g, MainCanvas.screenWidth, MainCanvas.screenHeight);
		
		if (mode == 0 && entries.size() > 0) {
			// Centres the selected row: with screenHeight 320 and rowHeight 20, y is 150 and the
			// frame spans 150 to 170.
			int y = MainCanvas.screenHeight / 2 - rowHeight / 2;	
			Utils.drawBevelFrame(g, padding - 2, textWidth + 2, y, y + rowHeight);
			// Draws the 12x12 icon for the entry type (scan length 12, alpha on) at the left
			// padding.
			g.drawRGB(MainCanvas.getEmoticonPixels(((ListEntry) entries.elementAt(selected)).type), 0, 12, padding, MainCanvas.screenHeight / 2 - 6, 12, 12, true);
			g.setFont(MainCanvas.boldFont);
			g.drawString(MainCanvas.truncateText(((ListEntry) entries.elementAt(selected)).name, textWidth - padding * 2 - 12, g), padding * 2 + 12, MainCanvas.screenHeight / 2 - g.getFont().getHeight() / 2, Graphics.LEFT | Graphics.TOP);
			g.setFont(MainCanvas.measureGraphics.getFont());
			
			if (selected > 0) {
				// Draws earlier entries upward one lineHeight at a time and stops once y reaches
				// the title bar height.
				for (int i = selected - 1; i >= 0; i--) {
					y -= lineHeight;
					g.drawRGB(MainCanvas.getEmoticonPixels(((ListEntry) entries.elementAt(i)).type), 0, 12, padding, y, 12, 12, true);
					g.drawString(MainCanvas.truncateText(((ListEntry) entries.elementAt(i)).name, textWidth - padding * 2 - 12, g), padding * 2 + 12, y, Graphics.LEFT | Graphics.TOP);
					if (y <= lineHeight) 
						break;					
				}
				MainCanvas.drawArrowUp(g, MainCanvas.screenWidth - lineHeight / 2 - padding, MainCanvas.screenHeight / 2 - rowHeight / 2 - 4);
			}
			
			y = MainCanvas.screenHeight / 2 + rowHeight / 2;
			if (selected < entries.size() - 1) {
				// Draws later entries downward from just below the frame until y reaches the last
				// line.
				for (int i = selected + 1; i < entries.size(); i++) {					
					g.drawRGB(MainCanvas.getEmoticonPixels(((ListEntry) entries.elementAt(i)).type), 0, 12, padding, y, 12, 12, true);
					g.drawString(MainCanvas.truncateText(((ListEntry) entries.elementAt(i)).name, textWidth - padding * 2 - 12, g), padding * 2 + 12, y, Graphics.LEFT | Graphics.TOP);			
					if (y >= MainCanvas.screenHeight - lineHeight) 
						break;
					y += lineHeight;
				}
				MainCanvas.drawArrowDown(g, MainCanvas.screenWidth - lineHeight / 2 - padding, MainCanvas.screenHeight / 2 + rowHeight / 2 + 4);
			}
			
			Utils.drawTitleBar(g, "Select File", lineHeight, true);
		} else if (mode == 1) {
			if (fileBytes != null) {
				// Shifts the image by the scroll offsets, below the title bar.
				g.drawImage(image, -scrollX, lineHeight - scrollY, Graphics.LEFT | Graphics.TOP);			
			} else {
				g.setColor(0x000000);
				g.drawString(statusText, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - (g.getFont().getHeight() + padding) / 2, Graphics.HCENTER | Graphics.TOP);
			}
			Utils.drawTitleBar(g, "Confirm", lineHeight, true);
			
			if (fileBytes != null) {
				if (scrollY != 0) 
					MainCanvas.drawArrowUp(g, textWidth + lineHeight / 2, lineHeight + 4);
				// The visible image area is screenHeight - 2 * lineHeight high; the down arrow
				// shows while the image reaches past it.
				if (scrollY + MainCanvas.screenHeight - 2 * lineHeight < image.getHeight())
					MainCanvas.drawArrowDown(g, MainCanvas.screenWidth - lineHeight / 2, MainCanvas.screenHeight - lineHeight * 2);
				if (scrollX > 0)
					MainCanvas.drawArrowLeft(g, padding / 2, MainCanvas.screenHeight - lineHeight * 2 + 6);
				if (scrollX + textWidth < image.getWidth()) 				
					MainCanvas.drawArrowRight(g, textWidth, MainCanvas.screenHeight - lineHeight * 2 + 6);
			}
		}
	}
	
	// Entry types: 32 directory, 33 image, 34 audio, 35 other file, 36 parent entry
	public int typeOf(String path) {
		// Matching ignores case, and the trailing "/" test runs first, so a directory is type 32
		// whatever its name ends with.
		String p = path.toLowerCase();
		if (p.endsWith("/"))
			return 32;		
		else if (p.endsWith(".mp3"))
			return 34;
		else if (p.endsWith(".gif") || p.endsWith(".jpeg") || p.endsWith(".jpg"))
			return 33;
		else if (p.endsWith("..."))
			return 36;		
		return 35;
	}
	
	public void moveDown() {
		synchronized(this) {			
			if (mode == 0) {
				if (selected < entries.size() - 1)
					selected++;
			} else if (mode == 1 && fileBytes != null) {
				// limit is the image row at the bottom of the view. Example: image height 500,
				// screenHeight 320, lineHeight 20, scrollY 200 gives limit 480; the 20 rows left
				// are not under 20, so scrollY becomes 220, and then limit 500 stops further
				// moves.
				int limit = scrollY + MainCanvas.screenHeight - lineHeight * 2; 
				if (image.getHeight() > limit) {
					if (image.getHeight() - limit < 20)
						scrollY += image.getHeight() - limit;
					else 
						scrollY += 20;
				}
			}
		}
		
		// Repaints after releasing the lock.
		canvas.repaint();
	}

	public void moveUp() {
		synchronized(this) {			
			if (mode == 0) {
				if (selected > 0)
					selected--;
			} else if (mode == 1 && scrollY > 0) {
				if (scrollY > 20)
					scrollY -= 20;
				else 
					scrollY = 0;
			}
		}
		
		canvas.repaint();
	}
	
	/**
	 * Returns true only when the view moved. Steps by 20 but never below 0.
	 */
	public boolean panLeft() {
		synchronized(this) {
			if (mode == 1 && scrollX > 0) {
				if (scrollX > 20) 
					scrollX -= 20;
				else 
					scrollX = 0;
							
				return true;		
			}
			
			return false;
		}
	}	
	
	public boolean panRight() {
		synchronized(this) {
			if (mode == 1 && fileBytes != null && scrollX + textWidth < image.getWidth()) {
				// Steps by 20, or by the remainder, so the image's right edge lands exactly at
				// textWidth.
				if (image.getWidth() - scrollX - textWidth > 20)
					scrollX += 20;
				else
					scrollX += image.getWidth() - scrollX - textWidth;
				 
				return true;
			} 
			
			return false;			
		}		
	}

	public void confirm() {
		synchronized(this) {
			// An empty list shows a notice and requests no work.
			if (entries.size() == 0) {
				canvas.showNotice("Ooops. Unfortunately your Phone does not support taking pictures from the application. " +
						"Please contact Talkspot support to confirm. ", 43, "Info", 0, MainCanvas.currentScreenId, 20);
				canvas.repaint();
				return;
			} 

			int type = ((ListEntry) entries.elementAt(selected)).type;
			// A directory is pushed on pathStack and listed next.
			if (type == 32) {
				pendingPath = ((ListEntry) entries.elementAt(selected)).path;
				pathStack.addElement(pendingPath);
				action = 1;
			}
			else if (type == 36) {				
				if (((ListEntry) entries.elementAt(selected)).path == null) {
					action = 0;
				} else {
					pathStack.removeElementAt(pathStack.size() - 1);
					pendingPath = pathStack.elementAt(pathStack.size() - 1).toString();
					action = 1;
				}				
			} else if (type == 33) {
				mode = 1;
				action = 2;
				pendingPath = ((ListEntry) entries.elementAt(selected)).path;
			}
			
			try {
				// notify must be called while holding this monitor, which the synchronized block
				// provides. For audio and other files no state changes, and the wake-up only makes
				// run repaint.
				notify();
			} catch (Exception ex) { }
		}		
	}
	
	public void run() {
		while (true) {
			// Each branch sets action to -1 before working, so a request made by confirm during
			// the work is kept for the next pass.
			if (action == 0) { 
				action = -1;
				pathStack.removeAllElements();
				loadRoots();
			} else if (action == 1) {
				action = -1;
				listDirectory(pendingPath);
			} else if (action == 2) {
				action = -1;
				try {
					byte[] bytes = readFile(pendingPath);
					// The image is decoded before fileBytes is set. If anything fails, fileBytes
					// keeps its earlier value and statusText carries the message.
					image = Image.createImage(bytes, 0, bytes.length);
					fileBytes = bytes;
				} catch (Exception ex) {
					statusText = ex.getMessage();
				}
				
				scrollY = 0;
				scrollX = 0;
			} else {
				synchronized (this) {
					try {
						// action is checked under the same lock confirm uses, so a notify cannot
						// slip in between the check and the wait. The wait ends after 30 seconds
						// at most.
						if (action == -1)
							wait(30000);
					} catch (Exception ex) { }	
				}				
			}
			
			// Repaints after every pass, including a wait that timed out.
			canvas.repaint();
		}
	}

	/**
	 * Repeats the static initializer's work.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("i");
		basePath = "file:///";
	}

	public static void staticSuperCleaningRoutine() {
		// Clears basePath, so staticClinitSuperClone must run again before any file is opened.
		basePath = null;
	}
}
