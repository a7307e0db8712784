/*
 * Renders text with bitmap fonts and wraps it into lines. loadFontData reads glyph positions and
 * widths from "/font1.dat", loadFontImages and loadExtraFontImages build the normal, highlight,
 * small and large glyph sheets, and loadStrings fills ArcticController.labels from a per-language
 * file. Each glyph is drawn by clipping to its cell and offsetting the whole sheet so the cell
 * lands at the pen position; each string drawer restores the caller's clip afterwards. wrapLines
 * splits on '#' into paragraphs and on spaces into words, then fills lines greedily by measured
 * width.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Text
{
    /**
     * Shared by loadStrings and loadFontData; each load opens a new stream here and clears it when
     * finished.
     */
    protected static DataInputStream reader;
    protected static short stringCount;
    
    /**
     * A value of -1 means unset, and loadStrings treats it as 0. Values 0-4 select one of five
     * string files.
     */
    protected static byte language = -1;
    
    /**
     * Set only after loadFontData has read every glyph record.
     */
    protected static boolean fontReady = false;
    
    private static Image altGlyphs;
    private static Image glyphs;    
    
    private static Image largeGlyphsAlt;
    private static Image largeGlyphs;
    
    private static Image smallGlyphsAlt;
    private static Image smallGlyphs;
    
    /**
     * Glyph order of the large sheets: position i uses largeOffsets[i] and largeWidths[i]. A
     * character not in the string uses the last entry, 'X'.
     */
    public static String digitSet = "0123456789X";
    /**
     * Glyph order of the small sheets, paired with smallOffsets and smallWidths. A character not
     * in the string falls back to the last entry, '9'.
     */
    public static String timeSet = ":0123456789";
    
    /**
     * Each offset is the previous offset plus the previous width, so the glyphs sit side by side;
     * for example, 10 + 7 = 17 for the third glyph.
     */
    private static short[] largeOffsets  = {0,10,17,27,37,47,57,67,78,88,98};
    private static byte[] largeWidths  = {10, 7,10,10,10,10,10,11,10,10,11};
        
    /**
     * Same packing as the large table: 7 + 14 = 21 for the third glyph.
     */
    private static short[] smallOffsets  = {0,7,21,31,45,59,73,87,101,115,129};
    private static byte[] smallWidths  = { 7,14,10,14,14,14,14,14,14,14,14};
    
    /**
     * Filled by loadFontData and indexed by position in drawChar's glyph string; the last record
     * also serves every unknown character.
     */
    private static short[] glyphOffsetX;
    private static short[] glyphOffsetY;
    private static byte[] glyphWidths;
    
    /**
     * Read from the font file; it is the clip height for each normal glyph and, plus a pad, the
     * row step in the wrapping methods.
     */
    protected static byte glyphHeight;
    protected static byte letterSpacing;    
    
    /**
     * Builds the highlight and normal sheets from resource entry 0 combined with entries 1 and 2.
     * The returned value is always null; the results go to altGlyphs and glyphs.
     */
    protected static final Image loadFontImages()
    {
        Image image = null;
        
        try
        {
            //load image
            byte[][] set = ArcticController.loadResource("/f");
            altGlyphs = ArcticController.combineImage(set[0], 
                                                   set[1]);
            
            glyphs = ArcticController.combineImage(set[0], 
                                                   set[2]);
            
            System.gc(); 
        }
        catch (Throwable t)
        {
            System.out.println("ERROR : error loading image! "+t.getMessage());
        }
        
        return image;
    }  
    
    protected static final Image loadExtraFontImages()
    {
        Image image = null;
        
        try
        {
            //load image
            byte[][] set = ArcticController.loadResource("/f");
            
            // Small sheets combine entry 3 with entries 4 and 5, and large sheets combine entry 6
            // with entries 7 and 8. A failure stops at the first missing entry, leaving later
            // sheets unset.
            smallGlyphsAlt = ArcticController.combineImage(set[3], 
                                                           set[4]);
            smallGlyphs = ArcticController.combineImage(set[3], 
                                                        set[5]);
            largeGlyphs = ArcticController.combineImage(set[6], 
                                                        set[7]);            
            largeGlyphsAlt = ArcticController.combineImage(set[6], 
                                                   set[8]);
            
            System.gc(); 
        }
        catch (Throwable t)
        {
            System.out.println("ERROR : error loading image! "+t.getMessage());
        }
        
        return image;
    }
    
    protected static final void loadStrings()
    {
        if(language == -1)
        {
            //default to English language
            language = 0;
        }
        final String resourceName;
        
        switch(language)
        {
            case 0: resourceName = "/EN.bin"; break;
            case 1: resourceName = "/FR.bin"; break;
            case 2: resourceName = "/IT.bin"; break;
            case 3: resourceName = "/DE.bin"; break;
            case 4: resourceName = "/ES.bin"; break;
            // A language outside 0-4 leaves resourceName null, so the load fails inside the try
            // and the exception is only printed.
            default: resourceName = null; break;
        }
        
        try
        {
            reader = new DataInputStream((ArcticController.instance
                        .getClass().getResourceAsStream(resourceName)));
            
            // Layout: a big-endian short count followed by that many readUTF strings, each with a
            // two-byte length prefix.
            stringCount = reader.readShort();
            // labels is replaced before any string is read, so a failure partway through leaves
            // the remaining entries null.
            ArcticController.labels = new String[stringCount];
            for (int i = 0; i < stringCount; i++)
            {
                ArcticController.labels[i] = reader.readUTF();
            }
        }
        catch (Throwable t)
        {
            System.out.println("ERROR : loading "+resourceName+" text -> "+t.getMessage());
        }
        finally
        {
            try
            {
                // Runs even after a failure; if no stream was opened, the resulting exception is
                // swallowed.
                reader.close();
                reader = null;
                System.gc();
            }
            catch(Throwable t)
            {
                
            }
        }
    }
    
    static final void loadFontData()
    {
        try
        {
            reader = new DataInputStream((ArcticController.instance.getClass()
                        .getResourceAsStream("/font1.dat")));
                        
            // Layout: a byte count, a byte glyph height, then per glyph a short x, a short y and a
            // byte width. The count is a signed byte, so values above 127 come out negative and
            // the array allocation throws.
            final byte count = reader.readByte();
            
            glyphOffsetX = new short[count];
            glyphOffsetY = new short[count];
            glyphWidths = new byte[count];
            
            glyphHeight = reader.readByte();
            
            for (int i = 0; i < count; i++)
            {
                glyphOffsetX[i] = reader.readShort();
                glyphOffsetY[i] = reader.readShort();
                glyphWidths[i] = reader.readByte();
            }
            
            // The string drawers add this one pixel after every glyph, and measureString counts it
            // once per character.
            letterSpacing = (byte) 1;
            fontReady = true;
               
            reader.close();
            reader = null;
        }
        catch (Exception ex)
        {
            System.out.println("ERROR : loading data! "+ex.getMessage());
        }
        finally
        {
            System.gc();
        }
    }
    
    protected static final int drawChar(final Graphics graphics, final char 
                              character, final int x, final int y, final boolean highlight)
    {
        final String glyphSet = "! #'(),-./0123456789:?@"
                                     +"ABCDEFGHIJKLMNOPQR"
                                     +"STUVWXYZabcdefghij"
                                     +"klmnopqrstuvwxy©";
                                     
        // Example: 'A' sits at index 23 of glyphSet, so font record 23 supplies its position and
        // width.
        int glyphIndex = glyphSet.indexOf(character);
        
        if(glyphIndex == -1)
        {
            // Unknown characters draw with the last font record, which matches the fallback in
            // measureString.
            glyphIndex = glyphWidths.length - 1;
        }
        
        final short glyphX = glyphOffsetX[glyphIndex];
        final short glyphY = glyphOffsetY[glyphIndex];
        final byte glyphWidth = glyphWidths[glyphIndex];
        
        graphics.setClip(x, y, glyphWidth, glyphHeight);
        
        final Image imageSet = (highlight) ? altGlyphs : glyphs;
        // Drawing the sheet at (x - glyphX, y - glyphY) puts the glyph's top-left corner at (x,
        // y), and the clip hides its neighbours.
        graphics.drawImage(imageSet, x-glyphX, y-glyphY, Graphics.LEFT|Graphics.TOP);
        
        return glyphWidth;
    }
    
    /**
     * Single-row variant for the digit sheets: only an x offset is applied, so every glyph is
     * taken from the top of the sheet. The caller supplies the set, widths, height and offsets.
     */
    protected static final int drawGlyph(final Graphics graphics, final char 
                              character, final int x, final int y, final String glyphSet, 
                              final byte[] glyphWidths,  final byte glyphHeight, 
                              final Image imageSet, final short[] glyphOffsetX)
    {                   
        int glyphIndex = 0;
        
        try
        {
            glyphIndex = glyphSet.indexOf(character);
                                     
            if(glyphIndex == -1)
            {
                glyphIndex = glyphWidths.length - 1;
            }
            
            final short glyphX = glyphOffsetX[glyphIndex];
            final byte glyphWidth = glyphWidths[glyphIndex];
    
            graphics.setClip(x, y, glyphWidth, glyphHeight);   
            
            graphics.drawImage(imageSet, x-glyphX, y, Graphics.LEFT|Graphics.TOP);
        }
        catch(Throwable t)
        {
            System.out.println("In Draw number "+t);
        }
        // The width is read outside the try, so the pen still advances after a drawing failure;
        // glyphIndex stays 0 if indexOf threw.
        return glyphWidths[glyphIndex];
    }
    
    protected static final void drawString(Graphics graphics, String text, int x, int y, boolean highlight)
    {
        try
        {
            // The caller's clip is saved because each glyph narrows it, and it is restored after
            // the last glyph.
            final int minX = graphics.getClipX();
            final int minY = graphics.getClipY();
            final int width = graphics.getClipWidth();
            final int height = graphics.getClipHeight();
            
            int offsetX = x;
    
            for (int i = 0; i < text.length(); i++)
            {
                final char character = text.charAt(i);
                // A glyph 8 pixels wide moves the next character 9 pixels to the right.
                offsetX += drawChar(graphics, character, offsetX, y, highlight) + letterSpacing;
            }
            
            graphics.setClip(minX,minY,width,height);
        }
        catch (Throwable t)
        {
            System.out.println("Exception drawing char "+t);
        }
    }
    
    protected static final void drawSmallString(Graphics graphics, String text, int x, int y, boolean highlight)
    {
        try
        {
            final int minX = graphics.getClipX();
            final int minY = graphics.getClipY();
            final int width = graphics.getClipWidth();
            final int height = graphics.getClipHeight();
            
            int offsetX = x;
    
            Image imageSet = smallGlyphs;
            if(highlight) 
            {
                imageSet = smallGlyphsAlt;
            }
            
            for (int i = 0; i < text.length(); i++)
            {
                final char character = text.charAt(i);
                // Small text uses timeSet ordering and a fixed 22-pixel height. For example, '1'
                // is index 2: it draws 10 pixels from sheet x 21, and the pen advances 11.
                offsetX += drawGlyph(graphics, character, offsetX, y, timeSet, 
                           smallWidths, (byte)22, imageSet, smallOffsets) + letterSpacing;
            }
            
            graphics.setClip(minX,minY,width,height);
        }
        catch (Throwable t)
        {
            System.out.println("Exception drawing char "+t);
        }
    }
    
    protected static final void drawLargeString(Graphics graphics, String text, int x, int y, boolean highlight)
    {
        try
        {
            final int minX = graphics.getClipX();
            final int minY = graphics.getClipY();
            final int width = graphics.getClipWidth();
            final int height = graphics.getClipHeight();
            
            int offsetX = x;
    
            Image imageSet = largeGlyphs;
            if(highlight) 
            {
                imageSet = largeGlyphsAlt;
            }
            
            for (int i = 0; i < text.length(); i++)
            {
                final char character = text.charAt(i);
                // Large text uses digitSet and a 16-pixel height. For example, '7' is index 7: it
                // draws 11 pixels from sheet x 67, and the pen advances 12.
                offsetX += drawGlyph(graphics, character, offsetX, y, digitSet, 
                           largeWidths, (byte)16, imageSet, largeOffsets) + letterSpacing;
            }
            
            graphics.setClip(minX,minY,width,height);
        }
        catch (Throwable t)
        {
            System.out.println("Exception drawing char "+t);
        }
    }

    protected static final void drawStringRight(Graphics graphics, String text, final int x, int y, boolean highlight)
    {
        // The measure includes one spacing pixel per character, so the last glyph ends one pixel
        // left of x.
        final int offsetX = x - measureString(text);
        drawString(graphics,text,offsetX, y,highlight);
    }
    
    protected static final void drawStringCentered(Graphics graphics, final String text, 
                                         final int y, final boolean highlight)
    {
        // Each half is truncated separately. Example: with canvasWidth 176 and a 60-pixel string,
        // drawing starts at 88 - 30 = 58.
        final int offsetX = ArcticController.canvasWidth / 2 - measureString(text) / 2;
        drawString(graphics,text,offsetX, y, highlight);
    }
    
    public static final void drawShadowedString(Graphics graphics, final String 
                               text, final int x, final int y, final int brightColor)
    {
        graphics.setFont(ArcticController.boldFont);
        
        drawOutlined(graphics, text, x, y, brightColor, 0);
    }
        
    /**
     * Draws the message in darkColor at four one-pixel offsets, then in brightColor on top, giving
     * an outline. It uses the current device font rather than the bitmap glyphs.
     */
    private static final void drawOutlined(Graphics graphics, final String message, 
                    final int x, final int y, final int brightColor, final int darkColor)
    {
       final int anchor = Graphics.LEFT|Graphics.TOP;
       graphics.setColor(darkColor);
       graphics.drawString(message, x - 1, y, anchor);
       graphics.drawString(message, x + 1, y, anchor);
       graphics.drawString(message, x, y - 1, anchor);
       graphics.drawString(message, x, y + 1, anchor);
       
       graphics.setColor(brightColor);
       graphics.drawString(message, x, y, anchor);
    }
    
    public static final void drawHighlightedString(Graphics graphics, final String 
                               text, final int x, final int y, final int brightColor)
    {
        graphics.setFont(ArcticController.boldFont);
        
        drawShadow(graphics, text,x, y, brightColor, 0);
    }
        
    /**
     * Only one dark copy is drawn, one pixel to the right, giving a shadow rather than a full
     * outline.
     */
    private static final void drawShadow(Graphics graphics, final String message, 
                    final int x, final int y, final int brightColor, final int darkColor)
    {
       final int anchor = Graphics.LEFT|Graphics.TOP;
       graphics.setColor(darkColor);
       graphics.drawString(message, x + 1, y, anchor);
       
       graphics.setColor(brightColor);
       graphics.drawString(message, x, y, anchor);
    }
    
    protected static final int measureString(final String message)
    {
        // Starts at one pixel per character for letterSpacing, so "ab" measures 2 plus both glyph
        // widths. A character outside the set measures as the last glyph, which drawChar draws.
        int messageWidth = message.length();
        
        int index = message.length();
        int charIndex = 0;
        int width = 0;
        
        try
        {
            // Walks from the last character back to the first; the order does not change the sum.
            // Before loadFontData runs, glyphWidths is null, and the result is just the character
            // count.
            while(index-- > 0)
            {
                char character = message.charAt(index);
                final String glyphSet = "! #'(),-./0123456789:?@"
                                     +"ABCDEFGHIJKLMNOPQR"
                                     +"STUVWXYZabcdefghij"
                                     +"klmnopqrstuvwxy©";
                
                charIndex = glyphSet.indexOf(character);
                
                if(charIndex == -1)
                {
                    charIndex = glyphWidths.length - 1;
                }
                
                width = glyphWidths[charIndex];
                messageWidth += width;
            } 
        }
        catch(Throwable t)
        {
            
        }
        
        return messageWidth;
    }
    
    
    //String wrapping functions
    
    public static final int drawWrappedText(Graphics graphics, String message, 
                                                                int maxWidth,int topPad, int x, int y)
    {   
        // Cache the number of text rows in this page
        String wrappedLines[] = wrapLines(message, maxWidth);
        
         // Rows step by glyphHeight + 2, and the returned y lies just below the last row.
         for(int row=0; row<wrappedLines.length; row++, y+=glyphHeight+2)
         {
             drawString(graphics,wrappedLines[row], x, y , true);
         }
         // Resets the clip to the full canvas rather than to the caller's clip.
         graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
         return y;
    }
    
    public static final int drawWrappedSmallText(Graphics graphics, String message, 
                                                                int maxWidth,int topPad, int x, int y)
    {   
        // Cache the number of text rows in this page
        String wrappedLines[] = wrapLines(message, maxWidth);
                    
        for(int row=0; row<wrappedLines.length; row++, y+=glyphHeight+2)
        {
            // Each row goes through drawWrappedLine with linePad = topPad and centering on. A row
            // wider than maxWidth is wrapped again, skipping its first topPad lines. Otherwise it
            // is centered on the canvas and x is ignored.
            drawWrappedLine(graphics,2,topPad,wrappedLines[row],x,y,true,maxWidth);
        }
        
        graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
        return y;
    }
    
    
    /**
     * Returns how many lines the message made: 1 when it fits within maxWidth pixels, otherwise
     * the full wrapped count, skipped lines included.
     */
    public static final int drawWrappedLine(Graphics graphics,int charPad, int linePad,
                           String message, int x, int y, boolean center, int maxWidth)
    {
        String[] wrappedLines = null;
        
        int lineCount = 0;
        // The measure includes the spacing pixels, so the comparison uses the full drawn width.
        if(measureString(message) > maxWidth)
        {
            wrappedLines = wrapLines(message, maxWidth);
            drawLines(graphics, wrappedLines, linePad, charPad, center, x, y);
        }
        else
        {
            if(!center)
            {
                drawString(graphics, message, x, y, true);
            }
            else
            {
                drawStringCentered(graphics, message, y, true);
            }
        }
        
        if(wrappedLines != null)
        {
            lineCount = wrappedLines.length;
        }
        else
        {
            lineCount = 1;
        }
        
        return lineCount;
    }
    
    private static final void drawLines(Graphics graphics, String[] lines, 
                                int lineOffset, int charOffset, boolean center, int x, int y)
    {
        // Lines before lineOffset are skipped, and lines[i + lineOffset] is drawn at row i. For
        // example, lineOffset 1 draws lines[1] at y and lines[2] one row lower. Rows step by
        // glyphHeight + charOffset, and left-aligned rows after the first are raised 2 pixels by
        // trailPad.
        for(int i = 0; i < lines.length - lineOffset; i++)
        {
            int trailPad = (i == 0) ? 0 : 2;
            if(lines[i+lineOffset] != null)
            {
                if(!center)
                {
                     drawString(graphics,lines[i+lineOffset], x, 
                            y + (i) * (glyphHeight+charOffset) - trailPad, true);
                }
                else
                {
                    drawStringCentered(graphics,lines[i+lineOffset],
                            y + (i) * (glyphHeight+charOffset), true);
                }
            }
        }
    }
    
    protected static final String[] wrapLines(String text, int maxPixelWidth)
    {
        // Null input returns null rather than an empty array.
        if(text == null)
        {
            return null;
        }
        
        Vector bits = new Vector();
        
        // Blank or all-space text yields a single empty line, so non-null input always produces at
        // least one row.
        if(text.trim().length() == 0)
        {
              bits.addElement("");
              
              String[] array = new String[bits.size()];
              bits.copyInto(array);
              bits.setSize(0);
              
              return array;
        }
        
        Vector paragraphs = splitText(text,'#');
        
        //trim the maximum (slice out pixel space on both sides)
        maxPixelWidth -= 4;
        
        for(int k=0; k < paragraphs.size(); k++)
        {
            if(!((String)paragraphs.elementAt(k)).equals(""))
            {
                Vector words = splitText((String)paragraphs.elementAt(k),' ');
                StringBuffer currentLine = new StringBuffer();
                
                String currentWord;
                
                // The first word starts the line without being measured, so a word wider than the
                // limit still gets a line of its own.
                currentLine.append((String)words.elementAt(0));
                
                for(short i=1; i < words.size(); i++)
                {
                    currentWord = (String)words.elementAt(i);
                    // Example: with a limit of 96, if the current line plus a space and the next
                    // word measures 101, the current line is stored and the word starts a new one.
                    if((measureString(currentLine.toString() + " " + currentWord)) > maxPixelWidth)
                    {
                        bits.addElement(currentLine.toString());
                        currentLine.setLength(0);
                    }
                    else
                    {
                        currentLine.append(" ");
                    }
                    
                    currentLine.append(currentWord);
                }

                bits.addElement(currentLine.toString());
                currentLine.setLength(0);
                words.setSize(0);
            }
            else
            {
                // An empty paragraph, such as the one between the two '#' marks in "a##b", becomes
                // a blank line.
                bits.addElement("");
            }
            
            bits.trimToSize();
        }
        
        String[] array = new String[bits.size()];
        bits.copyInto(array);
        bits.setSize(0);
        bits = null;

        return array;
    }

    private static final Vector splitText(String str, char splitChar)
    {
        Vector lines = new Vector();
            
        // Null or empty input returns an empty Vector.
        if(str == null || str.length() == 0)
        {
            return lines;
        }
        
        // Trimming drops outer spaces, and the appended separator lets the loop collect the last
        // piece. For example, "a#b" becomes "a#b#" and splits into "a" and "b"; doubled separators
        // give empty pieces.
        str = str.trim();
        
        if(!str.endsWith(String.valueOf(splitChar)))
        {
            str += splitChar;
        }
        
        short currentIndex = 0, oldIndex = 0;
            
        // Indices are held as shorts, so a separator past index 32767 wraps to a negative value
        // and ends the loop.
        while((currentIndex = (short)str.indexOf(splitChar, oldIndex)) >= 0)
        {
            lines.addElement(str.substring(oldIndex, currentIndex));
            oldIndex = (short)(currentIndex+1);
        }
        
        return lines;
    }
}
