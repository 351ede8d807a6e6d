package src;

import javax.microedition.lcdui.Graphics;

// A screen run by the GameCanvas loop
public abstract interface Stage
{
  public abstract void setState(int state);

  /**
   * key holds this frame's GameCanvas key bits.
   */
  public abstract void handleKey(int key);

  public abstract void paint(Graphics graphics, int delta);

  public abstract void release();
}
