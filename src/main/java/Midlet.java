/*
 * Starts the game: startApp prepares the display through KeyUtil and then calls initialize. On its
 * first call only, initialize reads JAD properties for a cheat flag, an extra menu label appended
 * to menuLabels[6], a title image override and the version text. It then starts the splash canvas
 * on its own thread. exit ends the MIDlet through destroyApp and notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point for the game.
 */
public class Midlet extends MIDlet {
  Display display;
  Point displaySize = new Point();
  KeyController controller = new KeyController();
  SplashCanvas splashCanvas = new SplashCanvas();
  String languagePath = "/en/";

  public static boolean cheatEnabled = false;
  public boolean started = false;

  public void initialize() {
    // MIDP can call startApp again after a pause, so this flag keeps setup and the splash thread
    // from running twice.
    if (this.started) return;
    this.started = true;

    // Check for cheat in JAD
    try {
      // Only the exact value "GotIt" turns the cheat on; a lookup failure is just logged.
      if (getAppProperty("JumpCheat") != null && getAppProperty("JumpCheat").equals("GotIt")) {
        cheatEnabled = true;
      }
    } catch (Exception err) {
      System.out.println("Can't find cheat entry in jad...");
    }

    this.display = Display.getDisplay(this);

    // Append the extra menu item named in the JAD
    String menuHook = getAppProperty("JumpMenuHook");
    if (menuHook != null && menuHook.equals("Enable")) {
      String hookText = getAppProperty("JumpMenuItemText");
      if (hookText != null) {
        // Java arrays cannot grow, so the labels are copied into an array one longer, with the
        // hook text last.
        String[] newArr = new String[GameScreen.menuLabels[6].length + 1];
        for (int idx = 0; idx < GameScreen.menuLabels[6].length; idx++) {
          newArr[idx] = GameScreen.menuLabels[6][idx];
        }
        newArr[newArr.length - 1] = hookText;
        GameScreen.menuLabels[6] = newArr;
      }
    }

    // Title screen name override
    String titleScreenName = getAppProperty("TitleScreenName");
    if (titleScreenName != null) {
      // Replaces only entry 2 of the splash image paths.
      splashCanvas.imagePaths[2] = "/gfx/" + titleScreenName;
    }

    // Version string
    GameScreen.versionText = getAppProperty("MIDlet-Version");
    if (GameScreen.versionText == null) {
      GameScreen.versionText = "unknown version";
    } else {
      // For example, "1.0" becomes "v1.0".
      GameScreen.versionText = "v" + GameScreen.versionText;
    }

    // Start the splash canvas thread
    splashCanvas.midlet = this;
    // splashCanvas.midlet must be set before start so the new thread sees its owner.
    new Thread(splashCanvas).start();
  }

  protected void startApp() {
    KeyUtil.initDisplay(this);
    initialize();
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }

  public void exit() {
    destroyApp(false);
    notifyDestroyed();
    System.gc();
  }

  public static void shutdown(Midlet midlet) {
    midlet.exit();
  }

  public static void attach(MIDlet dlet) {
  }
}
