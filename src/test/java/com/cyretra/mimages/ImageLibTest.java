/*
 * Tests ImageRenderer's paging, wrapping and page files, ImageBuffer's recorded drawing replayed
 * at offsets, and the demo main methods of both classes, which run in a separate JVM and write
 * test.tif and test.png into the working folder. Every test writes only below its own temporary
 * folder.
 */
package com.cyretra.mimages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageLibTest
{
  @TempDir
  Path tmp;

  /**
   * A 200 x 100 page with 10-pixel borders on all sides and font size 12, so text may run from x
   * 10 to x 190. fn holds a %d for the page number, which the first test shows filled with four
   * digits for pages 0 to 2.
   */
  private ImageRenderer smallPage(final String fn)
  {
    ImageRenderer ir = new ImageRenderer(tmp.resolve(fn).toString());
    ir.setImageWidth(200);
    ir.setImageHeight(100);
    ir.setBorderLeft(10);
    ir.setBorderRight(10);
    ir.setBorderTop(10);
    ir.setBorderBottom(10);
    ir.setFontSize(12);
    return ir;
  }

  @Test
  void rendererBreaksPagesAndFlushesTheLastOne() throws Exception
  {
    ImageRenderer ir = smallPage("image_%d.png");
    int lines = 0;
    // Prints one line at a time until the renderer reports the third page, index 2.
    while (ir.getPage() < 2)
    {
      ir.println("Line " + lines++);
    }
    // A page holds the lines that fit above the bottom border, then the next one starts.
    assertTrue(lines > 2 && lines % 2 == 0, "lines: " + lines);
    // The unfinished last line lands on page 2, and only flush writes it, as the third image.
    ir.print("last");
    ir.flush();
    assertEquals(3, ir.getImages().size());
    for (int i = 0; i < 3; i++)
    {
      File f = tmp.resolve("image_000" + i + ".png").toFile();
      assertEquals(f.getPath(), ir.getImages().get(i));
      assertEquals(200, ImageIO.read(f).getWidth());
    }
    // Flushing again with nothing new drawn adds no image.
    ir.flush();
    assertEquals(3, ir.getImages().size());
  }

  @Test
  void rendererWrapsAtSpacesWithinTheRightBorder() throws Exception
  {
    ImageRenderer ir = smallPage("wrap_%d.png");
    ir.print("aaa bbb ccc ddd eee fff ggg hhh iii");
    // One wrap: the cursor ends one line height below the top border.
    assertEquals(10 + ir.getHeight(), ir.getCurY());
    BufferedImage img = ir.getImage();
    // The right border, columns 190 to 199, stays opaque white on every row.
    for (int y = 0; y < 100; y++)
    {
      for (int x = 190; x < 200; x++)
      {
        assertEquals(0xFFFFFFFF, img.getRGB(x, y), x + "/" + y);
      }
    }
    // A word longer than the line is cut where it no longer fits.
    ir.println();
    ir.print("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
    assertTrue(ir.getCurX() <= 190, "x: " + ir.getCurX());
  }

  @Test
  void buffersReplayNestedAtTheirOffsets()
  {
    // inner2's red pixel is drawn into inner at 5,5 and inner into ib at 10,20, so it lands at
    // 15,25; inner's own 2 x 2 fill, in the default black, covers 10..11 and 20..21.
    ImageBuffer inner2 = new ImageBuffer();
    inner2.setColor(Color.RED);
    inner2.fillRect(0, 0, 1, 1);
    ImageBuffer inner = new ImageBuffer();
    inner.fillRect(0, 0, 2, 2);
    inner.drawImageBuffer(inner2, 5, 5);
    ImageBuffer ib = new ImageBuffer();
    ib.newImage(50, 50, Color.WHITE);
    ib.drawImageBuffer(inner, 10, 20);
    ib.setColor(Color.BLACK);
    ib.fillRect(0, 0, 3, 3);
    // The 3 x 3 black square at 0,0 is copied to 40..42, as the checks at 42,42 and 43,43 show.
    ib.copyImage(0, 0, 3, 3, 40, 40);
    ib.drawShadowWH(1, 1, 4, 4);
    BufferedImage img = ib.getImage();
    assertEquals(0xFF000000, img.getRGB(11, 21));
    assertEquals(0xFFFFFFFF, img.getRGB(12, 22));
    assertEquals(0xFFFF0000, img.getRGB(15, 25));
    assertEquals(0xFF000000, img.getRGB(42, 42));
    assertEquals(0xFFFFFFFF, img.getRGB(43, 43));
    // The shadow greys only the white pixels of its area.
    assertEquals(0xFF000000, img.getRGB(2, 2));
    assertEquals(0xFF808080, img.getRGB(4, 4));
    assertEquals(0xFFFFFFFF, img.getRGB(5, 5));
  }

  @Test
  void demoMainsWriteTiffAtThreeHundredDpiAndPng() throws Exception
  {
    // Each demo runs in a new JVM with tmp as its folder; res[0] is the exit code and res[1] the
    // output, shown if the check fails.
    for (String main : new String[] {"com.cyretra.mimages.ImageRenderer", "com.cyretra.mimages.ImageBuffer"})
    {
      Object[] res = TestTools.runJava(tmp.toFile(), main);
      assertEquals(0, res[0], (String) res[1]);
    }
    try (ImageInputStream iis = ImageIO.createImageInputStream(tmp.resolve("test.tif").toFile()))
    {
      // Read through an ImageReader so the image metadata can be checked as well as the pixels.
      ImageReader r = ImageIO.getImageReaders(iis).next();
      r.setInput(iis);
      BufferedImage img = r.read(0);
      assertEquals(2480, img.getWidth());
      assertEquals(3508, img.getHeight());
      assertEquals(1, img.getColorModel().getPixelSize());
      IIOMetadataNode root = (IIOMetadataNode) r.getImageMetadata(0).getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
      float mm = Float.parseFloat(((IIOMetadataNode) root.getElementsByTagName("HorizontalPixelSize").item(0)).getAttribute("value"));
      // The metadata holds millimetres per pixel; 25.4 / 0.0847 gives 300 dpi.
      assertEquals(300, Math.round(25.4f / mm));
      int ink = 0;
      // The page starts at the borders, whatever the cursor was set to before.
      for (int y = 233; y < 300; y++)
      {
        for (int x = 248; x < 400; x++)
        {
          ink += (img.getRGB(x, y) & 0xFFFFFF) == 0 ? 1 : 0;
        }
      }
      assertTrue(ink > 20, "ink: " + ink);
    }
    BufferedImage png = ImageIO.read(tmp.resolve("test.png").toFile());
    assertEquals(2000, png.getWidth());
    assertEquals(0xFFFF0000, png.getRGB(260, 390));
  }
}
