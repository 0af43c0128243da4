class KeyPulse implements Runnable {
  private final MenuCanvas owner;

  KeyPulse(MenuCanvas owner) {
    this.owner = owner;
  }

  /**
   * Sleeps the calling thread for 200 ms between press and release, so run it off the UI thread.
   */
  public void run() {
    GameCanvas gameCanvas = MediaUtil.getGameCanvas();
    if (MenuCanvas.choice == 1) {
      gameCanvas.pressKey(-6);
      try {
        Thread.sleep(200L);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      gameCanvas.releaseKey(-6);
    } else if (MenuCanvas.choice == 2) {
      gameCanvas.pressKey(-7);
      try {
        Thread.sleep(200L);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      gameCanvas.releaseKey(-7);
    }
  }
}
