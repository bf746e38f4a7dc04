package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ScrollingTextView
{ 
    /**
     * Gap in pixels kept around the text area; viewHeight and viewWidth are the content area minus
     * this gap on both sides.
     */
    public static int margin;
    public static int viewHeight;
    public static int viewWidth;
    
    /**
     * Anchor modes for paint: DIR_UP draws from firstVisible downward starting at the top, and
     * DIR_DOWN draws from lastVisible upward starting at the bottom row.
     */
    public static int DIR_UP;
    public static int DIR_DOWN;
    
    /**
     * Wrapped lines, oldest first, each possibly holding color and emoticon markers; wrapText
     * trims it to at most 100 entries.
     */
    private Vector lines;

    private int lineHeight;

    /**
     * Inclusive index range into lines that paint draws; wrapText, scrollUp and scrollDown are the
     * only code that changes it.
     */
    private int firstVisible = 0;
    private int lastVisible = 0;

    private boolean highlighted = false;
    
    /**
     * Message type code; getChatAddress maps 1, 4, 5, 6 and 8 to the matching contact id.
     */
    private int type;

    private String title = null;
    private int destinationType = 0;

    private ContactItem contact = null;
    /**
     * Widest a wrapped line may be in pixels, shared by every view.
     */
    private static int maxLineWidth;
    private static int spaceWidth;
    /**
     * Reads DIR_UP at construction time, so it depends on the static block having set DIR_UP to 0
     * first.
     */
    public int direction = DIR_UP;

    /**
     * Scan positions kept in static fields, so every view shares them; wrapText and paint reset
     * them before use.
     */
    private static int tokenStart = 0;
    private static int tokenEnd = 0;

    private static int drawY = 0;

    /**
     * Emoticon codes split out of the current wrapText call; replaced with a new Vector on each
     * call.
     */
    private static Vector tokens = new Vector();

    private MainCanvas canvas;

    /**
     * Index of the line paint is drawing; it walks from firstVisible to lastVisible or in reverse.
     */
    private int drawIndex = 0;
    static 
    {
        MultiME.classLoaded("x");
        
        margin = 2;
        // With a content height of 104 and margin 2, viewHeight is 100.
        viewHeight = MainCanvas.contentHeight - 2 * margin;
        viewWidth = MainCanvas.screenWidth - 2 * margin;
        
        /* Text scroll direction */
        DIR_UP = 0;
        DIR_DOWN = 1;
        
        // Text starts at margin + 3, so a full line ends at margin + viewWidth - 10, left of x =
        // margin + viewWidth - 6 where paint draws the scroll arrows.
        maxLineWidth = viewWidth - 13;
        // Width added to a line for each space that wrapText keeps between words.
        spaceWidth = MainCanvas.smallFont.stringWidth(" ");
    }

    /**
     * Constructor.
     *
     * @param contact
     *            the contact this view chats with
     * @param type
     *            the message type of the view
     * @param title
     *            the title of the view
     * @param destinationType
     *            1 private chat, 2 group chat, 3 chat room
     * @param canvas
     *            the canvas.
     */
    public ScrollingTextView(ContactItem contact, int type, String title, int destinationType,
                             MainCanvas canvas)
    {
        this.contact = contact;
        this.type = type;
        this.canvas = canvas;
        this.title = title;
        this.destinationType = destinationType;

        lines = new Vector();
        lineHeight = MainCanvas.lineHeight;
    }

    /**
     * Paint this element
     *
     * @param g
     *            reference to the graphics object.
     */
    public void paint(Graphics g)
    {
        // Holds the view's monitor so a wrapText call, also synchronized on this, cannot change
        // lines or the window while it is being drawn.
        synchronized (this)
        {
            //
            // Paint the full text inside the content area
            //
            if (lines.size() > 0)
            {
                g.setFont(MainCanvas.smallFont);

                // DIR_UP starts at the top line of the window, DIR_DOWN starts at its bottom line
                // and walks upward.
                drawIndex = direction == DIR_UP ? this.firstVisible : lastVisible;
                
                // In DIR_DOWN the first drawn line is placed one lineHeight above the bottom of
                // the content area, so the newest line sits flush with the bottom edge.
                drawY = (direction == DIR_UP) ? MainCanvas.headerHeight + margin : MainCanvas.headerHeight + margin + viewHeight - lineHeight;
                String line = null;

                // Color state starts at black on every paint, so a color left open by one frame
                // does not leak into the next.
                drawX = 0;
                colorOn = false;
                g.setColor(0, 0, 0);
                currentColor = 0;

                // Loops over the window in drawing order; drawIndex rises in DIR_UP and falls in
                // DIR_DOWN.
                while (direction == DIR_UP ? drawIndex <= lastVisible : drawIndex >= firstVisible)
                {
                    line = lines.elementAt(drawIndex).toString();
                    tokenStart = 0;
                    tokenEnd = 0;
                    int tokenType = 0;

                    drawX = margin + 3;
                    int lastStringStart = 0;
                    // Each marker search returns -1 when the marker does not occur, which the type
                    // choice below relies on.
                    int tokenColor = line.indexOf("\u00a4", tokenStart);
                    int tokenIcon = line.indexOf("\u00b1", tokenStart);

                    while (lastStringStart < line.length())
                    {
                        // Picks the nearer marker: type 0 is a color marker, type 1 an emoticon
                        // marker, type 2 means no marker remains and the rest of the line is plain
                        // text.
                        if (tokenColor < 0)
                        {
                            if (tokenIcon < 0)
                            {
                                tokenType = 2;
                            }
                            else
                            {
                                tokenType = 1;
                            }
                        }
                        else
                        {
                            if (tokenIcon < 0)
                            {
                                tokenType = 0;
                            }
                            else
                            {
                                if (tokenColor > tokenIcon)
                                {
                                    tokenType = 1;
                                }
                                else if (tokenIcon > tokenColor)
                                {
                                    tokenType = 0;
                                }
                                else
                                {
                                    tokenType = 2;
                                }
                            }
                        }

                        // Plain text before the chosen marker, or up to the end for type 2, is
                        // drawn first and drawX moves past it.
                        tokenStart = (tokenType == 0) ? tokenColor
                                : (tokenType == 1) ? tokenIcon : line.length();
                        String output = line.substring(lastStringStart, tokenStart);
                        g.drawString(output, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        drawX += MainCanvas.smallFont.stringWidth(output);

                        lastStringStart = tokenStart;
                        // A color marker either closes an open color or opens a new one; colorOn
                        // tells which.
                        if (tokenType == 0)
                        {
                            if (colorOn)
                            {
                                currentColor = 0;
                                g.setColor(currentColor);
                                colorOn = false;
                            }
                            else
                            {
                                tokenStart = line.indexOf("\u00a4", tokenColor + 1);
                                currentColor = Integer
                                        .parseInt(line.substring(tokenColor + 1, tokenStart));
                                g.setColor(currentColor);
                                colorOn = true;
                            }
                            lastStringStart = tokenStart + 1;

                        }
                        else if (tokenType == 1)
                        {
                            tokenEnd = line.indexOf("\u00b1", tokenStart + 1);
                            String blockIcon = line.substring(tokenStart + 1, tokenEnd);

                            /*
                             * Text or image
                             */
                            if (MainCanvas.emoticonsEnabled == 1)
                            {
                                // Image drawing is used only when emoticonsEnabled is 1; any other
                                // value prints the code as text.
                                Emoticon icon = EmoticonPicker.lookupEntry(blockIcon);
                                if (icon != null)
                                {
                                    // Draws the icon as a square of emoticonSize pixels per side
                                    // from its ARGB pixel array with alpha kept.
                                    g.drawRGB(icon.pixels, 0, MainCanvas.emoticonSize, // offset,
                                                                                        // scanlength
                                            drawX, drawY, MainCanvas.emoticonSize,
                                            MainCanvas.emoticonSize, true);
                                }
                                else
                                {
                                    // Draw a box instead of the missing icon and pass
                                    // its code to the canvas.
                                    g.setColor(200, 200, 200);

                                    g.setStrokeStyle(Graphics.DOTTED);
                                    g.drawRect(drawX, drawY, MainCanvas.emoticonSize,
                                            MainCanvas.emoticonSize);

                                    g.setColor(currentColor);
                                    g.setStrokeStyle(Graphics.SOLID);

                                    // A dotted placeholder box keeps the layout the same as a real
                                    // icon while the canvas is asked to supply the missing image.
                                    canvas.requestEmoticon(blockIcon);
                                }
                                drawX += MainCanvas.emoticonSize + 1;
                            }
                            else
                            {
                                // Draws the code itself in the current color and advances drawX by
                                // its text width.
                                g.drawString(blockIcon, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                drawX += MainCanvas.smallFont.stringWidth(blockIcon);
                            }

                            lastStringStart = tokenEnd + 1;
                        }
                        // Stops when a marker was the last thing in the line, since no text
                        // follows it.
                        if (lastStringStart >= line.length())
                            break;

                        tokenIcon = line.indexOf("\u00b1", lastStringStart);
                        tokenColor = line.indexOf("\u00a4", lastStringStart);
                    }
                    // Moves one row down and to the next line in DIR_UP, or one row up and to the
                    // previous line in DIR_DOWN.
                    if (direction == DIR_UP)
                    {
                        drawY = drawY + lineHeight;
                        drawIndex++;
                    }
                    else
                    {
                        drawY = drawY - lineHeight;
                        drawIndex--;
                    }
                }

                // Up arrow shows when earlier lines exist or when bottom-anchored drawing ran past
                // the top; with viewHeight 100, lineHeight 12 and nine lines, drawY ends 20 pixels
                // above the content top.
                if ((firstVisible > 0)
                        || (firstVisible == 0 && direction != DIR_UP && drawY < MainCanvas.headerHeight
                                + margin))
                {
                    MainCanvas.drawArrowUp(g,
                            margin + viewWidth - 6,
                            MainCanvas.headerHeight + margin
                                    + 4);
                }

                // Down arrow shows when later lines exist or when top-anchored drawing ran past
                // the bottom of the content area.
                if (lastVisible < (lines.size() - 1) || (lastVisible == lines.size() - 1)
                        && (direction != DIR_DOWN && drawY > MainCanvas.headerHeight + viewHeight
                                + margin))
                {
                    MainCanvas.drawArrowDown(g, margin + viewWidth
                            - 6, MainCanvas.headerHeight
                            + margin + viewHeight - 4);
                }
            }
        }
    }

    /**
     * Get the display name of the contact
     *
     * @return the display name
     */
    public String getDisplayName()
    {
        // Each contact getter returns null, or -1 for numbers, while no contact is set.
        return contact != null ? contact.displayName : null;
    }

    /**
     * Get the presence of the contact
     *
     * @return the presence
     */
    public int getPresence()
    {
        return contact != null ? contact.presence : -1;
    }

    /**
     * Get the destination type of the view
     *
     * @return 1 private chat, 2 group chat, 3 chat room
     */
    public int getDestinationType()
    {
        return destinationType;
    }

    /**
     * Set destination type of the view
     *
     * @param destinationType
     *            the new destination type
     */
    public void setDestinationType(int destinationType)
    {
        this.destinationType = destinationType;
    }

    /**
     * Get the contact id of this view
     *
     * @return the contact id
     */
    public int getContactId()
    {
        return contact != null ? contact.contactId : -1;
    }

    /**
     * Get the mig33 username of the contact
     *
     * @return the username
     */
    public String getUsername()
    {
        return contact != null ? contact.username : null;
    }

    /**
     * Get the AIM id of the contact
     *
     * @return the AIM id
     */
    public String getAimId()
    {
        return contact != null ? contact.aimId : null;
    }

    /**
     * Get the MSN id of the contact
     *
     * @return the MSN id
     */
    public String getMsnId()
    {
        return contact != null ? contact.msnId : null;
    }

    /**
     * Get the Yahoo! id of the contact
     *
     * @return the Yahoo! id
     */
    public String getYahooId()
    {
        return contact != null ? contact.yahooId : null;
    }

    /**
     * Get the Google Talk id of the contact
     *
     * @return the Google Talk id
     */
    public String getGtalkId()
    {
        return contact != null ? contact.gtalkId : null;
    }

    /**
     * Get the type of this view
     *
     * @return the type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Set the type of this view
     *
     * @param type
     *            the new type
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Set the contact this view chats with
     *
     * @param contact
     *            the contact
     */
    public void setContact(ContactItem contact)
    {
        this.contact = contact;
    }

    /**
     * Gets the title
     *
     * @return Returns a String
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Sets the title
     *
     * @param title
     *            The title to set
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Returns if this scrolling text view is hilighted or not.
     *
     * @return highlighted flag.
     */
    public synchronized boolean isHighlighted()
    {
        return highlighted;
    }

    /**
     * Set the hilight state of this scrolling text.
     *
     * @param highlighted
     *            the new state of hilight.
     */
    public synchronized void setHighlighted(boolean highlighted)
    {
        this.highlighted = highlighted;
    }

    /**
     * Returns the contact's id on the network of this view's message type.
     *
     * @return the id the messages are addressed to.
     */
    public String getChatAddress()
    {
        // Chooses the id for the view's message type; an unknown type or a missing contact gives
        // null.
        switch (type)
        {
        case 1:
            return getUsername();
        case 4:
            return getMsnId();
        case 5:
            return getAimId();
        case 6:
            return getYahooId();
        case 8:
            return getGtalkId();
        default:
            return null;
        }
    }

    /**
     * Horizontal pen position inside paint, in pixels from the left edge.
     */
    private int drawX = 0;
    /**
     * Wrap the text in the form of words. Each word must not exceed the line
     * length
     *
     * @param message
     *            text to be wrapped.
     */
    public synchronized void wrapText(int colorIndex, String title, String message, String emoticonCodes,
        short contentType)
    {
		// Also locks lines, on top of the view monitor the synchronized method already holds.
		synchronized (lines)
        {
            // With emoticons off, codes are not marked, so the text stays plain.
            if (MainCanvas.emoticonsEnabled == 0)
                emoticonCodes = null;
            // Trimming drops leading and trailing whitespace, so no line starts or ends with it.
            String text = message.trim();
            lineWidth = 0;
            String match = null;
            tokenStart = 0;
            tokenEnd = 0;
            int tokenPos = 0;
            tokens = new Vector();
            int color = -1;

            //
            // Replace the color and icon markers with spaces to avoid wrongly
            // interpreting them
            //
            text = text.replace('\u00a4', ' ');
            // Marker characters typed by the sender become spaces, so paint cannot read them as
            // color or emoticon markers.
            text = text.replace('\u00b1', ' ');

            //
            // Either color the whole text or add the colored title in the beginning
            //
            if (contentType == 6)
            {
                // Content type 6 colors the whole message with palette color 5; each emitted line
                // gets its own open and close markers, so every line is colored by itself.
                color = Utils.colorByIndex(5);
            }
            else if (title != null)
            {
                // The title is cut to half a line so the "title: " prefix always leaves room on
                // the first line.
                title = MainCanvas.truncateText(title, maxLineWidth / 2,
                    MainCanvas.measureGraphics);

                match = title + ": ";
                tokenPos = text.length();

                text = "\u00a4" + Utils.colorByIndex(colorIndex) + "\u00a4" + match + "\u00a4" + text;

                // tokenPos becomes the prefix length, so wrapping scans from the message start
                // while the first line still includes the prefix.
                tokenPos = text.length() - tokenPos;

                // The first line already carries the prefix width; the marker characters are not
                // counted because paint does not draw them.
                lineWidth = MainCanvas.smallFont.stringWidth(match);
            }

            if (emoticonCodes != null && emoticonCodes.length() > 0)
            {
                // Codes are split at single spaces; for ":) :(" the tokens are ":)" and ":(".
                emoticonCodes = emoticonCodes.trim();

				// Split the icon codes into words
                do
				{
                    // The split reuses the shared tokenStart, which wrapText set to 0 above.
                    tokenEnd = emoticonCodes.indexOf(" ", tokenStart);

					// Get word and add to tokens vector
					if (tokenEnd > 0)
					{
                        match = emoticonCodes.substring(tokenStart, tokenEnd);
						tokens.addElement(match);
						tokenStart = tokenEnd + 1;
					} else {
                        match = emoticonCodes.substring(tokenStart, emoticonCodes.length());
						tokens.addElement(match);
						break;
					}

                } while (tokenEnd > 0);

				//
				// Mark the icon codes found in the text
				//
                for (int i = 0; i < text.length(); i++)
				{
                    for (int j = 0; j < tokens.size(); j++)
					{
                        // Codes are tried in list order, and the first one that matches at
                        // position i wins.
                        match = tokens.elementAt(j).toString();

                        if (text.startsWith(match, i))
						{
                            String oldText = text;
                            text = oldText.substring(0, i) + "\u00b1" + match + "\u00b1"
                                + oldText.substring(i + match.length(), oldText.length());
                            // After the loop's own i++, the scan resumes at the closing marker, so
                            // the code just marked is not matched again.
                            i = i + match.length();
                            break;
                        }
                    }
                }
            }

            // lineStart marks where the line being built begins in text; it stays 0 for the first
            // line, which keeps any title prefix.
            int lineStart = 0;
            tokenStart = 0;
            tokenEnd = 0;

            // Wrapping uses the next space and the next emoticon marker from tokenPos, and -1
            // means there is none.
            spaceIndex = text.indexOf(" ", tokenPos);
            int tokenIcon = text.indexOf("\u00b1", tokenPos);
            tokenType = 0;
            tokenWidth = 0;

            // Each pass takes one word, then one space or one emoticon, and emits a line whenever
            // the next piece would not fit.
            while (tokenPos < text.length())
            {
                // Same choice as in paint: type 0 stops at a space, type 1 at an emoticon, type 2
                // at the end of the text.
                if (spaceIndex < 0)
                {
                    if (tokenIcon < 0)
                    {
                        tokenType = 2;
                    }
                    else
                    {
						tokenType = 1;
					}
                }
                else
                {
                    if (tokenIcon < 0)
                    {
                        tokenType = 0;
                    }
                    else
                    {
						if (spaceIndex > tokenIcon)
						{
                            tokenType = 1;
                        }
                        else if (tokenIcon > spaceIndex)
                        {
                            tokenType = 0;
                        }
                        else
                        {
							tokenType = 2;
                        }
                    }
                }

                //
                // Find the next token (space, emoticon or end)
                //
                tokenStart = (tokenType == 0) ? spaceIndex : (tokenType == 1) ? tokenIcon : text
                    .length();

                // Zero-length words, such as those between adjacent spaces, are skipped.
                if (tokenPos < tokenStart)
                {
                    String word = text.substring(tokenPos, tokenStart);

                    //
                    // Text
                    //
                    tokenWidth = MainCanvas.smallFont.stringWidth(word);
                    // Word fits on the current line, so only the width grows.
                    if ((lineWidth + tokenWidth) <= maxLineWidth)
                    {
                        lineWidth += tokenWidth;
                        tokenPos = tokenStart;
                    }
                    else if (tokenWidth <= maxLineWidth)
                    {
                        // Word needs a new line: the current line is emitted up to tokenPos,
                        // trailing space included, and the word starts the next one.
                        if (color != -1)
                        {
                            lines.addElement("\u00a4" + color + "\u00a4"
                                + text.substring(lineStart, tokenPos) + "\u00a4");
                        }
                        else
                        {
                            // Without a whole-message color, each line is stored as it is, keeping
                            // any prefix or emoticon markers.
                            lines.addElement(text.substring(lineStart, tokenPos));
                        }
                        lineStart = tokenPos;
                        tokenPos = tokenStart;
                        lineWidth = tokenWidth;
                    }
                    else
                    {
                        //
                        // Word is larger than a full line so split it up
                        //
                        do
                        {
                            int splitPos;
                            // Grows splitPos while the piece plus lineWidth stays under
                            // maxLineWidth; with lineWidth 0 and a 120-pixel limit, a line keeps
                            // as many characters as stay under 120 pixels.
                            for (splitPos = tokenPos; (splitPos < tokenStart)
                                && (MainCanvas.smallFont.stringWidth(text.substring(tokenPos,
                                    splitPos + 1))
                                    + lineWidth < maxLineWidth); splitPos++)
                            {
                            }


                            if (color != -1)
                            {
                                lines.addElement("\u00a4" + color + "\u00a4"
                                    + text.substring(lineStart, splitPos) + "\u00a4");
                            }
                            else
                            {
                                lines.addElement(text.substring(lineStart, splitPos));
                            }
                            // The next piece starts on an empty line at the split point.
                            lineStart = splitPos;
                            tokenPos = splitPos;
                            lineWidth = 0;
                        } while (MainCanvas.smallFont.stringWidth(text.substring(tokenPos,
                            tokenStart)) > maxLineWidth);

                        // Whatever is left of the long word now fits and becomes the start of the
                        // next line.
                        lineWidth = MainCanvas.smallFont.stringWidth(text.substring(tokenPos,
                            tokenStart));
                        
                        lineStart = tokenPos;
                        tokenPos = tokenStart;
                    }
                }

                // An emoticon counts as emoticonSize + 1 pixels, the same advance paint uses.
                if (tokenType == 1)
                {
                    //
                    // Word wrap not needed, just continue printing
                    //
                    if ((lineWidth + MainCanvas.emoticonSize + 1) < maxLineWidth)
                    {
                        lineWidth += MainCanvas.emoticonSize + 1;
                    }
                    else
                    {
                        //
                        // Wrap
                        //
                        if (color != -1)
                        {
                            lines.addElement("\u00a4" + color + "\u00a4"
                                + text.substring(lineStart, tokenPos) + "\u00a4");
                        }
                        else
                        {
                            lines.addElement(text.substring(lineStart, tokenPos));
                        }
                        
                        lineStart = tokenPos;
                        lineWidth = MainCanvas.emoticonSize + 1;
                    }

                    tokenPos = text.indexOf("\u00b1", tokenStart + 1) + 1;
                }
                else if (tokenType == 0)
                {
                    // A space stays in the text and costs spaceWidth.
                    lineWidth += spaceWidth;
                    tokenPos++;
                }

                //
                // End of text reached - add the last line
                //
                if ((tokenType == 2) || tokenPos >= text.length())
                {
                    // Emits the rest of the text from lineStart as the final line and ends
                    // wrapping.
                    if (color != -1)
                    {
                        lines.addElement("\u00a4" + color + "\u00a4"
                            + text.substring(lineStart, text.length()) + "\u00a4");
                    }
                    else
                    {
                        lines.addElement(text.substring(lineStart, text.length()));
                    }
                    break;
                }

                spaceIndex = text.indexOf(" ", tokenPos);
                tokenIcon = text.indexOf("\u00b1", tokenPos);
            }

            //
            // Keep at most 100 lines
            //
            while (lines.size() > 100)
            {
                // Drops the oldest lines so at most 100 remain.
                lines.removeElementAt(0);
            }

            //
            // Last line to view
            //
            lastVisible = lines.size() - 1;

            //
            // First line to view
            //
            firstVisible = lastVisible - (viewHeight / lineHeight);
            // Window example: viewHeight 100 and lineHeight 12 give 8, so with 21 lines the window
            // is 12 to 20 and bottom-anchored; with 5 lines it becomes 0 to 4 and top-anchored.
            if (firstVisible < 0)
            {
                firstVisible = 0;
                direction = DIR_UP;
            }
            else
            {
                // Bottom anchoring keeps the newest line visible even when the top line of the
                // window is partly above the content area.
                direction = DIR_DOWN;
            }
        }
    }

    /**
     * Wrapping state shared across the steps of one wrapText call.
     */
    private int lineWidth = 0;
    private int spaceIndex = -1;
    private int tokenWidth = 0;
    private int tokenType = 0;
    /**
     * Pen color and whether a color marker is open while paint draws a line; reset at the start of
     * each paint.
     */
    private int currentColor = 0;
    private boolean colorOn = false;
    
    
    /**
     * Scrolls up one line.
     *
     * @return indicates if we scrolled or not.
     */
    public boolean scrollUp()
    {
        synchronized (this)
        {
            if (lines.size() > 0)
            {
				// The window only moves once the view is already top-anchored; the first press
				// after bottom anchoring only switches the anchor, which shows the top of the same
				// window.
				if (firstVisible > 0 && (direction == DIR_UP))
                {
                    firstVisible--;
                    lastVisible--;
                }

                // Returns true whenever any lines exist, even if the window did not move.
                direction = DIR_UP;

                return true;
            }

            return false;
        }
    }

    /**
     * Scrolls down one line.
     *
     * @return indicates if we scrolled or not.
     */
    public boolean scrollDown()
    {
        synchronized (this)
        {
            if (lines.size() > 0)
            {
				// Moves down only when already bottom-anchored and later lines exist.
				if (lastVisible < (lines.size() - 1) && (direction == DIR_DOWN))
                {
                    firstVisible++;
                    lastVisible++;
                }

                // The do-while counts every line in the window, at least one: nine lines of 12
                // pixels give 108.
                int totalHeight = 0;
                int i = firstVisible;
                do
                {
					totalHeight += lineHeight;
                    i++;
                }
                while (i <= lastVisible);

                // Switches to bottom anchoring only when the window is at least as tall as the
                // view, so a short conversation stays top-anchored.
                if (totalHeight >= viewHeight)
                {
                    direction = DIR_DOWN;
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Initialize all statics to it's default values
     */
    public static void staticClinitSuperClone()
    {
        // Recomputes the statics exactly as the static block does, plus the shared scan state, so
        // it needs MainCanvas.contentHeight, screenWidth and smallFont set first.
        MultiME.classLoaded("x");
        
        margin = 2;
        viewHeight = MainCanvas.contentHeight - 2 * margin;
        viewWidth = MainCanvas.screenWidth - 2 * margin;
        

        /* Text scroll direction */
        DIR_UP = 0;
        DIR_DOWN = 1;

        maxLineWidth = viewWidth - 13;
        spaceWidth = MainCanvas.smallFont.stringWidth(" ");

        tokenStart = 0;
        tokenEnd = 0;

        drawY = 0;

        tokens = new Vector();
    }

    /**
     * Clear all statics
     */
    public static void staticSuperCleaningRoutine()
    {
        // Zeroes the layout statics; margin, viewHeight and viewWidth stay 0 until
        // staticClinitSuperClone runs.
        margin = 0;
        viewHeight = 0;
        viewWidth = 0;

        /* Text scroll direction */
        DIR_UP = 0;
        // After this both direction constants are 0.
        DIR_DOWN = 0;

        tokenStart = 0;
        tokenEnd = 0;

        drawY = 0;

        // tokens is null until staticClinitSuperClone or the next wrapText call assigns a new
        // Vector.
        tokens = null;
    }
}
