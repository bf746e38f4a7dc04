/*
 * Decodes GIF data held in a byte array into lcdui Images, one frame per request, always moving
 * forward through the data. getFrame parses the header and logical screen descriptor on first use,
 * then walks the blocks, applying graphic control extensions, until it reaches the wanted image;
 * decodeFrame then LZW-decompresses that image and paints it row by row. All reads go through
 * readBytes, which copies bytes as unsigned values into the shared block buffer and advances
 * dataPos; readBlockSize and readBits build the sub-block bit stream on top of it. Because the
 * position is never rewound, frames can only be requested in increasing order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public  class GifDecoder extends Object {
    static {
        MultiME.classLoaded("ae");
    }

    // raw gif data
	public byte[] data;
    /**
     * dataLength is fixed at construction; hasEnoughData compares it with the cursor.
     */
    public int dataPos;
    public int dataLength;

    /**
     * First row and row step for each of the four interlace passes: row 0 step 8, row 4 step 8,
     * row 2 step 4, then row 1 step 2.
     */
    private static int[] interlaceSteps = new int[] {8, 8, 4, 2};
    private static int[] interlaceStarts = new int[] {0, 4, 2, 1};
    /**
     * Scratch buffer filled by readBytes; its 280 entries hold the largest sub-block of 255 bytes,
     * and readBits takes its bytes from here.
     */
    private int[] block;

    /**
     * currentFrame is the frame the caller wants next. frameIndex is the last frame decoded, -1
     * before any, and getFrame returns null for any index at or below it.
     */
    public int currentFrame;
    private int frameIndex;

    /**
     * Palette index made transparent by the latest graphic control extension, or -1 when there is
     * none.
     */
    private int transparentIndex;
    private boolean interlaced;

    private int globalColorCount;
    private boolean hasGlobalTable;
    private int[] globalTable;

    private int width;
    private int height;

    private int localColorCount;
    private boolean hasLocalTable;
    private int[] localTable;

    /**
     * Bit reader state: bytes left in the current sub-block, a flag set at the terminator or end
     * of data, the read position in block, and the pending bits with their count.
     */
    private int blockRemaining;
    private boolean endOfData;
    private int bitIndex;
    private long bitBuffer;
    private int bitCount;

    /**
     * The run of same-coloured pixels being collected in the current row; it is drawn as one line
     * when the colour changes or the row ends.
     */
    public int runColor;
    public int runStart;
    public int runLength;

    /**
     * Only stores the data; nothing is parsed until getFrame is called.
     */
    public GifDecoder(byte[] data) {
    	this.block = new int[280];
    	this.frameIndex = -1;
    	this.transparentIndex = -1;
    	this.globalColorCount = 0;
    	this.hasGlobalTable = false;
    	this.globalTable = null;
    	this.width = 0;
    	this.height = 0;
    	this.localColorCount = 0;
    	this.hasLocalTable = false;
    	this.interlaced = false;
    	this.localTable = null;
    	this.blockRemaining = 0;
    	this.bitCount = 0;
    	this.currentFrame = 0;
        this.data = data;
        dataLength = this.data.length;
        dataPos = 0;
    }

    public boolean hasEnoughData() {
    	// True while at least 16 unread bytes remain.
    	if (dataLength - dataPos < 16) return false; else return true;
    }

    /**
     * Advances the wanted frame; getCurrentFrame then decodes forward to it.
     */
    public void incrementFrame() {
        this.currentFrame++;
    }

    public Image getCurrentFrame() { return getFrame(currentFrame); }

    /**
     * Decodes forward to frame index and returns it. It returns null if that frame was already
     * passed, the data ends or is malformed, or the trailer block comes first. Frames passed on
     * the way are decoded and dropped; for example, with frameIndex -1, getFrame(1) decodes frame
     * 0, discards it, and returns frame 1.
     */
    public Image getFrame(int index) {
        if (index <= frameIndex){
            return null; // already passed
        }
        // Header and screen descriptor are read only before the first frame.
        if (frameIndex < 0) {
            if (!readHeader()){
                return null;
            }
            if (!readScreenDescriptor()){
                return null;
            }
        }
        // The branches handle the trailer, extension and image separator bytes; any other byte is
        // skipped and the next one read.
        while (readBytes(1)) {
            int blockType = block[0];
            if (blockType == 59){
                return null;
            }
            else if (blockType == 33) {
                if (!readExtension()){
                    return null;
                }
            }
            else if (blockType == 44) {
                if (!readImageDescriptor()){
                    return null;
                }
                Image image = decodeFrame();
                ++frameIndex;
                if (frameIndex < index) {
                    image = null;
                    continue; // read to next frame
                }
                return image;
            }
        }
        return null;
    }

    /**
     * Drops the buffers, after which the decoder cannot read any further.
     */
    public void release() {
        data = null;
        block = null;
        globalTable = null;
        localTable = null;
    }

    /**
     * Decompresses the current image's LZW data onto a new mutable Image with the image
     * descriptor's width and height. Each code from readBits is expanded through the prefix and
     * suffix tables onto pixelStack, which is popped one pixel at a time, so output keeps input
     * order. On end of data, an out-of-range code, a full 4096-entry dictionary or the end code,
     * it stops and returns the frame as painted so far.
     */
    private Image decodeFrame() {
    	int frameWidth = width;
    	int frameHeight = height;
    	int codeSize = 0;
    	int dictSize = 0;
    	int clearCode = 0;
    	int codeLength = 0;
    	int oldCode = -1;
    	int stackSize = 0;
    	int invalidCode = -1;
    	int endCode = 0;
    	int writeX = 0;
    	int writeY = 0;
    	int pass = 0;
    	int[] table = (hasLocalTable ? localTable : globalTable);
    	int[] prefix = new int[4096];
        int[] suffix = new int[4096];
        int[] pixelStack = new int[8192];

        if (!readBytes(1)) {
        	return null;
        }
        // The minimum code size byte comes just before the image data sub-blocks.
        codeSize = block[0];
        Image frame = Image.createImage(frameWidth, frameHeight);
        Graphics g = frame.getGraphics();

        table = (hasLocalTable ? localTable : globalTable);
        // The transparent entry is rewritten in the shared table to white with zero alpha, so the
        // change also applies to later frames that use the same table.
        if (transparentIndex >= 0){
            table = (hasLocalTable ? localTable : globalTable);
            table[transparentIndex] = 0x00FFFFFF;
        }
        // For example, code size 2 gives clear code 4, end code 5, first free entry 6, and 3-bit
        // codes.
        clearCode = 1 << codeSize;
        endCode = clearCode + 1;
        dictSize = clearCode + 2;
        codeLength = codeSize + 1;

        int code = 0;
        // Root codes expand to their own pixel value.
        for (code = 0; code < clearCode; ++code) {
            suffix[code] = code;
        }

        stackSize = 0;
        // Starts a fresh sub-block bit stream for this frame.
        resetBits(); // must occur after readBytes
        for (int row = 0; row < frameHeight; ++row) {
            for(writeX=0; writeX<frameWidth; ) {
  	            if (stackSize == 0) {
                    // read next code
  	            	int value = readBits(codeLength);

  	            	if (value < 0) {
  	            		return frame;
  	        		}

  	                // Codes above dictSize cannot be expanded; a code equal to dictSize is the
  	                // special case handled below.
  	                if (value > dictSize) {
  	                    return frame; // invalid code
  		            }

  	                if (value == endCode) {
  	                    return frame; // done
  	                }

  	                if (value == clearCode) {
  	                    // clear table
  	                    codeLength = codeSize + 1;
  	                    dictSize = clearCode + 2;
  	                    oldCode = invalidCode;
  	                    continue;
  	                }

                    if (oldCode == invalidCode) { // first code
                        // A first code is a raw pixel and adds no dictionary entry.
                        oldCode = value;
                        code = value;
                        pixelStack[stackSize++] = suffix[code];
                        continue;
                    }

                    int inCode = value;
                    if (value == dictSize) {  // invalid code(KWKWK)
                        // this escape behavior is part of the LZW alg specifications
                        // by referencing old code
                        pixelStack[stackSize++] = code;
                        value = oldCode;
                    }

                    // Walks the chain back to a root, pushing suffixes so that they pop left to
                    // right; code then holds the first pixel of the string.
                    while (value > clearCode) {
                        pixelStack[stackSize++] = suffix[value];
                        value = prefix[value];
                    }
                    code = suffix[value];
                    if (dictSize >= 4096) {
                        return frame; // out of dictionary space
                    }
                    pixelStack[stackSize++] = code;
                    // The new entry is the previous string plus the first pixel of the current
                    // one.
                    prefix[dictSize] = oldCode;
                    suffix[dictSize] = code;
                    ++dictSize;
                    // increase code size
                    if (dictSize >= (1 << codeLength) && dictSize < 4096) {
                        ++codeLength;
                    }
                    oldCode = inCode;
                }

                // Pops the pixel for position writeX.
                --stackSize;
                int colorIndex = pixelStack[stackSize];
                if (colorIndex < 0) {
                    return frame; // invalid color ref
                }
                
                // write pixel
                if (writeX==0) {
                	// runLength counts pixels after runStart, and drawLine includes both ends. For
                	// example, the colours A A B across a row of width 3 draw A from 0 to 1, then
                	// B at 2, which the last-pixel case paints.
                	runLength = 0;
                	runColor = table[colorIndex];
                	runStart = 0;
                } else
                if (runColor != table[colorIndex]) {
                	g.setColor(runColor);
            		g.drawLine(runStart, writeY, runStart+runLength, writeY);
                	runLength = 0;
                	runColor = table[colorIndex];
                	runStart = writeX;
                	if (writeX == frameWidth-1) {
                		g.setColor(table[colorIndex]);
                		g.drawLine(writeX, writeY, writeX, writeY);
                	}
            	} else {
                	runLength++;
                	if (writeX == frameWidth-1) {
                		g.setColor(runColor);
                		g.drawLine(runStart, writeY, runStart+runLength, writeY);
                	}
            	}
                writeX++;
            }
            // Interlaced images fill rows in four passes. When a pass runs past the bottom, the
            // next pass's start row is used, and decoding ends after the fourth pass. With height
            // 10 the row order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
            if (interlaced) {
            	writeY += interlaceSteps[pass];
                while (writeY >= frameHeight) {
                    ++pass;
                    if (pass > 3){
                        return frame;
                    }
                    writeY = interlaceStarts[pass];
                }
            } else {
            	++writeY;
            }
        }
        return frame;
    }


    /**
     * Returns the next length bits, least significant first, pulling bytes from data sub-blocks as
     * needed. It gives -1 once the zero-length terminator or end of data has been reached. If data
     * runs out part way, the loop breaks and the bits already held are returned; the next call
     * gives -1.
     */
    private int readBits(int length) {
    	while (this.bitCount < length) {
            if (endOfData){
                return -1;
            }
            if (blockRemaining == 0) {
                blockRemaining = readBlockSize();
                bitIndex = 0;
                if (blockRemaining <= 0) {
                    endOfData = true;
                    break;
                }
            }
            // Each new byte goes above the bits already held, so the oldest bits are taken first.
            this.bitBuffer += (long)(block[bitIndex] << this.bitCount);
            ++bitIndex;
            this.bitCount += 8;
            --blockRemaining;
        }
        int value = (int)this.bitBuffer & ((1 << length) - 1);
        this.bitBuffer >>= length;
        this.bitCount -= length;
        return value;
    }

    /**
     * Accepts only the six-byte GIF signature, allowing either of the two version digits in the
     * fifth byte.
     */
    private boolean readHeader() {
    	if (!readBytes(6))
    		return false;
        if (!((block[0] == 71) &&
            (block[1] == 73) &&
            (block[2] == 70) &&
            (block[3] == 56) &&
            ((block[4] == 55) || (block[4] == 57)) &&
            (block[5] == 97))) {
            return false;
        }
        return true;
    }

    private void resetBits() {
        bitCount = 0;
        blockRemaining = 0;
        bitBuffer = 0;
        endOfData = false;
        // Starting at -1 does no harm, because blockRemaining 0 makes readBits load a sub-block
        // and set bitIndex to 0 before using it.
        bitIndex = -1;
    }

    /**
     * Of the seven descriptor bytes only the packed flags are used; the screen size is ignored.
     * Low flag bits n give 2 << n colours, so 7 gives 256.
     */
    private boolean readScreenDescriptor() {
        if (!readBytes(7)){
            return false;
        }

        int flags = block[4];
        globalColorCount = 2 << (flags & 0x07);
        hasGlobalTable = hasFlag(flags, 0x80);
        globalTable = null;
        if (hasGlobalTable && !readColorTable(globalColorCount, true)){
            return false;
        }
        return true;
    }

    /**
     * Reads the nine bytes after the separator. The position bytes are skipped, width and height
     * are little-endian, and the flags give local table presence, table size and interlacing.
     */
    private boolean readImageDescriptor() {
    	if (!readBytes(9)){
    		return false;
    	}
        width = combineBytes(block[4], block[5]);
        height = combineBytes(block[6], block[7]);

        int flags = block[8];
        hasLocalTable = hasFlag(flags, 0x80);
        localColorCount = 2 << (flags & 0x07);
        interlaced = hasFlag(flags, 0x40);
        localTable = null;

        if (hasLocalTable && !readColorTable(localColorCount, false)) {
            return false;
        }
        return true;
    }

    /**
     * Little-endian 16-bit value; for example, lo 64 and hi 1 give 320.
     */
    private static final int combineBytes(int lo, int hi) {
        return (hi << 8) | lo;
    }

    private static final boolean hasFlag(int flags, int mask) {
    	if ((flags & mask) == mask) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Packs each three-byte entry as opaque 0xFFRRGGBB. A short read abandons the table, leaving
     * the field null as the caller set it.
     */
    private boolean readColorTable(int nColors, boolean isGlobal) {
        int[] table = new int[nColors];
        for (int i = 0; i < nColors; ++i) {
            if (!readBytes(3)){
                return false;
            }
            table[i] = (block[0] << 16) | (block[1] << 8) | block[2] | 0xFF000000;
        }
        if (isGlobal){
            globalTable = table;
        }
        else {
            localTable = table;
        }
        return true;
    }
    
    /**
     * Acts only on the graphic control extension, taking its transparent index when the flag bit
     * is set. It then skips sub-blocks up to the zero terminator, so any other extension is passed
     * over whole. It returns false only if the label byte cannot be read.
     */
    private boolean readExtension() {
        if (!readBytes(1))
        	return false;

        int extensionType = block[0];
        switch (extensionType) {
            case 0xF9: // graphics control extension
                // readBlockSize leaves the sub-block's bytes in block, so block[0] below is its
                // packed field.
                if (readBlockSize() < 0){
                    return true;
                }
                // 0: flags, packed fields
                // 1-2: delay time, multiples of 10ms
                // 3: transparent color index
                if ((block[0] & 0x01) != 0){
                    transparentIndex = block[3];
                }
                else{
                    transparentIndex = -1;
                }
                break;
            default:
                break;
        }
        // Discards sub-blocks until the terminator or end of data.
        while (readBlockSize() > 0) {
        }
        return true;
    }

    /**
     * Reads a length byte and that many bytes into block; it returns the length, 0 for the
     * terminator, or -1 when data runs out.
     */
    private int readBlockSize() {
    	if (!readBytes(1)) {
        	return -1;
    	}
        int size = block[0];
        if (size != 0 && !readBytes(size)) {
        	return -1;
        }
        return size;
    }

    private boolean readBytes(int length) {
        // Copies bytes into block as values 0 to 255 and advances dataPos. If the read would reach
        // the end of data, it returns false and dataPos stays where it was.
        if (dataPos+length >= dataLength) return false;
        for (int i=0; i<length; ++i) {
        	int ch = data[dataPos+i];
        	if (ch<0) ch+=256;
            block[i] = ch;
        }
        dataPos += length;
        return true;
    }

    /**
     * Repeats the static initializer's work and recreates the interlace tables.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ae");
        interlaceSteps = new int[] {8, 8, 4, 2};
        interlaceStarts = new int[] {0, 4, 2, 1};
    }

    public static void staticSuperCleaningRoutine() {
    }

}
