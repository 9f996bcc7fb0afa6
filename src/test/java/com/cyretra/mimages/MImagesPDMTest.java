package com.cyretra.mimages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyretra.cts.XMLTag;
import com.cyretra.mimages.MImagesPDM.DBField;
import com.cyretra.mimages.MImagesPDM.DBModel;
import com.cyretra.mimages.MImagesPDM.DBTable;

import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * pdmWritesTablesModulsAndModel loads the model into MImagesPDM's static list, so it is the only
 * load in this class.
 */
class MImagesPDMTest
{
  private static final int FH = new ImageBuffer().getHeight();

  @TempDir
  Path tmp;

  @Test
  void pdmWritesTablesModulsAndModel() throws Exception
  {
    MImages.main(new String[] {"PDM", "src/test/resources/pdm.xml", tmp.toString() + "/", "pdm_"});
    BufferedImage customer = ImageIO.read(tmp.resolve("shopdb/sales/pdm_customer.png").toFile());
    BufferedImage orders = ImageIO.read(tmp.resolve("shopdb/sales/pdm_orders.png").toFile());
    BufferedImage settings = ImageIO.read(tmp.resolve("shopdb/pdm_settings.png").toFile());
    BufferedImage sales = ImageIO.read(tmp.resolve("shopdb/pdm_sales.png").toFile());
    BufferedImage model = ImageIO.read(tmp.resolve("pdm_shopdb.png").toFile());
    // Name row, fields, borders, the PK separator (3) and the shadow (8).
    assertEquals(4 * FH + 15, customer.getHeight());
    assertEquals(4 * FH + 15, orders.getHeight());
    assertEquals(3 * FH + 15, settings.getHeight());
    assertTrue(customer.getWidth() > 400 + 2 + 8);
    assertEquals(customer.getWidth(), settings.getWidth());
    // Orders sits at x 560 in the modul, whose content starts 21 pixels in; the modul image holds
    // both tables and the fk reserve, and the model stacks the positionless Settings below it.
    assertTrue(sales.getWidth() >= 21 + 560 + orders.getWidth());
    assertTrue(model.getHeight() > sales.getHeight() + settings.getHeight());
    // Between the two tables only the modul's top and bottom border and the fk line from
    // Orders.customer_id to Customer.id cross this column.
    int dark = 0;
    for (int y = 0; y < sales.getHeight(); y++)
    {
      dark += (sales.getRGB(470, y) & 0xFFFFFF) == 0 ? 1 : 0;
    }
    assertEquals(3, dark);
  }

  private static DBField field(final Map<String, String> attrs)
  {
    DBField f = new DBField();
    f.load(new XMLTag(attrs));
    return f;
  }

  @Test
  void fieldTextIsBuiltUnlessGiven()
  {
    assertEquals("id: INTEGER NOT NULL (PK)",
        field(Map.of("dbfieldname", "id", "dbfieldtype", "INTEGER", "dbfieldnull", "no", "dbfieldpk", "yes")).getDBFieldText());
    assertEquals("cust: INTEGER NULL (ID) (FK:CASCADE) (OCA)",
        field(Map.of("dbfieldname", "cust", "dbfieldtype", "INTEGER", "dbfieldid", "yes", "dbfieldoca", "yes", "dbfieldfk", "yes",
            "dbfieldfkondelete", "cascade")).getDBFieldText());
    assertEquals("x: DATE NULL (FK:RESTRICT)",
        field(Map.of("dbfieldname", "x", "dbfieldtype", "DATE", "dbfieldfk", "yes", "dbfieldpk", "no")).getDBFieldText());
    assertEquals("own text", field(Map.of("dbfieldname", "id", "dbfieldtext", "own text")).getDBFieldText());
  }

  private static MImagesPDM.DBImgBase box(final int x, final int y, final int w, final int h)
  {
    MImagesPDM.DBImgBase b = new MImagesPDM.DBImgBase();
    b.setX(x);
    b.setY(y);
    b.mySizeX = w;
    b.mySizeY = h;
    return b;
  }

  @Test
  void boxesIntersectOnlyWhenTheyOverlap()
  {
    MImagesPDM.DBImgBase a = box(0, 0, 100, 50);
    Insets r = a.intersection(box(60, 20, 100, 100));
    assertTrue(a.intersects(box(60, 20, 100, 100)));
    assertEquals(new Insets(20, 60, 30, 40), r);
    assertFalse(a.intersects(box(100, 0, 10, 10)));
    assertFalse(a.intersects(box(0, 50, 10, 10)));
    assertFalse(a.intersects(box(200, 200, 10, 10)));
    assertFalse(a.intersects(box(10, 10, 0, 10)));
    assertTrue(a.intersection(box(200, 200, 10, 10)).right <= 0);
  }

  private static DBTable table(final String name, final int x, final int y, final DBField... fields)
  {
    DBTable t = new DBTable(name, x, y);
    for (DBField f : fields)
    {
      t.addDBField(f);
    }
    return t;
  }

  private static DBField pk(final String name)
  {
    return new DBField(name, "INTEGER", "no", "yes", null, null, null, null, null, null);
  }

  private static DBField fk(final String name, final String table, final String field)
  {
    return new DBField(name, "INTEGER", "no", null, null, null, "yes", table, field, null);
  }

  /**
   * Lays out Dst and Src (with an fk to Dst.id) in one model and returns its picture.
   */
  private static BufferedImage route(final DBTable dst, final DBTable src) throws Exception
  {
    DBModel m = new DBModel("m");
    m.addDBTable(dst);
    m.addDBTable(src);
    m.runsub("m", m);
    return m.getImageBuffer().getImage();
  }

  private static boolean isBlack(final BufferedImage img, final int x, final int y)
  {
    return (img.getRGB(x, y) & 0xFFFFFF) == 0;
  }

  @Test
  void fkLinesAreRoutedByTheTargetsPlace() throws Exception
  {
    int[][] places = {{0, 0, 600, 0}, {600, 0, 0, 0}, {0, 0, 100, 200}, {100, 200, 0, 0}};
    for (int i = 0; i < places.length; i++)
    {
      DBTable dst = table("Dst", places[i][0], places[i][1], pk("id"), pk("no"));
      DBTable src = table("Src", places[i][2], places[i][3], fk("dst_id", "Dst", "id"));
      BufferedImage img = route(dst, src);
      int x0 = dst.getAbsX();
      int x1 = x0 + dst.getSizeX() - 8;
      int y1 = dst.getAbsY() + dst.getSizeY() - 8;
      int fy = dst.getAbsY() + dst.getFieldY("id");
      switch (i)
      {
        case 0: // target left: into its right border
          assertTrue(isBlack(img, x1 + 3, fy) && !isBlack(img, x0 - 3, fy), "left");
          break;
        case 1: // target right: into its left border
          assertTrue(isBlack(img, x0 - 3, fy) && !isBlack(img, x1 + 3, fy), "right");
          break;
        case 2: // target above: up into its bottom border
          assertTrue(isBlack(img, x0 + 10, y1 + 3), "above");
          break;
        default: // target below: down into its top border
          assertTrue(isBlack(img, x1 - 10, dst.getAbsY() + FH - 3) && !isBlack(img, x0 + 10, y1 + 3), "below");
      }
    }
  }

  @Test
  void tableLayoutSeparatesPkFieldsAndPlacesPositionlessTables() throws Exception
  {
    DBField id = pk("id");
    DBField a = new DBField("a", "INTEGER", "yes", null, null, null, null, null, null, null);
    DBField b = new DBField("b", "INTEGER", "yes", null, null, null, null, null, null, null);
    DBTable t = table("T", 0, 0, id, a, b);
    DBTable u = table("U", -1, -1, pk("id"));
    DBTable v = table("V", -1, -1, pk("id"));
    DBModel m = new DBModel("m");
    m.addDBTable(t);
    m.addDBTable(u);
    m.addDBTable(v);
    m.runsub("m", m);

    // white, black, white between the PK and the other fields
    assertEquals(FH + 3, a.getY() - id.getY());
    assertEquals(FH, b.getY() - a.getY());
    BufferedImage img = t.getImageBuffer().getImage();
    assertTrue(isBlack(img, 10, a.getY() - 2));
    assertFalse(isBlack(img, 10, a.getY() - 1));
    assertFalse(isBlack(img, 10, b.getY() - 2));
    // U goes below T with the border gap; V does not fit beside U within T's width and wraps.
    assertEquals(0, u.getX());
    assertEquals(t.getSizeY() + 20, u.getY());
    assertEquals(0, v.getX());
    assertEquals(u.getY() + u.getSizeY() + 20, v.getY());
  }
}
