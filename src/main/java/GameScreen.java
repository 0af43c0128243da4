/*
 * Runs one play session of a castle-defence game: the tuning tables, the menu state machine, the
 * day and wave cycle, per-frame update and drawing, wrapped dialog boxes, the scripted tutorial,
 * and saving of the game and high scores in record stores. The host canvas calls updateFrame and
 * then render each frame. Key handlers send input to menus[state] when state is 0 or more, and to
 * gameplay when state is -1. A menu choice sets startRequest, and the next updateFrame builds the
 * day through startDay. endDay opens the store (state 0), and its Done item advances the day and
 * sets saveRequested, which the next updateFrame handles by saving and either restarting gameplay
 * or ending the run. Setting host.frameCount to 0 makes the next updateFrame release all level
 * images and entities.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameScreen
{
  /**
   * Sound and vibration switches shared by every instance; they are stored inverted in
   * optionBytes, where 0 means on.
   */
  static boolean soundOn = true;
  static boolean vibrationOn = true;
  /**
   * Built again on each playMelody call; it is stopped when sound is switched off in the options
   * menu.
   */
  static SoundPlayer melodyPlayer;
  SplashCanvas host;
  /**
   * Delay after each tutorial step, in units of 100 ms of levelTime: tutorialTime adds these up
   * and a step runs once levelTime exceeds 100 * tutorialTime. Step 0 runs at once, and step 1
   * runs after 40 * 100 = 4000 ms.
   */
  final byte[] stepTimes = { 40, 40, 5, 20, 10, 60, 50, 40, 10, 10, 40, 20, 10, 40, 40, 10, 
    40, 90, 40, 10, 10, 20, 60, 30, 10, 10 };
  /**
   * This and the tables below are defaults that loadBalance overwrites from the balance resource.
   * Any entries that were not yet read when a read fails keep these values.
   */
  static short[] attackIntervals = { 10, 15, 25, 30, 35, 120, 0, 0, 0 };
  static short[][] damageTable = { { 5, 10, 12, 0, 20, 20 }, { 10, 15, 20, 0, 40, 15 } };
  static byte[][] lifeTable = { { 1, 3, 2, 1, 2, 25, 1, 1, 1, 3 }, { 1, 4, 4, 2, 3, 50, 1, 1, 1, 3 } };
  static byte[] unitSpeeds = { 10, 7, 15, 10, 10, 10, 10, 10, 15 };
  static short[] unitRewards = { 1, 2, 2, 2, 2, 5 };
  static byte[] stopPercents = { 0, 0, 0, 90, 80, 75 };
  static short[] fireIntervals = { 0, 0, 0, 2, 4, 3 };
  final static byte[] shotOffsetX = { 0, 0, 0, 11, 5, 11 };
  final static byte[] shotOffsetY = { 0, 0, 0, -18, -12, -30 };
  final static byte[] unitWeights = { 1, 2, 3, 3, 3, 3 };
  static String text = "";
  /**
   * Frame widths of the sprite strips; the smoke effect uses frameWidths[6] to pick one frame out
   * of sprites[6].
   */
  final static byte[] frameWidths = { 24, 39, 32, 19, 23, 31, 42, 21, 35, 21 };
  /**
   * maxHp thresholds: each one that maxHp exceeds raises the repair price by
   * healAmounts[difficultyMode] (see updateCosts).
   */
  static short[] hpTiers = { 1300, 1500, 1700, 2000 };
  static short[] healAmounts = { 150, 500 };
  /**
   * Base of the upgrade price: baseCost * (1 + (upgradeLevel + 1) * (difficultyMode + 1)), so the
   * first rookie upgrade costs 500 and the second 750.
   */
  static short baseCost = 250;
  /**
   * Caps per unit type, checked against unitCounts; once a type is at its cap, spawnEnemy picks a
   * random type from 0 to 2 instead.
   */
  final byte[] maxUnits = { 9, 9, 9, 1, 1, 1, 1, 1, 1 };
  /**
   * Ten rows of ten slots each. spawnEnemy picks a slot with randomInt(10), so the number of times
   * a type repeats in a row is its chance in tenths. Row 4 of the defaults gives type 0 a 40%
   * chance and type 4 a 10% chance.
   */
  byte[][] spawnTable = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1 }, { 0, 0, 0, 0, 0, 0, 1, 1, 2, 2 }, { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3 }, { 0, 0, 0, 0, 1, 1, 2, 2, 3, 4 }, { 0, 1, 2, 2, 2, 2, 2, 2, 2, 2 }, { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 }, { 0, 1, 2, 3, 3, 3, 3, 3, 3, 3 }, { 0, 1, 1, 1, 1, 1, 1, 1, 1, 2 }, { 0, 0, 1, 2, 4, 4, 4, 4, 4, 4 } };
  /**
   * Row of spawnTable for each ordinary day, indexed by day - 1 and capped at 99.
   */
  byte[] spawnOrder = { 0, 0, 1, 1, 5, 2, 3, 3, 3, 0, 3, 4, 4, 4, 5, 4, 4, 4, 4, 1, 4, 4, 4, 4, 5, 4, 4, 4, 4, 2, 4, 4, 4, 4, 5, 4, 4, 4, 4, 3, 4, 4, 4, 4, 4, 5, 4, 4, 4, 4, 4, 4, 4, 4, 5, 4, 4, 4, 4, 4, 4, 4, 6, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 4, 4, 4, 4, 4, 4, 8, 4, 4, 5, 4, 6, 4, 4, 4 };
  /**
   * Ascending days that open with dialog pages; the 9999 sentinel stops the scans that advance
   * dialogIndex while dayList[dialogIndex] < day. The tutorial's dialog files start at index 33,
   * the position of the sentinel. loadBalance keeps the last two entries.
   */
  short[] dayList = { 
    1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 15, 20, 25, 30, 
    35, 37, 40, 46, 50, 60, 66, 69, 70, 77, 85, 92, 95, 97, 100, 101, 
    102, 9999 };
  /**
   * Spawn gap per block of ten days, in tenths of a second; resetGameplay blends neighbouring
   * entries and multiplies by 100 to get milliseconds.
   */
  byte[] dayTimes = { 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 50 };
  /**
   * Set by the store's Done item so that the save branch in updateFrame starts the next day
   * instead of ending the run.
   */
  static boolean reloadDay = false;
  static boolean showEnd = false;
  /**
   * One price row for each store menu, indexed by state 0 to 4. Row 0 is all zeros, so the main
   * store list shows no price. Rows 1 and 2 are recomputed by updateCosts, and costs[4][3] tracks
   * archerCosts.
   */
  static short[][] costs = { 
    { 0, 0, 0, 0, 0, 0 }, 
    { 500, 1000, 2000 }, 
    { 500, 1000 }, { 800, 1200, 1200, 3000 }, { 400, 600, 2000, 600 } };
  /**
   * Item lists, indexed by the same number as state and menus. Row 14 is rebuilt as the
   * Sound/Vibration On/Off labels whenever options are opened or toggled.
   */
  static String[][] menuLabels = { { "Repair", "Upgrade", "Armoury", "Barracks", "Done" }, { "Repair 100hp", "Repair 500hp", "Repair 1000hp" }, { "Extra 50hp", "Extra 100hp" }, { "True shot", "Exploding arrows", "Raining arrows", "God Heal" }, { "Sapper", "Footman", "Knight", "Archer (adds arrow)" }, { "No", "Yes" }, { "Play", "Controls", "High scores", "About", "Options", "Quit" }, { "New Game", "  Day 1 >", "" }, { "5 to fire arrows", "4/6 moves Left/Right", "(Soft Keys) to Pause", "2 deploys special unit", "8 uses special ability" }, new String[0], { "", "", "", "", "" }, new String[0], new String[0], { "Tutorial", "Rookie", "Veteran" }, { "", "" } };
  static final String[] soundLabels = { "Sound ", "Vibration " };
  static String versionText = "unknown version";
  /**
   * Pairs of buttonLabels indices for the left and right soft keys of each menu, passed to
   * MenuList.setup.
   */
  final byte[][] menuSoftkeys = { { 3, 8 }, { 2, 1 }, { 2, 1 }, { 2, 1 }, { 2, 1 }, { 3, 0 }, { 3, 0 }, { 3, 1 }, { 9, 1 }, { 1, 0 }, { 1, 0 }, { 4, 5 }, { 6, 7 }, { 3, 1 }, { 10, 1 }, { 3, 0 } };
  String[] menuTitles = { "Castle Store", "Repairs", "Upgrades", "Power Ups", "Allied Units", "Quit - Are you sure ?", "", "Play", "Controls", "Credits", "High Scores", "Paused", "Are You Sure ?", "New Game", "Options", "" };
  String[] buttonLabels = { "", "Back", "Buy", "Select", "Continue", "Quit", "Yes", "No", "Quit", "Tutorial", "Toggle" };
  String dayPrefix = "Day ";
  String dayPrefixUpper = "DAY ";
  String pausedText = "PAUSED";
  String savingText = "Saving";
  String savedDayText = "Saved Game Day ";
  String costText = " Cost: ";
  String rankText = "Rank";
  String scoreText = "Score";
  String highScoresTitle = "High Scores";
  String backText = "Back";
  String loadingText = "LOADING";
  String maxHpText = "MAX HP : ";
  String tutorialTitle = "Tutorial";
  String[] tutorialLines = { "Aim for the eye sockets,", "TRUE SHOT!", "Unleash the fire,", "EXPLODING ARROWS!", "Death from above,", "RAINING ARROWS!", "Extend protection over us,", "GOD HEAL!" };
  String gameOverText = "Game Over";
  String[] modeNames = { "(Rookie Mode)", "(Veteran Mode)" };
  String[][] creditsLines = { { "Director", "Alex Morgan" }, { "Programming", "Sam Porter", "Chris Lane" }, { "Executive Producer", "Dana Brooks" }, { "Design", "Alex Morgan", "Dana Brooks" }, { "Artwork", "Pixel Art Studio", "Robin Hale" }, { "Quality Assurance", "Jamie Reed", "Taylor Quinn" }, { "An Original Concept by", "Alex Morgan" }, { "Siege TM is a product of", "Example Games Inc", "Copyright 2004", "All rights reserved" } };
  Point gravity = new Point();
  Font smallFont;
  Font largeFont;
  int now;
  WireModel[] arrows;
  Image[] sprites;
  Image specialsImage;
  Image bgImage;
  Enemy[] enemies;
  Entity projectile;
  int crosshairX;
  int crosshairY;
  int crosshairVelocity;
  boolean showCrosshair;
  boolean tutorialMode;
  int gold;
  int hp;
  int maxHp;
  int upgradeLevel;
  int day;
  int levelTime;
  boolean hudDirty;
  int nextSkyChange;
  int waveStart;
  int nextEnemyTime;
  int spawnInterval;
  int summonType;
  int archerCount;
  boolean dayEnded;
  int storeCursor;
  int dayTitleEnd;
  boolean exitBlocked;
  boolean waveActive;
  boolean inGame;
  int deathTime;
  int startRequest;
  boolean dead;
  int summons;
  int specialUses;
  int allySlot;
  int powerupEnd;
  boolean powerupActive;
  int powerupType;
  int powerupSpawn;
  int shakeOffset;
  /**
   * Start days that can be chosen in the Play menu. A day unlocks once highScoreDays[0] reaches
   * it. The 9999 sentinel keeps the dayLevels[offset + 1] lookup in updateDayOption inside the
   * array.
   */
  final short[] dayLevels = { 1, 5, 15, 25, 35, 45, 55, 65, 75, 85, 95, 9999 };
  /**
   * Target state for cancel or back, indexed by the current state: store submenus 1 to 4 return to
   * the store (0), and the front-end screens return to the main menu (6).
   */
  final byte[] nextStates = { 0, 0, 0, 0, 0, 5, 6, 6, 6, 6, 6, 10, 6, 6, -1, 0 };
  boolean bossDay;
  int skyOffset;
  short nextCost;
  boolean smokeActive;
  Point smokePos = new Point();
  int smokeStart;
  int smokeFrame;
  int unitsSpawned;
  boolean saveRequested;
  boolean showingHighScores;
  boolean inputLocked;
  /**
   * Option flags saved through the host timer: [0] holds vibration and [1] holds sound, with 0
   * meaning on.
   */
  byte[] optionBytes = { 0, 0 };
  /**
   * Top five results, kept sorted by days reached (highest first) and then by gold;
   * insertHighScore keeps that order and drawHighScores shows the arrays in order.
   */
  int[] highScoreGold = { 600, 400, 300, 200, 100 };
  int[] highScoreDays = { 1, 1, 1, 1, 1 };
  int difficultyMode;
  byte[] unitCounts = new byte[10];
  /**
   * Length of a day in milliseconds of levelTime; it also scales the sun's arc and the quarter-day
   * offset that setWave applies.
   */
  int dayLength = 80000;
  /**
   * Size of the arrow pool; launchArrow reuses the first inactive entry.
   */
  final int arrowCount = 5;
  int allyCount;
  int attackerCount;
  int menuCount;
  /**
   * -1 means gameplay with no menu; 0 to 14 index menus, menuLabels and menuSoftkeys; 0 to 4 are
   * the castle store and its submenus.
   */
  int state;
  int rowHeight;
  MenuList[] menus;
  /**
   * Price of the next archer, indexed by archerCount - 1; the last entry is 0 because the count
   * stops at 3.
   */
  final short[] archerCosts = { 1200, 2000, 0 };
  Point[] cloudPos;
  Point sunPos;
  short skyR;
  short skyG;
  short skyB;
  int skyIndex;
  int skyTimer;
  /**
   * Two four-colour sky cycles; skyOffset 4 selects the second cycle on boss days.
   */
  final short[][] skyColors = { { 238, 170, 91 }, { 0, 151, 255 }, { 26, 62, 143 }, { 183, 19, 19 }, { 238, 170, 91 }, { 255, 151, 0 }, { 143, 62, 26 }, { 183, 19, 19 } };
  int dialogIndex;
  boolean dialogOpen;
  int nextDialogAt;
  int nextWaveAt;
  /**
   * One entry per wrapped dialog line, filled by showDialog and drawn by drawDialog up to
   * dialogLines.
   */
  String[] dialogText = { "", "", "", "", "", "", "", "" };
  int dialogX;
  int dialogY;
  int dialogW;
  int dialogH;
  int dialogPad;
  int dialogLines;
  final static String SAVE_NAME = "SaveGame";
  final static String HS_NAME = "SiegeHS";
  final static int MAX_HIGHSCORE = 5;
  final static short HP_MAX = 2000;
  final static short HP_INIT = 1000;
  /**
   * Milliseconds that each credits page stays on screen.
   */
  final static int CREDIT_TIME = 3000;
  String saveName = SAVE_NAME;
  int creditIndex;
  int creditTime;
  int tutorialStep;
  int tutorialIndex;
  int tutorialTime;
  boolean menuReturn = false;
  /**
   * Order matters: high scores are loaded before the day picker can test highScoreDays, fonts and
   * options are read before menu layout, and the balance tables are loaded before loadSaveGame can
   * restore a saved run over the fresh fields.
   */
  public GameScreen(SplashCanvas host)
  {
    this.host = host;
    this.host.screen = this;
    creditIndex = -1;
    startRequest = 0;
    loadSaveHighScores(true);
    gravity.posX = 0;
    gravity.posY = 2;
    smallFont = this.host.midlet.controller.getSmallFont();
    largeFont = this.host.midlet.controller.getLargeFont();
    this.host.timer.loadSaveOptions(optionBytes, false);
    soundOn = (optionBytes[1] == 0);
    vibrationOn = (optionBytes[0] == 0);
    String p = System.getProperty("microedition.platform");
    int fontHeight = smallFont.getHeight();
    // these handsets report a taller font than they draw
    if (p != null && (p.startsWith("Nokia3100") || p.startsWith("Nokia3200") || p.startsWith("Nokia68") || p.startsWith("Nokia6200")))
    {
      fontHeight -= 3;
    }
    // Row spacing is a third taller than the font; a 12-pixel font gives 16-pixel rows.
    rowHeight = fontHeight * 4 / 3;
    byte[] menuTopDivisors = { 8, 8, 8, 8, 8, 8, 4, 3, 4, 8, 4, 2, 2, 4, 4, 4 };
    boolean[] menuHighlight = { true, true, true, true, true, true, true, true, false, false, false, false, false, true, true, false };
    boolean[] menuOverlay = { true, true, true, true, true, true, true, false, false, false, false, true, true, false, false, true };
    menuCount = menuLabels.length;
    menus = new MenuList[menuCount];
    for (int i = 0; i != menuCount; i++)
    {
      // Each menu's top edge is the screen height divided by its divisor; a 160-pixel screen with
      // divisor 8 puts the menu at 20.
      int top = this.host.timer.screen.posY / menuTopDivisors[i];
      menus[i] = new MenuList(menuLabels[i], menuTitles[i], menuHighlight[i], this);
      // The last argument is the inverse of menuOverlay, so menus drawn as overlays on the game
      // are set up with that flag false.
      menus[i].setup(top, menuSoftkeys[i][0], menuSoftkeys[i][1], !menuOverlay[i]);
    }
    this.host.timer.dirty = true;
    loadBalance("/props.bal");
    loadSaveGame(false);
  }
  /**
   * State 6 is the main menu. Clearing frameCount makes the next updateFrame release the level's
   * images and entities.
   */
  void returnToMenu()
  {
    setState(6);
    inGame = false;
    host.frameCount = 0;
    host.timer.resume();
  }
  /**
   * The high score is inserted while day and gold still hold the run's values. The store is
   * written only when the score made the table.
   */
  void finishRun()
  {
    returnToMenu();
    if (insertHighScore() >= 0)
    {
      loadSaveHighScores(false);
    }
    unloadLevel();
    dayEnded = false;
    dead = false;
  }
  /**
   * Resources and entities must exist before resetGameplay, which positions clouds and the
   * crosshair. dialogIndex must point at the first dayList entry not below the day, because
   * checkWave tests it.
   */
  void startDay(int d)
  {
    loadResources();
    createEntities();
    resetDay(d);
    dialogIndex = 0;
    while (dayList[dialogIndex] < day)
    {
      dialogIndex++;
    }
    resetGameplay();
    inGame = true;
    // Later start days begin with extra archers: two after day 1 and three from day 15.
    if (d > 1)
    {
      archerCount = 2;
    }
    if (d >= 15)
    {
      archerCount = 3;
    }
  }
  /**
   * Puts the run back to fresh values without touching entities or timers; resetGameplay then
   * schedules the day itself.
   */
  void resetDay(int d)
  {
    inputLocked = false;
    gold = 0;
    maxHp = HP_INIT;
    hp = HP_INIT;
    day = d;
    exitBlocked = true;
    dead = false;
    powerupActive = false;
    powerupType = 0;
    summonType = 0;
    archerCount = 1;
    upgradeLevel = 0;
    dialogOpen = false;
    waveActive = false;
  }
  void resetGameplay()
  {
    showEnd = false;
    // Past day 100 there is no further play, so the session drops back to the main menu.
    if (day > 100)
    {
      returnToMenu();
      return;
    }
    host.timer.dirty = false;
    hudDirty = true;
    for (int i = 0; i != unitCounts.length; i++)
    {
      unitCounts[i] = 0;
    }
    setWave(0);
    initSky();
    // Pushes the next spawn far into the future; checkWave or updateDialogs set the real time once
    // the wave starts.
    nextEnemyTime = now + 100000;
    {
      // Blends the spawn gap between two dayTimes entries. With the default table, day 95 uses
      // entries 9 and 10: 30 + (4 * 20) / 10 = 38, so 3800 ms. Every tenth day takes the last
      // entry, 50, so 5000 ms.
      int idx = day / 10;
      byte b1 = dayTimes[idx];
      if (idx + 1 == dayTimes.length)
      {
        spawnInterval = b1;
      }
      else
      {
        byte b2 = dayTimes[idx + 1];
        spawnInterval = b1 + ((day % 10 - 1) * (b2 - b1)) / 10;
      }
      if ((day % 10) == 0)
      {
        spawnInterval = dayTimes[dayTimes.length - 1];
      }
      spawnInterval *= 100;
    }
    // now is moved ahead by two seconds only while checkWave runs, so the wave or dialog is
    // scheduled from that point. The day title then lasts until four seconds after the real now.
    now += 2000;
    checkWave();
    dayTitleEnd = now + 2000;
    now -= 2000;
    dayEnded = false;
    attackerCount = 0;
    allyCount = 0;
    unitsSpawned = 0;
    summons = 0;
    setState(-1);
    smokeActive = false;
    // Every tenth day is a boss day: spawnEnemy releases the boss once, and the sky uses the
    // second colour cycle.
    bossDay = ((day % 10) == 0);
    if (bossDay)
    {
      skyOffset = 4;
    }
    else
    {
      skyOffset = 0;
    }
    shakeOffset = 0;
    host.timer.dirty = true;
    reloadDay = false;
  }
  /**
   * Does nothing once the castle has fallen. Otherwise it opens the store with its first item
   * selected, resets the one-purchase limit, and clears every shot and every enemy except slot 0,
   * the castle's own unit.
   */
  void endDay()
  {
    if (hp > 0)
    {
      dayEnded = true;
      storeCursor = 0;
      setState(0);
      menus[0].selectedIndex = 0;
      specialUses = 0;
      showCrosshair = false;
      hudDirty = true;
      waveActive = false;
      nextCost = 0;
      costs[4][3] = archerCosts[archerCount - 1];
      for (int i = 0; i != arrowCount; i++)
      {
        arrows[i].active = false;
      }
      for (int i = 1; i != 10; i++)
      {
        enemies[i].active = false;
      }
      projectile.active = false;
      // From day 100 on, the store is skipped and the credits roll from the first page.
      if (day >= 100)
      {
        inGame = false;
        host.frameCount = 0;
        creditIndex = 0;
        creditTime = host.timer.clock + CREDIT_TIME;
        setState(9);
      }
    }
  }
  void addGold(int amount)
  {
    gold += amount;
    hudDirty = true;
  }
  /**
   * Vibration scales with damage and is capped: 200 damage gives strength 100 for 50 ms, and 40
   * damage gives 20 for 10 ms. The first hit that takes hp to 0 or below clamps hp to 0, stops the
   * wave, and schedules finishRun two seconds later.
   */
  void takeDamage(int amount)
  {
    hudDirty = true;
    if (hp > 0)
    {
      hp -= amount;
      int intensity = amount / 2;
      if (intensity > 100)
      {
        intensity = 100;
      }
      int durationMs = amount / 4;
      if (durationMs > 50)
      {
        durationMs = 50;
      }
      host.midlet.controller.vibrate(intensity, durationMs, now);
      if ((hp <= 0) && (!dead))
      {
        hp = 0;
        dead = true;
        deathTime = host.timer.clock + 2000;
        waveActive = false;
      }
    }
  }
  /**
   * Clamps at maxHp and marks the HUD for redraw.
   */
  void heal(int amount)
  {
    hp += amount;
    if (hp > maxHp)
    {
      hp = maxHp;
    }
    hudDirty = true;
  }
  /**
   * During a wave, sets the crosshair to double speed moving left. In the Play menu (state 7),
   * steps the start-day picker back.
   */
  void scrollLeft()
  {
    if (state == -1)
    {
      if (waveActive)
      {
        crosshairVelocity = -(host.midlet.controller.crosshairSpeed * 2);
      }
    }
    else if ((menus[state].scrollOffset > 0) && (state == 7))
    {
      menus[state].scrollOffset--;
      updateDayOption();
    }
  }
  void scrollRight()
  {
    if (state == -1)
    {
      if (waveActive)
      {
        crosshairVelocity = host.midlet.controller.crosshairSpeed * 2;
      }
    }
    else
    {
      // Stops at the second-to-last dayLevels entry so the sentinel is never selected.
      if (menus[state].scrollOffset < dayLevels.length - 2)
      {
        menus[state].scrollOffset++;
      }
      if (state == 7)
      {
        // days beyond the best reached one stay locked
        if (dayLevels[menus[state].scrollOffset] > highScoreDays[0])
        {
          menus[state].scrollOffset--;
        }
        updateDayOption();
      }
    }
  }
  /**
   * Builds the picker label, for example "<  Day 15  >", showing an arrow only where a move is
   * possible. It also probes for a saved game; a successful read loads the saved fields into this
   * object and adds a third item showing the saved day.
   */
  void updateDayOption()
  {
    int offset = menus[7].scrollOffset;
    String scrollLeft;
    if (offset > 0)
    {
      scrollLeft = "<  ";
    }
    else
    {
      scrollLeft = "   ";
    }
    String scrollRight;
    if (dayLevels[offset + 1] > highScoreDays[0])
    {
      scrollRight = "   ";
    }
    else
    {
      scrollRight = "  >";
    }
    String dayString = dayPrefix + dayLevels[offset];
    menus[7].items[1] = scrollLeft + dayString + scrollRight;
    if (!loadSaveGame(false))
    {
      menus[7].itemCount = 2;
    }
    else
    {
      menus[7].itemCount = 3;
      menus[7].items[2] = savedDayText + day;
    }
  }
  void moveUp()
  {
    // The options menu ignores up and down outside the tutorial.
    if ((!tutorialMode) && (state == 14))
    {
      return;
    }
    if (state >= 0)
    {
      menus[state].selectPrev();
      updateCosts();
    }
  }
  /**
   * During a wave, fires the castle unit. While a dialog is open, sets the page's end time to now
   * so the next page shows on the following update.
   */
  void pressFire()
  {
    if (!tutorialMode)
    {
      if (waveActive)
      {
        enemies[0].fire();
      }
      else if (dialogOpen)
      {
        nextDialogAt = host.timer.clock;
      }
    }
  }
  void moveDown()
  {
    if ((!tutorialMode) && (state == 14))
    {
      return;
    }
    // In gameplay, the down key also fires.
    if (!tutorialMode)
    {
      if (state >= 0)
      {
        menus[state].selectNext();
        updateCosts();
      }
      else
      {
        pressFire();
      }
    }
  }
  /**
   * In a menu, right means back. In gameplay, it pauses unless inputLocked is set while a day is
   * loading.
   */
  void pressSoftRight()
  {
    if (!tutorialMode)
    {
      if (state >= 0)
      {
        cancelMenu();
      }
      else if (!inputLocked)
      {
        pauseGame(false);
      }
    }
  }
  void pressSoftLeft()
  {
    if (!tutorialMode)
    {
      if (state >= 0)
      {
        activateMenuItem();
      }
      else if (!inputLocked)
      {
        pauseGame(true);
      }
    }
  }
  /**
   * Pausing is skipped if the timer is already paused, so repeated presses do not stack.
   */
  void pauseGame(boolean selectSound)
  {
    if (!host.timer.paused)
    {
      host.timer.pause();
      setState(11);
    }
  }
  /**
   * Slot 9 holds the allied unit. The purchased type (6 to 8) is used up on deploy, and nothing
   * happens while an ally is still active.
   */
  void summonUnit()
  {
    if ((!tutorialMode) && (waveActive) && (summonType > 0))
    {
      int unit = 10 - 1;
      if (!enemies[unit].active)
      {
        enemies[unit].spawn(summonType);
        allySlot = unit;
        summons++;
        summonType = 0;
      }
    }
  }
  /**
   * The bought powerup lasts until powerupEnd, after which updateFrame clears it. True shot lasts
   * 12 s, exploding arrows 4.6 s, raining arrows 10 s with arrows from 100 ms on, and God Heal
   * restores 500 hp and shows its shout for 2 s.
   */
  void activatePowerup()
  {
    if ((waveActive) && (!powerupActive))
    {
      switch (powerupType)
      {
        case 1:
          powerupEnd = now + 7000 + 5000;
          powerupActive = true;
          break;
        case 2:
          powerupEnd = now + 4600;
          powerupActive = true;
          break;
        case 3:
          powerupEnd = now + 10000;
          powerupSpawn = now + 100;
          powerupActive = true;
          break;
        case 4:
          heal(500);
          powerupEnd = now + 2000;
          powerupActive = true;
          break;
        default:
          break;
      }
    }
  }
  /**
   * Sets the price shown under the menu and recomputes the upgrade and repair prices. For rookie
   * with maxHp 1600, two hpTiers are exceeded (1300 and 1500), so the repairs cost 500 + 150 * 2 =
   * 800, then 1600 and 3200.
   */
  void updateCosts()
  {
    if ((state < 5) && (state >= 0))
    {
      nextCost = costs[state][menus[state].selectedIndex];
    }
    else
    {
      nextCost = 0;
    }
    costs[2][0] = (short) (baseCost + baseCost * (upgradeLevel + 1) * (difficultyMode + 1));
    costs[2][1] = (short) (costs[2][0] * 2);
    int tier = 0;
    for (int i = 0; i != 4; i++)
    {
      if (maxHp > hpTiers[i])
      {
        tier++;
      }
    }
    costs[1][0] = (short) (500 + healAmounts[difficultyMode] * tier);
    costs[1][1] = (short) (costs[1][0] * 2);
    costs[1][2] = (short) (costs[1][1] * 2);
  }
  void activateMenuItem()
  {
    int selected = menus[state].selectedIndex;
    int previousState = state;
    switch (state)
    {
      // Store items 0 to 3 open submenus 1 to 4. Done starts the next day through the
      // save-and-reload path in updateFrame.
      case 0:
        switch (selected)
        {
          case 0:
          case 1:
          case 2:
          case 3:
            setState(selected + 1);
            break;
          case 4:
            day++;
            reloadDay = true;
            saveRequested = true;
            setState(-1);
            break;
          default:
            break;
        }
        break;
      case 1:
        {
          short[] repairAmounts = { 100, 500, 1000 };
          // Repairs need enough gold and a damaged castle; otherwise a short vibration signals
          // that the purchase was refused.
          if ((gold >= costs[state][selected]) && (hp < maxHp))
          {
            hp += repairAmounts[selected];
            if (hp > maxHp)
            {
              hp = maxHp;
            }
            gold -= costs[state][selected];
            break;
          }
          host.midlet.controller.vibrate(50, 50, now);
          break;
        }
      case 2:
        {
          short[] hpBonus = { 50, 100 };
          // Only the two upgrade items are handled. A full castle also gains the bonus hp so it
          // stays full. Raising upgradeLevel makes the next upgrade dearer.
          if (selected < 2)
          {
            if ((gold >= costs[state][selected]) && (maxHp < HP_MAX))
            {
              if (hp == maxHp)
              {
                hp += hpBonus[selected];
              }
              maxHp += hpBonus[selected];
              if (maxHp > HP_MAX)
              {
                maxHp = HP_MAX;
              }
              gold -= costs[state][selected];
              upgradeLevel++;
              updateCosts();
              break;
            }
            host.midlet.controller.vibrate(50, 50, now);
          }
          break;
        }
      case 3:
        // Only one powerup can be held. Items 0 to 3 map to powerupType 1 to 4, which is the
        // numbering activatePowerup switches on.
        if ((gold >= costs[state][selected]) && (powerupType == 0))
        {
          powerupType = selected + 1;
          gold -= costs[state][selected];
          setState(nextStates[state]);
          break;
        }
        host.midlet.controller.vibrate(50, 50, now);
        break;
      case 4:
        {
          boolean bought = false;
          // Only one unit purchase is allowed per store visit (specialUses), and the price is the
          // nextCost that updateCosts computed for the selection. Items 0 to 2 buy a soldier type
          // 6 to 8 if none is held; item 3 adds an archer, up to three.
          if ((gold >= nextCost) && (specialUses == 0))
          {
            if (selected < 3)
            {
              if (summonType == 0)
              {
                summonType = selected + 6;
                bought = true;
              }
            }
            else if (archerCount < 3)
            {
              archerCount++;
              costs[4][3] = archerCosts[archerCount - 1];
              bought = true;
            }
          }
          if (bought)
          {
            specialUses++;
            gold -= nextCost;
            setState(nextStates[state]);
            break;
          }
          host.midlet.controller.vibrate(50, 50, now);
          break;
        }
      case 5:
        // Quit confirmation: No resumes play, Yes shuts the host down.
        if (selected == 0)
        {
          host.timer.resume();
          setState(-1);
          break;
        }
        exitBlocked = false;
        host.stop();
        break;
      case 6:
        switch (selected)
        {
          case 0:
            setState(7);
            menus[7].selectedIndex = 0;
            updateDayOption();
            break;
          case 1:
            setState(8);
            break;
          case 2:
            showingHighScores = true;
            setState(10);
            break;
          case 3:
            creditIndex = 0;
            creditTime = now + CREDIT_TIME;
            setState(9);
            break;
          case 4:
            setState(14);
            menuLabels[14][0] = soundLabels[0] + (soundOn ? "On" : "Off");
            menuLabels[14][1] = soundLabels[1] + (vibrationOn ? "On" : "Off");
            break;
          case 5:
            setState(12);
            if (!inGame)
            {
              host.frameCount = 0;
            }
            break;
          case 6:
            Midlet.shutdown(host.midlet);
            break;
          default:
            break;
        }
        break;
      case 7:
        // Play menu: item 0 goes to the difficulty choice, item 1 starts at the picked day in
        // veteran mode, and item 2 continues the save. For item 2, startRequest is 1 and
        // updateFrame reloads the saved record because menus[7] still has index 2 selected.
        startRequest = 0;
        switch (selected)
        {
          case 0:
            setState(13);
            break;
          case 1:
            difficultyMode = 1;
            startRequest = dayLevels[menus[state].scrollOffset];
            break;
          case 2:
            startRequest = 1;
            break;
          default:
            break;
        }
        if (startRequest > 0)
        {
          setState(-1);
          host.frameCount = 0;
          host.gameStarting = true;
          inputLocked = true;
        }
        break;
      case 8:
        // Continuing from the controls screen starts the tutorial in rookie mode.
        waveStart = now;
        tutorialMode = true;
        tutorialStep = 0;
        tutorialTime = 0;
        difficultyMode = 0;
        startRequest = 1;
        host.frameCount = 0;
        host.gameStarting = true;
        inputLocked = true;
        setState(-1);
        break;
      case 11:
        setState(-1);
        host.timer.resume();
        break;
      case 12:
        // Quit-to-menu confirmation. With no game running it exits the app. After a finished day
        // it advances and saves; because reloadDay stays false, the save branch then ends the run
        // and render returns to the main menu.
        state = -1;
        menuReturn = true;
        if (!inGame)
        {
          host.midlet.exit();
          break;
        }
        if (dayEnded)
        {
          day++;
          saveRequested = true;
          break;
        }
        finishRun();
        break;
      case 13:
        switch (selected)
        {
          case 0:
            waveStart = now;
            tutorialMode = true;
            tutorialStep = 0;
            tutorialTime = 0;
            // the tutorial is played in rookie mode
          case 1:
            difficultyMode = 0;
            startRequest = 1;
            break;
          case 2:
            difficultyMode = 1;
            startRequest = 1;
            break;
          default:
            break;
        }
        host.frameCount = 0;
        host.gameStarting = true;
        inputLocked = true;
        setState(-1);
        break;
      case 14:
        // Toggles sound (restarting the melody) or vibration, rebuilds both labels, stores the
        // flags and repaints at once so the new label shows.
        if (menus[state].selectedIndex == 0)
        {
          soundOn = !soundOn;
          if (soundOn)
          {
            try
            {
              playMelody();
            }
            catch (Exception e)
            {
            }
          }
          else if (melodyPlayer != null)
          {
            melodyPlayer.stop();
          }
        }
        else
        {
          vibrationOn = !vibrationOn;
        }
        menuLabels[14][0] = soundLabels[0] + (soundOn ? "On" : "Off");
        menuLabels[14][1] = soundLabels[1] + (vibrationOn ? "On" : "Off");
        optionBytes[1] = (byte) (soundOn ? 0 : 1);
        optionBytes[0] = (byte) (vibrationOn ? 0 : 1);
        host.timer.loadSaveOptions(optionBytes, true);
        host.repaint();
        host.serviceRepaints();
        break;
      default:
        break;
    }
    if (state >= 0)
    {
      // Coming back to the main menu from outside a game frees level resources on the next frame.
      if ((previousState != state) && (!inGame) && (state == 6))
      {
        host.frameCount = 0;
      }
      updateCosts();
      hudDirty = true;
    }
    menuLabels[14][1] = null;
  }
  /**
   * Back from the store asks to quit. Submenus, the Play menu and the difficulty menu follow
   * nextStates. Leaving the credits stops them. Back from the pause menu asks to quit. The quit
   * confirmation returns to the store, to the paused game or to the main menu, depending on where
   * it came from.
   */
  void cancelMenu()
  {
    switch (state)
    {
      case 0:
        setState(12);
        if (!inGame)
        {
          host.frameCount = 0;
        }
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      case 13:
        setState(nextStates[state]);
        if ((!inGame) && (state == 6))
        {
          host.frameCount = 0;
        }
        break;
      case 5:
      case 8:
        setState(nextStates[state]);
        host.frameCount = 0;
        break;
      case 9:
        setState(nextStates[state]);
        creditIndex = -1;
        dayEnded = false;
        break;
      case 10:
        showingHighScores = false;
        setState(nextStates[state]);
        break;
      case 11:
        setState(12);
        break;
      case 12:
        if (dayEnded)
        {
          setState(0);
          break;
        }
        if (inGame)
        {
          setState(-1);
          host.timer.resume();
          break;
        }
        setState(6);
        host.frameCount = 0;
        break;
      case 14:
        state = 6;
        host.frameCount = 0;
        break;
      default:
        break;
    }
    if ((state == 6) && (!inGame))
    {
      host.frameCount = 0;
    }
    updateCosts();
  }
  /**
   * Uses the first idle arrow; if all are in flight, no arrow is fired. Speed is the horizontal
   * distance to the target divided by the controller's rangeDivisor.
   */
  void launchArrow(Point startPoint, boolean fromCastle, int endPosX, int mode)
  {
    for (int i = 0; i != arrowCount; i++)
    {
      if (!arrows[i].active)
      {
        arrows[i].fromCastle = fromCastle;
        int speed = (endPosX - startPoint.posX) / host.midlet.controller.rangeDivisor;
        arrows[i].launch(startPoint, speed, mode);
        break;
      }
    }
  }
  /**
   * Only one enemy projectile can be in flight, and only during a wave. It starts 10 units right
   * of the shooter, in fixed point, with speed shifted into fixed point.
   */
  void fireProjectile(Point from, int speed, short angle)
  {
    if ((waveActive) && (!projectile.active))
    {
      int startX = from.posX + GameUtil.toFixed(10);
      projectile.setPosition(startX, from.posY);
      projectile.setAngle(angle, speed << host.midlet.controller.fixedShift);
      projectile.activate();
    }
  }
  void updateProjectile()
  {
    if (projectile.active)
    {
      projectile.update();
      // A projectile that passes the wall by more than 10 hits the castle for 200 and is removed.
      if (projectile.position.posX - 10 > host.midlet.controller.wallX)
      {
        projectile.active = false;
        takeDamage(200);
      }
    }
  }
  void drawProjectile(Graphics g)
  {
    if (specialsImage == null)
    {
      return;
    }
    if (projectile.active)
    {
      // Alternates between two 21-pixel frames every 64 ms of clock. The clip window selects one
      // frame from the specials sheet, whose projectile row sits 35 pixels down.
      int animFrame = host.timer.clock >> 6 & 1;
      g.setClip(projectile.screenPosition.posX - 10, projectile.screenPosition.posY - 5, 21, 11);
      g.drawImage(specialsImage, projectile.screenPosition.posX - animFrame * 21 - 10, projectile.screenPosition.posY - 5 - 35, Graphics.TOP | Graphics.LEFT);
    }
  }
  void updateFrame()
  {
    // frameCount 0 is the signal from menu transitions to release the level.
    if (host.frameCount == 0)
    {
      releaseImages();
    }
    now = host.timer.clock;
    levelTime = host.timer.clock - waveStart;
    if (host.timer.paused)
    {
      levelTime += System.currentTimeMillis() - levelTime;
      return;
    }
    // Starting a day happens here rather than in the key handler, so the loading text can be drawn
    // first. For a continued game, the saved record replaces the fresh run values and the dialog
    // position is recomputed for the saved day.
    if (startRequest > 0)
    {
      startDay(startRequest);
      startRequest = 0;
      if (tutorialMode)
      {
        waveStart = now;
      }
      else if (menus[7].selectedIndex == 2)
      {
        loadSaveGame(false);
        dialogIndex = 0;
        while (dayList[dialogIndex] < day)
        {
          dialogIndex++;
        }
        resetGameplay();
        dialogIndex = 0;
        while (dayList[dialogIndex] < day)
        {
          dialogIndex++;
        }
        checkWave();
      }
    }
    // A save request writes the run, updates high scores, and then either prepares the next day
    // (reloadDay) or ends the run. This frame does no other update.
    if (saveRequested)
    {
      saveRequested = false;
      loadSaveGame(true);
      if (insertHighScore() >= 0)
      {
        loadSaveHighScores(false);
      }
      if (reloadDay)
      {
        resetGameplay();
      }
      else
      {
        finishRun();
      }
      return;
    }
    updateCredits();
    if (inGame)
    {
      updateSky();
      updateProjectile();
      for (int i = 0; i != arrowCount; i++)
      {
        arrows[i].update();
      }
      for (int i = 0; i != 10; i++)
      {
        enemies[i].update();
      }
      // The day ends when levelTime reaches dayLength. Until then, a sky fade starts every 20 s.
      if ((!tutorialMode) && (!dayEnded) && (nextSkyChange < host.timer.clock))
      {
        if (levelTime < dayLength)
        {
          if (skyTimer == 0)
          {
            skyTimer = 1;
            nextSkyChange += 20000;
          }
        }
        else
        {
          endDay();
        }
      }
      updateTutorial();
      updateDialogs();
      if (smokeActive)
      {
        // GameUtil.lerp is given 3, 4 and the elapsed time out of 500 ms; once it yields 4 or
        // more, the smoke is turned off.
        smokeFrame = GameUtil.lerp(3, 4, now - smokeStart, 500);
        if (smokeFrame >= 4)
        {
          smokeActive = false;
        }
      }
      if (dead)
      {
        // After death, play stops updating and the run ends once the two-second delay set in
        // takeDamage has passed.
        if (deathTime < now)
        {
          finishRun();
        }
        return;
      }
      // the shake flips sign every frame and shrinks on the way back
      if (shakeOffset != 0)
      {
        if (shakeOffset < 0)
        {
          shakeOffset = -shakeOffset - 1;
        }
        else
        {
          shakeOffset *= -1;
        }
      }
      // An expired powerup is cleared so another can be bought. Raining arrows drops one arrow
      // every 120 ms from a random x at the top while a pooled arrow is free.
      if (powerupActive)
      {
        if (powerupEnd < now)
        {
          powerupActive = false;
          powerupType = 0;
        }
        else if ((powerupType == 3) && (powerupSpawn < now))
        {
          powerupSpawn += 120;
          for (int w = 0; w != arrowCount; w++)
          {
            if (!arrows[w].active)
            {
              arrows[w].fromCastle = true;
              Point p = new Point();
              p.posX = 20 + host.timer.randomInt(host.midlet.controller.wallX);
              p.posY = 0;
              arrows[w].launch(p, 0, 1);
              break;
            }
          }
        }
      }
      // Moves the crosshair by velocity times frame time in fixed point. At the right limit (10
      // short of the wall) it clamps and turns back at normal speed; at the left limit it only
      // turns back.
      crosshairX += (crosshairVelocity * host.timer.frameDelta) >> host.midlet.controller.fixedShift;
      if (crosshairX >= host.midlet.controller.wallX - GameUtil.toFixed(10))
      {
        crosshairX = host.midlet.controller.wallX - GameUtil.toFixed(10);
        crosshairVelocity = -host.midlet.controller.crosshairSpeed;
      }
      if (crosshairX <= GameUtil.toFixed(1))
      {
        crosshairVelocity = host.midlet.controller.crosshairSpeed;
      }
      spawnEnemy();
    }
  }
  /**
   * Draws the game layers back to front (HUD if changed, sky, castle unit, frame art, enemies,
   * arrows, projectile, smoke), then the overlay texts, then any menu, then the dialog.
   */
  public void render(Graphics g)
  {
    int rx = host.timer.screen.posX;
    int ry = host.timer.screen.posY;
    if (inGame)
    {
      g.translate(host.timer.offset.posX - g.getTranslateX(), host.timer.offset.posY - g.getTranslateY());
      g.setFont(smallFont);
      // The HUD is drawn only when changed, since the play area below it is clipped and translated
      // separately.
      if (hudDirty)
      {
        g.setColor(0);
        g.fillRect(0, 0, host.timer.hudSize.posX, host.timer.hudSize.posY);
        drawHud(g);
        hudDirty = false;
      }
      // The shake moves the play area sideways by shakeOffset / 8 pixels.
      g.translate(host.timer.playOffset.posX + (shakeOffset >> 3) - g.getTranslateX(), host.timer.playOffset.posY - g.getTranslateY());
      g.setClip(0, 0, rx, ry);
      drawSky(g);
      if ((!dayEnded) && (!dead))
      {
        enemies[0].draw(g);
        g.setClip(0, 0, host.getWidth(), host.getHeight());
      }
      // The frame art is drawn in screen coordinates, with 13-pixel black bands at the top and
      // bottom, so the translation is removed and then restored.
      if (bgImage != null)
      {
        int xoff = g.getTranslateX();
        int yoff = g.getTranslateY();
        g.translate(-xoff, -yoff);
        g.setColor(0);
        g.fillRect(0, 0, host.getWidth(), 13);
        g.fillRect(0, host.getHeight() - 13, host.getWidth(), 13);
        g.drawImage(bgImage, 0, host.getHeight() - 11, Graphics.BOTTOM | Graphics.LEFT);
        g.translate(xoff, yoff);
      }
      // Shows the archer count above the castle unit as one digit, drawn black one pixel offset
      // under a white copy.
      if ((!dayEnded) && (!dead) && (archerCount > 1))
      {
        g.setColor(0);
        g.drawChar((char) (archerCount + '0'), enemies[0].center.posX + 2, enemies[0].center.posY - 28, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        g.drawChar((char) (archerCount + '0'), enemies[0].center.posX, enemies[0].center.posY - 30, Graphics.BOTTOM | Graphics.HCENTER);
      }
      if ((waveActive) || ((tutorialMode) && (showCrosshair) && (state == -1)))
      {
        g.setClip(GameUtil.fromFixed(crosshairX), GameUtil.fromFixed(crosshairY), 15, 16);
        if (specialsImage != null)
        {
          g.drawImage(specialsImage, GameUtil.fromFixed(crosshairX) - 15, GameUtil.fromFixed(crosshairY) - 19, Graphics.TOP | Graphics.LEFT);
        }
      }
      g.setClip(0, 0, rx, host.midlet.controller.groundY);
      for (int i = 1; i != 10; i++)
      {
        enemies[i].draw(g);
      }
      g.setClip(0, 0, rx, host.midlet.controller.groundY);
      for (int i = 0; i != arrowCount; i++)
      {
        arrows[i].draw(g);
      }
      g.setClip(0, 0, rx, host.midlet.controller.groundY);
      drawProjectile(g);
      if (smokeActive)
      {
        // Clips to one frame of the smoke strip and shifts the strip left by smokeFrame frame
        // widths.
        int halfWidth = frameWidths[6] >> 1;
        g.setClip(smokePos.posX, smokePos.posY - sprites[6].getHeight(), halfWidth * 2, sprites[6].getHeight());
        g.drawImage(sprites[6], smokePos.posX - halfWidth * 2 * smokeFrame, smokePos.posY, Graphics.BOTTOM | Graphics.LEFT);
      }
      g.setClip(0, 0, rx, ry);
      host.painted = false;
      if (host.timer.paused)
      {
        if ((state < 0) || (state == 11))
        {
          g.setFont(largeFont);
          g.setColor(0, 0, 0);
          g.drawString(dayPrefix + day, rx / 2 + 1, 6, Graphics.TOP | Graphics.HCENTER);
          g.setColor(255, 255, 255);
          g.drawString(dayPrefix + day, rx / 2, 5, Graphics.TOP | Graphics.HCENTER);
        }
      }
      else if ((state == -1) && (!tutorialMode))
      {
        g.setFont(largeFont);
        g.setColor(100, 100, 100);
        // The red day title shows until dayTitleEnd; after death the same spot shows Game Over.
        if (dayTitleEnd > host.timer.clock)
        {
          g.drawString(dayPrefixUpper + day, rx / 2 + 1, ry / 2 + 1, Graphics.BASELINE | Graphics.HCENTER);
          g.setColor(220, 20, 20);
          g.drawString(dayPrefixUpper + day, rx / 2, ry / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
        else if (dead)
        {
          g.drawString(gameOverText, rx / 2 + 1, ry / 2 + 1, Graphics.BASELINE | Graphics.HCENTER);
          g.setColor(220, 20, 20);
          g.drawString(gameOverText, rx / 2, ry / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (powerupActive)
        {
          // Each powerup has a two-line shout in tutorialLines at index (type - 1) * 2. A first
          // line longer than 23 characters is split: its first 22 characters go on the upper line,
          // and the rest from character 23 on joins the second line.
          int stringIndex = (powerupType - 1) << 1;
          g.setGrayScale(0);
          g.setFont(smallFont);
          String secondLine = tutorialLines[stringIndex + 1];
          int lineX = rx / 2;
          int lineY = ry / 3;
          // long shouts wrap into the second line
          if (tutorialLines[stringIndex].length() > 23)
          {
            g.drawString(tutorialLines[stringIndex].substring(0, 22), lineX, host.timer.screen.posY / 3 - smallFont.getHeight(), Graphics.BASELINE | Graphics.HCENTER);
            g.drawString(tutorialLines[stringIndex].substring(23, tutorialLines[stringIndex].length()) + secondLine, lineX, lineY, Graphics.BASELINE | Graphics.HCENTER);
          }
          else
          {
            g.drawString(tutorialLines[stringIndex], lineX, host.timer.screen.posY / 3 - smallFont.getHeight(), Graphics.BASELINE | Graphics.HCENTER);
            g.drawString(secondLine, lineX, lineY, Graphics.BASELINE | Graphics.HCENTER);
          }
        }
      }
      if (showEnd)
      {
        g.setGrayScale(255);
        g.fillRect(20, 40, host.getWidth() - 40, 40);
        g.setColor(0);
        g.drawRect(20, 40, host.getWidth() - 40, 40);
        g.drawString("The End", host.getWidth() / 2, 50, Graphics.TOP | Graphics.HCENTER);
      }
    }
    // Loading or saving text is shown even with no game or menu on screen.
    if (saveRequested | inputLocked)
    {
      g.setFont(smallFont);
      g.setColor(0, 0, 255);
      if (saveRequested)
      {
        g.drawString(savingText, rx / 2, ry - 1, Graphics.BOTTOM | Graphics.HCENTER);
      }
      else
      {
        g.drawString(loadingText, rx / 2, ry - 1 - smallFont.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
    if (state >= 0)
    {
      // Menus with their own background force a full repaint instead of drawing over the last
      // frame.
      if (menus[state].drawBackground)
      {
        host.painted = false;
      }
      menus[state].paint(g, largeFont, smallFont, host.painted);
      switch (state)
      {
        case 1:
        case 2:
          host.timer.drawShadowedString(g, "(" + maxHpText + maxHp + ")", host.timer.screen.posX / 2, host.getHeight() - 35, 255, 255, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
          break;
        case 3:
        case 4:
          {
            // Item 3 of the units menu (archers) has no deploy hint.
            if ((menus[state].selectedIndex == 3) && (state != 3))
            {
              break;
            }
            int infoGreen = 255;
            String infoString;
            if (state == 3)
            {
              if (powerupType == 0)
              {
                infoString = "( Press 8 to use )";
              }
              else
              {
                infoString = "You still have a powerup!";
                infoGreen = 0;
              }
            }
            else if (summonType == 0)
            {
              infoString = "( Press 2 to use )";
            }
            else
            {
              infoString = "You still have a soldier!";
              infoGreen = 0;
            }
            host.timer.drawShadowedString(g, infoString, host.timer.screen.posX / 2, host.timer.screen.posY - 5 - host.midlet.controller.getSmallFont().getHeight(), 255, infoGreen, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
            break;
          }
        case 6:
          host.timer.drawShadowedString(g, versionText, host.getWidth() - 1, 2, 255, 255, 0, 50, Graphics.TOP | Graphics.RIGHT);
          break;
        case 7:
          if (menus[state].selectedIndex > 0)
          {
            String modeString = modeNames[0];
            if ((menus[state].selectedIndex == 1) || (difficultyMode == 1))
            {
              modeString = modeNames[1];
            }
            host.timer.drawShadowedString(g, modeString, host.timer.screen.posX / 2, host.getHeight() - 5 - host.midlet.controller.getLargeFont().getHeight(), 255, 255, 0, 150, Graphics.BOTTOM | Graphics.HCENTER);
          }
          break;
        default:
          break;
      }
      // The price turns yellow when affordable and red when not.
      if (nextCost > 0)
      {
        if (nextCost <= gold)
        {
          g.setColor(0xFFFF00);
        }
        else
        {
          g.setColor(220, 20, 20);
        }
        g.drawString(costText + nextCost, host.timer.screen.posX / 2, host.timer.screen.posY - 2, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
    drawDialog(g);
    // After a save started from the quit confirmation, once no next day is pending, the main menu
    // replaces the game.
    if ((saveRequested) && (menuReturn) && (!reloadDay))
    {
      menuReturn = false;
      setState(6);
    }
  }
  void drawHud(Graphics g)
  {
    g.setColor(255, 255, 255);
    g.drawString("G: " + gold, 1, 3, Graphics.TOP | Graphics.LEFT);
    // HP turns red at 300 or below.
    if (hp < 301)
    {
      g.setColor(192, 0, 0);
    }
    g.drawString("HP: " + hp, host.timer.screen.posX * 4 / 7, 3, Graphics.TOP | Graphics.LEFT);
  }
  /**
   * Loads sprite strips s0 to s9, then the specials and frame art. A failure stops the sequence,
   * leaving later entries null; the draw code checks specialsImage and bgImage for that.
   */
  void loadImages()
  {
    sprites = new Image[10];
    int i = 0;
    try
    {
      for (; i < 10; i++)
      {
        sprites[i] = Image.createImage("/gfx/s" + i + ".png");
      }
      specialsImage = Image.createImage("/gfx/specials.png");
      bgImage = Image.createImage("/gfx/bg.png");
    }
    catch (Exception e)
    {
      System.out.println("LoadGraphics(): " + e.getMessage());
    }
  }
  void loadResources()
  {
    loadImages();
    createSkyPoints();
  }
  /**
   * Drops the level's graphics, entities and sky points and asks for collection, freeing memory
   * between runs.
   */
  void unloadLevel()
  {
    dialogOpen = false;
    releaseImages();
    releaseSkyPoints();
    projectile = null;
    System.gc();
  }
  /**
   * Slot 0 is the castle's own unit, spawned as type 9. Slots 1 to 8 take attackers and slot 9 the
   * ally.
   */
  void createEntities()
  {
    arrows = new WireModel[arrowCount];
    projectile = new Entity(host);
    for (int i = arrowCount - 1; i >= 0; i--)
    {
      arrows[i] = new WireModel(host);
    }
    enemies = new Enemy[10];
    for (int i = 10 - 1; i >= 0; i--)
    {
      enemies[i] = new Enemy(host);
    }
    enemies[0].spawn(9);
  }
  /**
   * Also drops the arrow and enemy arrays, so nothing may update or draw gameplay until
   * createEntities runs again.
   */
  void releaseImages()
  {
    if (arrows != null)
    {
      for (int i = arrowCount - 1; i >= 0; i--)
      {
        arrows[i] = null;
      }
      arrows = null;
    }
    if (sprites != null)
    {
      for (int i = 9; i >= 0; i--)
      {
        sprites[i] = null;
      }
      sprites = null;
    }
    if (enemies != null)
    {
      for (int i = 10 - 1; i >= 0; i--)
      {
        enemies[i] = null;
      }
      enemies = null;
    }
    specialsImage = null;
    bgImage = null;
    System.gc();
  }
  void createSkyPoints()
  {
    sunPos = new Point();
    cloudPos = new Point[3];
    for (int i = 0; i != 3; i++)
    {
      cloudPos[i] = new Point();
    }
  }
  void releaseSkyPoints()
  {
    sunPos = null;
    for (int i = 0; i != 3; i++)
    {
      cloudPos[i] = null;
    }
    cloudPos = null;
  }
  /**
   * Starts the sky at its first colour and scatters three clouds at fixed heights 8, 15 and 25
   * (fixed point) with random x.
   */
  void initSky()
  {
    skyTimer = 0;
    skyIndex = 0;
    skyR = skyColors[skyIndex][0];
    skyG = skyColors[skyIndex][1];
    skyB = skyColors[skyIndex][2];
    for (int i = 0; i != 3; i++)
    {
      int[] cloudHeights = { 8, 15, 25 };
      cloudPos[i].posX = host.timer.randomInt(128);
      cloudPos[i].posY = GameUtil.toFixed(cloudHeights[i]);
    }
  }
  /**
   * A running fade blends from one cycle colour to the next over 170 updates and then moves on,
   * wrapping after four colours.
   */
  void updateSky()
  {
    if (skyTimer > 0)
    {
      int next = skyIndex + 1;
      if (next >= 4)
      {
        next = 0;
      }
      skyR = (short) GameUtil.lerp(skyColors[skyIndex + skyOffset][0], skyColors[next + skyOffset][0], skyTimer, 170);
      skyG = (short) GameUtil.lerp(skyColors[skyIndex + skyOffset][1], skyColors[next + skyOffset][1], skyTimer, 170);
      skyB = (short) GameUtil.lerp(skyColors[skyIndex + skyOffset][2], skyColors[next + skyOffset][2], skyTimer, 170);
      skyTimer++;
      if (skyTimer >= 170)
      {
        skyIndex++;
        if (skyIndex >= 4)
        {
          skyIndex = 0;
        }
        skyTimer = 0;
      }
    }
    int[] speeds = { 10, 50, 30 };
    for (int i = 0; i != 3; i++)
    {
      // Each cloud drifts at its own fixed-point speed and wraps back to the left once fully past
      // the right edge.
      cloudPos[i].posX += speeds[i];
      if (GameUtil.fromFixed(cloudPos[i].posX) - 33 > host.timer.screen.posX)
      {
        cloudPos[i].posX -= host.timer.fixedBounds.posX + GameUtil.toFixed(66);
      }
    }
    int radius = host.timer.screen.posY * 3 / 4;
    // the sun travels along an arc over the length of the day
    int angle = (265 + levelTime * 135 / dayLength) % 360;
    sunPos.posX = GameUtil.fromFixed(GameUtil.scaleSin(radius, (short) angle)) + host.timer.screen.posX / 2;
    sunPos.posY = GameUtil.fromFixed(GameUtil.scaleCos(radius, (short) angle)) + host.timer.screen.posY;
  }
  void drawSky(Graphics g)
  {
    int rx = host.timer.screen.posX;
    int ry = host.timer.screen.posY;
    g.setColor(skyR, skyG, skyB);
    g.fillRect(0, 0, rx, ry);
    if ((waveActive) && (specialsImage != null))
    {
      int sunX = sunPos.posX - 8;
      int sunY = sunPos.posY - 8;
      // Narrows the clip when the sun hangs off the left or top edge so it stays within its
      // 15-pixel frame.
      g.setClip(sunX, sunY, sunX < 0 ? 15 + sunX : 15, sunY < 0 ? 15 + sunY : 15);
      g.drawImage(specialsImage, sunPos.posX - 8, sunPos.posY - 27, Graphics.TOP | Graphics.LEFT);
    }
    int cloudFix = 0;
    int cloudHeight = 8;
    for (int i = 0; i != 3; i++)
    {
      // The first cloud uses an 8-pixel strip at the top of the sheet; the others use an 11-pixel
      // strip 8 pixels lower.
      if (i > 0)
      {
        cloudFix = 8;
        cloudHeight = 11;
      }
      g.setClip(GameUtil.fromFixed(cloudPos[i].posX) - 33, GameUtil.fromFixed(cloudPos[i].posY), 66, cloudHeight);
      if (specialsImage != null)
      {
        g.drawImage(specialsImage, GameUtil.fromFixed(cloudPos[i].posX) - 33, GameUtil.fromFixed(cloudPos[i].posY) - cloudFix, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(0, 0, host.getWidth(), host.getHeight());
  }
  /**
   * On a day with dialog, play waits: dialogs open after 2 s and run through nextDialogAt.
   * Otherwise the wave starts with a 3 s lead and no dialog window.
   */
  void checkWave()
  {
    if (day == dayList[dialogIndex])
    {
      nextWaveAt = now + 2000;
      nextDialogAt = nextWaveAt + 5000;
    }
    else
    {
      nextWaveAt = nextDialogAt = now - 1;
      System.gc();
      setWave(3000);
      waveActive = true;
    }
  }
  /**
   * Sets waveStart a quarter day back so the day starts at dawn. With delay 3000 and dayLength
   * 80000, levelTime begins at 17000 and endDay comes 63 s later. It also places the crosshair at
   * its right limit on the ground.
   */
  void setWave(int delay)
  {
    waveStart = delay + now - dayLength / 4;
    nextSkyChange = delay + now + dayLength / 4;
    nextEnemyTime = now + 1000 + delay;
    crosshairX = host.midlet.controller.wallX - GameUtil.toFixed(10);
    crosshairY = GameUtil.toFixed(host.midlet.controller.groundY);
    crosshairVelocity = host.midlet.controller.crosshairSpeed;
    if (!tutorialMode)
    {
      showCrosshair = true;
    }
  }
  /**
   * Each page stays 5 s or until fire is pressed. While the next dayList entry equals this day,
   * another page follows; after the last page the wave begins at once.
   */
  void updateDialogs()
  {
    if ((!tutorialMode) && (now > nextWaveAt))
    {
      if (dialogOpen)
      {
        if (now > nextDialogAt)
        {
          if (dayList[++dialogIndex] == day)
          {
            nextDialogAt = now + 5000;
            showDialog();
          }
          else
          {
            dialogOpen = false;
            System.gc();
            setWave(0);
            waveActive = true;
          }
        }
      }
      else if (now < nextDialogAt)
      {
        showDialog();
        dialogOpen = true;
      }
    }
  }
  /**
   * The box starts a tenth of the way down, and its padding grows with screen width. The line
   * width leaves 30 pixels for the castle icon.
   */
  void showDialog()
  {
    dialogY = host.timer.screen.posY / 10;
    dialogPad = host.timer.screen.posX / 64;
    dialogPad += 6;
    int maxWidth = host.timer.screen.posX - 30 - dialogPad / 2;
    int printPos = 0;
    String dialog = loadDialogText(dialogIndex);
    dialogPad -= 6;
    text = dialog;
    int length = text.length();
    int yPos = 0;
    int width = 0;
    dialogLines = 0;
    // break the text into lines at spaces so each fits the box
    while (printPos < length)
    {
      // Takes away character widths until the line is full, remembering the last space. If the
      // line fills with no space seen, the width is given back, so a word longer than the line
      // runs on to the next space or to the end.
      int max = printPos;
      int line = maxWidth;
      int cutoff = printPos;
      do
      {
        char c = text.charAt(max);
        if (c == ' ')
        {
          cutoff = max;
        }
        line -= smallFont.charWidth(c);
        max++;
        if ((line <= 0) && (cutoff == printPos))
        {
          line += smallFont.charWidth(c);
        }
      }
      while ((line > 0) && (max < length));
      if (line <= 0)
      {
        max = cutoff;
      }
      String textSub = text.substring(printPos, max);
      dialogText[dialogLines] = textSub.trim();
      int newWidth = smallFont.stringWidth(dialogText[dialogLines]);
      if (width < newWidth)
      {
        width = newWidth;
      }
      yPos += smallFont.getHeight();
      printPos = max;
      dialogLines++;
    }
    // The box height is one font height per line, and its width is the widest line plus the icon's
    // 30 pixels.
    dialogH = yPos;
    dialogW = width + 30;
    dialogX = 1 + dialogPad;
  }
  public static void playMelody() throws Exception
  {
    if (!soundOn)
    {
      return;
    }
    melodyPlayer = new SoundPlayer(MediaUtil.loadResource("/melody.bin"), 1);
    melodyPlayer.restart(1);
    System.gc();
  }
  /**
   * Reads up to 100 bytes of the numbered text file for the current language. Returns an empty
   * string if reading fails.
   */
  String loadDialogText(int index)
  {
    String text = "";
    try
    {
      String fileName = host.midlet.languagePath + index + ".txt";
      InputStream is = getClass().getResourceAsStream(fileName);
      byte[] l_s = new byte[100];
      int l_length = is.read(l_s, 0, l_s.length);
      is.close();
      // prefix the raw block with its length so it reads as one UTF string
      byte[] l_data = new byte[l_length + 2];
      l_data[0] = (byte) (l_length >>> 8);
      l_data[1] = (byte) l_length;
      System.arraycopy(l_s, 0, l_data, 2, l_length);
      ByteArrayInputStream l_byteStream = new ByteArrayInputStream(l_data);
      DataInputStream l_in = new DataInputStream(l_byteStream);
      text = l_in.readUTF();
      // Drops the first decoded character of the file.
      text = text.substring(1);
      l_byteStream.close();
      l_in.close();
      System.gc();
    }
    catch (Exception e)
    {
      System.out.println("tomeString: " + e.getMessage());
    }
    // Line breaks and tabs become spaces so showDialog wraps the text as one paragraph.
    text = text.replace('\n', ' ');
    System.gc();
    text = text.replace('\r', ' ');
    System.gc();
    text = text.replace('\t', ' ');
    System.gc();
    return text;
  }
  /**
   * The resource is a fixed-order stream of big-endian values that must match this read order
   * exactly. A failed read leaves the remaining tables at their previous values, and the error is
   * ignored.
   */
  void loadBalance(String name)
  {
    DataInputStream is = new DataInputStream(getClass().getResourceAsStream(name));
    try
    {
      for (int i = 0; i < attackIntervals.length; i++)
      {
        attackIntervals[i] = is.readShort();
      }
      for (int i = 0; i < 2; i++)
      {
        for (int j = 0; j < 6; j++)
        {
          damageTable[i][j] = is.readShort();
        }
      }
      for (int i = 0; i < 2; i++)
      {
        for (int j = 0; j < 10; j++)
        {
          lifeTable[i][j] = is.readByte();
        }
      }
      for (int i = 0; i < unitSpeeds.length; i++)
      {
        unitSpeeds[i] = is.readByte();
      }
      for (int i = 0; i < unitRewards.length; i++)
      {
        unitRewards[i] = is.readShort();
      }
      for (int i = 0; i < stopPercents.length; i++)
      {
        stopPercents[i] = is.readByte();
      }
      for (int i = 0; i < fireIntervals.length; i++)
      {
        fireIntervals[i] = is.readShort();
      }
      for (int i = 1; i < 5; i++)
      {
        for (int j = 0; j < costs[i].length; j++)
        {
          costs[i][j] = is.readShort();
        }
      }
      for (int i = 0; i < hpTiers.length; i++)
      {
        hpTiers[i] = is.readShort();
      }
      for (int i = 0; i < healAmounts.length; i++)
      {
        healAmounts[i] = is.readShort();
      }
      baseCost = is.readShort();
      // each row stores how many of its ten slots go to each unit type
      for (int i = 0; i < 10; i++)
      {
        int pos = 0;
        for (int unit = 0; unit < 5; unit++)
        {
          byte chance = is.readByte();
          for (int p = pos; p < pos + chance; p++)
          {
            spawnTable[i][p] = (byte) unit;
          }
          pos += chance;
        }
      }
      for (int i = 0; i < spawnOrder.length; i++)
      {
        spawnOrder[i] = is.readByte();
      }
      // The last two entries (102 and the 9999 sentinel) are not read.
      for (int i = 0; i < dayList.length - 2; i++)
      {
        dayList[i] = (short) is.readByte();
      }
      for (int i = 0; i < dayTimes.length; i++)
      {
        dayTimes[i] = is.readByte();
      }
      is.close();
    }
    catch (Exception e)
    {
    }
  }
  /**
   * Drawn only in gameplay or the tutorial, so menus hide an open dialog. The castle icon is
   * clipped from the specials sheet 46 pixels down and centred on the text height.
   */
  void drawDialog(Graphics g)
  {
    if ((dialogOpen) && ((tutorialMode) || (state == -1)))
    {
      g.setColor(255, 255, 255);
      g.fillRect(dialogX - dialogPad, dialogY - dialogPad, dialogW + dialogPad * 2, dialogH + dialogPad * 2);
      g.setColor(0, 0, 0);
      g.drawRect(dialogX - dialogPad, dialogY - dialogPad, dialogW + dialogPad * 2, dialogH + dialogPad * 2);
      int castleY = dialogY + dialogH / 2 - 10;
      if (specialsImage != null)
      {
        g.setClip(dialogX - dialogPad / 2, castleY, 30, 21);
        g.drawImage(specialsImage, dialogX - dialogPad / 2, castleY - 46, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, host.getWidth(), host.getHeight());
      }
      g.setFont(smallFont);
      int yPos = dialogY;
      for (int i = 0; i != dialogLines; i++)
      {
        g.drawString(dialogText[i], dialogX + dialogPad + 30, yPos, Graphics.TOP | Graphics.LEFT);
        yPos += smallFont.getHeight();
      }
    }
  }
  /**
   * Fills at most one free attacker slot (1 to 8) per call, once nextEnemyTime has passed. Day 9
   * opens with ten type-3 units. Tenth days release the boss once after half the day and otherwise
   * draw from rows day / 20, capped at 4. Other days use their spawnOrder row: with the default
   * tables, day 23 uses row 4, where slot 8 gives type 3.
   */
  void spawnEnemy()
  {
    if ((!tutorialMode) && (nextEnemyTime < host.timer.clock) && (!dayEnded))
    {
      for (int i = 1; i != 10 - 1; i++)
      {
        if (!enemies[i].active)
        {
          int wave = (day - 1) % 10;
          int randomChance = host.timer.randomInt(10);
          int unit;
          if ((day == 9) && (unitsSpawned < 10))
          {
            unit = 3;
          }
          else if (wave == 9)
          {
            if ((bossDay) && (levelTime > dayLength / 2))
            {
              unit = 5;
              bossDay = false;
            }
            else
            {
              int tier = day / 20;
              if (tier > 4)
              {
                tier = 4;
              }
              unit = spawnTable[tier][randomChance];
            }
          }
          else
          {
            int dayIndex = day - 1;
            if (dayIndex > 99)
            {
              dayIndex = 99;
            }
            byte row = spawnOrder[dayIndex];
            unit = spawnTable[row][randomChance];
          }
          nextEnemyTime = now + spawnInterval;
          // A type already at its cap is swapped for a random basic type 0 to 2.
          if (unitCounts[unit] >= maxUnits[unit])
          {
            unit = host.timer.randomInt(3);
          }
          enemies[i].spawn(unit);
          unitsSpawned++;
          return;
        }
      }
    }
  }
  /**
   * Rejects an exact repeat of an existing day and gold pair. Otherwise it skips entries with more
   * days and then, among equal days, entries with more gold. For days {12,10,10,5,1} with gold
   * {900,700,300,…}, a day-10 run with 500 gold lands at index 2; lower entries shift down and the
   * last drops off. Returns the index, or -1 if the score does not place.
   */
  int insertHighScore()
  {
    for (int i = 0; i < highScoreDays.length; i++)
    {
      if ((highScoreDays[i] == day) && (highScoreGold[i] == gold))
      {
        return -1;
      }
    }
    int toBeReplaced = 0;
    while ((toBeReplaced < highScoreDays.length) && (highScoreDays[toBeReplaced] > day))
    {
      toBeReplaced++;
    }
    if (toBeReplaced >= highScoreDays.length)
    {
      return -1;
    }
    while ((toBeReplaced < highScoreDays.length) && (gold < highScoreGold[toBeReplaced]) && (day == highScoreDays[toBeReplaced]))
    {
      toBeReplaced++;
    }
    if (toBeReplaced >= highScoreDays.length)
    {
      return -1;
    }
    int clearIndex = toBeReplaced;
    for (int i = highScoreDays.length - 1; i > clearIndex; i--)
    {
      highScoreDays[i] = highScoreDays[i - 1];
      highScoreGold[i] = highScoreGold[i - 1];
    }
    highScoreDays[clearIndex] = day;
    highScoreGold[clearIndex] = gold;
    return clearIndex;
  }
  void drawHighScores(Graphics g)
  {
    int midX = host.timer.screen.posX / 2;
    int topY = host.timer.screen.posY / 8;
    g.setGrayScale(0);
    g.fillRect(0, 0, host.midlet.displaySize.posX, host.midlet.displaySize.posY);
    g.setFont(largeFont);
    g.setColor(120, 120, 120);
    g.drawString(highScoresTitle, midX, topY, Graphics.BASELINE | Graphics.HCENTER);
    g.setColor(255, 255, 0);
    g.drawString(highScoresTitle, midX + 1, topY + 1, Graphics.BASELINE | Graphics.HCENTER);
    int rankX = host.timer.screen.posX / 6;
    int daysX = host.timer.screen.posX * 5 / 6;
    int rowY = topY + (largeFont.getHeight() + 2);
    g.setFont(smallFont);
    g.setColor(255, 10, 10);
    g.drawString(rankText, rankX, rowY, Graphics.BASELINE | Graphics.HCENTER);
    g.drawString(scoreText, midX, rowY, Graphics.BASELINE | Graphics.HCENTER);
    g.drawString(dayPrefix, daysX, rowY, Graphics.BASELINE | Graphics.HCENTER);
    g.setGrayScale(255);
    g.drawString(rankText, rankX + 1, rowY + 1, Graphics.BASELINE | Graphics.HCENTER);
    g.drawString(scoreText, midX + 1, rowY + 1, Graphics.BASELINE | Graphics.HCENTER);
    g.drawString(dayPrefix, daysX + 1, rowY + 1, Graphics.BASELINE | Graphics.HCENTER);
    // Each row is drawn grey and then white one pixel lower, giving a shadowed look.
    for (int i = 0; i != MAX_HIGHSCORE; i++)
    {
      rowY += largeFont.getHeight() + 1;
      g.setGrayScale(128);
      g.drawString("" + (i + 1), rankX, rowY, Graphics.BASELINE | Graphics.HCENTER);
      g.drawString("" + highScoreGold[i], midX, rowY, Graphics.BASELINE | Graphics.HCENTER);
      g.drawString("" + highScoreDays[i], daysX, rowY, Graphics.BASELINE | Graphics.HCENTER);
      g.setColor(255, 255, 255);
      g.drawString("" + (i + 1), rankX, rowY + 1, Graphics.BASELINE | Graphics.HCENTER);
      g.drawString("" + highScoreGold[i], midX, rowY + 1, Graphics.BASELINE | Graphics.HCENTER);
      g.drawString("" + highScoreDays[i], daysX, rowY + 1, Graphics.BASELINE | Graphics.HCENTER);
    }
    g.setFont(smallFont);
    g.setColor(255, 255, 0);
    g.drawString(backText, host.midlet.displaySize.posX - 1, host.midlet.displaySize.posY - 1, Graphics.BOTTOM | Graphics.RIGHT);
  }
  /**
   * The store holds ten records with IDs from 1, alternating gold and day as decimal text. Loading
   * opens the store with creation allowed and reads only when exactly ten records exist. Saving
   * overwrites in place when there are ten and otherwise appends. Record store errors are ignored.
   */
  void loadSaveHighScores(boolean load)
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore(HS_NAME, load);
      int numRecords = rs.getNumRecords();
      int record = 1;
      if (load)
      {
        if (numRecords == MAX_HIGHSCORE * 2)
        {
          for (int i = 0; i != MAX_HIGHSCORE; i++)
          {
            byte[] data = rs.getRecord(record++);
            String scoreString = new String(data);
            highScoreGold[i] = Integer.parseInt(scoreString);
            data = rs.getRecord(record++);
            scoreString = new String(data);
            highScoreDays[i] = Integer.parseInt(scoreString);
          }
        }
      }
      else
      {
        for (int i = 0; i != MAX_HIGHSCORE; i++)
        {
          byte[] data = Integer.toString(highScoreGold[i]).getBytes();
          if (numRecords == MAX_HIGHSCORE * 2)
          {
            rs.setRecord(record++, data, 0, data.length);
          }
          else
          {
            rs.addRecord(data, 0, data.length);
          }
          data = Integer.toString(highScoreDays[i]).getBytes();
          if (numRecords == MAX_HIGHSCORE * 2)
          {
            rs.setRecord(record++, data, 0, data.length);
          }
          else
          {
            rs.addRecord(data, 0, data.length);
          }
        }
      }
      rs.closeRecordStore();
    }
    catch (RecordStoreException rse)
    {
    }
    System.gc();
  }
  /**
   * The record is gold (int), day (byte), hp and maxHp (shorts), then archerCount, powerupType,
   * summonType, difficultyMode and upgradeLevel (bytes), 14 bytes in all. Loading opens without
   * creating and reads the last record, so a missing store or an empty one ends in the caught
   * RecordStoreException. Returns true only after a load has read every field.
   */
  boolean loadSaveGame(boolean save)
  {
    boolean result = false;
    try
    {
      RecordStore rs = RecordStore.openRecordStore(saveName, save);
      int num = rs.getNumRecords();
      if (!save)
      {
        ByteArrayInputStream bin = new ByteArrayInputStream(rs.getRecord(num));
        DataInputStream din = new DataInputStream(bin);
        try
        {
          gold = din.readInt();
          day = din.readByte();
          hp = din.readShort();
          maxHp = din.readShort();
          archerCount = din.readByte();
          powerupType = din.readByte();
          summonType = din.readByte();
          difficultyMode = din.readByte();
          upgradeLevel = din.readByte();
          result = true;
          din.close();
        }
        catch (IOException ioe)
        {
        }
        rs.closeRecordStore();
      }
      else
      {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try
        {
          dout.writeInt(gold);
          // The day is capped at 100 before it is written as one byte.
          if (day > 100)
          {
            day = 100;
          }
          dout.writeByte(day);
          dout.writeShort(hp);
          dout.writeShort(maxHp);
          dout.writeByte(archerCount);
          dout.writeByte(powerupType);
          dout.writeByte(summonType);
          dout.writeByte(difficultyMode);
          dout.writeByte(upgradeLevel);
          dout.close();
        }
        catch (Exception e)
        {
        }
        byte[] data = bout.toByteArray();
        // Saving writes record 1 in place once the store has any record, and adds the first record
        // otherwise.
        if (num == 0)
        {
          rs.addRecord(data, 0, data.length);
        }
        else
        {
          rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
      }
    }
    catch (RecordStoreException rse)
    {
    }
    if (day > 100)
    {
      day = 100;
    }
    System.gc();
    return result;
  }
  /**
   * Moves to the next credits page every CREDIT_TIME ms; after the last page it returns to the
   * main menu with resources released.
   */
  void updateCredits()
  {
    if ((creditIndex >= 0) && (host.timer.clock > creditTime))
    {
      if (++creditIndex == creditsLines.length)
      {
        creditIndex = -1;
        host.frameCount = 0;
        setState(6);
        dayEnded = false;
      }
      else
      {
        creditTime += CREDIT_TIME;
      }
    }
  }
  void drawCredits(Graphics g)
  {
    if (creditIndex >= 0)
    {
      int midX = host.timer.screen.posX / 2;
      int topY = host.timer.screen.posY / 3;
      g.setGrayScale(0);
      g.fillRect(0, 0, host.midlet.displaySize.posX, host.midlet.displaySize.posY);
      g.setFont(smallFont);
      // Each page has a small heading followed by large lines, except page 7, whose lines are
      // small.
      host.timer.drawShadowedString(g, creditsLines[creditIndex][0], midX, topY, 10, 50, 255, 10, Graphics.BASELINE | Graphics.HCENTER);
      g.setFont(largeFont);
      for (int lineOffset = 1; lineOffset != creditsLines[creditIndex].length; lineOffset++)
      {
        if (creditIndex == 7)
        {
          g.setFont(smallFont);
        }
        topY += largeFont.getHeight() * 8 / 6;
        host.timer.drawShadowedString(g, creditsLines[creditIndex][lineOffset], midX, topY, 255, 255, 255, 128, Graphics.BASELINE | Graphics.HCENTER);
      }
      g.setFont(smallFont);
      g.setGrayScale(255);
      g.drawString("support@publisher.example", host.getWidth() / 2, host.midlet.displaySize.posY - smallFont.getHeight() - 5, Graphics.BOTTOM | Graphics.HCENTER);
      g.setColor(255, 255, 0);
      g.drawString(backText, host.midlet.displaySize.posX - 1, host.midlet.displaySize.posY - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }
  /**
   * Runs the scripted tutorial: each time levelTime passes 100 * tutorialTime, the current step
   * runs and stepTimes adds the wait before the next. Steps not listed just wait.
   */
  void updateTutorial()
  {
    if (!tutorialMode)
    {
      return;
    }
    // while the demo enemies walk past, shoot when the crosshair is over one
    if ((tutorialStep == 5) || (tutorialStep == 6))
    {
      // The demo archer fires automatically when the crosshair is 1 to 4 pixels right of a living
      // demo enemy.
      for (int i = 1; i < 3; i++)
      {
        if (enemies[i].life > 0)
        {
          int distance = GameUtil.fromFixed(crosshairX - enemies[i].position.posX);
          if ((distance > 0) && (distance < 5))
          {
            enemies[0].fire();
          }
        }
      }
    }
    if (levelTime > 100 * tutorialTime)
    {
      switch (tutorialStep)
      {
        case 0:
          dialogIndex = 33;
          showDialog();
          dialogOpen = true;
          break;
        case 1:
          crosshairVelocity = host.midlet.controller.crosshairSpeed;
          crosshairX = host.midlet.controller.wallX;
          showCrosshair = true;
          dialogIndex++;
          showDialog();
          break;
        case 2:
          dialogOpen = false;
          enemies[3].spawn(1);
          break;
        case 3:
          tutorialIndex = 1;
          // the first demo enemy is placed like the second one
        case 4:
          {
            // Step 3 places demo enemy 1 at mid-screen and step 4 places enemy 2 at x 0; on a
            // 128-pixel screen that is 64 and then 0.
            enemies[tutorialIndex].spawn(0);
            int x = host.timer.screen.posX / 2 * (2 - tutorialIndex);
            enemies[tutorialIndex].setWorldPosition(x, enemies[tutorialIndex].center.posY);
            tutorialIndex++;
            break;
          }
        case 5:
          archerCount = 1;
          break;
        case 7:
          dialogIndex++;
          showDialog();
          dialogOpen = true;
          break;
        case 9:
          dialogOpen = false;
          break;
        case 10:
          for (int i = 1; i != 4; i++)
          {
            enemies[i].active = false;
          }
          showCrosshair = false;
          dialogIndex++;
          showDialog();
          dialogOpen = true;
          break;
        case 11:
          // Steps 11 to 15 open the store and move its highlight down to show the items.
          dialogOpen = false;
          setState(0);
          menus[state].selectedIndex = 0;
          break;
        case 12:
          menus[state].selectedIndex++;
          break;
        case 13:
          dialogIndex++;
          showDialog();
          dialogOpen = true;
          break;
        case 14:
          dialogIndex++;
          showDialog();
          dialogOpen = true;
          menus[state].selectedIndex++;
          break;
        case 15:
          menus[state].selectedIndex++;
          break;
        case 16:
          dialogOpen = false;
          enemies[1].spawn(0);
          // The y position is copied from the enemy at tutorialIndex, which is past the two demo
          // enemies by this step.
          enemies[1].setWorldPosition(0, enemies[tutorialIndex].center.posY);
          setState(-1);
          break;
        case 17:
          enemies[10 - 1].spawn(8);
          break;
        case 18:
          dialogIndex++;
          showDialog();
          dialogOpen = true;
          setState(0);
          menus[state].selectedIndex--;
          break;
        case 19:
          showCrosshair = true;
          dialogOpen = false;
          setState(-1);
          break;
        case 20:
          // Demonstrates exploding arrows for 10 s, with two automatic shots in the next steps.
          powerupType = 2;
          powerupEnd = now + 10000;
          powerupActive = true;
          break;
        case 21:
          enemies[0].fire();
          break;
        case 22:
          enemies[0].fire();
          powerupActive = false;
          break;
        case 23:
          dialogIndex++;
          showDialog();
          dialogOpen = true;
          showCrosshair = false;
          break;
        case 24:
          dialogOpen = false;
          dialogIndex = 0;
          break;
        case 25:
          // The tutorial ends by starting a normal day 1; the step counter stops advancing once
          // tutorialMode is cleared.
          tutorialMode = false;
          showCrosshair = true;
          resetDay(1);
          resetGameplay();
          break;
        default:
          break;
      }
      if (tutorialMode)
      {
        tutorialTime += stepTimes[tutorialStep];
        tutorialStep++;
      }
    }
  }
  void setState(int newState)
  {
    state = newState;
  }
  /**
   * The pound key goes back one day (not below day 1) and any other key goes forward one. The day
   * is then rebuilt with 100000 gold.
   */
  public void handleCheatKey(int keyCode)
  {
    if (keyCode == Canvas.KEY_POUND)
    {
      if (day > 1)
      {
        day--;
      }
    }
    else
    {
      day++;
    }
    startDay(day);
    gold = 100000;
  }
}
