import javax.microedition.midlet.MIDlet;

/** Template "MIDlet" (main.res record 3), compiled against the MIDP API. */
public class NewMIDlet extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
