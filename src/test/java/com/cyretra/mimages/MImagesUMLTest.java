/*
 * Draws a two-class diagram with an unboxed note, runs the UML command on it, and checks both the
 * cut-out box and that a missing class or border writes no file.
 */
package com.cyretra.mimages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MImagesUMLTest
{
  @TempDir
  Path tmp;

  /**
   * Path of the diagram PNG, written again before every test.
   */
  private String diagram;

  /**
   * Two class boxes, each with a name and a member compartment, and a note without a box; all
   * text in the diagrams' font.
   */
  @BeforeEach
  void drawDiagram() throws Exception
  {
    BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 400, 200);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setColor(Color.BLACK);
    g.setFont(new Font("Arial", Font.BOLD, 12));
    g.drawRect(20, 20, 120, 80);
    g.drawLine(20, 45, 140, 45);
    g.drawString("Customer", 40, 38);
    g.drawString("name", 30, 65);
    // drawRect covers x 200 to 350 and y 30 to 130 inclusive, so the cut is 151 x 101 pixels.
    g.drawRect(200, 30, 150, 100);
    g.drawLine(200, 55, 350, 55);
    g.drawString("Order", 230, 48);
    g.drawString("total", 210, 75);
    g.drawString("Note", 160, 180);
    diagram = tmp.resolve("diagram.png").toString();
    ImageIO.write(img, "png", new File(diagram));
  }

  @Test
  void umlCutsTheNamedClassBox() throws Exception
  {
    String dst = tmp.resolve("order.png").toString();
    MImages.main(new String[] {"UML", diagram, "Order", dst});
    BufferedImage box = ImageIO.read(new File(dst));
    assertEquals(151, box.getWidth());
    assertEquals(101, box.getHeight());
    // The four corners, the four edge midpoints, and 75,25, which is the compartment line at y 55
    // less the box top at 30.
    for (int[] p : new int[][] {{0, 0}, {150, 0}, {0, 100}, {150, 100}, {75, 0}, {0, 50}, {150, 50}, {75, 100}, {75, 25}})
    {
      assertEquals(0xFF000000, box.getRGB(p[0], p[1]), p[0] + "/" + p[1]);
    }
  }

  @Test
  void umlWritesNothingForAMissingClassOrBorder()
  {
    String dst = tmp.resolve("none.png").toString();
    // Invoice is not in the picture; Note is found, but no border surrounds it. Neither call
    // writes dst.
    MImages.main(new String[] {"UML", diagram, "Invoice", dst});
    MImages.main(new String[] {"UML", diagram, "Note", dst});
    assertFalse(new File(dst).exists());
  }
}
