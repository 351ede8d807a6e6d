/*
 * Checks the sound and vibration options through the menu. Turning sound on starts a looping
 * player, and turning it off closes and drops that player. Vibration flips settings byte 2, and
 * both bytes are read back after a restart.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest extends Harness
{
  @Test
  public void soundPlaysLoopedWhenOnAndStopsWhenOff() throws Exception
  {
    start();
    pressAll(DOWN, FIRE, FIRE, FIRE);
    assertEquals(1, GameCanvas.saveData[1]);
    // Reads the private static player by reflection.
    Player player = (Player) field(GameCanvas.class, "player");
    assertEquals(Player.STARTED, player.getState());
    pressAll(DOWN, FIRE);
    assertEquals(136, node()[0]);
    assertEquals(0, GameCanvas.saveData[1]);
    // The same Player object is now closed and the static reference is cleared, as closePlayer
    // does.
    assertEquals(Player.CLOSED, player.getState());
    assertNull(field(GameCanvas.class, "player"));
  }

  @Test
  public void vibrationTurnsOnAndOff() throws Exception
  {
    start();
    pressAll(DOWN, FIRE, DOWN, FIRE, FIRE);
    assertEquals(150, node()[0]);
    assertEquals(1, GameCanvas.saveData[2]);
    pressAll(DOWN, FIRE);
    assertEquals(0, GameCanvas.saveData[2]);
  }

  @Test
  public void settingsComeBackAfterARestart() throws Exception
  {
    start();
    // The harness starts with empty record stores, so the settings begin all zero.
    assertArrayEquals(new byte[7], GameCanvas.saveData);
    pressAll(DOWN, FIRE, FIRE, FIRE, RIGHT_SOFT, DOWN, FIRE, FIRE);
    restart();
    // Only the sound and vibration bytes were changed; restart reads them back from record 1.
    assertArrayEquals(new byte[] { 0, 1, 1, 0, 0, 0, 0 }, GameCanvas.saveData);
  }
}
