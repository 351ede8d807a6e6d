/*
 * Checks the language tables. A language picked through the options menu relabels the menu and
 * survives a restart. Each of the six files holds the same ids as /lang0.txt, and in each file the
 * menu's node ids have distinct texts.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

public class LanguageTest extends Harness
{
  /**
   * String ids of the menu nodes; in every language, each one needs its own text.
   */
  static final int[] NODES = { 0, 1, 2, 6, 27, 32, 33, 36, 37, 38, 39, 41, 48, 51, 56, 57, 58, 59, 60, 63, 64, 65, 66, 67, 68, 69, 100, 101, 103, 107, 131, 132, 133, 134, 135, 136, 137, 148, 149, 150, 152 };

  @Test
  public void chosenLanguageRelabelsTheMenuAndIsKept() throws Exception
  {
    start();
    // Enters the options, moves to node 69 and picks an entry, which the test expects to set
    // language byte 2.
    pressAll(DOWN, FIRE, UP, UP, FIRE, UP, UP, FIRE);
    assertEquals(2, GameCanvas.saveData[3]);
    assertEquals("Optionen", GameCanvas.getString(107));
    press(RIGHT_SOFT);
    assertEquals(69, node()[0]);
    // The restart keeps the record store, so the new canvas reads language 2 and loads its table
    // at once.
    restart();
    assertEquals(2, GameCanvas.saveData[3]);
    assertEquals("Hauptmenü", GameCanvas.getString(71));
  }

  @Test
  public void everyTableHoldsEveryIdWithUniqueNodeTexts() throws Exception
  {
    Set<Object> ids = table(0).keySet();
    for (int n = 0; n < 6; n++)
    {
      Properties table = table(n);
      assertEquals(ids, table.keySet());
      Set<String> texts = new HashSet<>();
      // The assertion message is the text itself, so a duplicate names itself.
      for (int id : NODES)
        assertTrue(table.getProperty("" + id), texts.add(table.getProperty("" + id)));
    }
  }

  static Properties table(int n) throws Exception
  {
    Properties table = new Properties();
    // Read as UTF-8, as setLanguage reads it.
    table.load(new InputStreamReader(LanguageTest.class.getResourceAsStream("/lang" + n + ".txt"), "UTF-8"));
    return table;
  }
}
