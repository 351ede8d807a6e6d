/*
 * Walks the menu by key presses and checks the current node after each step. The title screen
 * ignores FIRE until the intro has run. FIRE and the left soft key enter a submenu, and the right
 * soft key returns to the parent.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest extends Harness
{
  @Test
  public void startsOnTheTitleScreenAndOpensTheMenuOnceTheLogoIsIn() throws Exception
  {
    launch();
    // Resetting introTime makes FIRE arrive before the intro is over, so the state stays 0.
    MapScreen.introTime = 0;
    this.midlet.game.keyPressed(FIRE);
    waitFor(() -> GameCanvas.keyState == 0);
    assertEquals(0, this.menu.state);
    waitFor(() -> MapScreen.introY == 0 && MapScreen.introTime >= GameCanvas.durations[0]);
    // Once the logo is in place, UP alone opens the menu too.
    press(UP);
    assertEquals(1, this.menu.state);
    assertEquals(2, node()[0]);
    assertEquals(101, node()[3]);
    assertEquals("Main menu", GameCanvas.getString(71));
  }

  @Test
  public void stepsEntersAndLeavesSubmenus() throws Exception
  {
    start();
    press(DOWN);
    assertEquals(107, node()[0]);
    press(FIRE);
    assertEquals(135, node()[0]);
    assertEquals(107, node()[3]);
    pressAll(UP, UP);
    assertEquals(69, node()[0]);
    press(RIGHT_SOFT);
    assertEquals(107, node()[0]);
    // The left soft key enters the selected node, as FIRE does: node 58 under title 51.
    pressAll(UP, UP, UP, LEFT_SOFT);
    assertEquals(58, node()[0]);
    assertEquals(51, node()[3]);
    pressAll(RIGHT_SOFT, RIGHT_SOFT);
    assertEquals(101, node()[0]);
    assertEquals(41, node()[3]);
    assertEquals(1, this.menu.state);
  }
}
