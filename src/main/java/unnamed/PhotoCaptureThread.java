/*
 * Takes one photo on a background thread for a MainCanvas owner. The constructor picks a size
 * request from setting 8, opens a capture Player, adds its viewfinder Item to the owner's camera
 * form and starts it. run() takes a single snapshot, scales it and sets state to 2, which paint()
 * checks to show either a waiting message or the picture. run() closes the player and makes the
 * owner current again on every exit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;

public class PhotoCaptureThread extends Thread {
    public byte[] snapshotBytes = null;

    static {
        MultiME.classLoaded("bb");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bb");
    }

    public static void staticSuperCleaningRoutine() {}

    public int state = 1;

    private Player player;

    private VideoControl videoControl;

    private Image snapshot = null;

    private int scaledWidth;

    private int scaledHeight = -1;

    private int sourceWidth = 0;

    private int sourceHeight = 0;

    private int headerHeight;

    private MainCanvas owner;

    private String sizeQuery;

    public PhotoCaptureThread(MainCanvas owner) throws Exception {
        this.owner = owner;
        // Six pixels taller than the owner's font; used as the title bar height.
        headerHeight = this.owner.fontHeight + 6;

        /* choose the snapshot resolution */
        switch (MainCanvas.loadSetting(8)) {
        // When cameraMode isn't 0, and for values outside 0 to 8, sizeQuery stays null and run()
        // requests the default format.
        case 0:
            if (MainCanvas.cameraMode == 0) {
                sizeQuery = "&width=320&height=240";
            } else {
                sizeQuery = null;
            }
            break;
        case 1:
            sizeQuery = "&width=120&height=160";
            break;
        case 2:
            sizeQuery = "&width=240&height=320";
            break;
        case 3:
            sizeQuery = "&width=288&height=352";
            break;
        case 4:
            sizeQuery = "&width=480&height=640";
            break;
        case 5:
            sizeQuery = "&width=160&height=120";
            break;
        case 6:
            sizeQuery = "&width=320&height=240";
            break;
        case 7:
            sizeQuery = "&width=352&height=288";
            break;
        case 8:
            sizeQuery = "&width=640&height=480";
            break;
        }

        try {
            // Four device models matched by name use the image capture locator and all others the
            // video one; | evaluates every test but gives the same result as ||.
            if ((MainCanvas.deviceModel.indexOf("Nokia5300") != -1)
                    |  (MainCanvas.deviceModel.indexOf("Nokia6233") != -1)
                    |  (MainCanvas.deviceModel.indexOf("Nokia6085") != -1)
                    |  (MainCanvas.deviceModel.indexOf("Nokia6131") != -1))
                player = Manager.createPlayer("capture://image");
            else
                player = Manager.createPlayer("capture://video");
            // The VideoControl is only available once the player is realized.
            player.realize();
            videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
            // Mode 0 is USE_GUI_PRIMITIVE; with a null argument it yields the viewfinder Item.
            this.owner.cameraForm.append((Item) videoControl.initDisplayMode(0, null));
            if (MainCanvas.cameraMode == 1) {
                if (MainCanvas.deviceModel.indexOf("EricssonW300c") < 0) {
                    videoControl.setDisplaySize(120, 160);
                } else {
                    videoControl.setDisplaySize(116, 108);
                }

            }
            player.start();
        } catch (Exception e) {
            // Closes whatever was opened, then rethrows keeping only the message.
            release();
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Nearest-neighbour resize that keeps the aspect ratio: landscape sources take 3/5 of the
     * screen width, others 3/5 of its height. A 120x160 shot on a 176x208 screen gives height
     * 624/5=124 and width 124*120/160=93. Each 1x1 clip then shows source pixel (j*120/93,
     * i*160/124).
     */
    private Image scaleImage(final Image src) {
        Graphics g;
        sourceWidth = src.getWidth();
        sourceHeight = src.getHeight();

        if (sourceWidth > sourceHeight) {
            scaledWidth = 3 * MainCanvas.screenWidth / 5;
            scaledHeight = scaledWidth * sourceHeight / sourceWidth;
        } else {
            scaledHeight = 3 * MainCanvas.screenHeight / 5;
            scaledWidth = scaledHeight * sourceWidth / sourceHeight;
        }

        Image scaled = Image.createImage(scaledWidth, scaledHeight);
        g = scaled.getGraphics();

        for (int i = 0; i < scaledHeight; i++) {
            for (int j = 0; j < scaledWidth; j++) {
                g.setClip(j, i, 1, 1);
                g.drawImage(src, j - (j * sourceWidth) / scaledWidth, i - (i * sourceHeight) / scaledHeight, Graphics.LEFT | Graphics.TOP);
            }
        }
        return Image.createImage(scaled);
    }

    /**
     * A SecurityException or MediaException shows a notice and leaves state at 1. Any other
     * exception, such as an IllegalArgumentException from bad image data, passes out after the
     * finally block and skips the repaint.
     */
    public void run() {
        synchronized (this) {
            try {
                if (sizeQuery != null) {
                    snapshotBytes = videoControl.getSnapshot("encoding=jpeg" + sizeQuery);
                } else {
                    snapshotBytes = videoControl.getSnapshot(null);
                }
                // snapshot is set before state becomes 2, the order paint relies on.
                snapshot = scaleImage(Image.createImage(snapshotBytes, 0, snapshotBytes.length));
                state = 2;
            } catch (SecurityException e) {
                owner.showNotice("You need to allow the application to access the mobile phone Camera. ", 43, "Error", 0, MainCanvas.currentScreenId, 20);
            } catch (MediaException e) {
                owner.showNotice(e.toString(), MainCanvas.pendingAction, "Error", owner.getState(), MainCanvas.currentScreenId, 21);
            } finally {
                release();
                owner.display.setCurrent(owner);
            }
            owner.repaint();
        }
    }

    /**
     * Closes an open player and clears both references, swallowing exceptions; with no player, a
     * call only clears the fields.
     */
    public void release() {
        try {
            if (player != null) {
                player.close();
            }
            player = null;
            videoControl = null;
        } catch (Exception e) {}
    }

    /**
     * In state 1 only the waiting text is drawn under the title bar; in state 2 the snapshot is
     * centred on screen.
     */
    public void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        Utils.drawTitleBar(g, "Send Photo", headerHeight, false);
        if (state == 1) {
            g.setColor(0, 0, 0);
            g.drawString("Processing...", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2, Graphics.HCENTER | Graphics.TOP);
        } else if (state == 2) {
            g.drawImage(snapshot, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
