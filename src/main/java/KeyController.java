/*
 * Holds layout constants and screen positions derived from the display size, routes key codes to a
 * GameScreen, and rate-limits vibration. layout must run before the ground, wall and castle values
 * are used; it also fills the timer's screen geometry with a 14-pixel HUD. dispatchKey rewrites a
 * few codes before both the KeyUtil mapping and its own switch see them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

class KeyController
{

    int fixedShift;
    final Point viewScale;
    int vibrateUntil;
    int groundY;
    int wallX;
    int castleX;
    int castleY;
    final int maxCount;
    int lives;
    int crosshairSpeed;
    int jump;
    int rangeDivisor;
    final int[] offsets;
    final int sampleCount;

    public KeyController()
    {
        
        // Left shift applied to unitSpeeds values before they are passed to setAngle.
        fixedShift = 3;
        viewScale = new Point();
        maxCount = 10;
        lives = 16;
        crosshairSpeed = 250;
        jump = -700;
        rangeDivisor = 160;
        offsets = new int[] {
            35, 
            45
        };
        sampleCount = 3;
        viewScale.posX = 1024;
        viewScale.posY = 0;
        vibrateUntil = 0;
    }

    /**
     * groundY, castleX and castleY are pixels, while wallX is fixed point: a 176-pixel-wide
     * display gives toFixed(163) = 166912. castleX and castleY read the timer's screen set by the
     * first call, so that call has to come first.
     */
    void layout(SplashCanvas canvas)
    {
        canvas.timer.setPositions(canvas.midlet.displaySize.posX, canvas.midlet.displaySize.posY, canvas.midlet.displaySize.posX, 14, 0, 0);
        groundY = canvas.midlet.displaySize.posY - 28;
        wallX = GameUtil.toFixed(canvas.midlet.displaySize.posX - 28 + 15);
        castleX = canvas.timer.screen.posX - 12;
        castleY = canvas.timer.screen.posY - 53 - 10;
    }

    void showPanel()
    {
        Vibrator.stopVibration(0, 100);
    }

    void stopVibration()
    {
        Vibrator.stopVibration(0, 0);
    }

    void dispatchKey(int keyCode, GameScreen screen)
    {
        if(screen == null)
            return;
        if(Midlet.cheatEnabled && (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND))
            screen.handleCheatKey(keyCode);
        // Key -10 becomes NUM5 while a wave is on and screen.state is negative, and -6 otherwise.
        // NUM5 itself becomes -6 whenever state is 0 or above.
        if(keyCode == -10)
        {
            if(screen.waveActive && screen.state < 0)
                keyCode = Canvas.KEY_NUM5;
            else
                keyCode = -6;
        }
        if(keyCode == Canvas.KEY_NUM5 && screen.state > -1)
            keyCode = -6;
        // Keys are acted on only while the host is running; the star and pound forwarding above
        // happens regardless.
        if(screen.host.running)
        {
            KeyUtil.mapKey(screen.host, keyCode);
            switch(keyCode)
            {
            case Canvas.KEY_NUM4:
            case -3: 
                screen.scrollLeft();
                break;

            case Canvas.KEY_NUM6:
            case -4: 
                screen.scrollRight();
                break;

            case -1: 
                screen.moveUp();
                break;

            case -2: 
                screen.moveDown();
                break;

            case Canvas.KEY_NUM8:
                screen.activatePowerup();
                break;

            case Canvas.KEY_NUM2:
                screen.summonUnit();
                break;

            case Canvas.KEY_NUM5:
            case 8:
                screen.pressFire();
                break;

            case -7: 
                if(!screen.tutorialMode)
                    screen.pressSoftRight();
                break;

            case -6: 
                if(!screen.tutorialMode)
                    screen.pressSoftLeft();
                break;
            }
        }
    }

    Font getSmallFont()
    {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    Font getLargeFont()
    {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Skipped when vibration is off or an earlier vibration's window is still open. The window is
     * the duration plus one second, so a 100 ms buzz at time 5000 blocks new ones until after
     * 6100. Exceptions from the vibration call are ignored.
     */
    void vibrate(int intensity, int durationMs, int now)
    {
        if(!GameScreen.vibrationOn)
            return;
        if(vibrateUntil < now)
            try
            {
                Vibrator.vibrate(intensity, durationMs);
                vibrateUntil = now + 1000 + durationMs;
            }
            catch(Exception exception) { }
    }
}
