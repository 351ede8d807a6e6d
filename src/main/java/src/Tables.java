/*
 * Holds constant tables; costs and sizes are filled by static builder methods during interface
 * initialization.
 */
package src;

public abstract interface Tables
  extends GameObject 
{
  /**
   * Three rows of five; MapScreen reads entry 3 as a colorTable index.
   */
  public static final int[][] themeColors = { { 0, 1, 2, 3, 4 }, { 5, 6, 7, 8, 9 }, { 10, 11, 12, 13, 14 } };
  public static final int[] costs = buildCosts();
  public static final int[] sizes = buildSizes();

  static int[] buildCosts()
  {
    return new int[] { 4, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 6 };
  }

  static int[] buildSizes()
  {
    return new int[] { 7, 6, 4, 5 };
  }
}
