/*
 * Maps the back and exit commands to a stored choice, then starts a new thread running a KeyPulse
 * built on this canvas; paint draws nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class MenuCanvas extends Canvas implements CommandListener {

    /**
     * Static, so the choice from the latest launch is shared by all instances and is set before
     * the new thread starts.
     */
    static int choice;

    MenuCanvas() {
    }

    public synchronized void commandAction(Command c, Displayable d) {
        try {
            if (c == MediaUtil.getBackCommand()) {
                launch(MediaUtil.backChoice);
            } else if (c == MediaUtil.getExitCommand()) {
                launch(MediaUtil.exitChoice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void launch(int choice) {
        MenuCanvas.choice = choice;
        KeyPulse pulse = new KeyPulse(this);
        Thread thread = new Thread(pulse);
        thread.start();
    }

    protected void paint(Graphics g) {
    }
}
