/*
 * Checks single rules of the game screen by setting its fields and calling its private methods on
 * the game's thread through Phone. Each test gets a fresh phone from the Before method, which
 * waits for the main menu, and the After method stops the game loop. Expected values are the
 * game's own outcomes for the inputs set here, such as the tables read from props.bal.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, called in the running game. */
public class RulesTest {
  Phone phone;

  @Before
  public void start() throws Exception {
    phone = new Phone();
  }

  @After
  public void close() throws Exception {
    phone.close();
  }

  /**
   * Sets the day and gold that insertHighScore reads, and returns its result: the index of the new
   * entry, or -1 when the score is refused.
   */
  int insert(int day, int gold) throws Exception {
    phone.set("day", day);
    phone.set("gold", gold);
    return (Integer) phone.call("insertHighScore");
  }

  @Test
  public void insertHighScoreKeepsLaterDaysAheadThenRanksByGoldAndRefusesRepeatsAndLowScores() throws Exception {
    // The table is ordered by day, from most to fewest, and then by gold within a day, so 3/300
    // comes before 3/100.
    phone.set("highScoreDays", new int[] {5, 3, 3, 1, 1});
    phone.set("highScoreGold", new int[] {10, 300, 100, 600, 400});
    // 3/200 falls between 3/300 and 3/100 at index 2; the entries below it move down and 1/400
    // drops out.
    assertEquals(2, insert(3, 200));
    assertArrayEquals(new int[] {5, 3, 3, 3, 1}, (int[]) phone.get("highScoreDays"));
    assertArrayEquals(new int[] {10, 300, 200, 100, 600}, (int[]) phone.get("highScoreGold"));
    // An identical score is refused, and 1/50 is refused for being below the last entry, 1/600.
    assertEquals(-1, insert(3, 200));
    assertEquals(-1, insert(1, 50));
    // 4/5000 goes to index 1, behind day 5 only.
    assertEquals(1, insert(4, 5000));
    // a later day stays ahead whatever its gold
    assertEquals(0, insert(9, 5));
    assertArrayEquals(new int[] {9, 5, 4, 3, 3}, (int[]) phone.get("highScoreDays"));
  }

  @Test
  public void updateCostsPricesRepairsByMaxHpAndUpgradesByLevelAndMode() throws Exception {
    phone.set("maxHp", 1600);
    phone.set("upgradeLevel", 2);
    phone.set("difficultyMode", 1);
    // With state 1 and item 1 selected, nextCost is checked after the second call and reads 3000,
    // which is entry 1 of costs[1].
    phone.set("menus.1.selectedIndex", 1);
    phone.set("state", 1);
    phone.call("updateCosts");
    short[][] costs = (short[][]) phone.get("costs");
    assertArrayEquals(new short[] {1500, 3000, 6000}, costs[1]);
    assertArrayEquals(new short[] {1750, 3500}, costs[2]);
    phone.call("updateCosts");
    assertEquals(3000, phone.num("nextCost"));
    phone.set("state", 6);
    phone.call("updateCosts");
    // In state 6, the main menu, nextCost drops to 0.
    assertEquals(0, phone.num("nextCost"));
  }

  @Test
  public void loadBalanceReadsEveryTableOfPropsBalInOrder() throws Exception {
    for (String table : new String[] {"attackIntervals", "unitRewards", "fireIntervals", "hpTiers", "healAmounts"}) {
      // Each table is zeroed at its own length, so a passing check shows that loadBalance wrote it
      // rather than leaving the old values.
      phone.set(table, new short[((short[]) phone.get(table)).length]);
    }
    phone.set("damageTable", new short[2][6]);
    phone.set("lifeTable", new byte[2][10]);
    phone.set("spawnTable", new byte[10][10]);
    phone.set("dayTimes", new byte[11]);
    phone.set("baseCost", (short) 0);
    phone.call("loadBalance", "/props.bal");
    assertArrayEquals(new short[] {10, 15, 25, 30, 35, 120, 0, 0, 0}, (short[]) phone.get("attackIntervals"));
    assertArrayEquals(new short[] {10, 15, 20, 0, 40, 15}, ((short[][]) phone.get("damageTable"))[1]);
    assertArrayEquals(new byte[] {1, 4, 4, 2, 3, 50, 1, 1, 1, 3}, ((byte[][]) phone.get("lifeTable"))[1]);
    assertArrayEquals(new short[] {0, 0, 0, 2, 4, 3}, (short[]) phone.get("fireIntervals"));
    assertArrayEquals(new short[] {400, 600, 2000, 600}, ((short[][]) phone.get("costs"))[4]);
    assertArrayEquals(new short[] {150, 500}, (short[]) phone.get("healAmounts"));
    assertEquals(250, phone.num("baseCost"));
    assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 1, 2, 2, 3, 4}, ((byte[][]) phone.get("spawnTable"))[4]);
    assertArrayEquals(new byte[] {0, 0, 1, 2, 4, 4, 4, 4, 4, 4}, ((byte[][]) phone.get("spawnTable"))[9]);
    // The dayList entries are checked beside the fixed tables to show that the file was read in
    // order up to its end.
    assertEquals(101, phone.num("dayList.31"));
    assertEquals(9999, phone.num("dayList.33"));
    assertArrayEquals(new byte[] {30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 50}, (byte[]) phone.get("dayTimes"));
  }

  /** Runs the day's spawn choice once for that day and returns the kind it sent. */
  int spawnOn(int day, boolean bossDay, int bossesOut) throws Exception {
    Object screen = phone.get("splashCanvas.screen");
    Object[] enemies = (Object[]) phone.get("enemies");
    return (Integer) phone.run(() -> {
      // Slots 1 to 9 are freed so that slot 1, read at the end, holds the attacker just sent.
      for (int i = 1; i != 10; i++) Phone.field(enemies[i].getClass(), "active").set(enemies[i], false);
      // nextEnemyTime 0 with 60000 ms of level time makes a spawn due at once for the given day.
      for (String[] f : new String[][] {{"day", "" + day}, {"unitsSpawned", "0"}, {"nextEnemyTime", "0"}, {"levelTime", "60000"}}) {
        Phone.field(screen.getClass(), f[0]).setInt(screen, Integer.parseInt(f[1]));
      }
      Phone.field(screen.getClass(), "bossDay").setBoolean(screen, bossDay);
      byte[] counts = (byte[]) Phone.field(screen.getClass(), "unitCounts").get(screen);
      java.util.Arrays.fill(counts, (byte) 0);
      // Slot 5 of unitCounts counts the bosses out, which the boss-day rule checks.
      counts[5] = (byte) bossesOut;
      Field dayEnded = Phone.field(screen.getClass(), "dayEnded");
      // dayEnded is cleared only for the spawnEnemy call and set again right after it.
      dayEnded.setBoolean(screen, false);
      java.lang.reflect.Method choose = screen.getClass().getDeclaredMethod("spawnEnemy");
      choose.setAccessible(true);
      choose.invoke(screen);
      dayEnded.setBoolean(screen, true);
      return Phone.field(enemies[1].getClass(), "kind").getInt(enemies[1]);
    });
  }

  @Test
  public void theDaysSpawnChoiceFollowsTheDayRowsTheBossAndTheUnitCaps() throws Exception {
    phone.playRookie();
    // Day 2 sends kind 0, day 9 kind 3 and day 63 kind 4, the kinds that the day rows give.
    assertEquals(0, spawnOn(2, false, 0));
    assertEquals(3, spawnOn(9, false, 0));
    assertEquals(4, spawnOn(63, false, 0));
    assertEquals(5, spawnOn(10, true, 0));
    // With one boss already out, a boss day sends an ordinary kind below 3 instead.
    assertTrue(spawnOn(10, true, 1) < 3);
  }

  @Test
  public void loadSaveGameRestoresWhatItSavedWithTheDayCappedAt100() throws Exception {
    // Before anything has been saved, loading returns false.
    assertFalse((Boolean) phone.call("loadSaveGame", false));
    String[] fields = {"gold", "day", "hp", "maxHp", "archerCount", "powerupType", "summonType", "difficultyMode", "upgradeLevel"};
    // Day 120 is saved, and after loading it reads 100.
    int[] saved = {1234, 120, 800, 1100, 2, 3, 7, 1, 4};
    for (int i = 0; i < fields.length; i++) phone.set(fields[i], saved[i]);
    phone.call("loadSaveGame", true);
    // The fields are zeroed, so every value checked next must come from the save.
    for (String f : fields) phone.set(f, 0);
    assertTrue((Boolean) phone.call("loadSaveGame", false));
    saved[1] = 100;
    for (int i = 0; i < fields.length; i++) assertEquals(fields[i], saved[i], phone.num(fields[i]));
  }
}
