/*
 * Exposes one shared constant int table, colors, to every implementing class.
 */
package src;

public abstract interface Palette
  extends GameObject 
{
  public static final int[] colors = { 18, 19, 20, 21, 22, 23, 24, 6, 6, 6, 6, 6, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };
}
