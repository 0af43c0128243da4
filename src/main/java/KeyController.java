import javax.microedition.lcdui.Font;

class KeyController
{

    int speed;
    final Point origin;
    int lastPlay;
    int hudY;
    int hudX;
    int iconX;
    int iconY;
    final int maxCount;
    int lives;
    int gravity;
    int jump;
    int fall;
    final int[] offsets;
    final int sampleCount;

    public KeyController()
    {
        
        speed = 3;
        origin = new Point();
        maxCount = 10;
        lives = 16;
        gravity = 250;
        jump = -700;
        fall = 160;
        offsets = new int[] {
            35, 
            45
        };
        sampleCount = 3;
        origin.posX = 1024;
        origin.posY = 0;
        lastPlay = 0;
    }

    void layout(SplashCanvas canvas)
    {
        canvas.timer.setPositions(canvas.midlet.screenSize.posX, canvas.midlet.screenSize.posY, canvas.midlet.screenSize.posX, 14, 0, 0);
        hudY = canvas.midlet.screenSize.posY - 28;
        hudX = GameUtil.toFixed(canvas.midlet.screenSize.posX - 28 + 15);
        iconX = canvas.timer.screen.posX - 12;
        iconY = canvas.timer.screen.posY - 53 - 10;
    }

    void showPanel()
    {
        Vibrator.stopVibration(0, 100);
    }

    void hidePanel()
    {
        Vibrator.stopVibration(0, 0);
    }

    void dispatchKey(int i, GameScreen screen)
    {
        if(Midlet.starKeysEnabled && (i == 42 || i == 35))
            screen.handleDebugKey(i);
        if(i == -10)
        {
            if(screen.hasSelection && screen.state < 0)
                i = 53;
            else
                i = -6;
        }
        if(i == 53 && screen.state > -1)
            i = -6;
        if(screen == null)
            return;
        if(screen.canvas.running)
        {
            KeyUtil.mapKey(screen.canvas, i);
            switch(i)
            {
            case 52: // '4'
            case -3: 
                screen.leftPressed();
                break;

            case 54: // '6'
            case -4: 
                screen.rightPressed();
                break;

            case -1: 
                screen.upPressed();
                break;

            case -2: 
                screen.downPressed();
                break;

            case 56: // '8'
                screen.key8Pressed();
                break;

            case 50: // '2'
                screen.key2Pressed();
                break;

            case 53: // '5'
            case 8: // '\b'
                screen.firePressed();
                break;

            case -7: 
                if(!screen.locked)
                    screen.rightSoftPressed();
                break;

            case -6: 
                if(!screen.locked)
                    screen.leftSoftPressed();
                break;
            }
        }
    }

    Font getSmallFont()
    {
        return Font.getFont(64, 0, 8);
    }

    Font getLargeFont()
    {
        return Font.getFont(64, 0, 8);
    }

    void playTone(int i, int j, int k)
    {
        if(!GameScreen.vibrationEnabled)
            return;
        if(lastPlay < k)
            try
            {
                Vibrator.vibrate(i, j);
                lastPlay = k + 1000 + j;
            }
            catch(Exception exception) { }
    }
}
