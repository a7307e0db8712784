/*
 * Keeps MIDI resources in memory and plays them through one shared Player. The constructor takes
 * parallel name and size arrays, and loadFirstSound and loadSounds fill soundData entries as
 * needed. play wraps the chosen byte array in a stream for a new Player, unless the same non-zero
 * sound can restart the current one. All state is static, so constructing a second instance
 * replaces the tables for every caller.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MultiPlayer 
{
    //Sound resources file names
    static String[] soundFiles;
    static int[] soundSizes;   
    static byte[][] soundData;
    
    static ByteArrayInputStream soundStream = null;
    static Player player = null;
    static int lastPlayed;
    
    MultiPlayer(String[] fileList, int[] fileSizes )
    {
        soundFiles = fileList;
        soundSizes = fileSizes;
        // Entries stay null until loaded; playing an unloaded entry throws inside play's try, and
        // the exception is only printed.
        soundData = new byte[soundFiles.length][];
    }
    
    public final void loadFirstSound()
    {
        try
        {
            soundData[0] = readSound(soundFiles[0], soundSizes[0]);
        }
        catch(Exception e)
        {
        }
    }
    
    public final void loadSounds(int level)
    {
        try
        {
            // Example: loadSounds(0) with sound 1 absent reads only sound 1, and a second
            // loadSounds(0) then reads sounds 2 to 6, skipping any already loaded. The loop bound
            // needs at least seven entries.
            if(level != 0 || soundData[1] != null)
            {
                for (int i = 2; i < 7; i++)
                {
                    if(soundData[i] == null)
                    {
                        soundData[i] = readSound(soundFiles[i], soundSizes[i]);
                    }
                }
            }
            else
            {
                soundData[1] = readSound(soundFiles[1], soundSizes[1]);
            }
        }
        catch(Exception e)
        {
        }
    }
 
    //Play a sound by number
    public static final void play(int sound)
    {
        // Indices above 10 fall back to sound 0, so play(12) plays sound 0.
        if (sound > 10)
        {
            sound = 0;
        }
        
        if (sound < 0 || sound >= soundData.length)
        {
            //No sound
            return;
        }
            
        try
        {
            // Sound 0 always gets a new player; repeating any other sound restarts the existing
            // player, if stop has not released it.
            if(sound != lastPlayed || sound == 0 || player == null)
            {
                if (player != null)
                {
                    if(player.getState() == Player.STARTED)
                    {
                        try
                        {
                            player.stop();
                        }
                        catch(Exception e)
                        {
                        }
                    }
                    // The old player is closed before a new one is created, so only one Player is
                    // held at a time.
                    player.close();
                    player = null;
                }
    
                soundStream = new ByteArrayInputStream(soundData[sound]);
    
                //Create player
                player = Manager.createPlayer(soundStream, "audio/midi");
                
                soundStream = null;
                System.gc(); 
            }
            
            //Play player
            player.start();
                        
            lastPlayed = sound;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static final void stop()
    {
        if(null != player)
        {    
            // Only a player in the STARTED state is released here; a player in any other state is
            // kept, so play can restart it for a repeated sound.
            if(Player.STARTED == player.getState())
            {
                player.deallocate();
                player.close();
                
                player = null;
            }
        }  
    }
  
    public final byte[] readSound(String resourceName, int resourceSize) throws IOException 
    {
        byte[] sound = new byte[resourceSize];

        // readFully throws EOFException when the resource holds fewer than resourceSize bytes; any
        // extra bytes are left unread.
        InputStream is = getClass().getResourceAsStream(resourceName);
        try 
        {
            new DataInputStream(is).readFully(sound);
        } 
        finally 
        {
            is.close();
        }
        return sound;
    }
}
