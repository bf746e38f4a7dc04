/*
 * Collects static helpers for a MIDP user interface: panel, bevel, icon and progress-bar drawing
 * with colors and images taken from Renderer.resources by number, text wrapping and truncation by
 * font width, string and URL helpers, a small tag tokenizer, and RecordStore persistence for a
 * text value, the Renderer.recordStoreNames map and cached items. Decoded images are cached in
 * static fields by loadImage and drawIcon, and clearImages or staticSuperCleaningRoutine drops
 * them. An instance is a single-consumer work queue: the constructor starts a thread running
 * run(), which takes the items enqueue adds, oldest first, and routes Message and NodePacket items
 * onward. readLine, loadItemRecord and saveItemRecord are static synchronized, so they share the
 * class lock and never run at the same time.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.MultiME;

import unnamed.Message;
import unnamed.MessageDispatcher;
import unnamed.NodePacket;
import unnamed.CacheEntry;

public final class UiUtil implements Runnable {
    
    /**
     * Cache slot for resource 132, filled by loadImage.
     */
    private static Image image132;
    
    static { 
        // Registers the class with MultiME under the same name string that every RecordStore call
        // here passes.
        MultiME.classLoaded("com.quavovia.Roshan.d");
        tokenIndex = -1;
    }
    
    /**
     * Pending items for the worker thread, oldest first; also the monitor that enqueue notifies
     * and run waits on.
     */
    private Vector queue;
    /**
     * Position of the space before the part most recently taken by parseQuotedAttributes; it
     * carries the scan position between loop passes, and that method sets it before reading it on
     * each call.
     */
    private static int tokenIndex;
    /**
     * Sheet of 12×12 icons decoded from resource 129 on the first drawIcon call and kept until
     * cleared.
     */
    private static Image iconSheet;
    
    /**
     * These fields cache the decoded images for resources 131, 126, 74, 130 and 133, in that
     * order; loadImage fills them and returns them on later calls, and a null field means the next
     * call decodes again.
     */
    private static Image image131;
    private static Image patternImage;
    private static Image image74;
    private static Image dotImage;
    private static Image progressBarImage;

    /**
     * Draws a panel across the band from 0 to width, height tall at y: a 2-pixel frame in color
     * resource 124 and an inner fill of resource 123, or white when focused, or resource 43 when
     * inactive, with inactive taking precedence. Resource 126's pattern is drawn only when neither
     * flag is set, either tiled (resource 127 nonzero) or once at the corner that resource 128
     * names as an anchor. The clip is left at the inner rectangle on return.
     */
    public static void drawFilledPanel(Graphics g, int x, int y, int unused, int width, int height, boolean isFocused, boolean isInactive){
        Image pattern = null;
        if (!isFocused && !isInactive)
            pattern = loadImage(126);
        g.setClip(0, y, width, height);
        g.setColor(getIntResource(124));
        g.fillRect(0, y, width, height);
        g.setClip(2, y + 2, width - 4, height - 4);
        if (!isInactive){
            if (!isFocused)
                g.setColor(getIntResource(123));
            else
                g.setColor(0xffffff);
        }
        else
            g.setColor(getIntResource(43));
        
        g.fillRect(2, y + 2, width - 4, height - 4);
        int tiled = getIntResource(127);
        int anchor = getIntResource(128);
        if (pattern != null){
         if (tiled != 0){
          try{
           int n=0;
           // Tiles left to right; when a row passes the inner width, i is set to -1 so the
           // increment restarts it at column 0 of the next row, until a row would start past the
           // inner height. The tile that crosses an edge is still drawn and trimmed by the clip,
           // and the 500 bound caps the tiles per row.
           for (int i = 0; i < 500; i++){
            g.drawImage(pattern, 2 + i * pattern.getWidth(), y + 2 + n * pattern.getHeight(),Graphics.TOP|Graphics.LEFT);
            if (i * pattern.getWidth() > width - 4){
             i = -1;
             n++;
            }
            if (n * pattern.getHeight() > height - 4) break;
           }
          }
          catch(Exception ex){
           ex.printStackTrace();
          }
         }
         else{
          // Only the four corner anchors are handled; any other value of resource 128 draws no
          // pattern. The right-hand cases use x = width - 2 so the image's right edge meets the
          // inner rectangle.
          switch(anchor)
          {
          case Graphics.TOP|Graphics.LEFT:
           g.drawImage(pattern, 2, y + 2, anchor);
           break;
          case Graphics.TOP|Graphics.RIGHT:
           g.drawImage(pattern, 0 + width - 2, y + 2, anchor);
           break;
          case Graphics.BOTTOM|Graphics.LEFT:
           g.drawImage(pattern, 2, y + height - 2, anchor);
           break;
          case Graphics.BOTTOM|Graphics.RIGHT:
           g.drawImage(pattern, 0 + width - 2, y + height - 2, anchor);
           break;
          }
         }
        }
    }
     
    /**
     * Draws the same frame as drawFilledPanel with the inner area filled in the given color, then
     * puts one pixel of the frame color in each inner corner to round them. For width 100, top 10
     * and height 30, the corner pixels are at x 2 and 97, y 12 and 37.
     */
    public static void drawColoredPanel(Graphics g, int left, int top, int bottom, int width, int height, Image pattern, int color, boolean drawPattern)
    {
        g.setClip(0, top, width, height);
        g.setColor(getIntResource(124));
        g.fillRect(0, top, width, height);
        g.setClip(2, top + 2, width - 4, height - 4);
        g.setColor(color);
        g.fillRect(2, top + 2, width - 4, height - 4);
        g.setColor(getIntResource(124));
        g.drawLine(2, top + 2, 2, top + 2);
        g.drawLine(2, top + height - 4 + 1, 2, top + height - 4 + 1);
        g.drawLine(width + 0 - 4 + 1, top + 2, width + 0 - 4 + 1, top + 2);
        g.drawLine(width + 0 - 4 + 1, top + height - 4 + 1, width + 0 - 4 + 1, top + height - 4 + 1);
    }
     
    /**
     * Draws only the four frame-colored corner pixels that drawColoredPanel places, at the same
     * positions, without touching the rest of the panel.
     */
    public static void drawPanelCorners(Graphics g, int left, int top, int bottom, int width, int height)
    {
        g.setColor(getIntResource(124));
        g.drawLine(2, top + 2, 2, top + 2);
        g.drawLine(2, top + height - 4 + 1, 2, top + height - 4 + 1);
        g.drawLine(width + 0 - 4 + 1, top + 2, width + 0 - 4 + 1, top + 2);
        g.drawLine(width + 0 - 4 + 1, top + height - 4 + 1, width + 0 - 4 + 1, top + height - 4 + 1);
    }
     
    /**
     * Draws two nested 1-pixel rectangles in color resource 51, inset by 1 and 2 pixels from the
     * given edges, then repaints the outer one's top edge in resource 50. With leftX 0 and rightX
     * 10, the outer rectangle spans x 1 to 9.
     */
    public static void drawBorder(Graphics g, int leftX, int rightX, int topY, int bottomY)
    {
        g.setColor(getIntResource(51));
        g.drawRect(leftX + 1, topY + 1, rightX - leftX - 2, bottomY - topY - 2);
        g.drawRect(leftX + 2, topY + 2, rightX - leftX - 4, bottomY - topY - 4);
        g.setColor(getIntResource(50));
        g.drawLine(leftX + 1, topY + 1, rightX - 1, topY + 1);
    }
     
    /**
     * Fills rows y1+1 through y2-1 across columns x1 to x2-1, then draws the bevel on top; row y1
     * and column x2 are left to the bevel's top and right lines.
     */
    public static void fillBeveledRect(Graphics g, int x1, int x2, int y1, int y2, int fillColor, int lightColor, int darkColor)
    {
        g.setColor(fillColor);
        g.fillRect(x1, y1 + 1, x2 - x1, y2 - y1 - 1);
        drawBevel(g, x1, x2, y1, y2, lightColor, darkColor);
    }
     
    /**
     * Ceiling division for positive operands: 7 and 3 give 3, 6 and 3 give 2. With a negative m
     * the remainder is not positive, so the truncated quotient is returned (-7 and 3 give -2); n =
     * 0 throws ArithmeticException.
     */
    public static final int divideRoundUp(int m, int n)
    {
        if ((m % n) > 0)
            return (m / n) + 1;
        return m / n;
    }
     
    /**
     * Each instance starts its own consumer thread at once, so the queue must exist before start;
     * run never returns, so the thread never ends.
     */
    public UiUtil(){
        queue = new Vector();
        new Thread(this).start();
    }
     
    /**
     * Drops every cached image, icon sheet included, so the next loadImage or drawIcon call
     * decodes from the resources again; unlike staticSuperCleaningRoutine, this leaves tokenIndex
     * alone.
     */
    public static void clearImages()
    {
        iconSheet = null;
        image131 = null;
        patternImage = null;
        image74 = null;
        image132 = null;
        dotImage = null;
        progressBarImage = null;
    }
    public static void drawIcon59(Graphics g, int x, int y){
        drawIcon(g, 59, x, y, Graphics.LEFT | Graphics.TOP);
    }
    public static void drawArrowUp(Graphics g, int x, int y){
        drawIcon(g, 68, x, y, Graphics.LEFT | Graphics.TOP);
    }
    public static void drawArrowDown(Graphics g, int x, int y){
        drawIcon(g, 69, x, y, Graphics.LEFT | Graphics.TOP);
    }
    /**
     * Icon 63 when enabled, 62 when not; drawArrowLeft uses 61 and 60 the same way.
     */
    public static void drawArrowRight(Graphics g, boolean enabled, int x, int y){
        int selectedIcon;
        if (enabled)
            selectedIcon = 63;
        else
            selectedIcon = 62;
        drawIcon(g, selectedIcon, x, y, Graphics.LEFT | Graphics.TOP);
    }
    public static void drawArrowLeft(Graphics g, boolean enabled, int x, int y){
        int selectedIcon;
        if (enabled)
            selectedIcon = 61;
        else
            selectedIcon = 60;
        drawIcon(g, selectedIcon, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Returns no_of_colors ARGB values, stepping each channel linearly from from_color toward
     * to_color by (end − start)·256/(n − 1), truncated. For 0x000000 to 0x0000FF with 3 colors,
     * the blue step is 65280/2 = 32640, giving blue 0, 127 and 255. A from_color of -1 or a count
     * of 0 yields null, and a count of 1 returns just from_color. The array is allocated first, so
     * a negative count throws NegativeArraySizeException.
     */
    public static final int[] interpolateColors(int from_color, int to_color, int no_of_colors) {
        int[] colors = new int[no_of_colors];
        if (from_color == -1 || no_of_colors == 0)
            return null;
        if (no_of_colors == 1) {
            colors[0] = from_color;
            return colors;
        }
        // channels are stepped in 8.8 fixed point
        int begin_a = from_color >>> 24;
        int alpha = begin_a << 8;
        int end_a = to_color >>> 24;
        int step_a = (end_a - begin_a << 8) / (no_of_colors - 1);
        int begin_r = from_color >>> 16 & 255;
        int red = begin_r << 8;
        int end_r = to_color >>> 16 & 255;
        int step_r = (end_r - begin_r << 8) / (no_of_colors - 1);
        int begin_g = from_color >>> 8 & 255;
        int end_g = to_color >>> 8 & 255;
        int step_g = (end_g - begin_g << 8) / (no_of_colors - 1);
        int green = begin_g << 8;
        int begin_b = from_color & 255;
        int blue = begin_b << 8;
        int end_b = to_color & 255;
        int step_b = (end_b - begin_b << 8) / (no_of_colors - 1);
        colors[0] = from_color;
        for (int i = 1; i < no_of_colors; i++) {
            blue += step_b;
            red += step_r;
            alpha += step_a;
            green += step_g;
            // Shift each 8.8 value so its integer part lands in its byte: alpha's by 16 to bits
            // 24–31 and red's by 8 to bits 16–23; green's already sits at bits 8–15, and blue's
            // fraction is shifted out.
            int a = (alpha << 16) & 0xFF000000;
            int r = (red << 8) & 0x00FF0000;
            int gr = green & 0x0000FF00;
            int b = blue >>> 8;
            colors[i] = a | r | gr | b;
        }
        return colors;
    }

    /**
     * Icons are 12×12 cells in the sheet from resource 129, numbered down each column of four:
     * icon n is taken from x = 12·(n/4), y = 12·(n%4), so icon 70 comes from (204, 24). The region
     * is placed with its top-left at (x, y).
     */
    public static void drawIcon(Graphics graphics, int icon, int x, int y, int anchor){
        if (iconSheet == null)
            iconSheet = loadImage(129);
        graphics.drawRegion(iconSheet, 12 *(icon/4 ),  12 *(icon%4 ), 12 , 12,
                0,  x, y, Graphics.LEFT | Graphics.TOP);
    }

    
    /**
     * Tiles resource 130's image on a 6-pixel grid from (x, y). A row ends after the first tile
     * whose left edge is past width, and tiling stops when a row would start past height, so tiles
     * can spill beyond the area unless the caller clips. The 100 bound caps the tiles per row.
     */
    public static void tileDots(Graphics graphics, int x, int y, int width, int height)
    {
        Image image = loadImage(130);
        int row = 0;

        for (int column = 0; column < 100; column++)
        {
            graphics.drawImage(image, column * 6 + x, row * 6 + y, Graphics.LEFT | Graphics.TOP);
            if (column * 6 > width) {
                row++;
                column = -1;
            }
            if (row * 6 > height) break;
        }
    }

    /**
     * Clips to an 8-pixel-tall strip and tiles resource 133's image across it the way tileDots
     * does, then draws a marker icon centered by x + width/2 - 6: icon 70 at y for marker 0, icon
     * 71 four pixels higher for marker 1, and none for any other value. The strip height is fixed
     * at 8 pixels, and the clip stays set on return.
     */
    public static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int marker){
        graphics.setClip(x, y, width, 8);
        Image background = loadImage(133);
        int row = 0;
        for (int column = 0; column < 1000; column++) {
            graphics.drawImage(background, column * background.getWidth() + x, row * background.getHeight() + y, Graphics.LEFT | Graphics.TOP);

            if (column * background.getWidth() > width) {
                column = -1;
                row++;
            }

            if (row * background.getHeight() > 8) break;
        }
        if (marker == 0)
            drawIcon(graphics, 70, (x + width /2) - 6, y, Graphics.LEFT | Graphics.TOP);
        else if (marker == 1)
            drawIcon(graphics, 71, (x + width/2) - 6, y - 4, Graphics.LEFT | Graphics.TOP);
    }

 
    /**
     * Replaces each space with %20 and copies every other character unchanged, so "a b" becomes
     * "a%20b"; no other character is escaped.
     */
    public static String encodeSpaces(String text) 
    { 
        StringBuffer buffer = new StringBuffer(); 
        
        for (int i = 0; i < text.length(); i++) 
        { 
            char c = text.charAt(i); 
        switch (c) { 
        case ' ': 
            buffer.append("%20"); 
            break; 
        default: 
            buffer.append(c); 
        } 
        } 
        return buffer.toString(); 
    } 

    // Reads one line without its line terminator; null only at end of stream.
    private static synchronized String readLine (InputStreamReader reader) 
    { 
        int last = 0; int ch = -1; 
        StringBuffer buffer = new StringBuffer(); 
        try 
        { 
            while (true) 
            { 
        last = ch; ch = reader.read(); 
        if (ch == -1) 
            break; 
        char c = (char)ch; 
        if (c == '\n') 
            break; 
        // Carriage returns are dropped wherever they appear, so a CRLF line ends cleanly at the
        // LF, and a line made only of "\r\n" comes back as "".
        if (c == '\r') 
            continue; 
        last = ch; buffer.append(c); 
            } 
        } 
        
    catch (Exception ex) 
    { 
        // An exception ends the line like end of stream: ch falls back to the character read
        // before, so a failure on the very first read gives null, and a later one returns what was
        // read so far.
        ch = last; 
    } 

        if (buffer.length() == 0){ 
        if (ch == -1) 
            return null; 
        return ""; 
        } 
        return buffer.toString(); 
    } 
    
    
    
    /**
     * Builds a 12-hour "h:mm AM" or "h:mm PM" string. Calendar.HOUR runs 0–11, so 0 is shown as
     * 12: 00:07 gives "12:07 AM" and 13:05 gives "1:05 PM". The hour is not zero-padded.
     */
    public static String formatTime(Calendar calendar) {
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);

        String timeStamp = "";
        if (hour == 0)
            hour = 12;

        timeStamp += hour + ":";
        if (minute < 10)
            timeStamp += "0" + minute + " ";
        else
            timeStamp += minute + " ";

        if (calendar.get(Calendar.AM_PM) == Calendar.AM)
            timeStamp += "AM";
        else
            timeStamp += "PM";
        return timeStamp;
    }

/**
 * Draws light lines on the left and top edges and dark lines on the right and bottom; each line
 * stops one pixel short of the corners, so the four corner pixels stay unpainted and the box looks
 * rounded.
 */
public static void drawBevel(Graphics graphics, int x1, int x2, int y1, int y2, int lightColor, int darkColor){
    graphics.setColor(lightColor);
    graphics.drawLine(x1, y2 - 1, x1, y1 + 1);
    graphics.drawLine(x1 + 1, y1, x2 - 1, y1);
    graphics.setColor(darkColor);
    graphics.drawLine(x2, y1 + 1, x2, y2 - 1);
    graphics.drawLine(x2 - 1, y2, x1 + 1, y2);
}
    
    /**
     * Splits on every occurrence of separator, left to right, keeping empty pieces: "a,,b" on ","
     * gives ["a", "", "b"], "a," gives ["a", ""], and text without the separator gives a
     * one-element array holding the whole text.
     */
    public static String[] splitString(String text, String separator) 
    { 
        int i = 0; int j = 0; 
        Vector parts = new 
        Vector(); for (j = text.indexOf(separator); (j < text.length()) && (j != -1); j = text.indexOf(separator, j + separator.length())) 
        { 
            String part = text.substring(i, j); 
            parts.addElement(part); 
            i = j + separator.length(); 
        } 
        parts.addElement(text.substring(i));  
        String[] result = new String[parts.size()]; 
        
        parts.copyInto(result); return result; 
    } 
     
    /**
     * Breaks text into lines no wider than maxWidth in the font. It honors newlines and, when
     * breakChars is non-empty, ends a line just after the last break character that fits. The line
     * length is stepped one character at a time until the prefix fits and one more character would
     * not. Any exception ends wrapping, and the lines collected so far are returned.
     */
    public static Vector wrapText(String text, Font font, int maxWidth, String breakChars, int unused)
    { 
       String rest = text; 
       int i = 1; 
       Vector lines = new Vector();

       try
       { 
       while (true) { 
        // the previous line's length is the starting guess for this line
        int j = i; 
        if (rest.equals("")) 
           break; 
        i = rest.indexOf("\n"); 
        // A newline is used as the break only if the text before it, less its last character, is
        // narrower than maxWidth; otherwise the line is wrapped by width as if there were no
        // newline. A newline at index 0 yields an empty line.
        if ((i > 0) && 
           (font.stringWidth(rest.substring(0, i - 1)) >= maxWidth))
           i = -1;
          
        if (i == -1) 
        { 
            if (j <= rest.length()) 
            { 
                int h; 
                // h is the search direction: grow when the guess fits, shrink when it doesn't. For
                // a non-negative maxWidth, shrinking stops at 0 at the latest, since the empty
                // prefix has width 0.
                if (font.stringWidth(rest.substring(0, j)) <= maxWidth) 
                    h = 1;
                else 
                    h = -1; 
                if (j < rest.length()) 
                { 
                    do{ 
                        if ((font.stringWidth(rest.substring(0, j)) <= maxWidth) && 
                           (font.stringWidth(rest.substring(0, j + 1)) > maxWidth)){
                            break;
                        } 
                        j += h; 
                    } 
                    while (j != rest.length()); 
                } 
            } 
            else{ 
                j = rest.length(); 
            }
            // not one character fits: it goes on a line of its own
            if (j == 0)
                j = 1;
            i = j; 
            // With breakChars " " and "hello wor" as the longest fitting prefix, j is 9 and i
            // walks back to 6, just past the space, giving the line "hello " and leaving "world…"
            // for the next pass. If no break character is found, the width cut at j is kept. The
            // last line of the text is not shortened, since j < rest.length() fails there.
            if (!breakChars.equals("") && j < rest.length()) 
            { 
                // step back to the last break character, if there is one
                while (breakChars.indexOf(rest.substring(i - 1, i)) == -1) 
                { 
                    i--; 
                    if (i == 0) 
                    { 
                        i = j; 
                        break; 
                    } 
                } 
            } 
        } 
        lines.addElement(rest.substring(0, i)); 
        // If rest now starts with a newline, from a newline break or from a width cut that landed
        // just before one, it is skipped so no extra empty line results.
        if (i != rest.length())  
          { 
         rest = rest.substring(i); 
         String first = rest.substring(0, 1); 
         if ((first.equals("\n"))) 
            {
             rest = rest.substring(1); }
          } 
          else 
           { 
            rest = ""; 
           }
    } 
  } 
  catch(Exception ex) 
  { 
  }  
  return lines; 
  } 
    
    /**
     * Replaces occurrences left to right without rescanning inserted text: ("a-b-c", "-", "+")
     * gives "a+b+c" and ("aaa", "aa", "b") gives "ba".
     */
    public static String replaceAll(String text, String oldStr, String newStr){
        int pos = 0;
        String newText = "";

        // If the original string is null, we return null.
        if (text == null)
            return text;

        // Replace each occurrence in turn
        while ((pos = text.indexOf(oldStr)) != -1){
            String tempText = text.substring(0,pos);
            text = text.substring(pos + oldStr.length());
            newText += tempText + newStr;
        }
        newText += text;
        return newText;
    }

    
    //replace %s place holder
    public static String fillPlaceholder(String text, String value){ 
        // Only the first "%s" is replaced: ("img%s_%s.png", "2") gives "img2_%s.png". A null
        // value, or text without "%s", returns text unchanged.
        if (value != null) { 
         int pos = text.indexOf("%s", 0); 
         if (pos >= 0){ 
          return text.substring(0, pos) + 
          value + text.substring(pos + 2, text.length());}
        } return text;
    }
    
    public static String resolveUrl(String url, String baseUrl){
        if (!url.startsWith("http"))
            if (baseUrl.endsWith("/"))
                if (url.startsWith("/"))
                    url = baseUrl + url.substring(1, url.length());
                else
                    url = baseUrl + url;
            
            else if (!url.startsWith("/"))
                url = baseUrl + "/" + url;
            else
                url = baseUrl + url;
        return url;
    }
    
    /**
     * Resolves a relative imageUrl against Renderer.baseUrl first, then fills the first "%s" in
     * the result with placeholderValue, so a "%s" in the base itself would be the one filled.
     */
    public static String resolveImageUrl(String imageUrl, String placeholderValue){
        if (!imageUrl.startsWith("http"))
            imageUrl = resolveUrl(imageUrl, Renderer.baseUrl);
        if (placeholderValue != null)
            imageUrl = fillPlaceholder(imageUrl, placeholderValue);
        return imageUrl;
    }

    
    /**
     * Maps nine color names, case-insensitive and with gray or grey, to RGB values. Anything else
     * is read as hex after dropping a leading "#" and then a leading "0x", so "#FF8000" and
     * "0xff8000" both give 0xFF8000. null gives white. Text that isn't hex, including "" or "#",
     * makes Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    public static int parseColor(String col){
    int color = 0xffffff;
    if (col == null)
        return color;
    col = col.toLowerCase();

    if (col.equals("black"))
        color = 0x000000;
    else if (col.equals("blue"))
        color = 0x0000ff;
    else if (col.equals("cyan"))
        color = 0x00ffff;
    else if (col.equals("gray") || col.equals("grey"))
        color = 0x808080;
    else if (col.equals("green"))
        color = 0x00ff00;
    else if (col.equals("magenta"))
        color = 0xff00ff;
    else if (col.equals("red"))
        color = 0xff0000;
    else if (col.equals("white"))
        color = 0xffffff;
    else if (col.equals("yellow"))
        color = 0xffff00;
    else{
        if (col.startsWith("#") && col.length() > 1)
            col = col.substring(1);

        if (col.startsWith("0x") && col.length() > 2)
            col = col.substring(2);
        color = Integer.parseInt(col, 16);
    }
    return color;
    }

    
    /**
     * True only when the device reports a media API version and the supports.video.capture
     * property is exactly "true"; any exception while reading the properties gives false.
     */
    public static boolean isVideoCaptureSupported(){
        try{
            if (System.getProperty("microedition.media.version") != null){
            String videoCapture;
            if (System.getProperty("supports.video.capture") != null)
                videoCapture = System.getProperty("supports.video.capture");
            else
            videoCapture = "";
            if ("true".equals(videoCapture))
                return true;
            }
        }
        catch (Exception e){
            return false;
        }
        return false;
    }
    
    
    /**
     * Reports support by whether the FileConnection version property is set; an exception while
     * reading it gives false.
     */
    public static boolean isFileConnectionSupported(){
        try{
            if (System.getProperty("microedition.io.file.FileConnection.version") == null)
                return false;
        }
        catch (Exception e){
            return false;
        }
        return true;
    }
    
    
    public static boolean isEmpty(String text){
        if(text == null || text.length() == 0)
                return true;
            return false;
    }
     
    /**
     * Returns null when Renderer.stringResources is null; otherwise the index is narrowed to short
     * for the lookup, so indexes above 32767 wrap.
     */
    public static String getStringResource(int index){
        if (Renderer.stringResources != null)
            return Renderer.stringResources.getStringValue((short)index);
        return null;
    }

    /**
     * A missing entry reads as 0, so colors and flags taken from absent resources come out as
     * black or off.
     */
    public static int getIntResource(int index){
        if (Renderer.resources.findEntry((short)index) != null)
            return Renderer.resources.getInteger((short)index).intValue();
        return 0;
    }
    
    /**
     * Returns null when the entry is missing or its bytes don't decode. Entries 74, 126, 130, 131,
     * 132 and 133 are cached in static fields after the first decode and returned from there,
     * while every other entry is decoded on each call. A failed decode stores null, so the next
     * call tries again.
     */
    public static Image loadImage(int entry){
        Image entryImage;
        if (Renderer.resources.findEntry((short)entry) == null)
            return null;
        switch (entry){
             case 74:
                 if (image74 != null)
                     return image74;
                 break;
             case 126:
                 if (patternImage != null)
                     return patternImage;
                 break;
             case 130:
                 if (dotImage != null)
                     return dotImage;
                 break;
             case 131:
                 if (image131 != null)
                     return image131;
                 break;
             case 132:
                 if (image132 != null)
                     return image132;
                 break;
             case 133:
                 if (progressBarImage != null)
                     return progressBarImage;
                 break;
             default:
                 break;
        }
             
        byte[] bytes = Renderer.resources.getBytesValue((short)entry);
 
        try{
            entryImage = Image.createImage(bytes, 0, bytes.length);
        }
        catch(Exception e){
            entryImage = null;
        }
        switch (entry){
            case 74:
                image74 = entryImage;
                break;
            case 126:
                patternImage = entryImage;
                break;
            case 130:
                dotImage = entryImage;
                break;
            case 131:
                image131 = entryImage;
                break;
            case 132:
                image132 = entryImage;
                break;
            case 133:
                progressBarImage = entryImage;
                break;
            default:
                break;
        }
        return entryImage;
    }
    
    
    /**
     * Keeps text as the only record of store "47": the first addRecord in a new store gets id 1,
     * and later saves overwrite that record. Bytes use the platform default encoding, matching
     * loadStoredText; failures are ignored.
     */
    public static void saveStoredText(String text){
        RecordStore recordStore = null;
        try{
            recordStore = MultiME.openRecordStore("47", true, "com.quavovia.Roshan.d");
            byte[] bytes = text.getBytes();
            if (recordStore.getNumRecords() == 0)
                 recordStore.addRecord(bytes, 0, bytes.length);
            else
                recordStore.setRecord(1, bytes, 0, bytes.length);
        }
        catch (Exception e){
        }
        finally{
        Renderer.closeRecordStore(recordStore);
        }
    }
    
    
    /**
     * Returns the saved text, or null when store "47" doesn't exist, is empty or can't be read.
     * The store is opened without creating it, so a missing store ends in the catch, and the
     * finally block closes the store even on the early return.
     */
    public static String loadStoredText(){
        RecordStore recordStore = null;
        try{
            recordStore = MultiME.openRecordStore("47", false, "com.quavovia.Roshan.d");
            if (recordStore.getNumRecords() != 0)
                return new String(recordStore.getRecord(1));
        }
        catch(Exception e1){}
        finally{
            Renderer.closeRecordStore(recordStore);
        }
        return null;
    }
    
    
    /**
     * Fixed palette by index; 2 and any index outside 0–7 fall through to red 0xff0000.
     */
    public static int getColorForIndex(int index){
        switch (index){
            case 0:
                return 0x086834;
            case 1:
                return 0x406AC0;
            case 3:
                return 0xFF7300;
            case 4:
                return 0xFCC504;
            case 5:
                return 0x993300;
            case 6:
                return 0x000000;
            case 7:
                return 0x9F9F9F;
            default:
                return 0xff0000;
            }
    }
    
    
    /**
     * Appends the item and wakes the worker waiting in run; the return value is always true.
     */
    public boolean enqueue(Object obj) {
        synchronized (queue) {
            queue.addElement(obj);
            queue.notify();
        }
        return true;
    }
    
    
    /**
     * Takes one item at a time, oldest first, and handles it outside the lock so enqueue isn't
     * blocked meanwhile. Message items go to MessageDispatcher.dispatch, and a NodePacket sets the
     * load progress from its field 1 integer and field 2 long; anything else, and a null element,
     * is dropped. The 200 ms sleep after every pass, including a wake-up with nothing taken,
     * limits handling to at most about five items a second.
     */
    public void run(){
        while (true){
          Object item = null;
          synchronized (queue){
				if (queue.size() > 0){
				item = queue.elementAt(0);
				queue.removeElementAt(0);
                }
				else try{
                    // wait releases the queue lock until enqueue calls notify; an interrupt just
                    // leads to another pass.
                    queue.wait();
                    } catch (InterruptedException ignored) {}
			}
            
			if (item != null) 
				if ((item instanceof Message))
					MessageDispatcher.dispatch((Message)item);
				else if ((item instanceof NodePacket))
					Renderer.setLoadProgress(((NodePacket)item).getInteger((short)1).intValue(), ((NodePacket)item).getLongValue((short)2).longValue());
            try{
                Thread.sleep(200L);
            }
            catch (Exception ignored){
            }
                
		}
	}

    
    /**
     * Rewrites store "40" with one record per Renderer.recordStoreNames entry, each holding the
     * key's and the value's toString as two writeUTF strings. The store is deleted first because
     * addRecord appends, so old pairs would otherwise stay. Holding the map's lock keeps it
     * unchanged during the enumeration; any failure is ignored and can leave the store with only
     * some pairs.
     */
    public static void saveMap(){
         synchronized (Renderer.recordStoreNames){
          RecordStore recordStore = null;
          try { MultiME.deleteRecordStore("40", "com.quavovia.Roshan.d"); }
           catch (Exception ignored){
           }
           
           try{
            recordStore = MultiME.openRecordStore("40", true, "com.quavovia.Roshan.d");
            Enumeration enumeration = Renderer.recordStoreNames.keys();
            
            
            while (enumeration.hasMoreElements()){
                Object key = enumeration.nextElement();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeUTF(key.toString());
                dataOutputStream.writeUTF(Renderer.recordStoreNames.get(key).toString());
                dataOutputStream.flush();
                dataOutputStream.close();
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            }
           }
        catch (Exception exception){ 
        }
           finally{
            Renderer.closeRecordStore(recordStore);
        }         
         
        }
}

    /**
     * Deletes every record store named by the map's values, ignoring stores that fail to delete,
     * empties the map and calls saveMap, which leaves store "40" with no records. saveMap locks
     * the same map again, which works because Java monitors are reentrant. Always returns true.
     */
    public static boolean clearMap(){
      synchronized (Renderer.recordStoreNames){
       Enumeration enumeration = Renderer.recordStoreNames.keys();
       while (enumeration.hasMoreElements()){
        Object key = enumeration.nextElement();
        try{
         MultiME.deleteRecordStore(Renderer.recordStoreNames.get(key).toString(), "com.quavovia.Roshan.d");
         }
		 catch (Exception ignored){}
        }
        
        Renderer.recordStoreNames.clear();
        saveMap();
       }
       return true;
    }

/**
 * Returns label if it fits in availableWidth with g's font; otherwise returns the longest prefix
 * that fits together with an ellipsis, followed by "...". The starting guess scales the length by
 * the width ratio: 20 characters 100 pixels wide, in 60 pixels with a 10-pixel ellipsis, give (60
 * − 10)·20/100 = 10 characters, and the search moves one character at a time from there. Only the
 * plain bold style uses Renderer.boldEllipsisWidth; bold italic uses the regular width.
 */
public static final String truncateWithEllipsis(String label, int availableWidth, Graphics g)
    {
        if(label == null)
            return null;

        Font font = g.getFont();
        int labelWidth = font.stringWidth(label);

        // check whether we can fit the entire label
        if (labelWidth > availableWidth) {

            int ellipsisWidth;
            if(font.getStyle() != Font.STYLE_BOLD)
                ellipsisWidth = Renderer.ellipsisWidth;
            else
                ellipsisWidth = Renderer.boldEllipsisWidth;

            int subSize = (availableWidth - ellipsisWidth) * label.length() / labelWidth;
            int size = label.length();

            int subSizeWidth = font.stringWidth(label.substring(0, subSize));

            if(subSizeWidth + ellipsisWidth > availableWidth) {
                // Shrinks until prefix plus ellipsis fits; the loop stops at 0, so the result can
                // be "..." alone.
                while(--subSize > 0 && font.stringWidth(label.substring(0, subSize)) + ellipsisWidth > availableWidth)
                {
                }
                return label.substring(0, subSize).concat("...");
            }
            // Grows until one more character would overflow, then returns the prefix before it.
            while(++subSize <= size)
            {
                if(font.stringWidth(label.substring(0, subSize)) + ellipsisWidth > availableWidth)
                    return label.substring(0, subSize - 1).concat("...");
            }
            return label.substring(0, size).concat("...");

        } else {
            return label;
        }
    }

    
     /**
      * Returns how many leading characters of label fit in availableWidth with g's font, without
      * an ellipsis: the full length if all of it fits, or -1 for null.
      */
     public static final int fitTextLength(String label, int availableWidth, Graphics g)
    {
        if(label == null)
            return -1;

        Font font = g.getFont();
        int size = label.length();
        int labelWidth = font.stringWidth(label);

        // check whether we can fit the entire label
        if (labelWidth > availableWidth) {

            // Both operands are int and labelWidth exceeds availableWidth here, so the quotient is
            // 0, subSize starts at 0 and the upward search runs. With 10-pixel characters and 35
            // pixels, it measures 1, 2, 3 and 4 characters and returns 3.
            int subSize = availableWidth / labelWidth * size;
            int subSizeWidth = font.stringWidth(label.substring(0, subSize));

            if(subSizeWidth > availableWidth) {
                do {
                    subSize--;
                    subSizeWidth = font.stringWidth(label.substring(0, subSize));
                } while(subSizeWidth <= availableWidth);

                return subSize + 1;
            } else {
                do {
                    subSize++;
                    subSizeWidth = font.stringWidth(label.substring(0, subSize));
                } while(subSizeWidth <= availableWidth);

                return subSize - 1;
            }
        } else {
            return size;
        }
    }

    public static String getBaseUrl(String stringUrl){
        boolean secure;
        if (stringUrl != null){
        if (stringUrl.startsWith("http://")){
            secure = false;
            stringUrl = stringUrl.substring(7);
        }
        else if (stringUrl.startsWith("https://")){
            secure = true;
            stringUrl = stringUrl.substring(8);
            }
        else
            secure = false;
        if (stringUrl.length() == 0)
            return "";
        int index = stringUrl.lastIndexOf('/');
        if (index == -1)
            stringUrl = stringUrl + "/";
        else
            stringUrl = stringUrl.substring(0, index + 1);
        if (secure)
            stringUrl = "https://" + stringUrl;
        else
        stringUrl = "http://" + stringUrl;

        // If the first 43 characters differ from those of Renderer.baseUrl, Renderer.baseUrl is
        // returned instead; regionMatches also fails when either string is shorter than 43
        // characters, so such input falls back too.
        if (!stringUrl.regionMatches(false, 0, Renderer.baseUrl, 0, 43))
            return Renderer.baseUrl;
        return stringUrl;
        }
        return "";
    }
    
    // Splits the stream into tags and the text between them.
    public static Vector readTokens(InputStreamReader reader) 
    { 
        // For "<a href=x>Hi</a>" the tokens are "<a href=x>", "Hi" and "</a>". Lines are trimmed
        // and blank ones skipped. pending holds an unfinished tag or text and is joined to the
        // next line with one space, so "<a" followed by "b>" gives "<a b>". Text left after the
        // last line becomes a final token.
        Vector tokens = new Vector(); 
        String pending = ""; 
        do 
        { 
            String line = readLine(reader); 
        if (line == null) 
            break; 
        line = line.trim(); 
        if (line.length() == 0) 
            continue; 
        int i; 
        if (pending.length() > 0) 
            pending = pending + " "; 
        do 
        { 
            i = line.indexOf("<"); 
            if (i != -1) 
          { 
            String token = pending + line.substring(0, i); 
            if (token.length() > 0) 
              tokens.addElement(token); 
            // The "<" moves into pending so the tag token begins with it; the text before it has
            // already been emitted as its own token, if non-empty.
            pending = "<"; 
            line = line.substring(i + 1); 
          } 
            i = line.indexOf(">"); 
            if (i != -1) 
          { 
            String token = pending + line.substring(0, i + 1); 
            if (token.length() > 0) 
              tokens.addElement(token); 
            pending = ""; 
            line = line.substring(i + 1); 
          } 
        } 
        while ((line.indexOf("<") != -1) || (line.indexOf(">") != -1)); 
        pending = pending + line; 
        } 
        while (true); 
        if (pending.length() > 0) 
            tokens.addElement(pending); 
        return tokens; 
    } 
    
    
    // Splits a tag into space separated parts, keeping quoted values with spaces together.
    public static Vector parseQuotedAttributes(String text) 
    { 
    Vector attributes = new Vector(1); 
    
    // Spaces after "=" are removed and the angle brackets and a closing "/" dropped, so <img alt=
    // "a b"/> becomes img alt="a b".
    String cleaned = replaceAll(text, "= ", "="); 
    cleaned = replaceAll(cleaned, "<", ""); 
    cleaned = replaceAll(cleaned, "/>", ">"); 
    cleaned = replaceAll(cleaned, ">", ""); 
    int quoteCount = 0; 
    int wanted = 1; 
    String pending = ""; 
    while (true) 
    {
        int count = 1; 
        int from = -1; 
        // continue from where the previous part ended
        if (wanted > 1) {
            from = tokenIndex; 
            count = wanted - 1; 
        }
        String part;
        // Walks forward space by space from 'from' until count reaches wanted. Each outer pass
        // therefore takes the next space-separated part, with empty parts between doubled spaces,
        // and gets a null part once the spaces have run out.
        while (true) 
        { 
            tokenIndex = from; 
            int space = cleaned.indexOf(' ', tokenIndex + 1); 
            if (count == wanted) { 
                if (space == -1) 
                    part = cleaned.substring(tokenIndex + 1, cleaned.length()); 
                else
                    part = cleaned.substring(tokenIndex + 1, space); 
                break; 
            }
            if (space == -1){ 
                part = null; 
                break; 
            } 
            from = space; 
            count++; 
        } 
    
        if (part == null)
            break; 
        
        int quotes = 0; 
        int at = 0; 
        do { 
            at = part.indexOf("\"", at); 
            if (at == -1) 
                break; 
            at++; 
            quotes++; 
        }          
        while (at != part.length()); 
        
        // Quotes are counted across parts, and while the total is odd, parts are joined with a
        // space in pending. For img alt="big cat" src=x the parts img, alt="big, cat" and src=x
        // give [img, alt="big cat", src=x]. A part whose quotes never balance stays in pending and
        // is not returned.
        quoteCount += quotes; 
        
        if (pending.length() > 0) 
            part = pending + " " + part; 
        pending = part; 
        
        if (quoteCount % 2 == 0){ 
           attributes.addElement(pending); 
           pending = ""; 
        }
        wanted++; 
    }
    return attributes; 
    } 


    
    /**
     * Reads record 1 of store "e" plus name, laid out as saveItemRecord writes it: an int type,
     * then UTF key and resource, and for types 1–4 also a UTF page name, an int length and that
     * many bytes. Types 1 and 2 decode one image, type 3 a set through Renderer.decodeImages, and
     * type 4 the first frame of Renderer.decodeAnimation, with the raw bytes kept in data. A
     * missing store or any read or decode failure gives null; any other type value gives an entry
     * with none of its fields set here.
     */
    public static synchronized CacheEntry loadItemRecord(String name)
    {
        RecordStore recordStore = null;
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        try{
            recordStore = MultiME.openRecordStore("e" + name, false, "com.quavovia.Roshan.d");
            byte[] record = recordStore.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            CacheEntry entry = new CacheEntry();
            int identifiedType = dataInputStream.readInt();
            int size = 0;
            byte[] bytes = null;
        switch(identifiedType)
        {
            case 0:
                entry.type = identifiedType;
                entry.key = dataInputStream.readUTF();
                entry.resource = dataInputStream.readUTF();
                break;

            case 1:
            case 2:
                entry.type = identifiedType;
                entry.key = dataInputStream.readUTF();
                entry.resource = dataInputStream.readUTF();
                entry.pageName = dataInputStream.readUTF();
                size = dataInputStream.readInt();
                bytes = new byte[size];
                dataInputStream.read(bytes, 0, size);
                entry.image = Image.createImage(bytes, 0, size);
                break;

            case 3:
                entry.type = identifiedType;
                entry.key = dataInputStream.readUTF();
                entry.resource = dataInputStream.readUTF();
                entry.pageName = dataInputStream.readUTF();
                size = dataInputStream.readInt();
                bytes = new byte[size];
                dataInputStream.read(bytes, 0, size);
                entry.images = Renderer.decodeImages(bytes);
                break;

            case 4:
                entry.type = identifiedType;
                entry.key = dataInputStream.readUTF();
                entry.resource = dataInputStream.readUTF();
                entry.pageName = dataInputStream.readUTF();
                size = dataInputStream.readInt();
                bytes = new byte[size];
                dataInputStream.read(bytes, 0, size);
                entry.image = (Image)Renderer.decodeAnimation(bytes)[0];
                entry.data = bytes;
                break;
        }

        return entry;
        }
        catch (Exception e){
            if(byteArrayInputStream != null)
            {
                try
                {
                    byteArrayInputStream.close();
                }
                catch(Exception exception1) { }
            }
            if(dataInputStream != null)
            {
                try
                {
                    dataInputStream.close();
                }
                catch(Exception exception2) { }
            }
            return null;
        }
        finally{
            if(byteArrayInputStream != null)
            {
                try
                {
                    byteArrayInputStream.close();
                }
                catch(Exception exception3) { }
            }
            if(dataInputStream != null)
            {
                try
                {
                    dataInputStream.close();
                }
                catch(Exception exception4) { }
            }
        Renderer.closeRecordStore(recordStore);
        }
    }
    

/**
 * Decodes the bytes first, as loadItemRecord would, so data that doesn't decode for its type fails
 * here and nothing is stored. Type 0 keeps only key and resource and is stored under "e" plus
 * resource, so it must be loaded by its resource. Other types also keep the page name and bytes
 * and are stored under "e" plus key. Returns false on any failure, a full record store included,
 * and true once record 1 is written.
 */
public static synchronized boolean saveItemRecord(int itemType, String key, String resource,
String pagename, byte bytes[])
 {
        RecordStore recordStore = null;
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        Image image = null;
        Image[] images = null;
        try{
        switch(itemType)
        {
        case 0:
            break;
        case 1:
        case 2:
            image = Image.createImage(bytes, 0, bytes.length);
            break;

        case 3:
            images = Renderer.decodeImages(bytes);
            break;

        case 4:
            image = (Image)Renderer.decodeAnimation(bytes)[0];
            break;
        }
        
        // The decoded image or images only pass through the entry; the record holds the raw bytes,
        // which loadItemRecord decodes again.
        CacheEntry entry = new CacheEntry(itemType, key, resource, pagename, image, images, bytes);
        byteArrayOutputStream = new ByteArrayOutputStream();
        dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        switch(entry.type)
        {
            case 0:
                dataOutputStream.writeInt(entry.type);
                dataOutputStream.writeUTF(entry.key);
                dataOutputStream.writeUTF(entry.resource);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                dataOutputStream.writeInt(entry.type);
                dataOutputStream.writeUTF(entry.key);
                dataOutputStream.writeUTF(entry.resource);
                dataOutputStream.writeUTF(entry.pageName);
                dataOutputStream.writeInt(bytes.length);
                dataOutputStream.write(bytes);
                break;
                
        }
    
        dataOutputStream.flush();
        byte[] record = byteArrayOutputStream.toByteArray();
        
        if (itemType == 0)
            recordStore = MultiME.openRecordStore("e" + resource, true, "com.quavovia.Roshan.d");
        else
            recordStore = MultiME.openRecordStore("e" + key, true, "com.quavovia.Roshan.d");
        int numRecords = recordStore.getNumRecords();
        // The first addRecord in an empty store gets id 1, which later saves overwrite.
        if ((numRecords == 0)){
             recordStore.addRecord(record, 0, record.length);
        }
        else{
            recordStore.setRecord(1, record, 0, record.length);
        }
    }
        catch (RecordStoreFullException fullException) {
        if(byteArrayOutputStream != null)
        {
            try
            {
                byteArrayOutputStream.close();
            }
            catch(Exception exception1) { }
        }
        if(dataOutputStream != null)
        {
            try
            {
                dataOutputStream.close();
            }
            catch(Exception exception2) { }
        }
        return false;
        }
        catch (Exception e) {
        if(byteArrayOutputStream != null)
        {
            try
            {
                byteArrayOutputStream.close();
            }
            catch(Exception exception3) { }
        }
        if(dataOutputStream != null)
        {
            try
            {
                dataOutputStream.close();
            }
            catch(Exception exception4) { }
        }
        return false;
        }
        finally{
           if(byteArrayOutputStream != null)
        {
            try
            {
                byteArrayOutputStream.close();
            }
            catch(Exception exception5) { }
        }
        if(dataOutputStream != null)
        {
            try
            {
                dataOutputStream.close();
            }
            catch(Exception exception6) { }
        }
        Renderer.closeRecordStore(recordStore);
        }
    return true;
}

   /**
    * Repeats the static initializer's steps: registers with MultiME and resets tokenIndex to -1.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("com.quavovia.Roshan.d");
      tokenIndex = -1;
   }

   /**
    * Drops every cached image as clearImages does and sets tokenIndex to 0; parseQuotedAttributes
    * assigns tokenIndex before reading it, so either starting value leaves parsing unchanged.
    */
   public static void staticSuperCleaningRoutine() {
      image132 = null;
      iconSheet = null;
      tokenIndex = 0;
      image131 = null;
      patternImage = null;
      image74 = null;
      dotImage = null;
      progressBarImage = null;
   }
}
