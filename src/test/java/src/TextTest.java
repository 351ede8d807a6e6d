/*
 * Checks the scrolling text. The credits rise over time, contain the version line, and go back
 * either by the right soft key or by themselves once scrolled past. A help topic shows its string.
 * drawScrollText wraps lines and reports when its last line has gone above y.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextTest extends Harness
{
  @Test
  public void creditsRiseBackReturnsAndTheEndReturnsByItself() throws Exception
  {
    start();
    pressAll(UP, FIRE);
    assertEquals(2, this.menu.state);
    assertTrue(GameCanvas.scrollText.indexOf("\nv" + GameCanvas.version + "\n") > 0);
    int from = GameCanvas.scrollPosition;
    // 20 << 10 is 20 pixels in scroll units.
    waitFor(() -> GameCanvas.scrollPosition > from + (20 << 10));
    press(RIGHT_SOFT);
    assertEquals(1, this.menu.state);
    assertEquals(0, node()[0]);
    press(FIRE);
    // Moves the scroll far beyond any text, so the credits finish and the menu returns to state 1
    // by itself.
    GameCanvas.scrollPosition = GameCanvas.screenHeight * 20 << 10;
    waitFor(() -> this.menu.state == 1);
  }

  @Test
  public void helpTopicShowsItsText() throws Exception
  {
    start();
    pressAll(UP, UP, FIRE, DOWN, FIRE);
    assertEquals(6, this.menu.state);
    assertEquals(GameCanvas.getString(55), GameCanvas.scrollText);
    press(RIGHT_SOFT);
    assertEquals(60, node()[0]);
  }

  @Test
  public void scrollTextWrapsAtTheWidthAndBreaksAtNewLines() throws Exception
  {
    start();
    Thread loop = (Thread) field(this.midlet.game, "loop");
    // Pausing ends the loop, so it neither draws nor changes the font during the direct calls
    // below.
    this.midlet.pauseApp();
    loop.join(5000);
    GameCanvas.setFont(GameCanvas.textFont);
    int h = GameCanvas.fontHeight;
    // w fits exactly two words, so a third word wraps to a new line.
    int w = GameCanvas.stringWidth("word word");
    // With one line of height h, offset h - 1 leaves its bottom below y, while offset h finishes
    // it.
    assertFalse(GameCanvas.drawScrollText("word word", 0, 0, w, h, h - 1, 5));
    assertTrue(GameCanvas.drawScrollText("word word", 0, 0, w, h, h, 5));
    assertFalse(GameCanvas.drawScrollText("word word word", 0, 0, w, h, 2 * h - 1, 5));
    assertTrue(GameCanvas.drawScrollText("word word word", 0, 0, w, h, 2 * h, 5));
    // The newline forces a second line, even though both words would fit on one.
    assertFalse(GameCanvas.drawScrollText("word\nword", 0, 0, w, h, 2 * h - 1, 5));
    assertTrue(GameCanvas.textScrolling);
  }
}
