/*
 * Draws board sprites from five image strips of 26x37 frames, with 13 piece types mapped to each
 * strip. A type picks a strip by range (0-12, 13-25, and so on) and a frame within it. drawFrame
 * clips to one frame cell and shifts the strip so that cell shows. setPose builds a strip from the
 * "/b" resource; until it runs, that strip's field is null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteMotorola extends Boarder
{
    Image animFrame0 = null;
    Image animFrame1 = null;
    Image animFrame2 = null;
    Image animFrame3 = null;
    Image animFrame4 = null;

    int currentFrame2 = -1;
    
    public final void drawPiece(Graphics graphics, int x, int y, int type)
    {
        if (type != currentFrame2)
        {
            currentFrame2 = type;
        }
        final Image image = frameImageFor(type);
        // Example: type 29 selects animFrame2 and frame index 3, so the strip is drawn at y - 111.
        drawFrame(graphics, image, x, y, frameIndexOf(type), 26, 37, false);
    }

    public final void drawFrame(Graphics graphics, Image image, int x, int y, int frameIndex, int width, int height, boolean reverse)
    {
        // The clip is left narrowed to this frame; drawFrame does not restore the caller's clip.
        graphics.setClip(x, y, width, height);
        // Shifts the strip up so only the chosen frame falls inside the clip.
        // Frame 3 draws the strip at y - 111.
        graphics.drawImage(image, x, y - (frameIndex * height), Graphics.TOP | Graphics.LEFT);
    }

    private final Image frameImageFor(int frame)
    {
        if (frame < 13)
        {
            return animFrame0;
        }
        if (frame < 26)
        {
            return animFrame1;
        }
        if (frame < 39)
        {
            return animFrame2;
        }
        if (frame < 52)
        {
            return animFrame3;
        }
        // Types 52 and above all use the last strip, so frameIndexOf can exceed 12 for them.
        return animFrame4;
    }
    
    private final int frameIndexOf(int frame)
    {
        if (frame < 13)
        {
            return frame;
        }
        if (frame < 26)
        {
            return frame - 13;
        }
        if (frame < 39)
        {
            return frame - 26;
        }
        if (frame < 52)
        {
            return frame - 39;
        }
        return frame - 52;
    }

    public final void setPose(byte type, byte index, boolean load2)
    {
        try
        {
            byte[][] set = ArcticController.loadResource("/b");
            
            // Entry type supplies the first part and entry index + 5 the second. A type outside
            // 0-4 still builds an image, but the switch stores it nowhere.
            final Image image = ArcticController.combineImage(set[type], set[index+5]);
            
            switch(type)
            {
                case 0: animFrame0 = image; break;
                case 1: animFrame1 = image; break;
                case 2: animFrame2 = image; break;
                case 3: animFrame3 = image; break;
                case 4: animFrame4 = image; break;
            }
            
            System.gc();
        }
        catch (Throwable t)
        {
            System.out.println("Cannot load Character "+t);
        }
    }
}
