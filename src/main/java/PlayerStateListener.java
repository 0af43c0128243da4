/**
 * Callback receiving a SoundPlayer and its new play state code.
 */
public interface PlayerStateListener {
  public void onPlayerStateChanged(SoundPlayer player, int state);
}
