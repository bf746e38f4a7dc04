/*
 * Static helpers for drawing, device capability checks, splitting and replacing strings, colour
 * parsing and URL resolution. Most of them stand alone. getNthToken keeps its position in the
 * shared lastSearchIndex, so a following call with resume set can continue from it on the same
 * input. The static block and staticClinitSuperClone set the three static fields to -1, while
 * staticSuperCleaningRoutine sets them to 0.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Utility functions
 */
public class Utils {

    /**
     * Offset of the delimiter before the token that getNthToken last returned in resume mode. -1
     * means the start of the string.
     */
    public static int lastSearchIndex;
    public static int cachedHeight;
    public static int cachedWidth;

    static {
        MultiME.classLoaded("h");
        lastSearchIndex = -1;
        cachedHeight = -1;
        cachedWidth = -1;
    }

    /**
     * Maps a small index to a fixed RGB colour. Any index outside 0 to 5 returns the same value as
     * index 2.
     */
    public static int colorByIndex(int index) {
        switch (index) {
            case 0: { return 0x00086834; }
            case 1: { return 0x00406AC0; }
            case 2: { return 0x00FF0000; }
            case 3: { return 0x00FF7300; }
            case 4: { return 0x00FCC504; }
            case 5: { return 0x00993300; }
            default: {
                return 0x00FF0000;
            }
        }
    }

    /**
     * Fills the area from the origin with white, then leaves the colour set to black for later
     * drawing.
     */
    public static void clearArea(Graphics graphics, int width, int height) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0, 0, 0);
    }

    /**
     * Integer division rounded up when the remainder is positive. y must not be 0. Example: 7 and
     * 3 give 2 with remainder 1, so the result is 3; 6 and 3 give 2.
     */
    public static final int divideRoundUp(int x, int y) {
        if (x % y > 0) {
            return (x / y) + 1;
        }

        return x / y;
    }

    // Checks if the FileConnection API is available
    public static boolean supportsFileConnection() {
        try {
            // Any non-null value of this property counts as support for the file API.
            String isSupported = System.getProperty("microedition.io.file.FileConnection.version");
            if (isSupported != null) {
                // System is FileConnection capable
                return true;
            }
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    // Checks if video capture is available
    public static boolean supportsVideoCapture() {
        try {
            // Video capture first needs the media API property. Then the capture property must be
            // exactly "true"; a missing or different value gives false.
            String isSupported = System.getProperty("microedition.media.version");
            if (isSupported == null) {
                // MMAPI not supported
                return false;
            }

            isSupported = System.getProperty("supports.video.capture");
            if (isSupported == null) {
                // No support for video capture
                return false;
            } else if ("true".equals(isSupported)) {
                // Video capturing is supported
                return true;
            } else {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the n-th token (counting from 1) of input split on delimiter, the rest of the string
     * for the last token, or null when there are fewer tokens. With resume set and n above 1, it
     * starts from lastSearchIndex, so asking for tokens n, n+1 and so on in order avoids
     * rescanning. Example: "a,b,c" with n 2 gives "b".
     */
    public static String getNthToken(String input, int n, char delimiter, boolean resume) {
        int offset = -1;
        int count = 1;
        if (resume == true) {
            if (n > 1) {
                offset = lastSearchIndex;
                count = n - 1;
            }
        }

        while (true) {
            if (resume == true) {
                // Records the delimiter offset before the token being checked, so that after a
                // return it points just before the returned token.
                lastSearchIndex = offset;
            }

            int nextOffset = input.indexOf(delimiter, offset + 1);
            if (n == count) {
                if (nextOffset != -1) {
                    return input.substring(offset + 1, nextOffset);
                } else {
                    // The last token has no delimiter after it, so it runs to the end of the
                    // string. A trailing delimiter gives an empty string here.
                    return  input.substring(offset + 1, input.length());
                }
            } else if (nextOffset == -1) {
                return null;
            } else {
                count++;
                offset = nextOffset;
            }
        }
    }

    /**
     * Draws a white bar with a light blue fill inset 2 pixels, a centred black title, and black
     * outlines around the bar and the whole screen. Anchor 17 is Graphics.TOP | Graphics.HCENTER.
     */
    public static void drawTitleBar(Graphics graphics, String title, int barHeight, boolean bottomBar) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, barHeight);
        graphics.setColor(170, 204, 238);
        graphics.fillRect(2, 2, MainCanvas.screenWidth - 3, barHeight - 1);
        if (bottomBar == true) {
            // The bottom bar uses the current light blue fill and has no white edge.
            graphics.fillRect(0, MainCanvas.screenHeight - barHeight, MainCanvas.screenWidth, barHeight);
        }
        graphics.setColor(0, 0, 0);
        graphics.drawString(title, MainCanvas.screenWidth / 2, barHeight / 2 - MainCanvas.getFontHeight(graphics) / 2, 17);

        graphics.drawRect(0, 0, MainCanvas.screenWidth - 1, barHeight);
        graphics.drawRect(0, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
    }

    /**
     * Draws the bevel frame around a button/box
     */
    public static void drawBevelFrame(Graphics graphics, int left, int right, int top, int bottom) {
        // Draw background and bevel
        graphics.setColor(0x00FFFFFF);
        // Fills the box white except for one row at the top and one at the bottom. The top and
        // left edges are drawn in a lighter grey and the right and bottom in a darker one, leaving
        // the corners open.
        graphics.fillRect(left, top + 1, right - left, bottom - top - 2);
        graphics.setColor(148, 149, 162);
        graphics.drawLine(left, bottom - 1, left, top + 1);
        graphics.drawLine(left + 1, top, right - 1, top);
        graphics.setColor(90, 91, 100);
        graphics.drawLine(right, top + 1, right, bottom - 1);
        graphics.drawLine(right - 1, bottom, left + 1, bottom);
    }

    /**
     * Draws the border of a selected button/box
     */
    public static void drawSelectionBorder(Graphics graphics, int left, int right, int top, int bottom) {
        graphics.setColor(251, 202, 106);
        // The outline covers the same rows that the bevel frame fills, one pixel in from the top
        // and bottom.
        graphics.drawRect(left, top + 1, right-left, bottom- top - 2);
    }

    /**
     * Draws the gradient and highlight frame of a button/box
     */
    public static void drawFocusedFrame(Graphics graphics, int left, int right, int top, int bottom) {
        graphics.setColor(255, 240, 207);
        graphics.drawLine(left + 1, top + 1, right - 1, top + 1);
        graphics.setColor(253, 216, 137);
        graphics.drawLine(left + 1, top + 2, right - 1, top + 2);
        graphics.setColor(251, 202, 106);
        // drawRect with width 1 covers two pixel columns, so each side strip is two pixels wide.
        graphics.drawRect(left + 1, top + 2, 1, bottom - top - 3);
        graphics.drawRect(right - 2, top + 2, 1, bottom - top - 3);

        graphics.setColor(248, 179, 48);
        // The bottom two rows get darker downward, finishing the focus gradient.
        graphics.drawLine(left + 1, bottom - 2, right - 1, bottom - 2);
        graphics.setColor(229, 151, 0);
        graphics.drawLine(left + 1, bottom - 1, right - 1, bottom - 1);
    }

    /**
     * Scales an image up/down
     */
    public static Image scaleImage(Image image, int newWidth, int newHeight) {
        // Nearest-neighbour scaling. Each target pixel copies the source pixel at the
        // proportionally mapped row and column, and alpha is kept. Example: scaling width 100 to
        // 50 reads source columns 0, 2, 4 and so on.
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int[] originalPixels= new int[(imageWidth * imageHeight)];
        image.getRGB(originalPixels, 0, imageWidth, 0, 0, imageWidth , imageHeight);

        int[] finalPixels = new int[(newWidth * newHeight)];
        for (int y = 0; y < newHeight; y++) {
            int destOffset = (y * newWidth);
            // The source row is y * imageHeight / newHeight, rounded down, times the row length
            // imageWidth.
            int sourceOffset = (y * imageHeight / newHeight) * imageWidth;
            for (int x = 0; x < newWidth; x++) {
                finalPixels[(destOffset + x)] = originalPixels[(sourceOffset + (x * imageWidth / newWidth))];
            }
        }

        // Create image
        Image newImage = Image.createRGBImage(finalPixels, newWidth, newHeight, true);
        return newImage;
    }

    /**
     * Search and replace a token but using string buffer.
     */
    public static String replaceString(String input, String search, String replace, boolean ignoreCase) {
        // Any null argument returns input unchanged.
        if (!(((search != null) && (replace != null)) && (input != null))) {
            return input;
        }

        // Builds the output from the text before each match plus the replacement, then searches on
        // in the text after the match, so inserted text is never searched again. Example:
        // replacing "a" with "aa" in "ab" gives "aab".
        String newText = "";
        // Search and replace
        int offset;
        if (ignoreCase == false) {
            while ((offset = input.indexOf(search)) != -1) {
                // Found match
                String previous = input.substring(0, offset);
                String next = input.substring(offset + search.length());

                // Build target
                newText = new StringBuffer(newText).append(previous).append(replace).toString();
                input = next;
            }
        } else {
            // Matching uses lower-cased copies, but the cuts are made in the original input, so
            // unmatched text keeps its case.
            search = search.toLowerCase();
            while ((offset = input.toLowerCase().indexOf(search)) != -1) {
                // Found match
                String previous = input.substring(0, offset);
                String next = input.substring(offset + search.length());

                // Build target
                newText = new StringBuffer(newText).append(previous).append(replace).toString();
                input = next;
            }
        }

        // Finished search/replace add remainder of string
        return new StringBuffer(newText).append(input).toString();
    }

    /**
     * Search and replace a token but using string buffer.
     */
    public static String replace(String input, String search, String replace) {
        // Case-sensitive shorthand for replaceString.
        return replaceString(input, search, replace, false);
    }

    /**
     * Counts double quotes, searching from one past each hit. It stops early when a quote is the
     * last character. Example: a"b" gives 2.
     */
    public static int countQuotes(String line) {
        int offset = 0;
        int count = 0;
        String quotemark = "\"";

        while ((offset = line.indexOf(quotemark, offset)) != -1) {
            count++;
            if (++offset == line.length()) {
                break;
            }
        }
        return count;
    }

    /**
     * Returns RGB values for ten colour names, matched without regard to case, or for a hex string
     * with an optional '#' or '0x' prefix. Null gives white. Example: "#FF8000" becomes "ff8000"
     * and parses to 0xFF8000. Any other text throws NumberFormatException.
     */
    public static int parseColor(String color) {
        if (color == null) {
            return 16777215;
        }

        color = color.toLowerCase();

        if (color.equals("black")) {
            return 0;
        }
        if (color.equals("blue")) {
            return 255;
        }
        if (color.equals("cyan")) {
            return 65535;
        }
        if (color.equals("gray")) {
            return 8421504;
        }
        if (color.equals("grey")) {
            return 8421504;
        }
        if (color.equals("green")) {
            return 65280;
        }
        if (color.equals("magenta")) {
            return 16711935;
        }
        if (color.equals("red")) {
            return 16711680;
        }
        if (color.equals("white")) {
            return 16777215;
        }
        if (color.equals("yellow")) {
            return 16776960;
        }
        // The length checks leave a bare '#' or '0x' as it is, and it then fails to parse.
        if ((color.startsWith("#")) && (color.length() > 1)) {
            color = color.substring(1);
        }
        if ((color.startsWith("0x")) && (color.length() > 2)) {
            color = color.substring(2);
        }

        return Integer.parseInt(color, 16);
    }


    /**
     * Resolve the relative or absolute URL.
     * @param url relative or absolute URL
     * @param baseUrl parent path
     */
    public static String resolveUrl(String url, String baseUrl) {
        // Absolute URL
        if (url.startsWith("http://")) {
            return url;
        }

        // Relative path
        if (url.startsWith("/")) {
            // Relative, from domain root
            return new StringBuffer(baseUrl.substring(0, baseUrl.indexOf('/', 7))).append(url).toString();
        } else {
            // Relative, from current directory
            return new StringBuffer(String.valueOf(baseUrl)).append(url).toString();
        }
    }

    /**
     * Gets the URL up to and including the last "/", always prefixed with "http://".
     */
    public static String getBaseUrl(String url) {
        if (url == null) {
            return "";
        }

        // Strip out "http://"
        String newUrl = null;
        if (url.startsWith("http://")) {
            newUrl = url.substring(7);
        } else {
            newUrl = url;
        }

        if (newUrl.length() == 0) {
            return "";
        }

        int position = newUrl.lastIndexOf('/');

        if (position != -1) {
            // Found last "/"
            newUrl = newUrl.substring(0, position + 1);
        } else {
            // No slashes found; add one to the end
            newUrl = new StringBuffer(newUrl).append("/").toString();
        }

        return new StringBuffer("http://").append(newUrl).toString();
    }

    /**
     * Restores the same static values that the static initializer sets.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("h");
        lastSearchIndex = -1;
        cachedHeight = -1;
        cachedWidth = -1;
    }

    /**
     * Sets the static fields to 0 rather than restoring -1.
     */
    public static void staticSuperCleaningRoutine() {
        lastSearchIndex = 0;
        cachedHeight = 0;
        cachedWidth = 0;
    }

}
