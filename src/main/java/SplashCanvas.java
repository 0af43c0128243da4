/*
 * Runs a splash sequence, then a self-rescheduling game loop on one canvas. The first run call
 * only calls initialize, which shows splash images by spinning on the clock, builds the
 * GameScreen, returns to the menu and calls run again. Each later run advances the clock, counts
 * frames per second, updates the screen unless the timer is paused, repaints when dirty and queues
 * itself while running is true. paint draws a pending splash image once, then credits, high scores
 * or the game.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends GameCanvas implements Runnable {
    public Midlet midlet;
    GameUtil timer;
    GameScreen screen;
    int frameCount;
    int timeout;
    static String label = "";
    public String[] imagePaths;
    int splashStage;
    boolean painted;
    boolean gameStarting;
    boolean firstRun;
    boolean running;
    boolean started;
    public boolean paused;
    Thread thread;

    public SplashCanvas() {
        firstRun = true;
        imagePaths = new String[]{"/gfx/title.png", "/gfx/5thcell.png", ""};
        paused = false;
        started = false;
        screen = null;
        // splashStage indexes imagePaths for paint; a negative value means no splash image is
        // pending.
        splashStage = 2;
    }

    public void initialize(Midlet parent) {
        midlet = parent;

        // initialize dimensions
        midlet.displaySize.posX = getWidth();
        midlet.displaySize.posY = getHeight();

        // show this canvas
        midlet.display.setCurrent(this);

        timer = new GameUtil(this);

        midlet.controller.layout(this);

        timer.resetTimers();

        // create the GameScreen
        screen = new GameScreen(this);

        // display the splash screen(s)
        if (!imagePaths[2].equals("")) {
            // The third image is shown only when its path is non-empty, which the constructor's
            // values do not give.
            splashStage = 2;
            repaint();
            serviceRepaints();
            timer.clock = 0;
            // Busy-waits on the caller's thread until the clock reaches 3000; the repaint and
            // serviceRepaints above force the image onto the screen first.
            do {
                timer.updateClock();
            } while (timer.clock < 3000);
        }
        splashStage = 1;
        repaint();
        serviceRepaints();
        timer.clock = 0;
        do {
            timer.updateClock();
        } while (timer.clock < 3000);

        screen.returnToMenu();
        repaint();

        frameCount = 0;

        running = true;
        started = true;

        timeout = timer.clock + 2000;

        thread = new Thread(this);

        try {
            GameScreen.playMelody();
        } catch (Exception e) {
        }

        // Called directly: firstRun is already false, so this performs the first frame and
        // schedules the rest.
        run();
    }

    public void stop() {
        // Ignored while the screen blocks exit, so the loop keeps running.
        if (screen.exitBlocked == false) {
            running = false;
            midlet.controller.stopVibration();
        }
    }

    public void run() {
        try {
            // If initialize throws, the Throwable is swallowed and control falls through into the
            // frame code below.
            if (firstRun) {
                firstRun = false;
                initialize(midlet);
                return;
            }
        } catch (Throwable e) {
        }

        if (Runtime.getRuntime().freeMemory() < 30000L) {
            System.gc();
        }

        timer.updateClock();

        // frameCount is set to 0 on entering the main menu: the title is drawn under it
        if (frameCount == 0) {
            splashStage = 0;
        }
        frameCount++;

        // Once per 1000 clock units lastTick takes the frames counted since the last tick, e.g. 20
        // updates in that span give lastTick 20.
        if (timer.clock >= timer.nextTick) {
            timer.lastTick = timer.frameCount;
            timer.nextTick += 1000L;
            timer.frameCount = 0;
        }

        if (timer.paused == false) {
            screen.updateFrame();
            timer.frameCount++;
        }

        if (timer.dirty) {
            repaint();
        }

        // Loops by queueing run on the event thread; it ends only after stop clears running.
        if (running) {
            midlet.display.callSerially(this);
        }
    }

    public void hideNotify() {
        paused = true;
        try {
            if (screen != null) {
                // A screen in a negative state outside the game is paused through the screen, a
                // running game through the timer.
                if (screen.state < 0 && screen.inGame == false) {
                    screen.pauseGame(true);
                }
                if (screen.inGame == true) {
                    timer.pause();
                }
            }
        } catch (Throwable e) {
        }
    }

    public void showNotify() {
        if (paused) {
            paused = false;
            if (screen != null) {
                // Only a return from hiding changes the timer: it stays paused when the screen is
                // in state 11 or missing.
                if (screen.state != 11) {
                    timer.paused = false;
                } else {
                    timer.paused = true;
                }
            } else {
                timer.paused = true;
            }
        }
        try {
            // Pause then resume runs on every show while in game, whether or not a hide came
            // first.
            if (screen.inGame == true) {
                timer.pause();
                timer.resume();
            }
        } catch (Throwable e) {
        }
    }

    public void paint(Graphics g) {
        if (splashStage >= 0) {
            try {
                System.gc();
                Image img = Image.createImage(imagePaths[splashStage]);
                g.setGrayScale(255);
                // Clears to white using the size stored in initialize; stage 0 is drawn from the
                // top-left corner, other stages centred.
                g.fillRect(0, 0, midlet.displaySize.posX, midlet.displaySize.posY);
                if (splashStage == 0) {
                    g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(img, midlet.displaySize.posX / 2, midlet.displaySize.posY / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                painted = true;
                img = null;
                System.gc();
            } catch (Exception e) {
                // ignore
            }
            // Reset even when loading fails, so each stage image is attempted once per assignment.
            splashStage = -1;
        }

        // started stays false until initialize finishes, so only splash images appear before that;
        // credits win over high scores, which win over normal rendering.
        if (started) {
            if (screen.creditIndex >= 0) {
                screen.drawCredits(g);
            } else if (screen.showingHighScores) {
                screen.drawHighScores(g);
            } else {
                screen.render(g);
            }
        }
    }

    protected void handleKeyPress(int keyCode) {
        midlet.controller.dispatchKey(keyCode, screen);
    }

    protected void handleKeyRelease(int keyCode) {
    }

    // maps device-specific key codes onto the codes the game expects
    protected void keyPressed(int keyCode) {
        // For example -62 becomes -4 and -1 becomes -6; a code made -4 here is not remapped to -7
        // because the switch runs once, and unlisted codes pass unchanged.
        switch (keyCode) {
            case -62:
                keyCode = -4;
                break;
            case -61:
                keyCode = -3;
                break;
            case -60:
                keyCode = -2;
                break;
            case -59:
                keyCode = -1;
                break;
            case -26:
                keyCode = -10;
                break;
            case -12:
                keyCode = -666;
                break;
            case -11:
                keyCode = -10;
                break;
            case -4:
                keyCode = -7;
                break;
            case -1:
                keyCode = -6;
                break;
            default:
                break;
        }
        handleKeyPress(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Same table as keyPressed, so press and release of one key give the same code, though
        // handleKeyRelease does nothing with it.
        switch (keyCode) {
            case -62:
                keyCode = -4;
                break;
            case -61:
                keyCode = -3;
                break;
            case -60:
                keyCode = -2;
                break;
            case -59:
                keyCode = -1;
                break;
            case -26:
                keyCode = -10;
                break;
            case -12:
                keyCode = -666;
                break;
            case -11:
                keyCode = -10;
                break;
            case -4:
                keyCode = -7;
                break;
            case -1:
                keyCode = -6;
                break;
            default:
                break;
        }
        handleKeyRelease(keyCode);
    }
}
