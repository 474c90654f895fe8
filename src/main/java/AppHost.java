/*
 * Callbacks the splash canvas uses to clear the screen, start the app, or quit.
 */
import javax.microedition.midlet.MIDletStateChangeException;

//引導頁面回呼其MIDlet所用的介面
public interface AppHost
{
    void startApp() throws MIDletStateChangeException;
    void clearScreen();
    void notifyDestroyed();
}
