/*
 * Ties the MIDlet lifecycle to one shared controller. startApp builds it once through the
 * subclass's createController and starts the game, and later resumes only clear the hidden flag.
 * pauseApp marks the controller invisible and calls its hideNotify; the static instance and
 * controller fields expose both objects to other code.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet
{
    static BaseMidlet instance = null;

    static ArcticController controller = null;

    boolean started = false;
    
    public BaseMidlet()
    {
        instance = this;
    }

    protected final void startApp()
    {
        try
        {
            // The started flag keeps a resume after a pause from building a second controller.
            if (!started)
            {
                started = true;

                controller = this.createController(Display.getDisplay(this));
                controller.startGame();
            }
            ArcticController.hidden = false;
        }
        catch (Throwable t)
        {
        }
    }

    public abstract ArcticController createController(Display display);

    protected final void pauseApp()
    {
        try
        {
            if (controller != null)
            {
                ArcticController.visible = false;
                controller.hideNotify();
            }
        }
        catch (Throwable t)
        {
        }
    }

    protected final void destroyApp(boolean cond)
    {
        notifyDestroyed();
    }

}
