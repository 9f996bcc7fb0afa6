package com.cyretra.mimages;

import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * Maps a whole image in perspective onto a quadrilateral. The source's top-left, top-right,
 * bottom-right and bottom-left corner pixels land on p0, p1, p2 and p3.
 */
public class ImageWarper
{
  //========================================================================================================

  private BufferedImage myImage = null;

  //========================================================================================================

  public BufferedImage getImage()
  {
    return myImage;
  }//getImage

  //========================================================================================================

  /**
   * The result spans 0,0 to the largest x and y of the points, inclusive, and is transparent
   * outside the quadrilateral. Each pixel inside takes the nearest source pixel under the inverse
   * mapping.
   */
  public ImageWarper execWarpFromRect(final BufferedImage img, final Point p0, final Point p1, final Point p2, final Point p3)
  {
    // Projective mapping of the unit square onto p0..p3: x = (a*s + b*t + c) / (g*s + h*t + 1),
    // y = (d*s + e*t + f) / (g*s + h*t + 1).
    double dx1 = p1.x - p2.x, dx2 = p3.x - p2.x, dx3 = p0.x - p1.x + p2.x - p3.x;
    double dy1 = p1.y - p2.y, dy2 = p3.y - p2.y, dy3 = p0.y - p1.y + p2.y - p3.y;
    double g = 0, h = 0;
    if ((dx3 != 0) || (dy3 != 0))
    {
      double det = dx1 * dy2 - dx2 * dy1;
      g = (dx3 * dy2 - dx2 * dy3) / det;
      h = (dx1 * dy3 - dx3 * dy1) / det;
    }//if
    double a = p1.x - p0.x + g * p1.x, b = p3.x - p0.x + h * p3.x, c = p0.x;
    double d = p1.y - p0.y + g * p1.y, e = p3.y - p0.y + h * p3.y, f = p0.y;
    
    // The adjugate of the matrix maps back from the quadrilateral to the unit square.
    double ia = e - f * h, ib = c * h - b, ic = b * f - c * e;
    double id = f * g - d, ie = a - c * g, iff = c * d - a * f;
    double ig = d * h - e * g, ih = b * g - a * h, ii = a * e - b * d;
    
    int sw = img.getWidth();
    int sh = img.getHeight();
    int w = Math.max(Math.max(p0.x, p1.x), Math.max(p2.x, p3.x)) + 1;
    int ht = Math.max(Math.max(p0.y, p1.y), Math.max(p2.y, p3.y)) + 1;
    myImage = new BufferedImage(w, ht, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < ht; y++)
    {
      for (int x = 0; x < w; x++)
      {
        double q = ig * x + ih * y + ii;
        // The corner pixels sit on s, t = 0 and 1, so the unit square spans sw - 1 by sh - 1.
        long u = Math.round((ia * x + ib * y + ic) / q * (sw - 1));
        long v = Math.round((id * x + ie * y + iff) / q * (sh - 1));
        if ((u >= 0) && (u < sw) && (v >= 0) && (v < sh))
        {
          myImage.setRGB(x, y, img.getRGB((int)u, (int)v));
        }//if
      }//for
    }//for
    return this;
  }//execWarpFromRect

  //========================================================================================================

}//ImageWarper
