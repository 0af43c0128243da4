/*
 * Shared helpers and the game clock. Positions use fixed point with 10 fractional bits (1024 per
 * pixel), and the angle helpers fold an angle in degrees onto a 91-entry table. Each instance
 * keeps the screen geometry set by setPositions and a millisecond clock that advances only through
 * updateClock and skips paused time. It also holds a time-seeded random source, reads and writes
 * two option bytes in a record store, and draws shadowed text.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameUtil
{

    Point offset;
    Point hudSize;
    /**
     * screen is the play area in pixels (height without the HUD) and fixedScreen the same size in
     * fixed point; setPositions sets both.
     */
    Point screen;
    Point fixedScreen;
    Point playOffset;
    Point fixedBounds;
    Point motionScale;
    /**
     * Falls from 32767 at index 0 to 0 at index 90; sinScaled reads indices 0 to 90 only.
     */
    static final short sinTable[] = {
        32767, 32762, 32747, 32722, 32687, 32642, 32587, 32523, 32448, 32364,
        32269, 32165, 32051, 31927, 31794, 31650, 31498, 31335, 31163, 30982,
        30791, 30591, 30381, 30162, 29934, 29697, 29451, 29196, 28931, 28659,
        28377, 28087, 27788, 27481, 27165, 26841, 26509, 26169, 25821, 25465,
        25101, 24729, 24350, 23964, 23570, 23170, 22762, 22347, 21925, 21497,
        21062, 20621, 20173, 19719, 19260, 18794, 18323, 17846, 17364, 16876,
        16383, 15885, 15383, 14876, 14364, 13848, 13327, 12803, 12274, 11742,
        11207, 10668, 10125, 9580, 9031, 8480, 7927, 7371, 6812, 6252,
        5690, 5125, 4560, 3993, 3425, 2855, 2285, 1714, 1143, 571,
        0
    };
    long startTime;
    int elapsedBase;
    /**
     * Game time in ms, built from frame deltas taken while not paused.
     */
    int clock;
    int frameDelta;
    int lastTick;
    int frameCount;
    long nextTick;
    boolean paused;
    boolean dirty;
    boolean enabled = true;
    Random random;

    GameUtil(Canvas canvas)
    {
        offset = new Point();
        hudSize = new Point();
        screen = new Point();
        fixedScreen = new Point();
        playOffset = new Point();
        fixedBounds = new Point();
        motionScale = new Point();
        startTime = now();
        clock = 0;
        frameDelta = 0;
        elapsedBase = 0;
        updateClock();
        paused = false;
        dirty = false;
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Adding 359910, which is 270 modulo 360, makes any angle above -359910 non-negative and also
     * turns it a quarter. The branches then fold the result onto table indices 0 to 90 with a
     * sign, and doubling scales the peak to 65534. For example, 90 becomes 0 and gives 65534, 0
     * becomes 270 and gives 0, and 270 gives -65534.
     */
    static int sinScaled(short angle)
    {
        angle = (short)((angle + 359910) % 360);
        int value;
        if(angle >= 270)
            value = sinTable[360 - angle];
        else
        if(angle >= 180)
            value = -sinTable[angle - 180];
        else
        if(angle >= 90)
            value = -sinTable[180 - angle];
        else
            value = sinTable[angle];
        return value * 2;
    }

    /**
     * Evaluates sinScaled 90 degrees earlier, so cosScaled(180) equals sinScaled(90), 65534.
     */
    static int cosScaled(short angle)
    {
        return sinScaled((short)(angle - 90));
    }

    /**
     * fixedMul shifts by 10 and this shifts by 6 more, 16 in all: mulSin(1024, 90) = 1024 * 65534
     * >> 16 = 1023. value times 65534 must fit in an int, so |value| can be up to about 32767.
     */
    public static int mulSin(int value, short angle)
    {
        value = fixedMul(value, sinScaled(angle));
        return value >> 6;
    }

    public static int mulCos(int value, short angle)
    {
        value = fixedMul(value, cosScaled(angle));
        return value >> 6;
    }

    /**
     * Same scaling with a single shift of 6, so the result comes out about 1024 times mulSin's:
     * scaleSin(1, 90) = 65534 >> 6 = 1023.
     */
    public static int scaleSin(int value, short angle)
    {
        value *= sinScaled(angle);
        return value >> 6;
    }

    public static int scaleCos(int value, short angle)
    {
        value *= cosScaled(angle);
        return value >> 6;
    }

    /**
     * Pixels to fixed point: 3 becomes 3072.
     */
    public static int toFixed(int i)
    {
        return i << 10;
    }

    /**
     * An arithmetic shift, so negative values round toward minus infinity: -1 gives -1.
     */
    public static int fromFixed(int i)
    {
        return i >> 10;
    }

    /**
     * Product of two fixed values back in fixed point; the raw product must fit in an int.
     */
    public static int fixedMul(int i, int j)
    {
        return i * j >> 10;
    }

    /**
     * The dividend is shifted first to keep 10 fraction bits, so j must not be 0 and |i| must stay
     * below 2^21.
     */
    public static int fixedDiv(int i, int j)
    {
        return (i << 10) / j;
    }

    public static int abs(int i)
    {
        return i >= 0 ? i : -i;
    }

    /**
     * Estimates a length as the larger argument plus half the smaller, for non-negative inputs:
     * (3, 4) gives 4 + 1 = 5.
     */
    public static int approxLength(int i, int j)
    {
        int larger;
        if(i > j)
        {
            larger = i;
            i = j;
        } else
        {
            larger = j;
        }
        return larger + (i >> 1);
    }

    /**
     * Moves step/steps of the way from one value to the other: lerp(0, 100, 1, 4) is 25. steps
     * must not be 0.
     */
    public static int lerp(int from, int to, int step, int steps)
    {
        from += ((to - from) * step) / steps;
        return from;
    }

    /**
     * The HUD height is taken off the play height and becomes playOffset's y: a 176 by 208 display
     * with a 14-pixel HUD gives a 176 by 194 play area. motionScale is a 128th of the fixed size.
     */
    void setPositions(int width, int height, int hudWidth, int hudHeight, int offsetX, int offsetY)
    {
        offset.posX = offsetX;
        offset.posY = offsetY;
        hudSize.posX = hudWidth;
        hudSize.posY = hudHeight;
        screen.posX = width;
        screen.posY = height - hudSize.posY;
        fixedScreen.posX = toFixed(screen.posX);
        fixedScreen.posY = toFixed(screen.posY);
        playOffset.posX = 0;
        playOffset.posY = hudSize.posY;
        fixedBounds.posX = fixedScreen.posX;
        fixedBounds.posY = fixedScreen.posY;
        motionScale.posX = fixedScreen.posX / 128;
        motionScale.posY = fixedScreen.posY / 128;
    }

    /**
     * Restarts the frame counter, with the next tick one second of game clock ahead.
     */
    void resetTimers()
    {
        frameCount = 0;
        lastTick = 0;
        nextTick = clock + 1000;
    }

    long now()
    {
        return System.currentTimeMillis();
    }

    int elapsed()
    {
        return (int)(now() - startTime);
    }

    /**
     * Adds the real time since the last call to clock. While paused nothing is added, and resume
     * moves elapsedBase to the present so the paused gap is never counted.
     */
    void updateClock()
    {
        if(!paused)
        {
            frameDelta = elapsed() - elapsedBase;
            elapsedBase += frameDelta;
            clock += frameDelta;
        }
    }

    void pause()
    {
        if(!paused)
            paused = true;
    }

    void resume()
    {
        if(paused)
        {
            elapsedBase = elapsed();
            paused = false;
        }
    }

    /**
     * bound must not be 0.
     */
    int randomInt(int bound)
    {
        return abs(random.nextInt()) % bound;
    }

    /**
     * With save false, the existing store is opened without being created. Exactly one record
     * means its first two bytes are copied into options, which needs at least two entries; any
     * other count deletes the store. With save true, the store is created when absent, and record
     * 1 is overwritten or the first record added. Record store errors end the call after an
     * attempt to close.
     */
    void loadSaveOptions(byte options[], boolean save)
    {
        String name = "options";
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(name, save);
            int count = recordStore.getNumRecords();
            if(!save)
            {
                if(count == 1)
                    try
                    {
                        byte stored[] = recordStore.getRecord(1);
                        options[0] = stored[0];
                        options[1] = stored[1];
                    }
                    catch(RecordStoreException ignored) { }
                else
                {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore(name);
                }
            } else
            if(count > 0)
                recordStore.setRecord(1, options, 0, options.length);
            else
                recordStore.addRecord(options, 0, options.length);
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException recordStoreException)
        {
            try
            {
                if(recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch(RecordStoreException closeException) { }
        }
    }

    /**
     * The gray shadow is drawn first, one pixel down and right, so the coloured text lands on top.
     */
    void drawShadowedString(Graphics g, String text, int x, int y, int red, int green, int blue, int shadowGray, int anchor)
    {
        g.setGrayScale(shadowGray);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(red, green, blue);
        g.drawString(text, x, y, anchor);
    }
}
