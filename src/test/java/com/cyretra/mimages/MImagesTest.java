/*
 * Tests the MImages command line: the PNG written by the print command, how much the info command
 * prints at each log level, and the usage text and exit code for a missing or unknown command.
 */
package com.cyretra.mimages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MImagesTest
{
  @TempDir
  Path tmp;

  private int[] pixels(final BufferedImage img)
  {
    return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
  }

  @Test
  void printWritesTransparentPngWithOpaqueText() throws Exception
  {
    // The same text in the same red twice, once as $-prefixed hex and once as decimal; both files
    // must match pixel for pixel.
    String hex = tmp.resolve("hex.png").toString();
    String dec = tmp.resolve("dec.png").toString();
    MImages.main(new String[] {"print", hex, "Arial", "24", "1", "$FF0000", "Hello"});
    MImages.main(new String[] {"print", dec, "Arial", "24", "1", "16711680", "Hello"});

    BufferedImage img = ImageIO.read(new File(hex));
    int opaque = 0, clear = 0;
    // Partly transparent edge pixels are neither counted nor checked; every fully opaque one must
    // be pure red.
    for (int p : pixels(img))
    {
      int a = p >>> 24;
      if (a == 255)
      {
        opaque++;
        assertEquals(0xFF0000, p & 0xFFFFFF);
      }
      else if (a == 0)
      {
        clear++;
      }
    }
    assertTrue(opaque > 20 && clear > opaque, opaque + " opaque, " + clear + " clear");
    // Cut to the rows that hold ink: the first and the last row both have some.
    assertTrue(hasInk(img, 0) && hasInk(img, img.getHeight() - 1));
    assertArrayEquals(pixels(img), pixels(ImageIO.read(new File(dec))));
  }

  private static boolean hasInk(final BufferedImage img, final int y)
  {
    for (int x = 0; x < img.getWidth(); x++)
    {
      if ((img.getRGB(x, y) >>> 24) != 0)
      {
        return true;
      }
    }
    return false;
  }

  @Test
  void infoListsFormatsOnlyAtDebugLevel()
  {
    // capture returns what the call prints; -deb adds the list of formats and writers, while -msg
    // shows the MImages line without it.
    String deb = TestTools.capture(() -> MImages.main(new String[] {"-deb", "info"}));
    assertTrue(deb.contains("* png") && deb.contains("Writer:"), deb);
    String msg = TestTools.capture(() -> MImages.main(new String[] {"-msg", "info"}));
    assertTrue(!msg.contains("* png") && msg.contains("MImages"), msg);
  }

  @Test
  void noOrUnknownCommandPrintsUsageAndExitsWithOne() throws Exception
  {
    // No argument, an unknown command, and a log switch with no command; each runs in its own JVM
    // and must exit with 1 and report the syntax error.
    for (String[] args : new String[][] {{}, {"frobnicate"}, {"-err"}})
    {
      String[] cmd = new String[args.length + 1];
      cmd[0] = "com.cyretra.mimages.MImages";
      System.arraycopy(args, 0, cmd, 1, args.length);
      Object[] res = TestTools.runJava(tmp.toFile(), cmd);
      String out = (String) res[1];
      assertEquals(1, res[0], out);
      assertTrue(out.contains("Syntax Error."), out);
      // -err keeps only the error line, the usage is message level.
      assertEquals(args.length == 1 && args[0].equals("-err"), !out.contains("Usage:"), out);
    }
  }
}
