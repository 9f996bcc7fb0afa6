/*
 * Runs MImgProc scripts from a temporary file and checks the images they save: comment and blank
 * lines, quoted text, making, loading and duplicating images, zoom, border, rotation, flips, crop
 * and cut, flood fill and colour replacement, killtext, the fixed-point colour transform,
 * perspective warp, goto labels and the error report of a failing line. Colours are given as
 * unsigned decimal ARGB values, and fillrect and cropimage take exclusive end coordinates.
 */
package com.cyretra.mimages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MImgProcTest
{
  /**
   * Decimal forms of ARGB 0xFFFFFFFF, 0xFF000000 and 0xFFFF0000, the way the script reads colours.
   */
  private static final String WHITE = "4294967295";
  private static final String BLACK = "4278190080";
  private static final String RED = "4294901760";

  @TempDir
  Path tmp;

  /**
   * Runs the script, with $D standing for the temporary folder, and reads back the named images.
   */
  private BufferedImage[] run(final String script, final String... outs) throws Exception
  {
    Path s = tmp.resolve("script.txt");
    // outs are paths below tmp, read back in the given order, not in the order the script saved
    // them.
    Files.writeString(s, script.replace("$D", tmp.toString()));
    new MImgProc().run(s.toString());
    BufferedImage[] res = new BufferedImage[outs.length];
    for (int i = 0; i < outs.length; i++)
    {
      res[i] = ImageIO.read(tmp.resolve(outs[i]).toFile());
    }
    return res;
  }

  /**
   * One character a pixel: '#' black, '.' transparent, 'o' anything else.
   */
  private static String map(final BufferedImage img)
  {
    StringBuilder sb = new StringBuilder();
    for (int y = 0; y < img.getHeight(); y++)
    {
      for (int x = 0; x < img.getWidth(); x++)
      {
        int p = img.getRGB(x, y);
        // Each row ends with a slash, so a 2 x 1 image of black then white gives #o/.
        sb.append((p >>> 24) == 0 ? '.' : (p & 0xFFFFFF) == 0 ? '#' : 'o');
      }
      sb.append('/');
    }
    return sb.toString();
  }

  @Test
  void scriptMakesDrawsTransformsAndSaves() throws Exception
  {
    // Blue (255) text goes at 12,16 and a red x at 1,20, over a 40 x 20 white image with a red 10
    // x 10 corner. zoomimage 80 * gives 80 x 40, keeping the ratio. The frame goes on the 40 x 20
    // image, not on the zoomed one: 1 + 40 + 3 by 2 + 20 + 4 gives 44 x 26, and pixel 1,2 is the
    // red corner. saveimage makes the missing folders new/dir.
    BufferedImage[] img = run("; comment\n"
        + "newimage 40 20 " + WHITE + "\n"
        + "fillrect 0 0 10 10 " + RED + "\n"
        + "print 12 16 Arial 12 1 255 \"A b\"\n"
        + "print 1 20 Arial 12 1 " + RED + " x\n"
        + "saveimage $D/small.png\n"
        + "\n# loaded back, zoomed and framed\n"
        + "loadimage $D/small.png\n"
        + "duplimage\n"
        + "zoomimage 80 *\n"
        + "saveimage $D/big.png\n"
        + "addborder 1 2 3 4 " + BLACK + "\n"
        + "saveimage $D/new/dir/framed.png\n", "big.png", "new/dir/framed.png", "small.png");
    assertEquals(80, img[0].getWidth());
    assertEquals(40, img[0].getHeight());
    assertEquals(44, img[1].getWidth());
    assertEquals(26, img[1].getHeight());
    assertEquals(0xFF000000, img[1].getRGB(0, 0));
    assertEquals(0xFFFF0000, img[1].getRGB(1, 2));
    assertEquals(0xFFFFFFFF, img[1].getRGB(1 + 11, 2 + 1));
    // Pixels with no red or green in columns 12 to 39 are the blue text.
    int blue = 0;
    for (int x = 12; x < 40; x++)
    {
      for (int y = 0; y < 20; y++)
      {
        blue += (img[2].getRGB(x, y) & 0xFFFF00) == 0 ? 1 : 0;
      }
    }
    assertTrue(blue > 5, "text pixels: " + blue);
    // Rows 11 to 19 lie below the red box, which ends at row 9, so any red there comes from the x.
    int red = 0;
    for (int x = 0; x < 12; x++)
    {
      for (int y = 11; y < 20; y++)
      {
        red += (img[2].getRGB(x, y) & 0xFFFF00) == 0xFF0000 ? 1 : 0;
      }
    }
    assertTrue(red > 2, "red text pixels below the red box: " + red);
  }

  @Test
  void rotateAndFlipMovePixelsAndSizes() throws Exception
  {
    // 5 x 3 and 4 x 3 with a black pixel in the top-left corner; odd and even sizes.
    String script = "";
    // Each operation works on a duplicate, so each one starts from the same unrotated image; files
    // are named by width and operation, such as 5rotimage_90.png.
    for (String size : new String[] {"5 3", "4 3"})
    {
      script += "newimage " + size + " " + WHITE + "\nfillrect 0 0 1 1 " + BLACK + "\n";
      for (String op : new String[] {"rotimage 90", "rotimage 180", "rotimage 270", "rotimage -90", "flipimage h", "flipimage v"})
      {
        script += "duplimage\n" + op + "\nsaveimage $D/" + size.charAt(0) + op.replace(' ', '_') + ".png\n";
      }
    }
    BufferedImage[] img = run(script, "5rotimage_90.png", "5rotimage_180.png", "5rotimage_270.png", "5rotimage_-90.png",
        "5flipimage_h.png", "5flipimage_v.png", "4rotimage_90.png", "4rotimage_180.png", "4rotimage_270.png");
    // 90 turns clockwise: the top-left pixel of the 5 x 3 image goes to the top right of the 3 x 5
    // result. 180 sends it to the bottom right, and 270 and -90 to the bottom left; h flips left
    // to right, v top to bottom.
    assertEquals("oo#/ooo/ooo/ooo/ooo/", map(img[0]));
    assertEquals("ooooo/ooooo/oooo#/", map(img[1]));
    assertEquals("ooo/ooo/ooo/ooo/#oo/", map(img[2]));
    assertEquals(map(img[2]), map(img[3]));
    assertEquals("oooo#/ooooo/ooooo/", map(img[4]));
    assertEquals("ooooo/ooooo/#oooo/", map(img[5]));
    assertEquals("oo#/ooo/ooo/ooo/", map(img[6]));
    assertEquals("oooo/oooo/ooo#/", map(img[7]));
    assertEquals("ooo/ooo/ooo/#oo/", map(img[8]));
  }

  @Test
  void cropTakesExclusiveEndsAndCutTrimsWhite() throws Exception
  {
    // A black 3 x 3 square covers 5..7 by 3..5. cutimage trims the white down to it, cropimage 5 3
    // 8 6 takes the same pixels, and 4 2 9 7 adds a one-pixel white ring.
    BufferedImage[] img = run("newimage 20 10 " + WHITE + "\n"
        + "fillrect 5 3 8 6 " + BLACK + "\n"
        + "duplimage\nduplimage\n"
        + "cutimage\nsaveimage $D/cut.png\n"
        + "cropimage 5 3 8 6\nsaveimage $D/crop.png\n"
        + "cropimage 4 2 9 7\nsaveimage $D/crop2.png\n", "cut.png", "crop.png", "crop2.png");
    assertEquals("###/###/###/", map(img[0]));
    assertEquals("###/###/###/", map(img[1]));
    assertEquals("ooooo/o###o/o###o/o###o/ooooo/", map(img[2]));
  }

  @Test
  void fillimageFillsConnectedPixelsReplcolorAllPixels() throws Exception
  {
    // A black wall at x 5 parts two white areas; one near-white pixel lies within the tolerance.
    String setup = "newimage 10 2 " + WHITE + "\nfillrect 5 0 6 2 " + BLACK + "\nfillrect 2 0 3 1 4294506744\n";
    // fillimage from 0,0 reaches the near-white pixel 0xFFF8F8F8 at 2,0 within the tolerance but
    // stops at the wall, so x 6 to 9 stay white. replcolor with tolerance 0 turns every exact
    // white pixel red on both sides and leaves the near-white one.
    BufferedImage[] img = run(setup + "fillimage 0 0 " + RED + " 1052688\nsaveimage $D/fill.png\n"
        + setup + "replcolor " + WHITE + " 0 " + RED + "\nsaveimage $D/repl.png\n", "fill.png", "repl.png");
    for (int y = 0; y < 2; y++)
    {
      for (int x = 0; x < 10; x++)
      {
        int expfill = x < 5 ? 0xFFFF0000 : x == 5 ? 0xFF000000 : 0xFFFFFFFF;
        int exprepl = x == 5 ? 0xFF000000 : x == 2 && y == 0 ? 0xFFF8F8F8 : 0xFFFF0000;
        assertEquals(expfill, img[0].getRGB(x, y), "fill " + x + "/" + y);
        assertEquals(exprepl, img[1].getRGB(x, y), "repl " + x + "/" + y);
      }
    }
  }

  @Test
  void killtextReplacesMatchesInsideTheRectangleOnly() throws Exception
  {
    // Negative start, end 0: the rectangle runs to the right and bottom edges.
    BufferedImage[] img = run("newimage 12 12 " + WHITE + "\n"
        + "fillrect 6 6 7 7 " + BLACK + "\nfillrect 0 0 1 1 " + BLACK + "\nfillrect 11 11 12 12 " + BLACK + "\n"
        + "killtext -7 -7 0 0 4278979596 1052688 2\nsaveimage $D/k.png\n", "k.png");
    // In a 12 x 12 image -7 starts the rectangle at 5, so the black pixel at 6,6 becomes white,
    // while 0,0 lies outside and stays black.
    assertEquals(0xFFFFFFFF, img[0].getRGB(6, 6));
    assertEquals(0xFFFFFFFF, img[0].getRGB(6, 5));
    assertEquals(0xFF000000, img[0].getRGB(0, 0));
    // At the image's corner only the neighbours inside the image are averaged.
    assertEquals(0xFFFFFFFF, img[0].getRGB(11, 11));
  }

  @Test
  void transformUsesFixedPointAndClips() throws Exception
  {
    // The matrix rows act on alpha, red, green and blue, with 256 standing for 1, so 128 halves a
    // channel and 512 doubles it.
    BufferedImage[] img = run("newimage 1 1 4291323130\n"
        + "transform 256 0 0 0  0 128 0 0  0 0 256 0  0 0 0 512\nsaveimage $D/t.png\n"
        + "newimage 1 1 4291323130\n"
        + "transform 256 0 0 0  0 -256 0 0  0 0 256 0  0 0 0 256\nsaveimage $D/neg.png\n", "t.png", "neg.png");
    // 0xFFC864FA: red 200 halved, green 100 kept, blue 250 doubled and clipped.
    assertEquals(0xFF6464FF, img[0].getRGB(0, 0));
    // A negative result is clipped to 0 and leaves the other channels alone.
    assertEquals(0xFF0064FA, img[1].getRGB(0, 0));
  }

  @Test
  void warpimageKeepsIdentityAndNarrowsTrapezoid() throws Exception
  {
    // Corners go top-left, top-right, bottom-right, bottom-left. 0 0 9 0 9 9 0 9 gives back the
    // image, while 7 9 and 2 9 narrow the bottom edge. The result stays 10 x 10 because the
    // largest x is 9, and the red corner follows its corner to 7,9.
    BufferedImage[] img = run("newimage 10 10 " + WHITE + "\nfillrect 0 0 1 1 " + BLACK + "\nfillrect 9 9 10 10 " + RED + "\n"
        + "duplimage\nwarpimage 0 0 9 0 9 9 0 9\nsaveimage $D/id.png\n"
        + "warpimage 0 0 9 0 7 9 2 9\nsaveimage $D/trap.png\n", "id.png", "trap.png");
    BufferedImage src = ImageUtils.newImage(10, 10, 0xFFFFFFFFL);
    src.setRGB(0, 0, 0xFF000000);
    src.setRGB(9, 9, 0xFFFF0000);
    assertEquals(map(src), map(img[0]));
    assertEquals(0xFFFF0000, img[0].getRGB(9, 9));
    BufferedImage t = img[1];
    assertEquals(10, t.getWidth());
    assertEquals(10, t.getHeight());
    assertEquals("#ooooooooo/", map(t).substring(0, 11));
    // Row 9 starts at 9 x 11 = 99, since each row of map takes 10 characters and a slash.
    assertEquals("..oooooo..", map(t).substring(99, 109));
    assertEquals(0xFFFF0000, t.getRGB(7, 9));
  }

  @Test
  void gotoSkipsAndFailingLineStopsWithItsPlace() throws Exception
  {
    Exception e = assertThrows(Exception.class, () -> run("newimage 2 2 " + WHITE + "\n"
        + "goto end\nsaveimage $D/skipped.png\n:end\n"
        + "nosuchcommand 1\nsaveimage $D/ok.png\nsaveimage $D/fail.png\nnewimage 2 2\nsaveimage $D/after.png\n"));
    assertTrue(e.getMessage().contains("script.txt --> error in line 7\nLine: saveimage " + tmp + "/fail.png"), e.getMessage());
    assertTrue(new File(tmp.toFile(), "ok.png").exists());
    assertFalse(new File(tmp.toFile(), "skipped.png").exists());
    assertFalse(new File(tmp.toFile(), "after.png").exists());

    // A missing input file also fails with its line number.
    e = assertThrows(Exception.class, () -> run("loadimage $D/missing.png\n"));
    assertTrue(e.getMessage().contains("error in line 1"), e.getMessage());
  }
}
