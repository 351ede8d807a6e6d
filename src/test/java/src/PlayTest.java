/*
 * Checks how control leaves the menu. Starting or continuing a chapter puts the menu in state 10,
 * which ends with a screen number set and no stage. Exit asks first, then destroys the MIDlet and
 * ends the loop. Pausing stops the loop and the music, and startApp brings both back.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class PlayTest extends Harness
{
  /**
   * After FIRE the menu is in state 10. The canvas must then reach the given screen with a null
   * stage, as setScreen leaves it.
   */
  private void handsOverTo(int screen) throws Exception
  {
    GameCanvas game = this.midlet.game;
    press(FIRE);
    assertEquals(10, this.menu.state);
    waitFor(() -> game.screen == screen);
    assertNull(game.stage);
  }

  @Test
  public void newGameChoosesADifficultyAndHandsOver() throws Exception
  {
    start();
    press(FIRE);
    assertEquals(103, node()[0]);
    press(DOWN);
    handsOverTo(19);
    assertArrayEquals(new byte[] { 0, 1 }, GameCanvas.levelSelection);
    // Starting chapter 0 marks it as started in settings byte 4.
    assertEquals(1, GameCanvas.saveData[4]);
  }

  @Test
  public void startedChapterContinuesOrStartsOver() throws Exception
  {
    start();
    // Marks chapter 1 as started and saves it, so after the restart the menu offers to continue
    // that chapter or start it over.
    GameCanvas.saveData[5] = 1;
    GameCanvas.saveSettings();
    restart();
    pressAll(FIRE, FIRE);
    assertEquals(103, node()[0]);
    assertEquals(37, node()[3]);
    pressAll(RIGHT_SOFT, DOWN, FIRE);
    assertEquals(27, node()[0]);
    assertEquals(1, GameCanvas.levelSelection[0]);
    handsOverTo(20);
    restart();
    // The second run takes a different path through the menu and picks chapter 1 at difficulty 0,
    // handing over to screen 18.
    pressAll(FIRE, DOWN, FIRE, DOWN, FIRE, FIRE, FIRE, DOWN, FIRE);
    assertEquals(103, node()[0]);
    assertEquals(133, node()[3]);
    handsOverTo(18);
    assertArrayEquals(new byte[] { 1, 0 }, GameCanvas.levelSelection);
  }

  @Test
  public void exitAsksThenQuits() throws Exception
  {
    start();
    pressAll(RIGHT_SOFT, FIRE);
    assertEquals(41, node()[0]);
    Thread loop = (Thread) field(this.midlet.game, "loop");
    pressAll(FIRE, DOWN, FIRE);
    // destroyApp has cleared the MIDlet's game field.
    assertNull(this.midlet.game);
    // The loop thread ends on its own, because destroy set loop to null.
    loop.join(5000);
    assertFalse(loop.isAlive());
  }

  @Test
  public void pauseStopsLoopAndMusicAndStartGoesOn() throws Exception
  {
    start();
    pressAll(DOWN, FIRE, FIRE, FIRE);
    Player player = (Player) field(GameCanvas.class, "player");
    Thread loop = (Thread) field(this.midlet.game, "loop");
    this.midlet.pauseApp();
    loop.join(5000);
    assertFalse(loop.isAlive());
    // pause stops the player without closing it, leaving it PREFETCHED. After startApp the menu
    // takes keys again, and the player is STARTED, as showNotify does when loop is null.
    assertEquals(Player.PREFETCHED, player.getState());
    this.midlet.startApp();
    press(RIGHT_SOFT);
    assertEquals(135, node()[0]);
    assertEquals(Player.STARTED, player.getState());
  }
}
