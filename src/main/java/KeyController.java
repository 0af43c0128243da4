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
    int crosshairSpeed;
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
        crosshairSpeed = 250;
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
        canvas.timer.setPositions(canvas.midlet.displaySize.posX, canvas.midlet.displaySize.posY, canvas.midlet.displaySize.posX, 14, 0, 0);
        hudY = canvas.midlet.displaySize.posY - 28;
        hudX = GameUtil.toFixed(canvas.midlet.displaySize.posX - 28 + 15);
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
        if(screen == null)
            return;
        if(Midlet.cheatEnabled && (i == 42 || i == 35))
            screen.handleCheatKey(i);
        if(i == -10)
        {
            if(screen.waveActive && screen.state < 0)
                i = 53;
            else
                i = -6;
        }
        if(i == 53 && screen.state > -1)
            i = -6;
        if(screen.host.running)
        {
            KeyUtil.mapKey(screen.host, i);
            switch(i)
            {
            case 52: // '4'
            case -3: 
                screen.scrollLeft();
                break;

            case 54: // '6'
            case -4: 
                screen.scrollRight();
                break;

            case -1: 
                screen.moveUp();
                break;

            case -2: 
                screen.moveDown();
                break;

            case 56: // '8'
                screen.activatePowerup();
                break;

            case 50: // '2'
                screen.summonUnit();
                break;

            case 53: // '5'
            case 8: // '\b'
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
        return Font.getFont(64, 0, 8);
    }

    Font getLargeFont()
    {
        return Font.getFont(64, 0, 8);
    }

    void playTone(int i, int j, int k)
    {
        if(!GameScreen.vibrationOn)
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
