/*
 * Supplies the sound-enabled controller subclass that BaseMidlet starts.
 */
import javax.microedition.lcdui.Display;

public class MidletMotorola extends BaseMidlet
{

    public final ArcticController createController(Display display) 
    {
        return new ControllerMotorola(display);
    }
}
