/*
 * Holds app-wide static settings (layout sizes, screen size, sound, vibration and logging flags),
 * the shared Back and Exit commands, a menu canvas built when the class loads and a game canvas
 * reference. It also has two helpers: one guesses an audio MIME type from the first bytes of a
 * clip, and one reads a whole classpath resource into a byte array.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Shared constants and resource-loading helpers used across the app.
 */
public class MediaUtil {
  /**
   * Kept apart from gameCanvas below; getGameCanvas returns gameCanvas, not this field.
   */
  public static GameCanvas activeCanvas = null;

  public static int menuSpacing = 4;

  public static int padding = 2;
  private static Command backCommand = new Command("Back", Command.BACK, 1);

  public static Displayable savedDisplayable = null;

  public static boolean soundEnabled = false;

  private static Command exitCommand = new Command("Exit", Command.EXIT, 1);

  public static int backChoice = 2;

  public static boolean vibrateEnabled = false;

  public static int highlightWidth = 3;

  public static int exitChoice = 1;

  public static int screenWidth = 176;

  public static int margin = 5;

  public static int gap = 5;

  /**
   * Built during static initialisation, so the first use of any MediaUtil member also constructs a
   * MenuCanvas.
   */
  private static MenuCanvas menuCanvas = new MenuCanvas();

  public static int screenHeight = 132;
  static GameCanvas gameCanvas;

  public static boolean loggingEnabled = false;

  public static String loggerUrl = "http://203.0.113.10/logger.php?msg=";

  public static String lastLog = "";

  /**
   * Branches first on byte 0, then on byte 8, bytes 0 and 1, or three bytes at an offset read from
   * byte 15 plus 16; any header that matches nothing returns "audio/midi". The array must be long
   * enough for every index read, or an ArrayIndexOutOfBoundsException is thrown.
   */
  public static String detectMimeType(byte[] data) {
    if (data[0] == 82) {
      if (data[8] == 87) {
        return "audio/x-wav";
      }
      if (data[8] == 81) {
        return "audio/vnd.qcelp";
      }
    } else {
      if (data[0] == 77 && data[1] == 84) {
        return "audio/midi";
      }
      if (data[0] == 35) {
        return "audio/amr";
      }
      if (data[0] == 77 && data[1] == 77) {
        int chunkOffset = data[15];
        int pos = chunkOffset + 16;
        if (data[pos] == 65 && data[pos + 1] == 84 && data[pos + 2] == 82) {
          return "audio/adpmc";
        }
        if (data[pos] == 77 && data[pos + 1] == 84 && data[pos + 2] == 82) {
          return "audio/adpmc";
        }
        if (data[pos] == 77 && data[pos + 1] == 77 && data[pos + 2] == 77) {
          return "audio/smaf-phrase";
        }
      } else if ((data[0] & 0xFF) == 255) {
        return "audio/mp3";
      }
    }
    return "audio/midi"; // default fallback
  }

  /**
   * Returns null when the resource is not found, or when reading fails before the bytes are copied
   * out.
   */
  public static byte[] loadResource(String path) {
    byte[] buffer = null;
    InputStream stream = Thread.currentThread().getClass().getResourceAsStream(path);

    if (stream != null) {
      try {
        byte[] chunk = new byte[1024];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int numRead;
        // The loop stops when read returns 0 or -1.
        while ((numRead = stream.read(chunk)) > 0) {
          output.write(chunk, 0, numRead);
        }
        buffer = output.toByteArray();
        output.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      // Closing is in its own try so the stream is closed even after a read failure.
      try {
        stream.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    return buffer;
  }

  static Command getBackCommand() {
    return backCommand;
  }

  static Command getExitCommand() {
    return exitCommand;
  }

  static GameCanvas getGameCanvas() {
    return gameCanvas;
  }
}
