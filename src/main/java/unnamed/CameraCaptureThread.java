/*
 * Takes one camera snapshot on a background thread and shows it on the owner Renderer. The
 * constructor picks a size request from setting 8, opens a capture Player, adds its viewfinder
 * Item to the owner's camera form and starts it. run() grabs the image, falling back to simpler
 * requests when the sized one fails, scales it and sets state to 2. paint() reads state and
 * snapshot to show either a waiting message or the picture. run() ends by closing the player and
 * making the owner current again.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import com.quavovia.Roshan.Renderer;
import com.quavovia.Roshan.UiUtil;

import multime.MultiME;

public final class CameraCaptureThread extends Thread {
    /**
     * Raw bytes from the last snapshot request; null when every attempt failed.
     */
    public byte[] snapshotBytes;
    private Player player;
    private VideoControl videoControl;
    private Image snapshot;
    private Renderer owner;
    private int sourceWidth;
    private int sourceHeight;
    private int headerHeight;
    private String sizeQuery;
    private int scaledWidth;
    private int scaledHeight;
    /**
     * One colour per header row; paint reads entries 0 to headerHeight-1.
     */
    private int[] gradientColors;

    static {
        MultiME.classLoaded("an");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("an");
    }

    public static void staticSuperCleaningRoutine() {}

    /**
     * 1 while waiting, 2 once snapshot holds the scaled image.
     */
    public int state = 1;

    /**
     * A MediaException retries with plain encoding=jpeg. An IllegalArgumentException, from the
     * request or from decoding the bytes, retries with a null type so the platform default format
     * is used. A SecurityException only shows a notice.
     */
    public void run() {
        try {
            snapshotBytes = null;
            if (sizeQuery != null) {
                // Setting 2, for example, sends encoding=jpeg&width=240&height=320.
                snapshotBytes = videoControl.getSnapshot("encoding=jpeg" + sizeQuery);
            } else {
                snapshotBytes = videoControl.getSnapshot(null);
            }
            snapshot = scaleImage(Image.createImage(snapshotBytes, 0, snapshotBytes.length));
            state = 2;
        } catch (SecurityException se) {
            owner.showNotice(UiUtil.getStringResource(353), 43, UiUtil.getStringResource(120),
                    Renderer.returnScreen, 1, -1);
        } catch (MediaException medexc) {
            snapshotBytes = null;
            try {
                snapshotBytes = videoControl.getSnapshot("encoding=jpeg");
            } catch (MediaException mex) {
                owner.showNotice(mex.toString(), Renderer.pendingAction, UiUtil.getStringResource(120),
                        Renderer.returnScreen, 2, -1);
            } catch (IllegalArgumentException iex) {
                owner.showNotice(iex.toString(), Renderer.pendingAction, UiUtil.getStringResource(120),
                        Renderer.returnScreen, 2, -1);
            }
            // The failed retry has already shown a notice; the finally block still runs, but the
            // refresh below is skipped.
            if (snapshotBytes == null)
                return;
            snapshot = scaleImage(Image.createImage(snapshotBytes, 0, snapshotBytes.length));
            state = 2;
        } catch (IllegalArgumentException illegalArgument) {
            snapshotBytes = null;
            try {
                snapshotBytes = videoControl.getSnapshot(null);
            } catch (SecurityException se) {
                owner.showNotice(UiUtil.getStringResource(353), 43, UiUtil.getStringResource(120),
                        Renderer.returnScreen, 1, -1);
            } catch (MediaException medexc) {
                owner.showNotice(medexc.toString(), Renderer.pendingAction, UiUtil.getStringResource(120),
                        Renderer.returnScreen, 2, -1);
            } catch (IllegalArgumentException iex) {
                owner.showNotice(iex.toString(), Renderer.pendingAction, UiUtil.getStringResource(120),
                        Renderer.returnScreen, 2, -1);
            }
            if (snapshotBytes == null)
                return;
            snapshot = scaleImage(Image.createImage(snapshotBytes, 0, snapshotBytes.length));
            state = 2;
        } finally {
            // Runs on every exit path, so the camera is closed and the owner shown again even
            // after an error.
            System.gc();
            release();
            owner.display.setCurrent(owner);
        }
        owner.refresh(Integer.MAX_VALUE);
    }

    /**
     * A failure opening the camera releases it and resurfaces as a plain Exception carrying only
     * the message. It is thrown through rethrow because the constructor declares no checked
     * exceptions.
     */
    public CameraCaptureThread(Renderer renderer) {
        try {
            owner = renderer;
            headerHeight = Renderer.titleBarHeight + 6;
            // Values outside 0 to 8 leave sizeQuery null, as does 0 when cameraMode isn't 0, so
            // run() asks for the default format.
            switch (Renderer.loadSetting(8)) {
                default:
                    break;

                case 0:
                    if (Renderer.cameraMode == 0) {
                        sizeQuery = "&width=320&height=240";
                        break;
                    }
                    sizeQuery = null;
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
            gradientColors = UiUtil.interpolateColors(UiUtil.getIntResource(62), UiUtil.getIntResource(63), headerHeight);
            try {
                try {
                    // The video capture locator is the fallback when the image one is rejected.
                    player = Manager.createPlayer("capture://image");
                } catch (Exception e) {
                    player = Manager.createPlayer("capture://video");
                }
                // The VideoControl is only available once the player is realized.
                player.realize();
                videoControl = (VideoControl) player.getControl("VideoControl");
                // USE_GUI_PRIMITIVE with a null argument yields an Item, which is shown as the
                // viewfinder.
                owner.cameraForm.append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));

                if (Renderer.cameraMode == 1) {
                    if (Renderer.deviceModel.indexOf("EricssonW300c") < 0) {
                        videoControl.setDisplaySize(120, 160);
                    } else {
                        videoControl.setDisplaySize(116, 108);
                    }
                }
                player.start();
                return;
            } catch (Exception exception) {
                release();
                throw new Exception(exception.getMessage());
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Resizes src so its longer side (height when square) spans three fifths of the screen,
     * keeping the aspect ratio, by nearest-neighbour sampling. Each pixel gets a 1x1 clip, and src
     * is drawn shifted so source pixel (j*sourceWidth/scaledWidth, i*sourceHeight/scaledHeight)
     * lands on it. A 640x480 shot on a 240-wide screen gives 144x108, and pixel j=10 draws src at
     * x offset 10-44=-34. The result is an immutable copy.
     */
    private Image scaleImage(Image src) {
        Graphics g;
        sourceWidth = src.getWidth();
        sourceHeight = src.getHeight();

        if (sourceWidth <= sourceHeight) {
            scaledHeight = 3 * Renderer.screenHeight / 5;
            scaledWidth = scaledHeight * sourceWidth / sourceHeight;
        } else {
            scaledWidth = 3 * Renderer.screenWidth / 5;
            scaledHeight = scaledWidth * sourceHeight / sourceWidth;
        }

        Image scaled = Image.createImage(scaledWidth, scaledHeight);

        g = scaled.getGraphics();
        for (int i = 0; i < scaledHeight; i++) {
            for (int j = 0; j < scaledWidth; j++) {
                g.setClip(j, i, 1, 1);
                g.drawImage(src, j - (j * sourceWidth) / scaledWidth, i - (i * sourceHeight) / scaledHeight,
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        return Image.createImage(scaled);
    }

    /**
     * Draws the panel body, then the gradient header and title over it, then the waiting text or
     * the centred snapshot depending on state, and the panel corners last.
     */
    public final void paint(Graphics g) {
        UiUtil.drawFilledPanel(g, 0, headerHeight, 2, Renderer.screenWidth,
                Renderer.screenHeight - headerHeight, false, false);

        /* draw header gradient */
        g.setClip(0, 0, Renderer.screenWidth, Renderer.screenHeight);
        for (int i = 0; i < headerHeight; i++) {
            g.setColor(gradientColors[i]);
            g.drawLine(0, i, Renderer.screenWidth + 1, i);
        }

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(UiUtil.getIntResource(64));
        // Centres the title in the header: with headerHeight 26 and a 14-pixel font, its top is
        // 13-7=6.
        g.drawString(UiUtil.getStringResource(292), Renderer.screenWidth / 2,
                (headerHeight / 2) - (Renderer.getFontHeight(g) / 2), Graphics.TOP | Graphics.HCENTER);

        if (state == 1) {
            g.setColor(UiUtil.getIntResource(48));
            g.drawString(UiUtil.getStringResource(238), Renderer.screenWidth / 2,
                    Renderer.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (state == 2) {
            g.drawImage(snapshot, Renderer.screenWidth / 2, Renderer.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        UiUtil.drawPanelCorners(g, 0, headerHeight, 2, Renderer.screenWidth,
                Renderer.screenHeight - headerHeight);

    }

    /**
     * Closes an open player and clears both references, swallowing exceptions; both the
     * constructor's failure path and run() call it.
     */
    public final void release() {
        try {
            if (player != null) {
                player.close();
            }
            player = null;
            videoControl = null;
        } catch (Exception e) {
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown unchanged. The RuntimeException
        // return type only allows throw rethrow(...) at the call site, and nothing is ever
        // returned.
        throw (T) thrown;
    }
}
