/*
 * Wraps one MIDP Player built from an in-memory sound byte array and tracks whether it is playing,
 * stopped or closed. setData builds the player through createPlayer, and restart rewinds and sets
 * the loop count before play starts it. The static current field is shared by all instances, so
 * play stops and deallocates the previously playing player before starting a new one. Player
 * events arrive at playerUpdate, which updates playState and forwards it to the registered
 * listener. Media errors are printed and swallowed rather than thrown.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Wraps MIDP media API for sound/music playback.
 */
public class SoundPlayer implements PlayerListener {
  
  public static Player current;
  
  private Player player;
  private byte[] data = null;
  private int volume = 255;
  /**
   * 0 playing, 1 stopped, 3 closed; starts at 3 until setData marks it stopped.
   */
  private int playState = 3;
  private int loopCount = 1;
  
  // Pairs of tone frequency in Hz and MIDI note number
  private final int[][] noteTable = { 
		  {28,21},{31,23},{33,24},
		  {37,26},{41,28},{44,29},{49,31},{55,33},{62,35},{65,36},{73,38},{82,40},{87,41},{98,43},
		  {110,45},{123,47},{131,48},{147,50},{165,52},{175,53},{196,55},{220,57},{247,59},{262,60},
		  {294,62},{330,64},{349,65},{392,67},{440,69},{494,71},{523,72},{587,74},{659,76},{698,77},
		  {784,79},{880,81},{988,83},{1047,84},{1175,86},{1319,88},{1397,89},{1568,91},{1760,93},{1976,95},
		  {2093,96},{2349,98},{2637,100},{2793,101},{3136,103},{3520,105},{3951,107},{4186,108}
  };
  
  private int toneNote = 0;
  private int toneDuration;
  private PlayerStateListener listener;

  public SoundPlayer(byte[] soundData, int maxLen) {
    setData(soundData, maxLen);
  }

  /**
   * Builds the player from data using the detected MIME type, realizes it and registers this
   * object for events; on any exception the error is only printed.
   */
  private void createPlayer() {
    try {
      String mimeType = MediaUtil.detectMimeType(data);
      ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
      player = Manager.createPlayer(dataStream, mimeType);
      player.addPlayerListener(this);
      player.realize();
      player.setLoopCount(1);
      dataStream.close();
    } catch (Exception exc) {
      System.out.println(exc.toString());
    }
  }

  public void setData(byte[] soundData, int maxLen) throws IllegalArgumentException {
    data = soundData;
    createPlayer();
    playState = 1; // stopped
  }

  public synchronized void restart(int loopCount) throws IllegalArgumentException {
    try {
      if (player != null && player.getMediaTime() != 0L) {
        player.setMediaTime(0L);
      }
    } catch (MediaException mediaExc) {
      System.out.println(mediaExc.toString());
    } catch (Exception exc) {
      System.out.println(exc.toString());
    }

    // A loop count of 0 becomes -1, which MIDP treats as looping indefinitely; e.g. restart(0)
    // loops until stopped, while restart(3) plays three times.
    this.loopCount = loopCount == 0 ? -1 : loopCount;
    play();
  }

  public synchronized void play() {
    try {
      if (toneNote != 0) {
        Manager.playTone(toneNote, toneDuration, 100);
      } else {
        // Create player on-demand if it was never created
        if (player == null) {
          createPlayer();
        }

        // Stops and frees another instance's active player so that only one sound started through
        // play runs at a time, then prefetches this one.
        if (current != null && current != player) {
          if (current.getState() != Player.CLOSED) {
            current.stop();
            current.deallocate();
          }
          player.prefetch();
        }

        // MIDP rejects setLoopCount on a started player, so the count is applied only when the
        // player is neither started nor closed.
        if (player.getState() != Player.STARTED && player.getState() != Player.CLOSED) {
          player.setLoopCount(loopCount);
        }

        // Skip start once the player is closed
        if (player.getState() != Player.CLOSED) {
          player.start();
        }

        current = player;
        playState = 0; // playing
      }
    } catch (MediaException mediaExc) {
      System.out.println(mediaExc.toString());
    } catch (Exception exc) {
      System.out.println(exc.toString());
    }
  }

  public synchronized void stop() {
    try {
      if (toneNote == 0 && player != null && player.getState() != Player.CLOSED) {
        player.stop();
        playState = 1; // stopped
      }
    } catch (MediaException mediaExc) {
      System.out.println(mediaExc.toString());
    } catch (Exception exc) {
      System.out.println(exc.toString());
    }
  }

  public void playerUpdate(Player player, String event, Object eventData) {
    System.out.println("Player state change: " + event);

    // Events are compared by reference to the PlayerListener constants; any other event leaves
    // playState unchanged but still notifies the listener.
    if (event == PlayerListener.STARTED) {
      playState = 0; // playing
    } else if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA) {
      playState = 1; // stopped
    } else if (event == PlayerListener.CLOSED) {
      playState = 3; // closed
    }

    if (listener != null) {
      listener.onPlayerStateChanged(this, playState);
    }
  }
}
