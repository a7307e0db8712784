/*
 * Adapts the controller for full-screen play, with MIDI sound handled by a MultiPlayer built from
 * the parallel file-name and file-size tables. startNewGame loads sound 0. updateScreen loads
 * sounds through setLevel(0) and plays sound 1 when music is on. setMode loads sounds 2 to 6 and
 * plays the given index. shutdown and pauseMusic both stop the shared player.
 */
import javax.microedition.lcdui.Display;

public class ControllerMotorola extends ArcticController
{   
    public ControllerMotorola(Display display)
    {
        super(display);

        setFullScreenMode(true);

        instance = this;
        
        try
        {
            // If construction throws, the exception is swallowed and multiPlayer is left
            // unassigned.
            instance.multiPlayer = new MultiPlayer(soundFiles,soundSizes);
        }
        catch (Exception e) { }
        
    }
    
    //Sound resources file names
    static String[] soundFiles = 
    {
        "/ArcticChallenge.mid",
        "/ThudCrashing.mid",        
        "/GenericPowerup.mid",        
        "/ThudLanding.mid",
        "CountdownBlip1.mid",
        "CountdownEnd.mid",
        "JingleEOCourse.mid",
    };
    
    //Sound resources file lengths
    static int[] soundSizes = 
    {
        2467,//ArcticChallenge.mid Music
        303,//ThudCrashing.mid
        142,//GenericPowerup.mid
        207,//ThudLanding.mid
        111,//CountdownBlip1.mid
        121,//CountdownEnd.mid
        177,//JingleEOCourse.mid
    };

    private static int pendingCount = 0;
        
    static int currentSound = 0;
    
    long lastSoundTime = 0L;
    
    static byte[] soundBuffer = null;
    static byte[] flags = new byte[2];
    
    public final Boarder getBoard()
    {
        return new SpriteMotorola();
    }
    
    public final void setLevel(int level)
    {
        System.gc();
        
        // With level 0, the first call reads only sound 1. Any other level, or a repeat call once
        // sound 1 is loaded, fills sounds 2 to 6.
        instance.multiPlayer.loadSounds(level);
    }
    
    public final void startNewGame()
    {
        try
        {
            instance.multiPlayer.loadFirstSound();
        }
        catch(Throwable t)
        {
            System.out.println("Menu sound "+t);
        }
    }

    int currentTrack = -1;
    long trackStartTime = -1L;
    int lastTrack = -1;
    
    public final void updateScreen()
    {
        setLevel(0);
        
        if(musicOn)
        {
            MultiPlayer.play(1);
        }
    }
    

    public final void shutdown()
    {
        MultiPlayer.stop();
    }
    
    public final void setMode(int mode)
    {
        setLevel(1);
        if(musicOn)
        {
            // The mode is used directly as a sound index; play maps values above 10 to 0 and
            // ignores any other index outside the table.
            MultiPlayer.play(mode);
        }
    }
    
    public final void pauseMusic()
    {
        MultiPlayer.stop();
    }
}
