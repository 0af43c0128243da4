class KeyPulse implements Runnable {
  private final MenuCanvas owner;

  KeyPulse(MenuCanvas owner) {
    this.owner = owner;
  }

  public void run() {
    GameCanvas gameScreen = MediaUtil.getGameScreen();
    if (MenuCanvas.choice == 1) {
      gameScreen.pressKey(-6);
      try {
        Thread.sleep(200L);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      gameScreen.releaseKey(-6);
    } else if (MenuCanvas.choice == 2) {
      gameScreen.pressKey(-7);
      try {
        Thread.sleep(200L);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      gameScreen.releaseKey(-7);
    }
  }
}
