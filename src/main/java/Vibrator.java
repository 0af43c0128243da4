/**
 * Vibration helper.
 */
public class Vibrator {

  public static void vibrate(int intensity, long durationMs) {

    // Needs KeyUtil.initDisplay first; intensity is ignored and the duration is truncated to int.
    KeyUtil.deviceDisplay.vibrate((int) durationMs);
  }

  public static void stopVibration(int mode, int time) {
  }
}
