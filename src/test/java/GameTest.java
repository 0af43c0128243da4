/*
 * Drives the packed game end to end through Phone. Each test builds a fresh emulated phone,
 * presses keys, paints frames, moves the game clock and reads or sets game fields by dotted path,
 * then checks the state numbers and counters that the job should leave. Phone returns only once
 * the splash has reached the main menu, and the After method stops the game loop so the next
 * test's phone runs alone. Helpers chain the usual routes: playRookie to day 1, waveOn to the
 * attackers, toStore to the Castle Store, and quitToMenu back to state 6.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.TreeSet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** One test a job, through the game as MicroEmulator runs it from the packed jar. */
public class GameTest {
  /**
   * These repeat Phone's key codes so the key sequences read as names; digit keys are passed as
   * their character codes, such as 52 for 4 and 54 for 6, and 53, the FIRE code, is the 5 key.
   */
  static final int SOFT_LEFT = Phone.SOFT_LEFT, SOFT_RIGHT = Phone.SOFT_RIGHT, UP = Phone.UP, DOWN = Phone.DOWN, FIRE = Phone.FIRE;
  /**
   * Each test sets this, but it stays null if the Phone constructor throws.
   */
  Phone phone;

  @After
  public void close() throws Exception {
    // The null check keeps a failed constructor from hiding its own error behind one thrown here.
    if (phone != null) phone.close();
  }

  /**
   * The left soft key pauses (state 11), the right one picks quit and the left one confirms. The
   * method polls for state 6 with inGame false instead of asserting at once.
   */
  void quitToMenu() throws Exception {
    phone.keys(SOFT_LEFT, SOFT_RIGHT, SOFT_LEFT);
    // Waits for state 6, the main menu, with inGame false.
    phone.waitFor("the main menu", () -> phone.num("state") == 6 && !phone.is("inGame"));
  }

  @Test
  public void theSplashLeadsToTheMainMenuWhoseLeftSoftKeyOpensPlay() throws Exception {
    phone = new Phone();
    assertEquals("v1.0.0", phone.get("versionText"));
    assertArrayEquals(new String[] {"Play", "Controls", "High scores", "About", "Options", "Quit"},
        (String[]) phone.get("menus.6.items"));
    phone.paint();
    // With no JumpCheat line in the JAD, '*' must leave the game unstarted; the last test shows
    // what the same key does when that line is there.
    phone.keys('*');
    assertFalse("no cheat without its JAD line", phone.is("inGame"));
    phone.keys(SOFT_LEFT);
    // The left soft key opens the Play menu, state 7.
    assertEquals(7, phone.num("state"));
    phone.paint();
    // The flag is set only when the title is drawn, so a frame painted over the Play menu must
    // leave it false.
    assertFalse(phone.is("splashCanvas.painted"));
    phone.keys(SOFT_RIGHT);
    // The poll paints on every pass, because the flag can only change when a frame is drawn.
    phone.waitFor("the title drawn under the main menu again", () -> {
      phone.paint();
      return phone.is("splashCanvas.painted");
    });
    // the Exit and Back commands press the left and right soft keys on the game canvas
    phone.command("getExitCommand");
    phone.waitFor("the Play menu", () -> phone.num("state") == 7);
    phone.command("getBackCommand");
    phone.waitFor("the main menu", () -> phone.num("state") == 6);
  }

  @Test
  public void thePlayMenuStartsRookieVeteranOrAReachedDay() throws Exception {
    phone = new Phone();
    // playRookie must leave difficulty mode 0 on day 1.
    phone.playRookie();
    assertEquals(0, phone.num("difficultyMode"));
    assertEquals(1, phone.num("day"));
    quitToMenu();
    // 6 pressed on New Game keeps the day shown, and its lock
    phone.keys(SOFT_LEFT, 54, DOWN, SOFT_LEFT);
    phone.waitForDay();
    assertEquals(1, phone.num("day"));
    quitToMenu();
    // Play, New Game, two steps down to Veteran, select; this gives difficulty mode 1.
    phone.keys(SOFT_LEFT, SOFT_LEFT, DOWN, DOWN, SOFT_LEFT);
    phone.waitForDay();
    assertEquals(1, phone.num("difficultyMode"));
    quitToMenu();
    // the days offered stop at the best day in the high scores
    phone.set("highScoreDays.0", 15);
    // DOWN reaches the day item, and three presses of 6 must stop at Day 15, not past it.
    phone.keys(SOFT_LEFT, DOWN, 54, 54, 54);
    assertEquals("<  Day 15   ", phone.get("menus.7.items.1"));
    phone.keys(SOFT_LEFT);
    phone.waitForDay();
    assertEquals(15, phone.num("day"));
  }

  @Test
  public void arrowsFiredWith5KillAttackersForGoldAndAttackersHurtTheCastle() throws Exception {
    phone = new Phone();
    phone.playRookie();
    phone.waveOn();
    // The crosshair is read before pressing 4, which sets a velocity of -500 and moves the
    // crosshair over later frames; the test therefore waits for crosshairX to change.
    int crosshair = phone.num("crosshairX");
    phone.keys(52);
    assertEquals(-500, phone.num("crosshairVelocity"));
    phone.waitFor("the crosshair to move", () -> phone.num("crosshairX") != crosshair);
    // Fires and paints on every poll until gold rises, which happens only once an arrow kills an
    // attacker.
    phone.waitFor("an attacker killed for gold", () -> {
      phone.keys(FIRE);
      phone.paint();
      return phone.num("gold") > 0;
    });
    // The castle starts at 1000 hp (see maxHp in the store test), so any value below 1000 means an
    // attacker reached it.
    phone.waitFor("the castle hurt", () -> phone.num("hp") < 1000);
    // an archer (kind 3) starts in state 4, which the frame mapping of kinds 3 and 4 draws as frame 2
    assertEquals(2, phone.run(() -> frameDrawn(3)));
  }

  /** Spawns the kind in slot 8 over a strip whose five frames are blue 0 to 4, draws it, and reads back the frame drawn. */
  int frameDrawn(int kind) throws Exception {
    Image[] sprites = (Image[]) phone.get("sprites");
    // This is the width of one frame for this kind, so frame n of the strip starts at n times
    // width.
    int width = ((byte[]) phone.get("frameWidths"))[kind];
    Image strip = Image.createImage(width * 5, sprites[kind].getHeight());
    Graphics frames = strip.getGraphics();
    for (int frame = 0; frame < 5; frame++) {
      // Each frame's blue part equals its index, so the low byte of any pixel inside it names the
      // frame.
      frames.setColor(0, 0, frame);
      frames.fillRect(frame * width, 0, width, strip.getHeight());
    }
    // Swapping the strip into the shared sprites array makes the enemy draw from the test's
    // frames.
    sprites[kind] = strip;
    Object enemy = phone.get("enemies.8");
    // spawn and draw are private, so each is made accessible before it is invoked.
    Method spawn = enemy.getClass().getDeclaredMethod("spawn", int.class);
    spawn.setAccessible(true);
    spawn.invoke(enemy, kind);
    // The image is 176 by 220, the same size that Phone.paint draws on.
    Image screen = Image.createImage(176, 220);
    Method draw = enemy.getClass().getDeclaredMethod("draw", Graphics.class);
    draw.setAccessible(true);
    draw.invoke(enemy, screen.getGraphics());
    int[] pixel = new int[1];
    // One pixel is read a row above the enemy's screen position, a point the test takes to lie
    // inside the drawn frame.
    screen.getRGB(pixel, 0, 1, phone.num("enemies.8.screenPosition.posX"), phone.num("enemies.8.screenPosition.posY") - 1, 1, 1);
    // Masking keeps the blue part; for example, frame 2 gives a pixel whose low byte is 2.
    return pixel[0] & 0xFF;
  }

  @Test
  public void theCastleStoreSellsForGoldOnlyAndDoneSavesTheNextDay() throws Exception {
    phone = new Phone();
    phone.playRookie();
    phone.waveOn();
    phone.toStore();
    phone.paint();
    // The castle loses 100 hp so that Repair has something to mend, and gold goes to 0 so that
    // every purchase must be refused.
    phone.set("hp", 900);
    phone.set("gold", 0);
    // Repair, Upgrade, Armoury and Barracks each refuse without gold
    phone.keys(SOFT_LEFT, SOFT_LEFT, SOFT_RIGHT, DOWN, SOFT_LEFT, SOFT_LEFT, SOFT_RIGHT, DOWN, SOFT_LEFT, SOFT_LEFT, SOFT_RIGHT,
        DOWN, SOFT_LEFT, SOFT_LEFT, SOFT_RIGHT);
    // hp, maxHp and both item types must still be unchanged after all four refusals.
    assertEquals(900, phone.num("hp"));
    assertEquals(1000, phone.num("maxHp"));
    assertEquals(0, phone.num("powerupType") + phone.num("summonType"));
    phone.set("gold", 5000);
    // Three UPs return to Repair; buying it brings hp back from 900 to 1000.
    phone.keys(UP, UP, UP, SOFT_LEFT, SOFT_LEFT, SOFT_RIGHT);
    assertEquals(1000, phone.num("hp"));
    phone.keys(DOWN, SOFT_LEFT, SOFT_LEFT, SOFT_RIGHT);
    // One Upgrade raises maxHp from 1000 to 1050.
    assertEquals(1050, phone.num("maxHp"));
    phone.keys(DOWN, SOFT_LEFT, SOFT_LEFT, DOWN, SOFT_LEFT, DOWN, SOFT_LEFT);
    assertEquals(1, phone.num("powerupType"));
    assertEquals(7, phone.num("summonType"));
    // Repair 500, Upgrade 500, Armoury 800 and Barracks 600 come to 2600, which leaves 5000 - 2600
    // = 2600.
    assertEquals(5000 - 500 - 500 - 800 - 600, phone.num("gold"));
    phone.keys(DOWN, SOFT_LEFT);
    // The poll also waits for saveRequested to clear, because Done saves the new day and saving is
    // asynchronous.
    phone.waitFor("day 2", () -> phone.num("day") == 2 && phone.num("state") == -1 && !phone.is("saveRequested"));
    quitToMenu();
    phone.keys(SOFT_LEFT);
    assertEquals("Saved Game Day 2", phone.get("menus.7.items.2"));
    // Gold is zeroed here, so the 2600 read after loading can only come from the save.
    phone.set("gold", 0);
    phone.keys(DOWN, DOWN, SOFT_LEFT);
    phone.waitForDay();
    assertEquals(2, phone.num("day"));
    assertEquals(2600, phone.num("gold"));
    assertEquals(1050, phone.num("maxHp"));
  }

  @Test
  public void key8UsesTheBoughtPowerUpAndKey2SendsTheBoughtSoldier() throws Exception {
    phone = new Phone();
    phone.playRookie();
    phone.waveOn();
    phone.toStore();
    phone.set("gold", 5000);
    phone.keys(DOWN, DOWN, SOFT_LEFT, DOWN, SOFT_LEFT, DOWN, SOFT_LEFT, DOWN, DOWN, SOFT_LEFT, DOWN, SOFT_LEFT);
    phone.waitFor("day 2", () -> phone.num("day") == 2 && phone.num("state") == -1);
    phone.waveOn();
    // Pressing 8 must use the bought power-up, type 2, and set it active.
    phone.keys(56);
    assertTrue(phone.is("powerupActive"));
    assertEquals(2, phone.num("powerupType"));
    // Fires until one of the five arrow slots is active in mode 2, the exploding arrow.
    phone.waitFor("an exploding arrow", () -> {
      phone.keys(FIRE);
      boolean exploding = false;
      for (int i = 0; i < 5; i++) exploding |= phone.is("arrows." + i + ".active") && phone.num("arrows." + i + ".mode") == 2;
      return exploding;
    });
    // Pressing 2 must send the soldier into enemy slot 9 as kind 8 and clear summonType to 0,
    // since the soldier has been used.
    phone.keys(50);
    assertTrue(phone.is("enemies.9.active"));
    assertEquals(8, phone.num("enemies.9.kind"));
    assertEquals(0, phone.num("summonType"));
  }

  @Test
  public void aSoftKeyPausesContinueResumesAndQuitYesRecordsTheHighScore() throws Exception {
    phone = new Phone();
    phone.playRookie();
    // Pausing sets state 11 and pauses the timer, so the clock stops while paused.
    phone.keys(SOFT_LEFT);
    assertEquals(11, phone.num("state"));
    assertTrue(phone.is("splashCanvas.timer.paused"));
    phone.paint();
    phone.keys(SOFT_LEFT);
    assertEquals(-1, phone.num("state"));
    assertFalse(phone.is("splashCanvas.timer.paused"));
    // Three presses of the right soft key during play must leave the game running.
    phone.keys(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
    assertEquals(-1, phone.num("state"));
    phone.set("gold", 150);
    quitToMenu();
    // Quitting with 150 gold on day 1 records the score in the last of the five slots.
    assertEquals(150, phone.num("highScoreGold.4"));
  }

  @Test
  public void theGameIsOverWhenHpReachesZero() throws Exception {
    phone = new Phone();
    phone.playRookie();
    phone.waveOn();
    // At 1 hp the next hit ends the game; hp must then read 0, not below it.
    phone.set("hp", 1);
    phone.waitFor("the castle to fall", () -> phone.is("dead"));
    assertEquals(0, phone.num("hp"));
    assertFalse(phone.is("waveActive"));
    // No key is pressed here, so the game must return to the menu on its own.
    phone.waitFor("the main menu", () -> phone.num("state") == 6 && !phone.is("inGame"));
  }

  @Test
  public void highScoresAndSoundStayAfterQuitYesEndsTheMidlet() throws Exception {
    phone = new Phone();
    // A day 3, 700 gold score is put straight into the table through the screen's own methods.
    phone.set("day", 3);
    phone.set("gold", 700);
    phone.call("insertHighScore");
    phone.call("loadSaveHighScores", false);
    // Four DOWNs reach Options; its first label must read Sound On before the left soft key turns
    // sound off.
    phone.keys(DOWN, DOWN, DOWN, DOWN, SOFT_LEFT);
    assertEquals("Sound On", phone.get("menuLabels.14.0"));
    phone.keys(SOFT_LEFT);
    assertFalse(phone.is("soundOn"));
    // This backs out, moves down to Quit and confirms it, which ends the MIDlet.
    phone.keys(SOFT_RIGHT, DOWN, SOFT_LEFT, SOFT_LEFT);
    phone.waitFor("the MIDlet to end", () -> !phone.running());
    phone.close();
    // start runs the MIDlet again on the same emulator, whose record stores are held in memory, so
    // the values read next come from what the first run stored.
    phone.start();
    assertEquals(3, phone.num("highScoreDays.0"));
    assertEquals(700, phone.num("highScoreGold.0"));
    assertFalse(phone.is("soundOn"));
    phone.keys(DOWN, DOWN, SOFT_LEFT);
    assertTrue(phone.is("showingHighScores"));
    phone.paint();
    phone.keys(SOFT_RIGHT);
    // The right soft key leaves the high scores for the main menu, state 6.
    assertEquals(6, phone.num("state"));
  }

  @Test
  public void theTutorialShowsItsEightDialogsThenPlaysDay1() throws Exception {
    phone = new Phone();
    phone.keys(DOWN, SOFT_LEFT, SOFT_LEFT);
    assertTrue(phone.is("tutorialMode"));
    // The TreeSet keeps each dialog index once, in sorted order, however many polls see it open.
    TreeSet<Integer> dialogs = new TreeSet<Integer>();
    phone.waitFor("day 1", () -> {
      if (phone.is("dialogOpen")) dialogs.add(phone.num("dialogIndex"));
      // Moving the clock 500 ms on each poll drives the tutorial forward, with no key presses.
      phone.advance(500);
      phone.paint();
      return !phone.is("tutorialMode");
    });
    assertEquals("[33, 34, 35, 36, 37, 38, 39, 40]", dialogs.toString());
    assertEquals(1, phone.num("day"));
    assertEquals(-1, phone.num("state"));
    assertTrue(phone.is("inGame"));
  }

  @Test
  public void aboutRollsTheCreditsBackToTheMenu() throws Exception {
    phone = new Phone();
    phone.keys(DOWN, DOWN, DOWN, SOFT_LEFT);
    TreeSet<Integer> credits = new TreeSet<Integer>();
    phone.waitFor("the main menu", () -> {
      // creditIndex is -1 when no credit is showing, so only the shown credits are collected.
      if (phone.num("creditIndex") >= 0) credits.add(phone.num("creditIndex"));
      phone.paint();
      phone.advance(1000);
      return phone.num("state") == 6;
    });
    assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", credits.toString());
    assertEquals(-1, phone.num("creditIndex"));
  }

  @Test
  public void jadLinesTurnOnTheCheatKeysTheExtraMenuItemAndTheTitleScreen() throws Exception {
    phone = new Phone("JumpCheat: GotIt", "JumpMenuHook: Enable", "JumpMenuItemText: More games", "TitleScreenName: title.png");
    // The TitleScreenName line makes the third splash image load from /gfx/.
    assertEquals("/gfx/title.png", phone.get("splashCanvas.imagePaths.2"));
    assertEquals("More games", phone.get("menus.6.items.6"));
    phone.playRookie();
    phone.keys('*');
    // The cheat key * jumps to day 2 with 100000 gold, and # steps back to day 1.
    assertEquals(2, phone.num("day"));
    assertEquals(100000, phone.num("gold"));
    phone.keys('#');
    assertEquals(1, phone.num("day"));
    quitToMenu();
    // Six DOWNs reach the added seventh item, and choosing it ends the MIDlet.
    phone.keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SOFT_LEFT);
    phone.waitFor("the MIDlet to end", () -> !phone.running());
  }
}
