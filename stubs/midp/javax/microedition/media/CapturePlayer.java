/*
 * Stand-in for a phone's camera (JSR-135 capture player with its VideoControl). The picture it
 * "sees" is the image file named by the system property camera.picture (any format javax.imageio
 * reads); without one it sees a plain grey frame. Its sensor is camera.sensor (WIDTHxHEIGHT,
 * default 640x480): a snapshot asks for a size of at most that many pixels, or fails as a real
 * camera does. Snapshots are JPEG bytes scaled to the width and height asked for.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

class CapturePlayer implements Player, VideoControl {

	private int state = UNREALIZED;
	private int sensorWidth = 640;
	private int sensorHeight = 480;
	private int displayWidth = 120;
	private int displayHeight = 90;
	private ImageItem viewfinder;

	CapturePlayer() {
		String sensor = System.getProperty("camera.sensor");
		if (sensor != null) {
			int x = sensor.indexOf('x');
			sensorWidth = Integer.parseInt(sensor.substring(0, x));
			sensorHeight = Integer.parseInt(sensor.substring(x + 1));
		}
	}

	private BufferedImage look(int width, int height) throws MediaException {
		BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = frame.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, width, height);
		String path = System.getProperty("camera.picture");
		if (path != null) {
			try {
				BufferedImage picture = ImageIO.read(new File(path));
				if (picture == null) {
					throw new MediaException("not a picture: " + path);
				}
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(picture, 0, 0, width, height, null);
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
		}
		g.dispose();
		return frame;
	}

	private static byte[] encode(BufferedImage frame, String format) throws MediaException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageIO.write(frame, format, bytes);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return bytes.toByteArray();
	}

	private static int parameter(String type, String name, int otherwise) {
		int at = type == null ? -1 : type.indexOf(name + "=");
		if (at < 0) {
			return otherwise;
		}
		int end = type.indexOf('&', at);
		return Integer.parseInt(type.substring(at + name.length() + 1, end < 0 ? type.length() : end));
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		if (state < REALIZED || state == CLOSED) {
			throw new IllegalStateException("capture player not realized");
		}
		int width = parameter(imageType, "width", sensorWidth);
		int height = parameter(imageType, "height", sensorHeight);
		if (width <= 0 || height <= 0 || width * height > sensorWidth * sensorHeight) {
			throw new MediaException("Unsupported snapshot size " + width + "x" + height);
		}
		return encode(look(width, height), "jpeg");
	}

	public Object initDisplayMode(int mode, Object arg) {
		if (viewfinder == null) {
			viewfinder = new ImageItem(null, null, Item.LAYOUT_CENTER, null);
			showViewfinder();
		}
		return viewfinder;
	}

	private void showViewfinder() {
		try {
			byte[] png = encode(look(displayWidth, displayHeight), "png");
			viewfinder.setImage(Image.createImage(png, 0, png.length));
		} catch (MediaException e) {
			viewfinder.setAltText(e.getMessage());
		}
	}

	public void setDisplaySize(int width, int height) throws MediaException {
		displayWidth = width;
		displayHeight = height;
		if (viewfinder != null) {
			showViewfinder();
		}
	}

	/**
	 * A null type gives null here, and the state is not checked; a JSR-135 player throws
	 * IllegalArgumentException for null and IllegalStateException when unrealized or closed.
	 */
	public Control getControl(String type) {
		if ("VideoControl".equals(type) || "GUIControl".equals(type)
				|| "javax.microedition.media.control.VideoControl".equals(type)) {
			return this;
		}
		return null;
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public void realize() {
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	/**
	 * Even a closed player becomes STARTED here, where JSR-135 throws IllegalStateException once a
	 * player is closed.
	 */
	public void start() {
		prefetch();
		state = STARTED;
	}

	public void stop() {
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/x-capture";
	}

	public void setLoopCount(int count) {
	}

	/**
	 * Listeners are dropped and get no events, unlike a JSR-135 player, which sends events such as
	 * STARTED and CLOSED.
	 */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}
}
