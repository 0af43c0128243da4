import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A single menu list with a header label, selectable items, and bottom softkey labels.
 */
public class MenuList {
  String[] items; // item labels
  String header; // header label
  int itemCount; // item count
  int selectedIndex; // selected index
  /**
   * Reset to 0 along with the selection each time setup runs.
   */
  int scrollOffset; // the Play menu's day offset, reset in setup
  int leftSoftkey; // left softkey label index
  int rightSoftkey; // right softkey label index
  boolean highlight; // highlight the selected item
  int top; // header baseline
  boolean drawBackground; // fill the screen black first
  GameScreen game;

  public MenuList(String[] items, String header, boolean highlight, GameScreen screen) {
    this.game = screen;
    this.items = items;
    this.header = header;
    this.itemCount = items.length;
    this.highlight = highlight;
  }

  void setup(int yPos, byte leftSoftkey, byte rightSoftkey, boolean drawBg) {
    this.top = yPos;
    this.selectedIndex = 0;
    this.scrollOffset = 0;
    this.leftSoftkey = leftSoftkey;
    this.rightSoftkey = rightSoftkey;
    this.drawBackground = drawBg;
  }

  void selectNext() {
    // Selection stops at the ends and does not wrap.
    if (this.selectedIndex < this.itemCount - 1) this.selectedIndex++;
  }

  void selectPrev() {
    if (this.selectedIndex > 0) this.selectedIndex--;
  }

  void paint(Graphics g, Font headerFont, Font itemFont, boolean focused) {
    int y;
    int centerX;

    // Only the first item is listed in state 14 outside the tutorial
    if (!this.game.tutorialMode && this.game.state == 14) {
      // The shortened count stays after this call. Only the constructor sets itemCount from
      // items.length.
      this.itemCount = 1;
    }

    // Shadow gray level; lighter over the black backdrop
    int shadowGray = 0;
    if (this.drawBackground) {
      g.setGrayScale(0);
      g.fillRect(0, 0, this.game.host.midlet.displaySize.posX, this.game.host.midlet.displaySize.posY);
      shadowGray = 128;
    }

    y = this.top;

    // Draw header label with shadow
    centerX = this.game.host.midlet.displaySize.posX / 2;
    g.setFont(headerFont);
    g.setGrayScale(shadowGray);
    // The shadow is drawn 1 px down-right before the text, so the text paints over it.
    g.drawString(this.header, 1 + centerX, 1 + y, Graphics.HCENTER | Graphics.BASELINE);
    g.setColor(255, 255, 0); // yellow
    g.drawString(this.header, centerX, y, Graphics.HCENTER | Graphics.BASELINE);

    y += this.game.rowHeight;
    g.setFont(itemFont);

    // Draw items with shadow
    for (int idx = 0; idx != this.itemCount; idx++) {
      g.setGrayScale(shadowGray);
      // Item baselines sit 13 px below each row's top.
      g.drawString(this.items[idx], centerX + 1, y + 1 + 13, Graphics.HCENTER | Graphics.BASELINE);

      // Highlight the selected item
      if (this.selectedIndex == idx && this.highlight) {
        g.setColor(249, 164, 31); // orange highlight
      } else {
        g.setGrayScale(255); // white
      }

      g.drawString(this.items[idx], centerX, y + 13, Graphics.HCENTER | Graphics.BASELINE);
      y += this.game.rowHeight;
    }

    // Draw softkey labels at bottom
    int softKeyY = this.game.host.midlet.displaySize.posY - 5 + 2 + (-g.getTranslateY());
    // Softkey shadows are always black, whatever the background.
    g.setGrayScale(0);
    // leftSoftkey and rightSoftkey index game.buttonLabels.
    g.drawString(this.game.buttonLabels[this.leftSoftkey], 1 + 1, softKeyY + 1, Graphics.LEFT | Graphics.BASELINE);
    g.drawString(this.game.buttonLabels[this.rightSoftkey], (this.game.host.midlet.displaySize.posX - 1) + 1, softKeyY + 1, Graphics.RIGHT | Graphics.BASELINE);

    g.setColor(255, 255, 0); // yellow
    g.drawString(this.game.buttonLabels[this.leftSoftkey], 0 + 1, softKeyY, Graphics.LEFT | Graphics.BASELINE);
    g.drawString(this.game.buttonLabels[this.rightSoftkey], this.game.host.midlet.displaySize.posX - 1, softKeyY, Graphics.RIGHT | Graphics.BASELINE);
  }
}
