package src;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator's headless mode and presses its keys
public abstract class Harness
{
  /**
   * Raw key codes for keyPressed; -6 and -7 become the soft key bits 64 and 128.
   */
  static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  protected MainMIDlet midlet;
  protected MapScreen menu;

  // A new emulator with empty record stores, on the title screen
  protected void launch()
  {
    Headless.main(new String[] { "--usesystemclassloader", "src.MainMIDlet" });
    attach();
  }

  private void attach()
  {
    this.midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
    // Valid only while the menu is the stage; after a handover it still points at the old object.
    this.menu = (MapScreen) this.midlet.game.stage;
  }

  // Launched, the menu opened from the title screen
  protected void start() throws Exception
  {
    launch();
    openMenu();
  }

  // The MIDlet started again in the same emulator, its record stores kept
  protected void restart() throws Exception
  {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    attach();
    openMenu();
  }

  private void openMenu() throws Exception
  {
    // Keys sent before the intro ends leave the title screen up.
    waitFor(() -> MapScreen.introTime >= GameCanvas.durations[0]);
    press(FIRE);
  }

  // Presses a key and waits until the loop took it, the menu stands still and the frame is over
  protected void press(int keyCode) throws Exception
  {
    this.midlet.game.keyPressed(keyCode);
    // States 3 and 4 are waited out as well as the transition.
    waitFor(() -> GameCanvas.keyState == 0 && !this.menu.transitioning && this.menu.state != 3 && this.menu.state != 4);
    Thread.sleep(100);
  }

  protected void pressAll(int... keyCodes) throws Exception
  {
    for (int keyCode : keyCodes)
      press(keyCode);
  }

  // The menu's current node: id, active, action, parent (its title), next, previous
  protected int[] node() throws Exception
  {
    return (int[]) field(this.menu, "currentNode");
  }

  static Object field(Object owner, String name) throws Exception
  {
    // Passing a Class reads a static field; only fields declared on that exact class are found.
    Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  static void waitFor(BooleanSupplier condition) throws Exception
  {
    // Polls every 10 ms for up to 10 s; the final assert makes a timeout fail the test.
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;)
      Thread.sleep(10);
    assertTrue(condition.getAsBoolean());
  }

  @After
  public void stop()
  {
    // Skipped when the MIDlet has already quit and cleared game.
    if (this.midlet != null && this.midlet.game != null)
      this.midlet.destroyApp(true);
  }
}
