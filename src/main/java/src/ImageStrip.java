package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// An animated strip of equal frames side by side in one image
public final class ImageStrip
{
  private Image image;
  private int frameWidth;
  private int frameCount;
  private int frameTime;

  public ImageStrip(Image image, int frameCount, int frameTime)
  {
    this.image = image;
    this.frameCount = frameCount;
    this.frameTime = frameTime;
    // The image must not be null. A 32-pixel-wide image with 2 frames gives 16-pixel frames.
    this.frameWidth = image.getWidth() / frameCount;
  }

  // Frame of the animation shown at that time (ms)
  public final int frame(int animation, int time)
  {
    // With 250 ms frames and 2 frames, time 600 gives animation + 0; animation is the run's first
    // frame.
    return animation + time / this.frameTime % this.frameCount;
  }

  // Draws a frame centred on x, y, mirrored when flip is 1
  public final void draw(Graphics graphics, int x, int y, int flip, int frame)
  {
    graphics.drawRegion(this.image, frame * this.frameWidth, 0, this.frameWidth, this.image.getHeight(), flip == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.VCENTER);
  }
}
