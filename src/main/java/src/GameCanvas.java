/*
 * Runs the game: a thread started by showNotify reads the key bits that keyPressed collects, hands
 * them to the current Stage, lets it paint into an off-screen image and then repaints, which
 * copies that image to the screen. The static state is shared with the stages: screen sizes,
 * fonts, a string table loaded per language, a seven-byte settings record kept in the "settings"
 * record store, and one MIDI Player. The static drawing helpers all draw through screenGraphics,
 * so they work only after the constructor has created the buffer. setScreen releases the stage and
 * leaves only a screen number, so the loop just repaints until a new stage is assigned.
 */
package src;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The game's canvas: frame loop, keys, drawing, strings, settings and sound
public final class GameCanvas extends Canvas implements Runnable
{
  public static String version = "1.0.0";
  public static int screenWidth;
  public static int screenHeight;
  public static int centerX;
  public static int centerY;
  public static int backgroundX;
  public static int backgroundY;
  public static int marginX = 6;
  /**
   * Side margin of panels; panelWidths[0] leaves it on both sides.
   */
  public static int marginWidth = 12;
  public static int marginHeight = 10;
  public static int titleOffsetY = 4;
  public static int arrowGap = 16;
  public static int[] panelWidths = new int[1];
  /**
   * Set in the constructor: [0] one small-font line, [1] two thirds of the screen, [2] the screen
   * less three small-font lines.
   */
  public static short[] panelHeights = new short[3];
  /**
   * In milliseconds; the test harness waits until MapScreen.introTime reaches durations[0] before
   * pressing FIRE.
   */
  public static int[] durations = { 1000 };
  public static int theme = 0;
  // RGB: panel border, panel and fade, soft keys, menu labels
  public static int[] colorTable = { 0x3A2510, 0xE8D5A0, 0xFFFFFF, 0x5A1E0A };
  public static boolean selectionFlag;
  public static Font titleFont;
  public static Font textFont;
  public static Font font;
  public static int fontHeight;
  public static Graphics screenGraphics;
  public static ImageStrip arrowSprite;
  /**
   * Bit set of keys pressed since the loop last read it: 1 any other key, 2 up, 4 down, 32 fire,
   * 64 left soft, 128 right soft.
   */
  public static int keyState;
  public static String scrollText;
  /**
   * In pixels shifted left by 10; updateScroll advances it.
   */
  public static int scrollPosition;
  public static boolean textScrolling;
  public static int softKeyMode;
  // 0 game option, 1 sound, 2 vibration, 3 language, 4..6 chapters started
  public static byte[] saveData = new byte[7];
  // 0 chapter, 1 difficulty
  public static byte[] levelSelection = new byte[2];
  /**
   * Indexed by string id. setLanguage overwrites only the ids the new file holds, so an id missing
   * from that file keeps the previous language's text.
   */
  private static String[] strings = new String[256];
  private static Player player;
  private static MainMIDlet midlet;

  /**
   * Screen number left by setScreen.
   */
  public int screen;
  public Stage stage;
  private Image buffer;
  private Thread loop;

  public GameCanvas(MainMIDlet midlet)
  {
    GameCanvas.midlet = midlet;
    // Full-screen mode is set before the sizes are read, so that they cover the whole display.
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    // Shifting right by one halves the size: a 240 by 320 screen gives a centre of 120, 160.
    centerX = backgroundX = screenWidth >> 1;
    centerY = backgroundY = screenHeight >> 1;
    titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Example: a width of 240 with marginWidth 12 gives 216.
    panelWidths[0] = screenWidth - 2 * marginWidth;
    panelHeights[0] = (short) textFont.getHeight();
    panelHeights[1] = (short) (screenHeight * 2 / 3);
    panelHeights[2] = (short) (screenHeight - 3 * textFont.getHeight());
    // Stages draw into this image and paint only copies it, so a half-drawn frame is never shown.
    this.buffer = Image.createImage(screenWidth, screenHeight);
    screenGraphics = this.buffer.getGraphics();
    // The arrow strip has two frames, each shown for 250 ms. ARROW0.png must exist, because
    // loadImage returns null and ImageStrip then calls getWidth on it.
    arrowSprite = new ImageStrip(loadImage("ARROW", 0), 2, 250);
    try
    {
      RecordStore store = RecordStore.openRecordStore("settings", true);
      // Only record 1 is used. With no record yet, or if the store fails to open, the settings
      // stay all zero.
      saveData = store.getNumRecords() > 0 ? store.getRecord(1) : new byte[7];
      store.closeRecordStore();
    }
    catch (Exception e) {}
    // Applies the stored language byte, which is 0 on a first run and loads /lang0.txt.
    setLanguage(saveData[3]);
    this.stage = new MapScreen(this);
  }

  // The frame loop: keys to the stage, then a frame painted
  public final void run()
  {
    // The loop ends once pause or destroy clears loop, or once showNotify has given it to another
    // thread. Comparing with currentThread lets a stale thread exit.
    long last = System.currentTimeMillis();
    while (this.loop == Thread.currentThread())
    {
      long now = System.currentTimeMillis();
      // Snapshot of the key bits. Only these bits are cleared below, so a key pressed while the
      // stage runs is kept for the next frame.
      int key = keyState;
      if (this.stage != null)
      {
        this.stage.handleKey(key);
        // delta is the time in milliseconds since the previous frame; on the first pass it is
        // about 0.
        this.stage.paint(screenGraphics, (int) (now - last));
      }
      keyState &= ~key;
      last = now;
      repaint();
      try
      {
        // Each frame takes about 30 ms plus the time its own work needs, so the rate is not fixed.
        Thread.sleep(30);
      }
      catch (InterruptedException e) {}
    }
  }

  protected final void paint(Graphics g)
  {
    g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  protected final void showNotify()
  {
    // A loop starts only when none is running, so repeated calls never start a second thread.
    // After pause, this resumes both the game and the music.
    if (this.loop == null)
    {
      this.loop = new Thread(this);
      this.loop.start();
      try
      {
        if (player != null)
          player.start();
      }
      catch (Exception e) {}
    }
  }

  public final void pause()
  {
    // Clearing loop makes run stop after its current frame. The player is stopped rather than
    // closed, so showNotify can start it again.
    this.loop = null;
    try
    {
      if (player != null)
        player.stop();
    }
    catch (Exception e) {}
  }

  public final void destroy()
  {
    this.loop = null;
    // Unlike pause, this closes the player for good.
    closePlayer();
  }

  public final void quit()
  {
    midlet.destroyApp(true);
  }

  // Releases the current stage and hands over to another screen
  public final void setScreen(int screen)
  {
    if (this.stage != null)
      this.stage.release();
    // With the stage null, run skips handleKey and paint and keeps repainting the last buffer.
    this.stage = null;
    this.screen = screen;
  }

  protected final void keyPressed(int keyCode)
  {
    int action = getGameAction(keyCode);
    // -6 and -7 are the codes the test harness uses for the left and right soft keys. Other keys
    // are mapped by game action, and any unmapped key sets bit 1. Example: pressing the DOWN arrow
    // ORs 4 into keyState.
    keyState |= keyCode == -6 ? 64 : keyCode == -7 ? 128 : action == UP ? 2 : action == DOWN ? 4 : action == FIRE ? 32 : 1;
  }

  public static boolean isKeyPressed(int key)
  {
    // key may be a mask of several bits; the result is true if any of them is set.
    return (keyState & key) != 0;
  }

  public static String getString(int id)
  {
    return strings[id];
  }

  // Loads the string table of language n: one id=text line a string
  public static void setLanguage(byte n)
  {
    // The choice is stored before loading, so saveSettings keeps it even if the file fails to
    // load.
    saveData[3] = n;
    try
    {
      // A missing file gives a null stream; the exception this causes is caught, and the table is
      // left unchanged.
      InputStream in = GameCanvas.class.getResourceAsStream("/lang" + n + ".txt");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int b = in.read(); b != -1; b = in.read())
        out.write(b);
      in.close();
      // The whole text is decoded at once, so multi-byte UTF-8 characters come through intact.
      String text = new String(out.toByteArray(), "UTF-8");
      for (int start = 0, end; start < text.length(); start = end + 1)
      {
        end = text.indexOf('\n', start);
        if (end < 0)
          end = text.length();
        // The '=' must lie inside this line and must not be its first character; otherwise the
        // line is skipped. Example: "107=Options" sets strings[107] to "Options". An id that is
        // not a number, or one above 255, throws and stops loading the lines after it.
        int equals = text.indexOf('=', start);
        if (equals > start && equals < end)
          strings[Integer.parseInt(text.substring(start, equals))] = text.substring(equals + 1, end);
      }
    }
    catch (Exception e) {}
  }

  public static void saveSettings()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("settings", true);
      // The first save adds the record, which gets id 1 in a new store, the id the constructor
      // reads. Later saves overwrite record 1.
      if (store.getNumRecords() == 0)
        store.addRecord(saveData, 0, saveData.length);
      else
        store.setRecord(1, saveData, 0, saveData.length);
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }

  public static void playSound(int id, boolean loop)
  {
    // Only one sound plays at a time. The previous player is closed even if the new one fails to
    // load.
    closePlayer();
    try
    {
      // The sound id names the resource: id 3 plays /3.mid.
      player = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
      // A loop count of -1 repeats the sound until it is stopped.
      player.setLoopCount(loop ? -1 : 1);
      player.start();
    }
    catch (Exception e) {}
  }

  private static void closePlayer()
  {
    if (player != null)
      player.close();
    player = null;
  }

  public static void disableSound()
  {
    closePlayer();
    // Sound off is settings byte 1 set to 0, and it is saved at once.
    saveData[1] = 0;
    saveSettings();
  }

  public static void vibrate(int duration)
  {
    Display.getDisplay(midlet).vibrate(duration);
  }

  public static Image loadImage(String name, int n)
  {
    try
    {
      // Example: loadImage("ARROW", 0) reads /ARROW0.png. A missing or unreadable image gives
      // null.
      return Image.createImage("/" + name + n + ".png");
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static void releaseImages(Image[] images)
  {
    // Clears the array's slots so the images can be collected; the array itself stays with the
    // caller.
    for (int i = 0; i < images.length; i++)
      images[i] = null;
  }

  public static void setFont(Font font)
  {
    GameCanvas.font = font;
    // This must run before stringWidth, drawString or drawScrollText, which use font and
    // fontHeight.
    fontHeight = font.getHeight();
  }

  public static int stringWidth(String text)
  {
    return font.stringWidth(text);
  }

  // Anchors with bit 1 centre on x; the top is at y
  public static void drawString(String text, int x, int y, int anchor)
  {
    screenGraphics.setFont(font);
    // All other anchor bits are ignored, and the text is always top-aligned. TextTest's anchor 5
    // therefore centres.
    screenGraphics.drawString(text, x, y, Graphics.TOP | ((anchor & 1) != 0 ? Graphics.HCENTER : Graphics.LEFT));
  }

  public static void drawStringId(int id, int x, int y, int anchor)
  {
    drawString(getString(id), x, y, anchor);
  }

  public static void resetClip()
  {
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public static void drawPanel(boolean filled, int theme, int x, int y, int w, int h)
  {
    if (filled)
    {
      // theme picks a row of Tables.themeColors; entry [1] is the colorTable index of the fill and
      // entry [0] that of the border.
      screenGraphics.setColor(colorTable[Tables.themeColors[theme][1]]);
      screenGraphics.fillRoundRect(x, y, w, h, 8, 8);
    }
    screenGraphics.setColor(colorTable[Tables.themeColors[theme][0]]);
    // Using w - 1 and h - 1 keeps the outline inside the same w by h area that the fill covers.
    screenGraphics.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
  }

  // A band in the current colour, opaque at the panel's edge
  public static void drawFade(int x, int y, int w, int h)
  {
    int[] row = new int[w];
    int color = screenGraphics.getColor();
    for (int i = 0; i < h; i++)
    {
      // Above the screen centre, the band goes from opaque in its top row to faint; below it, the
      // band goes from faint to opaque in its bottom row. Example: h 4 above the centre gives
      // alphas 255, 191, 127, 63.
      int alpha = 255 * (y < centerY ? h - i : i + 1) / h;
      for (int j = 0; j < w; j++)
        row[j] = alpha << 24 | color;
      // The true argument makes drawRGB blend by alpha.
      screenGraphics.drawRGB(row, 0, w, x, y + i, w, 1, true);
    }
  }

  public static void drawSoftKeys(Graphics g, int left, int right)
  {
    resetClip();
    // Switches the shared font to textFont, and it stays set for later drawing.
    setFont(textFont);
    g.setFont(font);
    g.setColor(colorTable[2]);
    // Both labels are string ids, drawn in the bottom corners 2 pixels in from the sides.
    g.drawString(getString(left), 2, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
    g.drawString(getString(right), screenWidth - 2, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
  }

  // Advances the scrolling text; positions are pixels << 10
  public static void updateScroll(int delta)
  {
    // delta << 5 adds delta * 32 units of 1/1024 pixel, so the text moves one pixel every 32 ms,
    // about 31 pixels a second.
    scrollPosition += delta << 5;
  }

  // Draws the text word-wrapped to w from y - offset; true once its last line has passed y
  public static boolean drawScrollText(String text, int x, int y, int w, int h, int offset, int anchor)
  {
    // The first line sits offset pixels above y, and each following line is fontHeight lower.
    int lineY = y - offset;
    // After a wrapped line, the next one starts past the space that ended it; after a newline, it
    // starts past the newline.
    for (int start = 0, end, lineEnd; start < text.length(); start = end == lineEnd ? lineEnd + 1 : end + 1)
    {
      lineEnd = text.indexOf('\n', start);
      if (lineEnd < 0)
        lineEnd = text.length();
      end = start;
      while (end < lineEnd)
      {
        // The line grows one word at a time while it fits in w. The first word is always taken,
        // even if it is wider, so a line is never empty. Example: "word word word" with w equal to
        // the width of "word word" gives two lines.
        int space = text.indexOf(' ', end + 1);
        if (space < 0 || space > lineEnd)
          space = lineEnd;
        if (end > start && stringWidth(text.substring(start, space)) > w)
          break;
        end = space;
      }
      // A centred line uses the middle of the width as its x.
      drawString(text.substring(start, end), (anchor & 1) != 0 ? x + (w >> 1) : x, lineY, anchor);
      lineY += fontHeight;
    }
    // The method returns true once lineY is at or above y, that is, once every line has risen past
    // y. One line of height fontHeight at offset fontHeight ends exactly at y, which counts as
    // finished.
    textScrolling = lineY > y;
    return !textScrolling;
  }
}
