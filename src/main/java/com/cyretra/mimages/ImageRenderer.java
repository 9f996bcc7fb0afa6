/*
 * Renders text and simple graphics onto a series of page-sized raster images and writes each
 * finished page to a file. Every drawing or measuring call first goes through checkImage, which
 * creates a blank page if there is none, puts the text cursor at the top-left border and sets the
 * font. print and println lay text out from that cursor, wrap it at the right border and call
 * saveImage once a line would reach the bottom border. saveImage builds the file name from the
 * pattern and page counter, writes the image, records the name and drops the page, so the next
 * call starts a fresh one. flush writes a last, partly filled page.
 */
package com.cyretra.mimages;

import com.cyretra.mlogger.MLogger;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;

public class ImageRenderer implements Cloneable
{
  //========================================================================================================
  
  // constants
  private static final int STDIMAGEWIDTH = 2480;        // A4 width at 300 dpi
  /**
   * With these defaults the printable area is 2480 - 248 - 248 = 1984 pixels wide and 3508 - 233 -
   * 233 = 3042 pixels high.
   */
  private static final int STDIMAGEHEIGHT = 3508;       // A4 height at 300 dpi
  private static final int STDBORDERLEFT = 248;
  private static final int STDBORDERRIGHT = 248;
  private static final int STDBORDERTOP = 233;
  private static final int STDBORDERBOTTOM = 233;
  private static final int STDIMAGETYPE = BufferedImage.TYPE_BYTE_GRAY;
  private static final String STDFONTNAME = "Courier";
  private static final int STDFONTSTYLE = Font.PLAIN;
  private static final int STDFONTSIZE = 35;
  private static final boolean STDANTIALIASING = true;
  /**
   * The first "%d" in the pattern is replaced by the page number in saveImage().
   */
  protected static final String STDFILENAME = "image_%d.png";
  /**
   * The index-based setters and getters use positions in these two tables, so reordering an array
   * changes what stored indices mean.
   */
  private static final int[] IMG_TYPES = new int[] {BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB};
  private static final int[] FNT_STYLES = new int[] {Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC};
  /**
   * Handed to the saver only for file names that do not end in .png, .jpg or .gif.
   */
  private static final int STDRESOLUTION = 300;
  
  //========================================================================================================

  protected BufferedImage myImage = null;
  
  private int myImageWidth = STDIMAGEWIDTH;
  private int myImageHeight = STDIMAGEHEIGHT;
  private int myBorderLeft = STDBORDERLEFT;
  private int myBorderRight = STDBORDERRIGHT;
  private int myBorderTop = STDBORDERTOP;
  private int myBorderBottom = STDBORDERBOTTOM;
  private int myImageType = STDIMAGETYPE;
  private String myFontName = STDFONTNAME;
  private int myFontStyle = STDFONTSTYLE;
  private int myFontSize = STDFONTSIZE;
  private boolean myAntialiasing = STDANTIALIASING;
  
  /**
   * These belong to the current page and are null between pages. checkImage or setImage recreate
   * them, and print and println read line height and widths from myFM.
   */
  private Graphics2D myG2D = null;
  private FontMetrics myFM = null;
  
  /**
   * Page number used in the next saved file name. It grows by one after each successful save.
   */
  private int myPage = 0;
  /**
   * Top-left corner of where the next text goes, in pixels. Text is drawn with its baseline at
   * myCurY plus the font ascent.
   */
  private int myCurX;
  private int myCurY;
  private String myFileName = STDFILENAME;
  
  /**
   * File names of all saved pages, in the order they were written.
   */
  private Vector myImages = new Vector();
  private int myResolution = STDRESOLUTION;
  
  //========================================================================================================
  
  protected ImageRenderer()
  {
  }//constructor

  //========================================================================================================
  
  public ImageRenderer(final String fn)
  {
    // A null name is rejected here, because saveImage() needs a pattern to build each file name.
    setFileName(fn);
  }//constructor

  //========================================================================================================
  
  public ImageRenderer cloneIR()
  {
    try
    {
      // Object.clone copies fields by reference, so the copy shares the page list, the current
      // image and its Graphics2D with this renderer.
      return (ImageRenderer)super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new RuntimeException(e);
    }//catch
  }//cloneIR
  
  //========================================================================================================
  
  public void setImageWidth(final int width)
  {
    myImageWidth = width;
  }//setImageWidth
  
  public int getImageWidth()
  {
    return myImageWidth;
  }//getImageWidth
  
  public void setImageHeight(final int height)
  {
    myImageHeight = height;
  }//setImageHeight
  
  public int getImageHeight()
  {
    return myImageHeight;
  }//getImageHeight
  
  public void setBorderLeft(final int left)
  {
    myBorderLeft = left;
  }//setBorderLeft
  
  public int getBorderLeft()
  {
    return myBorderLeft;
  }//getBorderLeft
  
  public void setBorderRight(final int right)
  {
    myBorderRight = right;
  }//setBorderRight
  
  public int getBorderRight()
  {
    return myBorderRight;
  }//getBorderRight
  
  public void setBorderTop(final int top)
  {
    myBorderTop = top;
  }//setBorderTop
  
  public int getBorderTop()
  {
    return myBorderTop;
  }//getBorderTop
  
  public void setBorderBottom(final int bottom)
  {
    myBorderBottom = bottom;
  }//setBorderBottom
  
  public int getBorderBottom()
  {
    return myBorderBottom;
  }//getBorderBottom
  
  public void setImageType(final int imagetype)
  {
    myImageType = imagetype;
  }//setImageType
  
  public int getImageType()
  {
    return myImageType;
  }//getImageType

  public void setImageTypeIndex(final int i)
  {
    // Out-of-range indices fall back to the grayscale default instead of failing.
    int it = STDIMAGETYPE;
    if ((i >= 0) && (i < IMG_TYPES.length))
    {
      it = IMG_TYPES[i];
    }//if
    this.setImageType(it);
  }//setImageTypeIndex
  
  public int getImageTypeIndex()
  {
    int it = this.getImageType();
    for (int i = 0; i < IMG_TYPES.length; i++)
    {
      if (it == IMG_TYPES[i])
      {
        return i;
      }//if
    }//for
    // -1 means the type was set directly through setImageType to a value that is not in IMG_TYPES.
    return -1;
  }//getImageTypeIndex

  public void setFontName(final String fontname)
  {
    myFontName = fontname;
  }//setFontName

  public String getFontName()
  {
    return myFontName;
  }//getFontName

  public void setFontStyle(final int fontstyle)
  {
    myFontStyle = fontstyle;
  }//setFontStyle

  public int getFontStyle()
  {
    return myFontStyle;
  }//getFontStyle

  public void setFontStyleIndex(final int i)
  {
    // Unlike setImageTypeIndex, an out-of-range index leaves the current style unchanged.
    if ((i >= 0) && (i < FNT_STYLES.length))
    {
      this.setFontStyle(FNT_STYLES[i]);
    }//if
  }//setFontStyleIndex
  
  public int getFontStyleIndex()
  {
    int fs = this.getFontStyle();
    for (int i = 0; i < FNT_STYLES.length; i++)
    {
      if (fs == FNT_STYLES[i])
      {
        return i;
      }//if
    }//for
    return -1;
  }//getFontStyleIndex
  
  public void setFontSize(final int fontsize)
  {
    myFontSize = fontsize;
  }//setFontSize

  public int getFontSize()
  {
    return myFontSize;
  }//getFontSize

  public void setAntialiasing(final boolean antialiasing)
  {
    myAntialiasing = antialiasing;
  }//setAntialiasing

  public boolean getAntialiasing()
  {
    return myAntialiasing;
  }//getAntialiasing

  public void setFileName(final String fn)
  {
    if (fn == null)
    {
      throw new NullPointerException("Can't set filename to null. Need a filename to save images.");
    }//if
    myFileName = fn;
  }//setFileName

  public String getFileName()
  {
    return myFileName;
  }//getFileName
  
  /**
   * Changes only the number used in the next file name. The page being drawn is not affected.
   */
  public void setPage(final int page)
  {
    myPage = page;
  }//setPage
  
  public void setCurX(final int x)
  {
    myCurX = x;
  }//setCurX
  
  public int getCurX()
  {
    return myCurX;
  }//getCurX
  
  public void setCurY(final int y)
  {
    myCurY = y;
  }//setCurY

  public int getCurY()
  {
    return myCurY;
  }//getCurY

  public int getPage()
  {
    return myPage;
  }//getPage

  public BufferedImage getImage()
  {
    return myImage;
  }//getImage
  
  /**
   * Returns the renderer's own Vector, so the caller sees later saves and resetImages() clearing
   * it.
   */
  public Vector getImages()
  {
    return myImages;
  }//getImages
  
  //========================================================================================================
  //========================================================================================================
  
  public int getResolution()
  {
    return myResolution;
  }//getResolution

  public void setResolution(final int res)
  {
    myResolution = res;
  }//setResolution
  
  //========================================================================================================
  
  public void refreshFont()
  {
    // Without a page the settings only sit in the fields. checkImage calls this again when it
    // creates the next page, so font changes made between pages are picked up there.
    if (myG2D != null)
    {
      // The hints are only switched on. With antialiasing off, the Graphics2D keeps its existing
      // hints.
      if (myAntialiasing)
      {
        myG2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        myG2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      }//if
      myG2D.setFont(new Font(myFontName, myFontStyle, myFontSize));
      // The metrics must be refreshed together with the font, because print and println measure
      // with myFM.
      myFM = myG2D.getFontMetrics();
    }//if
  }//refreshFont
  
  //========================================================================================================
  
  public void resetImage()
  {
    myImage = null;
  }//resetImage
  
  public void resetImages()
  {
    myImages.clear();
    myPage = 0;
    // An unsaved current page is discarded, and numbering restarts at page 0.
    this.resetImage();
  }//resetImages
  
  //========================================================================================================
  
  private void checkImage()
  {
    // Pages are created lazily, so a new page exists only after the first drawing or measuring
    // call following a save.
    if (myImage == null)
    {
      myImage = new BufferedImage(myImageWidth, myImageHeight, myImageType);
      myCurX = myBorderLeft;
      myCurY = myBorderTop;
      myG2D = (Graphics2D)myImage.getGraphics();
      myG2D.setBackground(Color.white);
      myG2D.setColor(Color.black);
      // clearRect paints with the background color just set, so every new page starts white.
      myG2D.clearRect(0, 0, myImageWidth, myImageHeight);
      refreshFont();
    }//if
  }//checkImage
  
  //========================================================================================================

  public void setImage(final BufferedImage img)
  {
    // A page supplied from outside is drawn on as is, without clearing, and it fixes the page size
    // to its own dimensions.
    myImage = img;
    myImageWidth = img.getWidth();
    myImageHeight = img.getHeight();
    myCurX = myBorderLeft;
    myCurY = myBorderTop;
    myG2D = (Graphics2D)myImage.getGraphics();
    myG2D.setBackground(Color.white);
    myG2D.setColor(Color.black);
    refreshFont();
  }//setImage
  
  //========================================================================================================
  
  protected static void saveImage(final String fn, final BufferedImage img, final int resolution) throws Exception
  {
    // The format is chosen by a case-sensitive suffix test, so ".PNG" falls through to the last
    // branch.
    if (fn.endsWith(".png"))
    {
      ImageIO.write(img, "png", new File(fn));
    }
    else if (fn.endsWith(".jpg"))
    {
      BufferedImage img2save = img;
      // Any non-RGB image is first copied onto a TYPE_INT_RGB canvas, so the JPEG writer gets a
      // plain RGB raster.
      if (img2save.getType() != BufferedImage.TYPE_INT_RGB)
      {
        img2save = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        img2save.getGraphics().drawImage(img, 0, 0, null);
      }//if
      ImageIO.write(img2save, "jpg", new File(fn));
    }
    else if (fn.endsWith(".gif"))
    {
      ImageIO.write(img, "gif", new File(fn));
    }
    else
    {
      // Every other extension, such as .tif, goes to OldImageHandler together with the resolution.
      OldImageHandler.saveImage(fn, img, resolution);
    }//if
  }//saveImage
  
  public static void saveImage(final String fn, final BufferedImage img) throws Exception
  {
    // Without a resolution argument, the default of 300 is used.
    saveImage(fn, img, STDRESOLUTION);
  }//saveImage
  
  //========================================================================================================
  
  protected void saveImage(final String fn) throws Exception
  {
    saveImage(fn, myImage, myResolution);
  }//saveImage
  
  //========================================================================================================
  
  public void saveImage() throws Exception
  {
    String fn = myFileName;
    int fni = fn.indexOf("%d");
    // With the default pattern and page 7, 10000 + 7 gives "10007", and dropping its first digit
    // gives "0007", so the file is image_0007.png. A pattern without %d writes every page to the
    // same name.
    if (fni >= 0)
    {
      // replace "%d" with the page number padded to four digits
      fn = fn.substring(0, fni) + ("" + (10000 + myPage)).substring(1) + (fni < fn.length() ? fn.substring(fni + 2) : "");
    }//if
    // On failure the error is logged and rethrown before any state changes, so the page, its
    // number and the list stay as they were.
    try
    {
      MLogger.deb("Saving picture(" + myPage + ")... ");
      saveImage(fn);
      MLogger.deb("Picture saved okay!");
    }//try
    catch (Exception e)
    {
      MLogger.err("Picture(" + myPage + ") save failed: " + e.getMessage(), e);
      throw e;
    }//catch
    myImages.add(fn);
    
    myPage++;
    // Dropping the image, graphics and metrics makes the next drawing call create a fresh page
    // through checkImage.
    myImage = null;
    myG2D = null;
    myFM = null;
  }//saveImage
  
  //========================================================================================================
  
  public void flush() throws Exception
  {
    // A page is saved only if the cursor has left the top-left border. A page that only had shapes
    // drawn, or was only created by a measuring call, is not written.
    if ((myImage != null) && ((myCurX != myBorderLeft) || (myCurY != myBorderTop)))
    {
      this.saveImage();
    }//if
  }//flush
  
  //========================================================================================================
  
  public void println() throws Exception
  {
    // The page must exist first, because the line height comes from its font metrics.
    checkImage();
    myCurX = myBorderLeft;
    myCurY += myFM.getHeight();
    // The page is saved when one more full line would cross the bottom border. With the defaults
    // and a 40-pixel line, this happens once myCurY reaches 3508 - 233 - 40 = 3235.
    if (myCurY >= (myImageHeight - myBorderBottom - myFM.getHeight()))
    {
      this.saveImage();
    }//if
  }//println
  
  //========================================================================================================
  
  public void print(final String s) throws Exception
  {
    checkImage();
    // Width still free on the current line, from the cursor to the right border.
    int space = myImageWidth - myBorderRight - myCurX;
    int w;
    String ss = s;
    // Shortens ss until it fits. For "one two three" where only "one two" fits, the first pass
    // cuts at the space before "three", and the shorter text is then measured again.
    while ((w = myFM.stringWidth(ss)) > space)
    {
      int li = ss.lastIndexOf(' ');
      // Steps back over a run of spaces so the cut drops all of them. In "ab   cd" the last space
      // is at index 4, and the cut moves back to index 2, leaving "ab".
      while ((li > 1) && (ss.charAt(li - 1) == ' '))
      {
        li--;
      }//while
      if (li > 0)
      {
        ss = ss.substring(0, li);
      }//if
      else
      {
        // no space to break at: cut the word at the last character that still fits
        String ss1 = ss;
        int cnt = 0;
        do
        {
          cnt++;
          ss = ss1.substring(0, cnt);
        }
        while (myFM.stringWidth(ss) <= space);
        ss = ss.substring(0, ss.length() - 1);
      }//if
    }//while
    myG2D.drawString(ss, myCurX, myCurY + myFM.getAscent());
    // w is the width of the text actually drawn, because the loop condition assigned it on its
    // last check.
    myCurX += w;
    
    int lens = s.length();
    int lenss = ss.length();
    if (lenss != lens)
    {
      // Spaces at the break are skipped, so the next line does not start with blanks. In the "one
      // two three" example the leftover becomes "three".
      while ((lenss < lens) && (s.charAt(lenss) == ' '))
      {
        lenss++;
      }//while
      if (lenss != lens)
      {
        ss = s.substring(lenss);
        // The rest goes to a new line, and that line may itself save the page. The recursion then
        // wraps the rest further if needed.
        this.println();
        this.print(ss);
      }//if
    }//if
    
  }//print
  
  //========================================================================================================
  
  public void println(final String s) throws Exception
  {
    // Prints the text with wrapping, then always starts a new line, even if wrapping already ended
    // on a fresh one.
    this.print(s);
    this.println();
  }//println
  
  //========================================================================================================
  
  public int getWidth(final String s)
  {
    // Measuring creates a page if none exists, because metrics come from its Graphics2D.
    checkImage();
    return myFM.stringWidth(s);
  }//getWidth
  
  public int getHeight()
  {
    checkImage();
    return myFM.getHeight();
  }//getHeight
  
  public int getAscent()
  {
    checkImage();
    return myFM.getAscent();
  }//getAscent
  
  //========================================================================================================
  
  public Color getColor()
  {
    // Colors apply to the current page only, since each new page is reset to black on white.
    checkImage();
    return myG2D.getColor();
  }//getColor
  
  public void setColor(final Color c)
  {
    checkImage();
    myG2D.setColor(c);
  }//setColor
  
  public Color getBackground()
  {
    checkImage();
    return myG2D.getBackground();
  }//getBackground
  
  public void setBackground(final Color c)
  {
    checkImage();
    myG2D.setBackground(c);
  }//setBackground
  
  
  //========================================================================================================

  
  public void drawLine(final int x1, final int y1, final int x2, final int y2) //TODO checks
  {
    checkImage();
    myG2D.drawLine(x1, y1, x2, y2);
  }//drawLine
  
  //========================================================================================================

  
  public void drawRectWH(final int x, final int y, final int width, final int height) //TODO checks
  {
    checkImage();
    // Graphics.drawRect covers width + 1 pixels, so the sizes are reduced by one to make the
    // outline exactly width by height pixels.
    myG2D.drawRect(x, y, width - 1, height - 1);
  }//drawRectWH
  
  //========================================================================================================

  
  public void fillRect(final int x, final int y, final int dx, final int dy) //TODO checks
  {
    checkImage();
    myG2D.fillRect(x, y, dx, dy);
  }//fillRect
  
  public void clearRect(final int x, final int y, final int dx, final int dy) //TODO checks
  {
    checkImage();
    myG2D.clearRect(x, y, dx, dy);
  }//clearRect
  
  //========================================================================================================

  
  public void drawPolygon(final int[] xx, final int[] yy, final int n) //TODO checks
  {
    checkImage();
    myG2D.drawPolygon(xx, yy, n);
  }//drawPolygon
  
  //========================================================================================================

  
  public void fillPolygon(final int[] xx, final int[] yy, final int n) //TODO checks
  {
    checkImage();
    myG2D.fillPolygon(xx, yy, n);
  }//fillPolygon
  
  //========================================================================================================

  
  public void drawOval(final int x, final int y, final int dx, final int dy) //TODO checks
  {
    checkImage();
    // x and y are the center and dx, dy the radii. With dx = 10 the outline spans x - 10 to x +
    // 10.
    myG2D.drawOval(x - dx, y - dy, 2 * dx, 2 * dy);
  }//drawOval
  
  //========================================================================================================

  
  public void fillOval(final int x, final int y, final int dx, final int dy) //TODO checks
  {
    checkImage();
    // fillOval covers one pixel less than drawOval for the same box, so 2 * dx + 1 makes the fill
    // as wide as the outline. With dx = 10 both are 21 pixels.
    myG2D.fillOval(x - dx, y - dy, 2 * dx + 1, 2 * dy + 1);
  }//fillOval

  //========================================================================================================
  //========================================================================================================
  
  public void drawImage(final Image img, final int x, final int y)
  {
    checkImage();
    // BufferedImages are copied pixel by pixel with setRGB, which replaces the page pixels instead
    // of blending them. Other images are drawn through the Graphics2D.
    if (img instanceof BufferedImage)
    {
      BufferedImage bi = (BufferedImage)img;
      int w = bi.getWidth();
      int h = bi.getHeight();
      int[] ia = bi.getRGB(0, 0, w, h, null, 0, w);
      myImage.setRGB(x, y, w, h, ia, 0, w);
    }
    else
    {
      myG2D.drawImage(img, x, y, null);
    }//if
  }//drawImage
  
  //========================================================================================================
  
  public void drawImageCenter(final Image img, final int x, final int y, final int dx, final int dy)
  {
    checkImage();
    
    int w = img.getWidth(null);
    int h = img.getHeight(null);
    
    // Centers the image in the box. A 60-pixel-wide image in a 100-pixel box at x = 0 is drawn at
    // x = 20, and a larger image gets a negative offset and overhangs equally on both sides.
    int xn = x + (dx - w) / 2;
    int yn = y + (dy - h) / 2;
    
    myG2D.drawImage(img, xn, yn, null);
  }//drawImageCenter
  
  //========================================================================================================
  
  public void drawImageZoom(final Image img, final int x, final int y, final int dx, final int dy)
  {
    checkImage();
    
    // The whole source image is stretched to dx by dy pixels at x, y, without keeping its aspect
    // ratio.
    myG2D.drawImage(img, x, y, x + dx, y + dy, 0, 0, img.getWidth(null), img.getHeight(null), null);
    
  }//drawImageZoom
  
  //========================================================================================================

  
  public static void main(String[] args)
  {
    try
    {
      // The .tif name makes saving go through OldImageHandler. flush() writes the page because
      // println moved the cursor.
      ImageRenderer ir = new ImageRenderer("test.tif");
      ir.setImageType(BufferedImage.TYPE_BYTE_BINARY);
      ir.setCurX(10);
      ir.setCurY(10);
      ir.println("Test");
      ir.flush();
    }//try
    catch (Exception ex)
    {
      MLogger.err("", ex);
    }//catch
  }//main
  
  //========================================================================================================
  
}//ImageRenderer
