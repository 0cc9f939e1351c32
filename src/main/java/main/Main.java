/*
 * Entry point of the MIDlet. Its constructor creates a Display2, passing itself, and makes it the
 * current displayable. The lifecycle callbacks do nothing, and exit() ends the MIDlet.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Display2;

public class Main extends MIDlet {

    private Display midletDisplay;

    public Main() {
        Display2 display2 = new Display2(this);
        midletDisplay = Display.getDisplay(this);
        midletDisplay.setCurrent(display2);
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean b) {
    }

    public final void exit() {
        notifyDestroyed();
    }

}
