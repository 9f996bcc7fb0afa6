/*
 * Tests MImagesTPM: a full run over tpm.xml that writes one PNG per kept process line into model
 * and modul folders, the name filter on a hand-built model, the -expandassign switch that decides
 * whether an Assign step is drawn with its child, and the phases a base process line gets added.
 * checkExpandAssign keeps the switch past the call, so later layouts in the same JVM see it.
 */
package com.cyretra.mimages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyretra.mimages.MImagesTPM.TPMImageModel;
import com.cyretra.mimages.MImagesTPM.TPMImageModul;
import com.cyretra.mimages.MImagesTPM.TPMImagePL;
import com.cyretra.mimages.MImagesTPM.TPMImagePLP;
import com.cyretra.mimages.MImagesTPM.TPMImageTable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * tpmWritesOneImageForEachKeptProcessLine loads the model into MImagesTPM's static list, so it is
 * the only load in this class.
 */
class MImagesTPMTest
{
  @TempDir
  Path tmp;

  /**
   * Arguments are the model file, the output folder, the file prefix p_ and the filter name Sales;
   * the images land in model and modul folders, as the paths below show.
   */
  @Test
  void tpmWritesOneImageForEachKeptProcessLine() throws Exception
  {
    // The filter holds for both models in the file: the second keeps Sales and drops Misc.
    MImages.main(new String[] {"TPM", "src/test/resources/tpm.xml", tmp.toString(), "p_", "Sales"});
    assertEquals(Arrays.asList("p_archiveorder.png"), Arrays.asList(tmp.resolve("archivetpm/sales").toFile().list()));
    assertFalse(tmp.resolve("archivetpm/misc").toFile().exists());
    File sales = tmp.resolve("shoptpm/sales").toFile();
    // list() has no fixed order, so the names are sorted before comparing.
    assertEquals(Arrays.asList("p_cancelorder.png", "p_orderbase.png"), Arrays.asList(sales.list()).stream().sorted().toList());
    assertFalse(tmp.resolve("shoptpm/legacy").toFile().exists());
    BufferedImage base = ImageIO.read(new File(sales, "p_orderbase.png"));
    BufferedImage cancel = ImageIO.read(new File(sales, "p_cancelorder.png"));
    assertTrue(base.getHeight() > 3 * cancel.getHeight() && base.getWidth() > cancel.getWidth());
  }

  /**
   * Each modul holds the tables Orders and Items; the model itself holds the table Sales and one
   * process line, ApplPL.
   */
  private static TPMImageModel model(final String... moduls)
  {
    TPMImageModel m = new TPMImageModel("M");
    for (String name : moduls)
    {
      TPMImageModul modul = new TPMImageModul(name);
      modul.addTable(new TPMImageTable("Orders"));
      modul.addTable(new TPMImageTable("Items"));
      m.addModul(modul);
    }
    m.addTable(new TPMImageTable("Sales"));
    m.addPL(new TPMImagePL("ApplPL", "Top", null, null, null));
    return m;
  }

  @Test
  void filterKeepsWhatItNamesAndBangInverts()
  {
    TPMImageModel m = model("Sales", "Legacy");
    // Sales and Orders are both named: Legacy goes, Sales keeps only Orders, the model's table
    // Sales stays, and the process line, not named, is dropped.
    m.filter(new Vector<Object>(Arrays.asList("Sales", "Orders")));
    assertEquals(1, m.myModuls.size());
    TPMImageModul sales = (TPMImageModul) m.myModuls.get(0);
    assertEquals("Sales", sales.getModulName());
    assertEquals(1, sales.myTables.size());
    assertEquals("Orders", ((TPMImageTable) sales.myTables.get(0)).getTableName());
    assertEquals(1, m.myTables.size());
    assertEquals(0, m.myPLs.size());

    m = model("Sales", "Legacy");
    // With only a bang name, the named modul and the model's Sales table go and everything else
    // stays: Legacy with both its tables, and the process line.
    m.filter(new Vector<Object>(Arrays.asList("!Sales")));
    assertEquals("Legacy", ((TPMImageModul) m.myModuls.get(0)).getModulName());
    assertEquals(1, m.myModuls.size());
    assertEquals(0, m.myTables.size());
    assertEquals(1, m.myPLs.size());
    assertEquals(2, ((TPMImageModul) m.myModuls.get(0)).myTables.size());

    // Each kept modul is filtered with the same remaining names.
    m = model("Sales", "Legacy", "Archive");
    // !Sales drops that modul; Items then leaves only the Items table in Legacy and in Archive.
    m.filter(new Vector<Object>(Arrays.asList("!Sales", "Items")));
    assertEquals(2, m.myModuls.size());
    for (Object modul : m.myModuls)
    {
      assertEquals("Items", ((TPMImageTable) ((TPMImageModul) modul).myTables.get(0)).getTableName());
      assertEquals(1, ((TPMImageModul) modul).myTables.size());
    }
  }

  /**
   * An Assign step with one AssignAdd child; run() lays it out so that getSizeY holds its height.
   */
  private static TPMImagePLP assign()
  {
    TPMImagePLP a = new TPMImagePLP("Assign", "SetTotal", null, null);
    a.addPLP(new TPMImagePLP("AssignAdd", "AddTax", null, null));
    a.run();
    return a;
  }

  @Test
  void expandassignDrawsAssignAsLeaf()
  {
    Vector<Object> params = new Vector<Object>(Arrays.asList("Sales"));
    // A vector without the switch keeps its one entry.
    MImagesTPM.checkExpandAssign(params);
    assertEquals(1, params.size());
    // Measured before the switch is set, so Assign is still drawn with its child.
    int expanded = assign().getSizeY();
    MImagesTPM.checkExpandAssign(new Vector<Object>(Arrays.asList("-expandassign")));
    // A leaf: frame top, 32 pixel icon, frame bottom.
    assertEquals(20 + 32 + 20, assign().getSizeY());
    // Expanded: its header icon above the child leaf.
    assertTrue(expanded > 20 + 32 + 20 + 32, "expanded: " + expanded);
  }

  /**
   * Builds a base process line with one step per type, named type plus X, runs it and returns the
   * step names in order; the added phases take their names from Order, the fourth constructor
   * argument.
   */
  private static String phases(final String plsuper, final String... types)
  {
    TPMImagePL pl = new TPMImagePL("BasePL", "OrderBase", plsuper, "Order", null);
    for (String t : types)
    {
      pl.addPLP(new TPMImagePLP(t, t + "X", null, null));
    }
    pl.run();
    String res = "";
    for (Object o : pl.myPLPs)
    {
      res += ((TPMImagePLP) o).getPLPName() + " ";
    }
    return res.trim();
  }

  @Test
  void basePlGetsItsMissingPhasesInOrder()
  {
    // Main stands in for the Order phase, so only OrderEP before it and OrderCR after it are
    // added. Given PreEP, CR and PstCR, OrderEP and Order go between PreEPX and CRX; with only
    // PstCR, all three come before it; with a super line nothing is added.
    assertEquals("OrderEP MainX OrderCR", phases(null, "Main"));
    assertEquals("PreEPX OrderEP Order CRX PstCRX", phases(null, "PreEP", "CR", "PstCR"));
    assertEquals("OrderEP Order OrderCR PstCRX", phases(null, "PstCR"));
    assertEquals("MainX", phases("Super", "Main"));
  }
}
