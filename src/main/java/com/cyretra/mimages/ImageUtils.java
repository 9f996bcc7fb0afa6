/*
 * Static helpers that load, encode and change BufferedImages. Loading and saving go through
 * ImageIO, and the byte-array and file variants lead into the stream versions, while the file
 * saver takes the format from the extension. mboxImage builds a filled canvas with newImage,
 * scales with the string form of zoomImage and pastes the result centered with combine. scale
 * changes pixels in place, while scale4 and the other drawing helpers return new images.
 */
package com.cyretra.mimages;

import com.cyretra.cts.UniTypeConv;
import com.cyretra.mlogger.MLogger;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageUtils
{
  //========================================================================================================
  
  // load
  
  public static BufferedImage loadImage(final InputStream is) throws IOException
  {
    // ImageIO.read returns null when no reader accepts the data, so callers must check the result.
    return ImageIO.read(is);
  }//loadImage
  
  public static BufferedImage loadImage(final byte[] imagedata) throws IOException
  {
    return loadImage(new ByteArrayInputStream(imagedata));
  }//loadImage
  
  public static BufferedImage loadImage(final File f) throws IOException
  {
    // try-with-resources closes the file stream even when decoding fails.
    try (InputStream is = new BufferedInputStream(new FileInputStream(f)))
    {
      return loadImage(is);
    }//try
  }//loadImage
  
  public static BufferedImage loadImage(final String fn) throws IOException
  {
    return loadImage(new File(fn));
  }//loadImage
  
  //========================================================================================================
  
  // save
  
  public static void saveImage(final OutputStream os, final BufferedImage img, final String format) throws IOException
  {
    // Only "png", "jpg" and "gif" are written. Any other format, including null, returns without
    // writing anything.
    if ("png".equals(format))
    {
      ImageIO.write(img, format, os);
    }
    else if ("jpg".equals(format))
    {
      BufferedImage img2save = img;
      // The image is copied onto a TYPE_INT_RGB canvas first, so the JPEG writer gets an RGB
      // raster without alpha.
      if (img2save.getType() != BufferedImage.TYPE_INT_RGB)
      {
        img2save = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        img2save.getGraphics().drawImage(img, 0, 0, null);
      }//if
      ImageIO.write(img2save, format, os);
    }
    else if ("gif".equals(format))
    {
      ImageIO.write(img, format, os);
    }//if
  }//saveImage
  
  public static byte[] saveImage(final BufferedImage img, final String format) throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    saveImage(baos, img, format);
    // Returns an empty array when the format is not one of the three handled ones.
    return baos.toByteArray();
  }//saveImage
  
  public static void saveImage(final File f, final BufferedImage img) throws IOException
  {
    File dir = f.getParentFile();
    if (dir != null)
    {
      // Missing parent directories are created first, so the FileOutputStream below can open the
      // file.
      dir.mkdirs();
    }//if
    
    String format = null;
    String name = f.getName();
    int i = name.lastIndexOf(".");
    if (i >= 0)
    {
      // The format is the lower-cased text after the last dot, so "photo.JPG" is written as "jpg".
      // A name without a supported extension still produces an empty file.
      format = name.substring(i + 1).toLowerCase();
    }//if
    
    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(f)))
    {
      saveImage(os, img, format);
    }//try
  }//saveImage
  
  public static void saveImage(final String fn, final BufferedImage img) throws IOException
  {
    saveImage(new File(fn), img);
  }//saveImage

  //========================================================================================================

  // draw
  
  public static BufferedImage newImage(final int x, final int y, final Long cc)
  {
    BufferedImage img = new BufferedImage(x, y, BufferedImage.TYPE_INT_ARGB);
    if (cc != null)
    {
      Graphics g = img.getGraphics();
      // cc carries a packed ARGB color in its low 32 bits, and the true flag keeps its alpha. A
      // null cc leaves the new image fully transparent.
      g.setColor(new Color(cc.intValue(), true));
      g.fillRect(0, 0, x, y);
    }//if
    return img;
  }//newImage
  
  public static BufferedImage zoomImage(BufferedImage img, final int x, final int y)
  {
    // zoom
    Image scaledimg = img.getScaledInstance(x, y, Image.SCALE_SMOOTH);
    // getScaledInstance usually returns a plain Image, which is then drawn into a new ARGB image
    // so callers always get a BufferedImage.
    if (!(scaledimg instanceof BufferedImage))
    {
      img = new BufferedImage(scaledimg.getWidth(null), scaledimg.getHeight(null), BufferedImage.TYPE_INT_ARGB);
      img.getGraphics().drawImage(scaledimg, 0, 0, null);
    }
    else
    {
      img = (BufferedImage)scaledimg;
    }//if
    return img;
  }//zoomImage
  
  public static BufferedImage zoomImage(BufferedImage img, final String sx, final String sy) // sx, sy may be "*" to keep the aspect ratio
  {
    Integer xx = null;
    Integer yy = null;
    // "*" derives that side from the other one, using integer division. A 400x200 image with sx =
    // "*" and sy = "100" gets xx = 400 * 100 / 200 = 200.
    if (("*".equals(sx)) || ("*".equals(sy)))
    {
      if (("*".equals(sx)) && ("*".equals(sy)))
      {
        // both sizes unknown, falls back to 1 x 1
      }//if
      else if (("*".equals(sx)) && (!"*".equals(sy)))
      {
        yy = UniTypeConv.convString2Int(sy);
        xx = (img.getWidth()) * (yy) / (img.getHeight());	// compute proportional xx
      }//if
      else if ((!"*".equals(sx)) && ("*".equals(sy)))
      {
        xx = UniTypeConv.convString2Int(sx);
        yy = (img.getHeight()) * (xx) / (img.getWidth());	// compute proportional yy
      }//if
    }//if
    else
    {
      xx = UniTypeConv.convString2Int(sx);
      yy = UniTypeConv.convString2Int(sy);
    }//if
    // A null size becomes 1, which is also the result when both sides are "*".
    int x = xx != null ? xx.intValue() : 1;
    int y = yy != null ? yy.intValue() : 1;
    return zoomImage(img, x, y);
  }//zoomImage
  
  public static BufferedImage combine(final BufferedImage background, final BufferedImage foreground, final int x, final int y)
  {
    // The result is always ARGB and as large as the background. Any part of the foreground outside
    // it is cut off.
    BufferedImage img = new BufferedImage(background.getWidth(null), background.getHeight(null), BufferedImage.TYPE_INT_ARGB);
    img.getGraphics().drawImage(background, 0, 0, null);
    img.getGraphics().drawImage(foreground, x, y, null);
    return img;
  }//combine
  
  public static BufferedImage mboxImage(BufferedImage img, final int x, final int y, final Long cc)
  {
    // get image xy dims
    int ximg = img.getWidth();
    int yimg = img.getHeight();
    
    // calculate image aspect ratio
    double dimg = (ximg * 1.0) / (yimg * 1.0);
    
    // construct new image
    BufferedImage box = newImage(x, y, cc);
    
    // get box xy dims
    int xbox = box.getWidth();
    int ybox = box.getHeight();
    
    // calculate box aspect ratio
    double dbox = (xbox * 1.0) / (ybox * 1.0);
    
    BufferedImage res = null;
    // Letterboxes the image into an x by y box of color cc. A 400x200 image (ratio 2.0) in a
    // 100x100 box (ratio 1.0) is scaled to 100x50 and placed at y = (100 - 50) / 2 = 25.
    if (dimg > dbox)
    {
      BufferedImage n = zoomImage(img, "" + xbox, "*");
      res = combine(box, n, 0, (ybox - n.getHeight()) / 2);
    }//if
    else if (dimg < dbox)
    {
      BufferedImage n = zoomImage(img, "*", "" + ybox);
      res = combine(box, n, (xbox - n.getWidth()) / 2, 0);
    }//if
    else
    {
      BufferedImage n = zoomImage(img, "" + xbox, "" + ybox);
      res = combine(box, n, 0, 0);
    }//if
    
    return res;
  }//mboxImage
  
  public static BufferedImage addBorder(final BufferedImage orgimg, final int x1, final int y1, final int x2, final int y2, final Long cc)
  {
    // A null color gives 0, which is fully transparent because the alpha byte is zero.
    int color = cc != null ? cc.intValue() : 0x00000000;
    // x1 and y1 widen the left and top edges, x2 and y2 the right and bottom. A 10x10 image with
    // 2, 3, 4, 5 becomes 16x18, with the original drawn at (2, 3).
    int width = x1 + orgimg.getWidth() + x2;
    int height = y1 + orgimg.getHeight() + y2;
    BufferedImage newimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics g = newimg.getGraphics();
    g.setColor(new Color(color, true));
    if (x1 != 0)
    {
      g.fillRect(0, 0, x1, height);
    }//if
    if (y1 != 0)
    {
      g.fillRect(0, 0, width, y1);
    }//if
    if (x2 != 0)
    {
      g.fillRect(width - x2, 0, x2, height);
    }//if
    if (y2 != 0)
    {
      g.fillRect(0, height - y2, width, y2);
    }//if
    g.drawImage(orgimg, x1, y1, null);
    return newimg;
  }//addBorder
  
  public static void scale(BufferedImage img, final int ff)
  {
    // ff packs the four channel factors as ARGB. Each channel becomes value * factor / 255, so a
    // red factor of 128 turns 200 into 100.
    int blue = ((ff >>  0) & 0xFF);
    int green = ((ff >>  8) & 0xFF);
    int red = ((ff >> 16) & 0xFF);
    int alpha = ((ff >> 24) & 0xFF);
    MLogger.deb(() -> "argb = " + alpha + " / " + red + " / " + green + " / " + blue);
    
    int w = img.getWidth();
    int h = img.getHeight();
    for (int y = 0; y < h; y++)
    {
      for (int x = 0; x < w; x++)
      {
        // The pixels of the passed image are changed in place through getRGB/setRGB, so the
        // resulting alpha depends on whether the image type stores alpha.
        int argb = img.getRGB(x, y);
        int b = ((argb >>  0) & 0xFF);
        int g = ((argb >>  8) & 0xFF);
        int r = ((argb >> 16) & 0xFF);
        int a = ((argb >> 24) & 0xFF);
        a *= alpha;
        a /= 255;
        r *= red;
        r /= 255;
        g *= green;
        g /= 255;
        b *= blue;
        b /= 255;
        argb = (a<<24)+(r<<16)+(g<<8)+b;
        img.setRGB(x, y, argb);
      }//for
    }//for
  }//scale
  
  public static BufferedImage scale4(final BufferedImage orgimg, final int alpha, final int red, final int green, final int blue)
  {
    // scale4 works on an ARGB copy, so the original stays unchanged, and it returns the copy.
    BufferedImage img = new BufferedImage(orgimg.getWidth(null), orgimg.getHeight(null), BufferedImage.TYPE_INT_ARGB);
    img.getGraphics().drawImage(orgimg, 0, 0, null);
    
    MLogger.deb(() -> "argb = " + alpha + " / " + red + " / " + green + " / " + blue);
    
    int w = img.getWidth();
    int h = img.getHeight();
    for (int y = 0; y < h; y++)
    {
      for (int x = 0; x < w; x++)
      {
        int argb = img.getRGB(x, y);
        int b = ((argb >>  0) & 0xFF);
        int g = ((argb >>  8) & 0xFF);
        int r = ((argb >> 16) & 0xFF);
        int a = ((argb >> 24) & 0xFF);
        a *= alpha;
        a /= 255;
        r *= red;
        r /= 255;
        g *= green;
        g /= 255;
        b *= blue;
        b /= 255;
        // The factors are separate ints that may exceed 255, so each channel is capped at 255. A
        // red factor of 510 turns 200 into 400, which is stored as 255.
        argb = ((a > 255 ? 255 : a)<<24)+((r > 255 ? 255 : r)<<16)+((g > 255 ? 255 : g)<<8)+(b > 255 ? 255 : b);
        img.setRGB(x, y, argb);
      }//for
    }//for
    
    return img;
  }//scale4
  
  //========================================================================================================
  
  protected ImageUtils()
  {
  }//constructor
  
  //========================================================================================================
  
}//ImageUtils
