import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * A phone for the tests: MicroEmulator's Headless host, with its own record stores in memory, running
 * the packed game from a JAD. Keys go to the game canvas between two frames; state is read by name.
 */
class Phone {
  /**
   * 53 is the code of key 5, which fires.
   */
  static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -59, DOWN = -2, FIRE = 53;
  final Common emulator;
  MIDlet midlet;

  /**
   * Every Phone rewrites target/test.jad as the built JAD plus its own lines, so lines never carry
   * over from one test to the next.
   */
  Phone(String... jadLines) throws Exception {
    // the built JAD, with the test's own lines added
    File jad = new File("target/test.jad");
    List<String> lines = new ArrayList<String>(Files.readAllLines(Paths.get("target/siege.jad")));
    lines.addAll(Arrays.asList(jadLines));
    Files.write(jad.toPath(), lines);
    // The host builds its Common in a private field, and the tests use that one.
    emulator = (Common) field(Headless.class, "emulator").get(new Headless());
    // "--rms memory" keeps the record stores in memory for as long as this emulator lives.
    emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", jad.getPath())),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    start();
  }

  /** Starts the MIDlet, as the host does, and waits for the main menu's first frames after the splash and melody. */
  void start() throws Exception {
    emulator.initMIDlet(true);
    midlet = MIDletBridge.getCurrentMIDlet();
    // The menu is only ready once the splash has started, state is 6 and at least one frame has
    // been drawn.
    waitFor("the main menu's frames", () -> is("splashCanvas.started") && num("state") == 6 && num("splashCanvas.frameCount") > 0);
  }

  boolean running() {
    // Once the MIDlet ends, the bridge no longer holds this one.
    return MIDletBridge.getCurrentMIDlet() == midlet;
  }

  /** Ends the game's loop when a test is over. */
  void close() throws Exception {
    // Clearing "running" ends the game loop; the objects stay readable.
    field(get("splashCanvas").getClass(), "running").set(get("splashCanvas"), false);
  }

  void keys(int... codes) throws Exception {
    Object canvas = get("splashCanvas");
    Method press = canvas.getClass().getMethod("pressKey", int.class);
    Method release = canvas.getClass().getMethod("releaseKey", int.class);
    for (int code : codes) {
      // Press and release go in one call on the game's thread, so the game sees both before its
      // next frame. Separate keys may have frames between them.
      run(() -> {
        press.invoke(canvas, code);
        return release.invoke(canvas, code);
      });
    }
  }

  /** Chooses one of the menu canvas's commands, as the host does: its listener gets the command that MediaUtil gives. */
  void command(String getter) throws Exception {
    Class<?> media = midlet.getClass().getClassLoader().loadClass("MediaUtil");
    Method get = media.getDeclaredMethod(getter);
    get.setAccessible(true);
    // The static menuCanvas is the command listener and is passed as its own displayable.
    Object listener = field(media, "menuCanvas").get(null);
    Method action = listener.getClass().getMethod("commandAction", Command.class, Displayable.class);
    action.setAccessible(true);
    action.invoke(listener, get.invoke(null), listener);
  }

  /** Play > New Game > Rookie, up to the start of day 1. */
  void playRookie() throws Exception {
    keys(SOFT_LEFT, SOFT_LEFT, DOWN, SOFT_LEFT);
    waitForDay();
  }

  /** Waits for the day just chosen to start. */
  void waitForDay() throws Exception {
    // The day has started once the game is on and input is unlocked.
    waitFor("the day to start", () -> is("inGame") && !is("inputLocked"));
  }

  /** Lets the day's dialogs pass, reading them away with 5, until the attackers come. */
  void waveOn() throws Exception {
    waitFor("the attackers", () -> {
      // Key 5 reads a dialog away; otherwise the clock moves half a second on.
      if (is("dialogOpen")) keys(FIRE);
      else advance(500);
      return is("waveActive");
    });
  }

  /** Lets the day run out, up to the Castle Store. */
  void toStore() throws Exception {
    // A minute on the clock ends the day.
    advance(60000);
    waitFor("the Castle Store", () -> num("state") == 0 && is("dayEnded"));
  }

  /** Moves the game's clock on, as if that much time had passed. */
  void advance(int ms) throws Exception {
    Object timer = get("splashCanvas.timer");
    Field clock = field(timer.getClass(), "clock");
    run(() -> {
      // The clock is changed on the game's thread, so it cannot change under a running frame.
      clock.setInt(timer, clock.getInt(timer) + ms);
      return null;
    });
  }

  /** Draws one frame of the game, so that its drawing code runs too. */
  void paint() throws Exception {
    Object canvas = get("splashCanvas");
    Method paint = canvas.getClass().getMethod("paint", Graphics.class);
    run(() -> paint.invoke(canvas, Image.createImage(176, 220).getGraphics()));
  }

  /** Runs the call on the game's own thread, between two frames, and returns its result. */
  Object run(Call call) throws Exception {
    // Slot 0 holds the result and slot 1 anything thrown. The lambda cannot assign to locals.
    Object[] out = new Object[2];
    CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(midlet).callSerially(() -> {
      try {
        out[0] = call.call();
      } catch (Throwable t) {
        out[1] = t;
      }
      done.countDown();
    });
    // Ten seconds with no answer means the game's thread is stuck.
    if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("the game's thread did not answer");
    // Everything thrown, reflection's wrapped exceptions too, comes back as a test failure.
    if (out[1] != null) throw new AssertionError(out[1]);
    return out[0];
  }

  /** Calls a method of the game screen on the game's thread. */
  Object call(String name, Object... args) throws Exception {
    Object screen = get("splashCanvas.screen");
    for (Method m : screen.getClass().getDeclaredMethods()) {
      // The match is by name and argument count only. The first method found is taken, in
      // reflection's order.
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return run(() -> m.invoke(screen, args));
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Reads a dotted path of fields and array indexes from the MIDlet; a path not starting at the canvas starts at the game screen. */
  Object get(String path) throws Exception {
    Object o = midlet;
    for (String name : full(path).split("\\.")) {
      // These reads run on the test thread, not through run.
      o = o.getClass().isArray() ? Array.get(o, Integer.parseInt(name)) : field(o.getClass(), name).get(o);
    }
    return o;
  }

  static String full(String path) {
    // For example, "day" is read as "splashCanvas.screen.day".
    return path.startsWith("splashCanvas") ? path : "splashCanvas.screen." + path;
  }

  int num(String path) throws Exception {
    // Any Number is accepted, so byte and short fields read as int too.
    return ((Number) get(path)).intValue();
  }

  boolean is(String path) throws Exception {
    return (Boolean) get(path);
  }

  /**
   * The owner is found on the test thread, but the write happens on the game's thread. The value
   * must be the field's own boxed type, or one that widens to it; baseCost gets a short.
   */
  void set(String path, Object value) throws Exception {
    String full = full(path);
    int dot = full.lastIndexOf('.');
    Object owner = get(full.substring(0, dot));
    String name = full.substring(dot + 1);
    run(() -> {
      if (owner.getClass().isArray()) Array.set(owner, Integer.parseInt(name), value);
      else field(owner.getClass(), name).set(owner, value);
      return null;
    });
  }

  void waitFor(String what, Check check) throws Exception {
    // Checks every 20 ms, for 45 seconds at most.
    long end = System.currentTimeMillis() + 45000;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  static Field field(Class<?> c, String name) throws NoSuchFieldException {
    // Superclasses are searched as well. A subclass field hides one of the same name above it.
    for (; c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equals(name)) {
          f.setAccessible(true);
          return f;
        }
      }
    }
    throw new NoSuchFieldException(name);
  }

  interface Call {
    Object call() throws Exception;
  }

  interface Check {
    boolean ok() throws Exception;
  }
}
