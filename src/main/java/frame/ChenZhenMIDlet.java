/*
 * Hosts the game canvas as a MIDlet: the first startApp builds a GameCanvas and makes it the
 * current display, and later lifecycle calls are forwarded to it as showNotify and hideNotify.
 */
package frame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

public class ChenZhenMIDlet extends MIDlet {
    public GameCanvas m_MainView = null;

    protected void pauseApp() {
        if (m_MainView != null)
            m_MainView.serviceRepaints();

        m_MainView.hideNotify();
    }

    protected void startApp() {
        // A canvas is built only while none exists, so resuming after pauseApp keeps the same
        // view.
        if (m_MainView == null) {
            m_MainView = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(m_MainView);
        }
        m_MainView.showNotify();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        m_MainView = null;
        GameCanvas.logMessage("destroyApp");
    }
}
