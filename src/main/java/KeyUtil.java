/*
 * Translates device key codes into small action numbers and holds the shared Display used
 * elsewhere, such as for vibration. initDisplay must run before any code reads deviceDisplay.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Display access and key code mapping.
 */
public class KeyUtil {
  private static long lastTime = 0L;
  static KeyController handler = null;
  static boolean initialized = false;
  private static long startTime = 0L;
  static Canvas currentCanvas = null;

  public static Display deviceDisplay;

  public static boolean compatMode = false;
  public static boolean ignoreKeys = false;
  public static Boolean cachedSupport = null;

  public static int mapKey(Canvas canvas, int keyCode) {
    // When ignoreKeys is set, every key yields 999999, whatever getGameAction does.
    if (ignoreKeys) {
      try {
        canvas.getGameAction(keyCode);
        return 999999;
      } catch (Exception ex) {
        return 999999;
      } catch (Throwable tex) {
        return 999999;
      }
    } else {
      // Pairs of key code and result; 48 to 57, 42 and 35 are the standard Canvas number, star and
      // pound key codes.
      int[][] keyMap = {
        {-1, 1}, {-4, 5}, {-2, 6}, {-3, 2}, {-6, 2}, {-7, 5}, {-5, 8}, {-10, 8},
        {49, 0}, {50, 1}, {51, 0}, {52, 2}, {53, 8}, {54, 5}, {55, 9}, {56, 6}, {57, 10}, {48, 0},
        {42, 11}, {35, 12}
      };

      int result = -1;
      // First try the hardware keyCode lookup
      for (int idx = 0; idx < keyMap.length; idx++) {
        if (keyMap[idx][0] == keyCode) {
          result = keyMap[idx][1];
          break;
        }
      }
      // No mapped value is -1, so -1 means no match; e.g. keyCode 53 hits {53, 8} and returns 8.
      if (result != -1) return result;

      // Otherwise try getGameAction
      result = 999999;
      try {
        result = canvas.getGameAction(keyCode);
      } catch (Exception ignore) {}
      return result;
    }
  }

  public static void initDisplay(MIDlet midlet) {
    deviceDisplay = Display.getDisplay(midlet);
  }
}
