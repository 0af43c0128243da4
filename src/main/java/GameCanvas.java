/*
 * Full-screen canvas that paints nothing, registers itself as MediaUtil.gameCanvas, and lets other
 * code feed key presses and releases into its handlers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
{

    public GameCanvas()
    {
        setFullScreenMode(true);
        MediaUtil.gameCanvas = this;
    }

    protected void paint(Graphics g){}

    public void pressKey(int i)
    {
        keyPressed(i);
    }

    public void releaseKey(int i)
    {
        keyReleased(i);
    }

}
