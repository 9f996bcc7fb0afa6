/*
 * Reads an XML description of a physical data model (root, model, nested modul and table elements,
 * field leaves), builds a tree of models, modules and tables, renders each node into its own image
 * buffer and writes the images to disk. Control runs load, then run, then save over the static
 * model list. In run, each container first renders its children, then lays out the unplaced ones,
 * composites their images into its own, computes absolute positions and draws foreign-key
 * connectors. Overlapping children are then outlined in red. The DBModel passed down the tree
 * carries every layout setting, and save mirrors the module nesting as directories.
 */
package com.cyretra.mimages;

import com.cyretra.cts.XMLScanner;
import com.cyretra.cts.XMLTag;
import com.cyretra.mlogger.MLogger;

import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * MImagesPDM: Read an XML physical datamodel description and produce an image for it.
 */
public class MImagesPDM extends MImages
{
	// Inner classes
	public static class DBBase
	{
		/**
		 * A coordinate of -1 means no position was given; DBModBase.runsub treats any negative x
		 * or y as unplaced and positions the element itself.
		 */
		protected int myX = -1;
		protected int myY = -1;
		/**
		 * Sizes stay 0 until calcSize (fields) or run (tables, containers) fills them.
		 */
		protected int mySizeX;
		protected int mySizeY;

		public int getX()
		{
			return myX;
		}

		public void setX(int x)
		{
			myX = x;
		}

		public int getY()
		{
			return myY;
		}

		public void setY(int y)
		{
			myY = y;
		}

		public int getSizeX()
		{
			return mySizeX;
		}

		public int getSizeY()
		{
			return mySizeY;
		}

		/**
		 * Only the exact value "yes" gives true; a missing attribute gives std and any other value
		 * gives false.
		 */
		public boolean loadBoolean(XMLTag t, String name, boolean std)
		{
			String s = t.getAttr(name);

			if (s == null)
			{
				return std;
			}

			return s.equals("yes");
		}

		public String loadString(XMLTag t, String name, String std)
		{
			return t.getAttr(name, std);
		}

		/**
		 * The default is passed to getAttr as a string and parsed back, so a non-numeric attribute
		 * value makes Integer.parseInt throw NumberFormatException.
		 */
		public int loadInt(XMLTag t, String name, int std)
		{
			return Integer.parseInt(t.getAttr(name, "" + std));
		}
	}

	/**
	 * One column of a table; DBTable.run sets its position relative to the table image and uses
	 * its size to size that image.
	 */
	public static class DBField extends DBBase
	{
		private String myDBFieldName;
		private String myDBFieldType;
		private String myDBFieldNull;
		private boolean myDBFieldPK;
		private boolean myDBFieldID;
		private boolean myDBFieldOCA;
		private boolean myDBFieldFK;
		private String myDBFieldFKTableName;
		private String myDBFieldFKFieldName;
		private String myDBFieldFKOnDelete;
		private String myDBFieldText;

		public DBField()
		{
		}

		/**
		 * The four flags are true only for the exact string "yes"; the nullability text is kept as
		 * given and read by getDBFieldNull and getDBFieldText.
		 */
		public DBField(String dbfieldname, String dbfieldtype, String dbfieldnull, String dbfieldpk, String dbfieldid, String dbfieldoca,
				String dbfieldfk, String dbfieldfktablename, String dbfieldfkfieldname, String dbfieldfkondelete)
		{
			myDBFieldName = dbfieldname;
			myDBFieldType = dbfieldtype;
			myDBFieldNull = dbfieldnull;
			myDBFieldPK = "yes".equals(dbfieldpk);
			myDBFieldID = "yes".equals(dbfieldid);
			myDBFieldOCA = "yes".equals(dbfieldoca);
			myDBFieldFK = "yes".equals(dbfieldfk);
			myDBFieldFKTableName = dbfieldfktablename;
			myDBFieldFKFieldName = dbfieldfkfieldname;
			myDBFieldFKOnDelete = dbfieldfkondelete;
		}

		public String getDBFieldName()
		{
			return myDBFieldName;
		}

		/**
		 * Anything other than exactly "no", including null, counts as nullable; runFKs uses this
		 * to pick a hollow or filled start marker.
		 */
		public boolean getDBFieldNull()
		{
			return !"no".equals(myDBFieldNull);
		}

		public boolean getDBFieldPK()
		{
			return myDBFieldPK;
		}

		public boolean getDBFieldFK()
		{
			return myDBFieldFK;
		}

		public String getDBFieldFKTableName()
		{
			return myDBFieldFKTableName;
		}

		public String getDBFieldFKFieldName()
		{
			return myDBFieldFKFieldName;
		}

		/**
		 * The text is built once and cached. A text set by load from dbfieldtext is returned as
		 * is.
		 */
		public String getDBFieldText()
		{
			if (myDBFieldText == null)
			{
				// Example: name "id", type "INT", null "no", PK and FK set, no on-delete value
				// gives "id: INT NOT NULL (PK) (FK:RESTRICT)"; suffixes always appear in the order
				// PK, ID, FK, OCA.
				myDBFieldText = myDBFieldName + ": " + myDBFieldType + ("no".equals(myDBFieldNull) ? " NOT" : "") + " NULL" + (myDBFieldPK ? " (PK)" : "") + (myDBFieldID ? " (ID)" : "")
						+ (myDBFieldFK ? " (FK:" + (myDBFieldFKOnDelete != null ? myDBFieldFKOnDelete.toUpperCase() : "RESTRICT") + ")" : "") + (myDBFieldOCA ? " (OCA)" : "");
			}

			return myDBFieldText;
		}

		/**
		 * Overwrites every attribute, so reloading a field resets it; names and types default to
		 * "???" and nullability defaults to "yes".
		 */
		public void load(XMLTag t)
		{
			myDBFieldName = loadString(t, "dbfieldname", "???");
			myDBFieldType = loadString(t, "dbfieldtype", "???");
			myDBFieldNull = loadString(t, "dbfieldnull", "yes");
			myDBFieldPK = loadBoolean(t, "dbfieldpk", false);
			myDBFieldID = loadBoolean(t, "dbfieldid", false);
			myDBFieldOCA = loadBoolean(t, "dbfieldoca", false);
			myDBFieldFK = loadBoolean(t, "dbfieldfk", false);
			myDBFieldFKTableName = loadString(t, "dbfieldfktablename", null);
			myDBFieldFKFieldName = loadString(t, "dbfieldfkfieldname", null);
			myDBFieldFKOnDelete = loadString(t, "dbfieldfkondelete", null);
			myDBFieldText = loadString(t, "dbfieldtext", null);
		}

		/**
		 * Width is the pixel width of the field text in the buffer's font and height is one font
		 * line; DBTable.run calls this before the table image exists.
		 */
		public void calcSize(ImageBuffer ib)
		{
			mySizeX = ib.getWidth(getDBFieldText());
			mySizeY = ib.getHeight();
		}
	}

	public static class DBImgBase extends DBBase
	{
		/**
		 * Gray used for the drop shadow below and to the right of every box.
		 */
		protected static final Color SHADOW = new Color(136, 136, 136);
		/**
		 * Every image element owns its buffer; parents copy it into their own buffer with
		 * drawImageBuffer.
		 */
		protected ImageBuffer myImageBuffer = new ImageBuffer();

		/**
		 * Compares the rectangles (myX, myY, mySizeX, mySizeY) in parent coordinates; an empty
		 * size never intersects, and because the comparisons are strict, boxes that only touch
		 * edges do not intersect.
		 */
		public boolean intersects(DBImgBase r)
		{
			int tw = mySizeX;
			int th = mySizeY;
			int rw = r.mySizeX;
			int rh = r.mySizeY;

			if (rw <= 0 || rh <= 0 || tw <= 0 || th <= 0)
			{
				return false;
			}

			int tx = myX;
			int ty = myY;
			int rx = r.myX;
			int ry = r.myY;

			rw += rx;
			rh += ry;
			tw += tx;
			th += ty;
			// overflow || intersect
			return ((rw < rx || rw > tx) && (rh < ry || rh > ty) && (tw < tx || tw > rx) && (th < ty || th > ry));
		}

		/**
		 * Clips this rectangle to r and packs the result into Insets with top=y, left=x,
		 * bottom=height, right=width, which is the order runsub reads back when drawing the red
		 * outline.
		 */
		public Insets intersection(DBImgBase r)
		{
			int tx1 = myX;
			int ty1 = myY;
			int rx1 = r.myX;
			int ry1 = r.myY;
			long tx2 = tx1;
			tx2 += mySizeX;
			long ty2 = ty1;
			ty2 += mySizeY;
			long rx2 = rx1;
			rx2 += r.mySizeX;
			long ry2 = ry1;
			ry2 += r.mySizeY;

			// Example: this at (0,0) size 100x50 and r at (60,20) size 100x50 give x 60, y 20, x
			// end min(100,160)=100 and y end min(50,70)=50, so width 40 and height 30.
			if (tx1 < rx1)
				tx1 = rx1;
			if (ty1 < ry1)
				ty1 = ry1;
			if (tx2 > rx2)
				tx2 = rx2;
			if (ty2 > ry2)
				ty2 = ry2;

			tx2 -= tx1;
			ty2 -= ty1;

			// tx2,ty2 will never overflow (they will never be
			// larger than the smallest of the two source w,h)
			// they might underflow, though...
			if (tx2 < Integer.MIN_VALUE)
				tx2 = Integer.MIN_VALUE;
			if (ty2 < Integer.MIN_VALUE)
				ty2 = Integer.MIN_VALUE;

			return new Insets(ty1, tx1, (int) ty2, (int) tx2);
		}

		public ImageBuffer getImageBuffer()
		{
			return myImageBuffer;
		}
	}

	/**
	 * A table box: the title line above a framed list of fields, with primary-key fields grouped
	 * by a separator and an optional key icon.
	 */
	public static class DBTable extends DBImgBase
	{
		/**
		 * Absolute position inside the image whose runsub is drawing connectors; -1 until calcAbs
		 * sets it.
		 */
		protected int myAbsX = -1;
		protected int myAbsY = -1;
		private String myDBTableName;
		private Vector myFields = new Vector();

		public DBTable()
		{
		}

		public DBTable(String dbtablename, int x, int y)
		{
			myDBTableName = dbtablename;
			myX = x;
			myY = y;
		}

		public int getAbsX()
		{
			return myAbsX;
		}

		public int getAbsY()
		{
			return myAbsY;
		}

		public String getDBTableName()
		{
			return myDBTableName;
		}

		public void setDBTableName(String dbtablename)
		{
			myDBTableName = dbtablename;
		}

		public void addDBField(DBField dbfield)
		{
			myFields.add(dbfield);
		}

		/**
		 * Inserts at index i and shifts later fields, which changes their draw order and the
		 * separator placement in run.
		 */
		public void addDBField(int i, DBField dbfield)
		{
			myFields.add(i, dbfield);
		}

		/**
		 * XML x and y are multiplied by the model raster; a missing attribute gives -1 times the
		 * raster, which stays negative for a positive raster and marks the table as unplaced.
		 */
		public void load(XMLTag t, DBModel dbmodel)
		{
			myDBTableName = loadString(t, "dbtablename", "???");
			MLogger.deb("  DBTable: " + myDBTableName);
			myX = loadInt(t, "x", -1) * dbmodel.getRaster();
			myY = loadInt(t, "y", -1) * dbmodel.getRaster();
		}

		/**
		 * Reads consecutive field leaves until no further field start tag follows; each must be
		 * closed or loading fails.
		 */
		public void load(XMLScanner xs) throws Exception
		{
			XMLTag t;

			while ((t = xs.getLeafStart("field")) != null)
			{
				DBField dbfield = new DBField();

				dbfield.load(t);
				myFields.add(dbfield);
				// --> field
				t = xs.getLeafEnd("field");

				if (t == null)
				{
					throw new Exception("Missing </field>.");
				}
			}
		}

		/**
		 * Counted so containers can reserve fkraster pixels per key to the right of the table for
		 * connector loops.
		 */
		public int getFKCount()
		{
			int res = 0;
			int fcnt = myFields.size();

			for (int i = 0; i < fcnt; i++)
			{
				DBField dbfield = (DBField) myFields.get(i);

				if (dbfield.getDBFieldFK())
				{
					res++;
				}
			}

			return res;
		}

		/**
		 * Works in two passes over the fields: the first assigns positions and finds the widest
		 * row to size the image, the second draws at the same positions. Both passes must apply
		 * the same spacing, which the mismatch warning in the second pass checks.
		 */
		public void run(DBModel dbmodel)
		{
			MLogger.deb("  DBTable: " + myDBTableName);

			int fcnt = myFields.size();
			int width = 0;
			int fontheight = myImageBuffer.getHeight();
			int fontwidth = myImageBuffer.getHeight();
			int blackborder = dbmodel.getBlackBorder();
			int whiteborder = dbmodel.getWhiteBorder();
			int shadowx = dbmodel.getShadowX();
			int shadowy = dbmodel.getShadowY();
			int lineadd = dbmodel.getLineAdd();
			int lineheight = fontheight + lineadd;
			int lineadd1 = lineadd / 2;
			int lineadd2 = lineheight - fontheight - lineadd1;
			int linedelta = dbmodel.getLineDelta();
			// The key icon slot is a square as wide as one row.
			int pk = fontheight + lineadd;
			// Example: font height 16, line add 0 and both borders 1 give pk 16, text start
			// xt=1+1+16+4=22 and first row yt=16+1+1=18, the title taking the top line.
			int xt = blackborder + whiteborder + pk + fontheight / 4;
			int yt = fontheight + blackborder + whiteborder;
			int x = xt;
			int y = yt;
			int x0 = 0;
			int y0 = fontheight;
			boolean wasPK = false;

			for (int i = 0; i < fcnt; i++)
			{
				DBField dbfield = (DBField) myFields.get(i);
				boolean isPK = dbfield.getDBFieldPK();

				// A change between key and non-key fields reserves a gap of white, black and white
				// border, 3 pixels with the defaults, for the separator line drawn in the second
				// pass.
				if (i != 0 && wasPK != isPK)
				{
					y += whiteborder + blackborder + whiteborder;
				}

				wasPK = isPK;
				dbfield.setX(x);
				dbfield.setY(y);
				dbfield.calcSize(myImageBuffer);

				int dx = dbfield.getSizeX();
				int mw = dbmodel.getMinWidth();

				// Rows narrower than the model's minimum width are widened to it, so tables are at
				// least that wide.
				dx = dx > mw ? dx : mw;
				width = dx > width ? dx : width;
				y += lineheight;
			}

			// The image includes the shadow offset, so the framed box itself is mySizeX - shadowx
			// wide.
			mySizeX = x + width + fontwidth + whiteborder + blackborder + shadowx;
			mySizeY = y + whiteborder + blackborder + shadowy;
			myImageBuffer.newImage(mySizeX, mySizeY);

			try
			{
				myImageBuffer.setColor(Color.black);
				// The table name goes on the top font line, above the frame that starts at y0.
				myImageBuffer.printat(0, linedelta, myDBTableName);

				// dx and dy are the frame's width and height without the shadow and title line.
				int dx = mySizeX - shadowx;
				int dy = mySizeY - shadowy - y0;

				// Each frame edge is drawn as a rectangle blackborder pixels thick.
				myImageBuffer.drawRectWH(x0, y0, dx, blackborder);
				myImageBuffer.drawRectWH(x0, y0, blackborder, dy);
				myImageBuffer.drawRectWH(dx - blackborder, y0, blackborder, dy);
				myImageBuffer.drawRectWH(x0, y0 + dy - blackborder, dx, blackborder);

				if (shadowx > 0 || shadowy > 0)
				{
					myImageBuffer.setColor(SHADOW);

					if (shadowx > 0)
					{
						// The shadow is offset by shadowy on the right and by shadowx at the
						// bottom, giving a lower-right drop shadow.
						myImageBuffer.fillRect(dx, y0 + shadowy, shadowx, dy);
					}

					if (shadowy > 0)
					{
						myImageBuffer.fillRect(x0 + shadowx, y0 + dy, dx, shadowy);
					}

					myImageBuffer.setColor(Color.black);
				}

				x = xt;
				y = yt;
				int xpk = blackborder + whiteborder;

				wasPK = false;

				for (int i = 0; i < fcnt; i++)
				{
					DBField dbfield = (DBField) myFields.get(i);
					boolean isPK = dbfield.getDBFieldPK();

					if (i != 0 && wasPK != isPK)
					{
						y += whiteborder;
						// The separator spans the inner width between the white borders, in the
						// middle of the gap reserved in the first pass.
						myImageBuffer.drawRectWH(blackborder + whiteborder, y, dx - 2 * blackborder - 2 * whiteborder, blackborder);
						y += blackborder + whiteborder;
					}

					if (isPK)
					{
						// The icon is scaled to pk-2 on each side and drawn one pixel inside its
						// slot; the model caches the scaled image for repeated sizes.
						Image pki = dbmodel.getPKImage(pk - 2, pk - 2);

						if (pki != null)
						{
							myImageBuffer.drawImageCenter(pki, blackborder + whiteborder + 1, y + 1, pk - 2, pk - 2);
						}
						else
						{
							MLogger.wrn("Missing PK-Image!");
						}
					}

					wasPK = isPK;

					if (x != dbfield.getX() || y != dbfield.getY())
					{
						MLogger.wrn("Coordinate missmatch (" + i + "): " + x + "/" + y + " <--> " + dbfield.getX() + "/" + dbfield.getY());
					}

					myImageBuffer.printat(x, y + linedelta, dbfield.getDBFieldText());
					y += lineheight;
				}
			}
			catch (Exception e)
			{
				MLogger.err("Error while creating image for table " + myDBTableName + ": " + e.getMessage(), e);
			}
		}

		/**
		 * Stores the origin later read by runFKs, on this table and on tables that point to it, to
		 * place line ends.
		 */
		public void calcAbs(int x0, int y0, DBModel dbmodel)
		{
			myAbsX = x0;
			myAbsY = y0;
		}

		/**
		 * Draws an arrowhead with its tip at (xe, ye) pointing left: row y starts at xe+2y, so
		 * with ptrSize 8 and ptrWidth 4 row 1 covers xe+2..xe+8 and row 4 only xe+8, forming a
		 * wedge around the connector line.
		 */
		protected void drawPtr2Left(ImageBuffer ib, int xe, int ye, int ptrSize, int ptrWidth) throws Exception
		{
			for (int y = 1; y <= ptrWidth; y++)
			{
				ib.drawLine(xe + 2 * y, ye - y, xe + ptrSize, ye - y);
				ib.drawLine(xe + 2 * y, ye + y, xe + ptrSize, ye + y);
			}
		}

		protected void drawPtr2Right(ImageBuffer ib, int xe, int ye, int ptrSize, int ptrWidth) throws Exception
		{
			for (int y = 1; y <= ptrWidth; y++)
			{
				ib.drawLine(xe - 2 * y, ye - y, xe - ptrSize, ye - y);
				ib.drawLine(xe - 2 * y, ye + y, xe - ptrSize, ye + y);
			}
		}

		protected void drawPtr2Top(ImageBuffer ib, int xe, int ye, int ptrSize, int ptrWidth) throws Exception
		{
			for (int x = 1; x <= ptrWidth; x++)
			{
				ib.drawLine(xe - x, ye + 2 * x, xe - x, ye + ptrSize);
				ib.drawLine(xe + x, ye + 2 * x, xe + x, ye + ptrSize);
			}
		}

		protected void drawPtr2Bottom(ImageBuffer ib, int xe, int ye, int ptrSize, int ptrWidth) throws Exception
		{
			for (int x = 1; x <= ptrWidth; x++)
			{
				ib.drawLine(xe - x, ye - 2 * x, xe - x, ye - ptrSize);
				ib.drawLine(xe + x, ye - 2 * x, xe + x, ye - ptrSize);
			}
		}

		/**
		 * Routes horizontally from the start, bends with a 4-pixel diagonal and then runs
		 * vertically to the end, as used for arrows entering a box from above or below.
		 */
		protected void drawLine2(ImageBuffer ib, int xa, int ya, int xe, int ye) throws Exception
		{
			int d = 4;
			int xx = xe > xa ? xe - d : xe + d;
			int yy = ye > ya ? ya + d : ya - d;

			ib.drawLine(xa, ya, xx, ya);
			ib.drawLine(xx, ya, xe, yy);
			ib.drawLine(xe, yy, xe, ye);
		}

		/**
		 * Routes horizontally to column xm, vertically along it and horizontally to the end,
		 * beveling both corners by 4 pixels.
		 */
		protected void drawLine3(ImageBuffer ib, int xa, int ya, int xe, int ye, int xm) throws Exception
		{
			int d = 4;
			int xx1 = xm > xa ? xm - d : xm + d;
			int xx2 = xe > xm ? xm + d : xm - d;
			int yy1 = ye > ya ? ya + d : ya - d;
			int yy2 = ye > ya ? ye - d : ye + d;

			ib.drawLine(xa, ya, xx1, ya);
			ib.drawLine(xx1, ya, xm, yy1);
			ib.drawLine(xm, yy1, xm, yy2);
			ib.drawLine(xm, yy2, xx2, ye);
			ib.drawLine(xx2, ye, xe, ye);
		}

		/**
		 * For each foreign-key field whose target table and field exist under base, picks a route
		 * by the relative placement of both boxes (shadows excluded) and draws it into ib; routes
		 * are tried in a fixed order, and fields whose target is not found are skipped silently.
		 */
		public void runFKs(ImageBuffer ib, DBModBase base, DBModel dbmodel) throws Exception
		{
			int shadowx = dbmodel.getShadowX();
			int shadowy = dbmodel.getShadowY();
			// Counters for loops outside the right or left side; each loop there moves one
			// fkraster further out so parallel loops do not overlap.
			int fksright = 2;
			int fksleft = 2;
			int fcnt = myFields.size();

			for (int i = 0; i < fcnt; i++)
			{
				DBField dbfield = (DBField) myFields.get(i);

				if (dbfield.getDBFieldFK())
				{
					String dbfieldfktablename = dbfield.getDBFieldFKTableName();
					String dbfieldfkfieldname = dbfield.getDBFieldFKFieldName();
					DBTable dbfieldfktable = base.findDBTable(dbfieldfktablename);

					if (dbfieldfktable != null)
					{
						int dstTableX0 = dbfieldfktable.getAbsX();
						int dstTableY0 = dbfieldfktable.getAbsY();
						int dstTableX1 = dstTableX0 + dbfieldfktable.getSizeX() - shadowx;
						int dstTableY1 = dstTableY0 + dbfieldfktable.getSizeY() - shadowy;
						// getFieldY returns -1 when the target table has no field of that name,
						// which skips this key.
						int dstFieldY = dbfieldfktable.getFieldY(dbfieldfkfieldname);

						if (dstFieldY >= 0)
						{
							dstFieldY += dstTableY0;

							int srcTableX0 = myAbsX;
							int srcTableY0 = myAbsY;
							int srcTableX1 = myAbsX + mySizeX - shadowx;
							int srcTableY1 = myAbsY + mySizeY - shadowy;
							// The line starts at the vertical middle of the source field's row.
							int srcFieldY = srcTableY0 + dbfield.getY() + dbfield.getSizeY() / 2;
							int fkraster = dbmodel.getFKRaster();
							int deltax = 2 * fkraster;
							int deltay = 2 * fkraster;
							int fy = dbfield.getSizeY();
							// Arrow dimensions follow the row height; for a 16-pixel row, ptrSize
							// 8, ptrWidth 4 and the end offset dpk 5.
							int ptrSize = fy / 2;
							int ptrWidth = fy / 4;
							int dpk = fy / 3;
							int xa;
							int ya;
							int xe;
							int ye;
							int xm;

							// Choose best path from start to end.
							ya = srcFieldY;
							ye = dstFieldY;

							// Taken only when the target box, its shadow and a gap of two fkraster
							// lie entirely to the left of the source box.
							if (dstTableX1 + shadowx + deltax <= srcTableX0)
							{
								// right --> left
								xa = srcTableX0;
								xe = dstTableX1 - 1;
								// The arrow end moves dpk toward the source's side of the target
								// row, so lines arriving from above and below the same field don't
								// meet at one point.
								ye += srcFieldY > dstFieldY ? dpk : srcFieldY < dstFieldY ? -dpk : 0;
								xm = (xa + xe) / 2;
								drawLine3(ib, xa, ya, xe, ye, xm);
								drawPtr2Left(ib, xe, ye, ptrSize, ptrWidth);
							}
							else if (srcTableX1 + shadowx + deltax <= dstTableX0)
							{
								// left --> right
								xa = srcTableX1 - 1;
								xe = dstTableX0;
								ye += srcFieldY > dstFieldY ? dpk : srcFieldY < dstFieldY ? -dpk : 0;
								xm = (xa + xe) / 2;
								drawLine3(ib, xa, ya, xe, ye, xm);
								drawPtr2Right(ib, xe, ye, ptrSize, ptrWidth);
							}
							else if (dstTableY1 + shadowy + deltay <= srcFieldY && dstTableX0 + deltax <= srcTableX0)
							{
								// top right --> top middle
								xa = srcTableX0;
								// The arrow meets the bottom edge of the target fkraster pixels in
								// from its left side and points up into it.
								xe = dstTableX0 + fkraster;
								ye = dstTableY1 - 1;
								drawLine2(ib, xa, ya, xe, ye);
								drawPtr2Top(ib, xe, ye, ptrSize, ptrWidth);
							}
							else if (dstTableY1 + shadowy + deltay <= srcFieldY && srcTableX1 + shadowx + deltax <= dstTableX1)
							{
								// top left --> top middle
								xa = srcTableX1 - 1;
								xe = dstTableX1 - fkraster;
								ye = dstTableY1 - 1;
								drawLine2(ib, xa, ya, xe, ye);
								drawPtr2Top(ib, xe, ye, ptrSize, ptrWidth);
							}
							else if (dstFieldY <= srcFieldY)
							{
								// right --> right
								xa = srcTableX1 - 1;
								xe = dstTableX1 - 1;
								ye += srcFieldY > dstFieldY ? dpk : srcFieldY < dstFieldY ? -dpk : 0;
								// The vertical leg runs right of both boxes and shadows. Example:
								// source right 300, target right 350, shadow 8, fkraster 10,
								// fksright 2 give max(328,368)=368.
								xm = Math.max(srcTableX1 + shadowx + fksright * fkraster, dstTableX1 + shadowx + fkraster);
								fksright++;
								drawLine3(ib, xa, ya, xe, ye, xm);
								drawPtr2Left(ib, xe, ye, ptrSize, ptrWidth);
							}
							else if (srcTableY1 + shadowy + deltay <= dstFieldY && srcTableX1 + shadowx + deltax <= dstTableX1)
							{
								MLogger.deb("     TopLeft: " + myDBTableName + "." + dbfield.getDBFieldName());

								// top left --> bottom middle
								xa = srcTableX1 - 1;
								xe = dstTableX1 - fkraster;
								// The end lies one row below the target's top, at the top edge of
								// its frame under the title line, with the arrow pointing down.
								ye = dstTableY0 + fy;
								drawLine2(ib, xa, ya, xe, ye);
								drawPtr2Bottom(ib, xe, ye, ptrSize, ptrWidth);
							}
							else if (srcFieldY <= dstFieldY)
							{
								MLogger.deb("     TopMiddle: " + myDBTableName + "." + dbfield.getDBFieldName());

								// top middle --> right
								xa = srcTableX0;
								xe = dstTableX0;
								ye += srcFieldY > dstFieldY ? dpk : srcFieldY < dstFieldY ? -dpk : 0;
								// The vertical leg runs left of both boxes, one more fkraster out
								// for each earlier left loop.
								xm = Math.min(srcTableX0 - fksleft * fkraster, dstTableX0 - fkraster);
								fksleft++;
								drawLine3(ib, xa, ya, xe, ye, xm);
								drawPtr2Right(ib, xe, ye, ptrSize, ptrWidth);
							}
							else
							{
								// Currently not correctly routable.
								MLogger.wrn("      Can't route FK: " + myDBTableName + "." + dbfield.getDBFieldName());
								// No route fits, so a straight line joins the left edges and no
								// arrowhead is drawn.
								xa = srcTableX0;
								xe = dstTableX0;
								ib.drawLine(xa, ya, xe, ye);
							}

							// Nullable fk: hollow circle at the start, otherwise a filled one.
							if (dbfield.getDBFieldNull())
							{
								ib.drawLine(xa - 1, ya - 2, xa + 1, ya - 2);
								ib.drawLine(xa - 1, ya + 2, xa + 1, ya + 2);
								ib.drawLine(xa - 2, ya - 1, xa - 2, ya + 1);
								ib.drawLine(xa + 2, ya - 1, xa + 2, ya + 1);
							}
							else
							{
								// Both markers fit in a 5x5 square centered on the line start.
								ib.drawLine(xa - 1, ya - 2, xa + 1, ya - 2);
								for(int y=-1;y<=1;y++)
									ib.drawLine(xa - 2, ya + y, xa+2, ya + y);
								ib.drawLine(xa - 1, ya + 2, xa + 1, ya + 2);
							}
						}
					}
				}
			}
		}

		/**
		 * Returns the middle of the first field named exactly name (case-sensitive), relative to
		 * the table image, or -1 if none matches; run must have placed the fields first.
		 */
		public int getFieldY(String name)
		{
			int fcnt = myFields.size();

			for (int i = 0; i < fcnt; i++)
			{
				DBField dbfield = (DBField) myFields.get(i);

				if (dbfield.getDBFieldName().equals(name))
				{
					return dbfield.getY() + dbfield.getSizeY() / 2;
				}
			}

			return -1;
		}

		/**
		 * The image path is dst, a separator, the prefix, then lower-cased name and type; for
		 * example dst "out/shop", prefix "pdm_", table "Orders", type "PNG" gives
		 * "out/shop/pdm_orders.png". Failures are only logged.
		 */
		public void save(String dst, DBModel dbmodel)
		{
			dst += File.separator + dbmodel.getImagePrefix() + myDBTableName.toLowerCase() + "." + dbmodel.getImageType().toLowerCase();
			MLogger.deb("  DBTable: " + myDBTableName + " --> " + dst);

			try
			{
				ImageRenderer.saveImage(dst, myImageBuffer.getImage());
			}
			catch (Exception e)
			{
				MLogger.err("Error while saving image for table " + myDBTableName + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * A container of nested modules and tables that lays them out, composites their images, draws
	 * their foreign keys, searches its subtree by table name and saves it.
	 */
	public abstract static class DBModBase extends DBImgBase
	{
		protected Vector myModuls = new Vector();
		protected Vector myTables = new Vector();

		protected abstract String getName();

		public void addDBModul(DBModul dbmodul)
		{
			myModuls.add(dbmodul);
		}

		public void addDBTable(DBTable dbtable)
		{
			myTables.add(dbtable);
		}

		/**
		 * Children are rendered first because their sizes drive this level's layout.
		 */
		protected void runsub(String name, DBModel dbmodel) throws Exception
		{
			// Any moduls in this level?
			int mcnt = myModuls.size();

			for (int i = 0; i < mcnt; i++)
			{
				DBModul dbmodul = (DBModul) myModuls.get(i);

				dbmodul.run(dbmodel);
			}

			// Any tables in this level?
			int tcnt = myTables.size();

			for (int i = 0; i < tcnt; i++)
			{
				DBTable dbtable = (DBTable) myTables.get(i);

				dbtable.run(dbmodel);
			}

			// Calculate full picture size.
			MLogger.deb(" Full picture...");
			// Layout runs in content coordinates, inside the frame and margins, starting from an
			// empty box that placed children extend first.
			mySizeX = 0;
			mySizeY = 0;

			int fontheight4name = myImageBuffer.getHeight();
			int blackborder = dbmodel.getBlackBorder();
			int borderleft = dbmodel.getBorderLeft();
			int borderright = dbmodel.getBorderRight();
			int bordertop = dbmodel.getBorderTop();
			int borderbottom = dbmodel.getBorderBottom();
			int shadowx = dbmodel.getShadowX();
			int shadowy = dbmodel.getShadowY();
			int fkraster = dbmodel.getFKRaster();
			// Set once content exists so a bordertop gap separates later auto-placed items from
			// it.
			boolean needadd = false;

			// Size of the moduls/tables with given positions.
			for (int i = 0; i < mcnt; i++)
			{
				DBModul dbmodul = (DBModul) myModuls.get(i);
				int xa = dbmodul.getX();
				int ya = dbmodul.getY();

				if (xa >= 0 && ya >= 0)
				{
					int xs = dbmodul.getSizeX();
					int ys = dbmodul.getSizeY();
					int xe = xa + xs;
					int ye = ya + ys;

					mySizeX = xe > mySizeX ? xe : mySizeX;
					mySizeY = ye > mySizeY ? ye : mySizeY;
					needadd = true;
				}
			}

			for (int i = 0; i < tcnt; i++)
			{
				DBTable dbtable = (DBTable) myTables.get(i);
				int xa = dbtable.getX();
				int ya = dbtable.getY();

				if (xa >= 0 && ya >= 0)
				{
					int xs = dbtable.getSizeX();
					int ys = dbtable.getSizeY();
					int fkcnt = dbtable.getFKCount();
					// Reserve room on the right for the fk lines.
					int xe = xa + xs + fkcnt * fkraster + fkraster;
					int ye = ya + ys;

					mySizeX = xe > mySizeX ? xe : mySizeX;
					mySizeY = ye > mySizeY ? ye : mySizeY;
					needadd = true;
				}
			}

			// Layout moduls without position (x or y < 0).
			for (int i = 0; i < mcnt; i++)
			{
				DBModul dbmodul = (DBModul) myModuls.get(i);
				int xa = dbmodul.getX();
				int ya = dbmodul.getY();

				// Unplaced modules stack at x 0 below all content, each separated by bordertop
				// once anything lies above.
				if (xa < 0 || ya < 0)
				{
					if (needadd)
					{
						mySizeY += bordertop;
					}

					xa = 0;
					ya = mySizeY;
					dbmodul.setX(xa);
					dbmodul.setY(ya);

					int xs = dbmodul.getSizeX();
					int ys = dbmodul.getSizeY();
					int xe = xa + xs;
					int ye = ya + ys;

					mySizeX = xe > mySizeX ? xe : mySizeX;
					mySizeY = ye > mySizeY ? ye : mySizeY;
					needadd = true;
				}
			}

			// The width reached by positioned items and modules limits a row of auto-placed
			// tables; tables flow left to right and wrap when they exceed it.
			int orgxs = mySizeX;
			int xx = 0;
			int yy = mySizeY;

			// Layout tables without position (x or y < 0).
			for (int i = 0; i < tcnt; i++)
			{
				DBTable dbtable = (DBTable) myTables.get(i);
				int xa = dbtable.getX();
				int ya = dbtable.getY();

				if (xa < 0 || ya < 0)
				{
					if (needadd)
					{
						mySizeY += bordertop;
						yy += bordertop;
						// The extra top gap is inserted only before the first auto-placed table.
						needadd = false;
					}

					xa = xx;
					ya = yy;
					dbtable.setX(xa);
					dbtable.setY(ya);

					int xs = dbtable.getSizeX();
					int ys = dbtable.getSizeY();
					int fkcnt = dbtable.getFKCount();
					int xe = xa + xs + fkcnt * fkraster + fkraster;
					int ye = ya + ys;

					xx = xe;

					// Only a table that is not first in its row wraps. Example: limit 500,
					// 300-pixel tables with one key each give xe=xa+300+10+10; the first ends at
					// 320, the second would end at 640 and moves to x 0 on a new row. A first
					// table wider than the limit widens the image, and with a limit of 0 every
					// table gets its own row.
					if (xa != 0 && xe > orgxs)
					{
						mySizeY += bordertop;
						xx = 0;
						yy = mySizeY;
						xa = xx;
						ya = yy;
						dbtable.setX(xa);
						dbtable.setY(ya);
						xe = xa + xs + fkcnt * fkraster + fkraster;
						ye = ya + ys;
						xx = xe;
					}

					mySizeX = xe > mySizeX ? xe : mySizeX;
					mySizeY = ye > mySizeY ? ye : mySizeY;
				}
			}

			// Adds both frame edges, both margins, the shadow and, for height, one font line for
			// the title.
			mySizeX += blackborder + borderleft + borderright + blackborder + shadowx;
			mySizeY += blackborder + bordertop + borderbottom + blackborder + shadowy + fontheight4name;

			// x0 and y0 are where content coordinate (0,0) lands in this image.
			int x0 = blackborder + borderleft;
			int y0 = blackborder + bordertop + fontheight4name;

			MLogger.deb("  size: " + mySizeX + "/" + mySizeY);

			// Create bounding rectangle and model name.
			MLogger.deb("  create...");
			myImageBuffer.newImage(mySizeX, mySizeY);
			myImageBuffer.setColor(Color.black);
			// The name goes on the top line and the frame begins below it at fontheight4name.
			myImageBuffer.printat(0, dbmodel.getLineDelta(), getName());
			myImageBuffer.drawRectWH(0, fontheight4name, mySizeX - shadowx, blackborder);
			myImageBuffer.drawRectWH(0, fontheight4name, blackborder, mySizeY - shadowy - fontheight4name);
			myImageBuffer.drawRectWH(mySizeX - shadowx - blackborder, fontheight4name, blackborder, mySizeY - shadowy - fontheight4name);
			myImageBuffer.drawRectWH(0, mySizeY - shadowy - blackborder, mySizeX - shadowx, blackborder);

			if (shadowx > 0 || shadowy > 0)
			{
				myImageBuffer.setColor(SHADOW);

				if (shadowx > 0)
				{
					myImageBuffer.fillRect(mySizeX - shadowx, fontheight4name + shadowy, shadowx, mySizeY - shadowy - fontheight4name);
				}

				if (shadowy > 0)
				{
					myImageBuffer.fillRect(shadowx, mySizeY - shadowy, mySizeX - shadowx, shadowy);
				}

				myImageBuffer.setColor(Color.black);
			}

			// Build image from sub-images.
			for (int i = 0; i < mcnt; i++)
			{
				DBModul dbmodul = (DBModul) myModuls.get(i);
				int x = dbmodul.getX();
				int y = dbmodul.getY();

				// Child images are copied at their content position offset by the frame origin.
				myImageBuffer.drawImageBuffer(dbmodul.getImageBuffer(), x0 + x, y0 + y);
			}

			for (int i = 0; i < tcnt; i++)
			{
				DBTable dbtable = (DBTable) myTables.get(i);
				int x = dbtable.getX();
				int y = dbtable.getY();

				myImageBuffer.drawImageBuffer(dbtable.getImageBuffer(), x0 + x, y0 + y);
			}

			// Draw fk's after all tables got their absolute positions.
			MLogger.deb("  fk's...");
			// calcAbs must run before runFKs because the connector routes read the absolute
			// positions it sets.
			calcAbs(x0, y0, fontheight4name, dbmodel);
			runFKs(myImageBuffer, this, dbmodel);
			MLogger.deb(" Full picture: Ok.");

			// Modules and tables are gathered into one array so each pair is checked once (j
			// starts after i).
			int size = mcnt + tcnt;

			DBImgBase[] ia = new DBImgBase[size];

			for (int i = 0; i < mcnt; i++)
			{
				DBModul dbmodul = (DBModul) myModuls.get(i);

				ia[i] = dbmodul;
			}

			for (int i = 0; i < tcnt; i++)
			{
				DBTable dbtable = (DBTable) myTables.get(i);

				ia[i + mcnt] = dbtable;
			}

			// Mark overlapping moduls/tables in red.
			for (int i = 0; i < size; i++)
			{
				DBImgBase ib = ia[i];
				String typeb = ib instanceof DBModul ? "Modul" : "Table";
				String nameb = ib instanceof DBModul ? ((DBModul) ib).getName() : ((DBTable) ib).getDBTableName();

				for (int j = i + 1; j < size; j++)
				{
					DBImgBase ic = ia[j];

					if (ib.intersects(ic))
					{
						String typec = ic instanceof DBModul ? "Modul" : "Table";
						String namec = ic instanceof DBModul ? ((DBModul) ic).getName() : ((DBTable) ic).getDBTableName();

						MLogger.wrn(typeb + " " + nameb + " intersects " + typec + " " + namec);

						Insets r = ib.intersection(ic);
						myImageBuffer.setColor(Color.RED);
						// Two red rectangles, the second one pixel larger all round, give a
						// two-pixel outline of the overlap.
						myImageBuffer.drawRectWH(x0 + r.left, y0 + r.top, r.right, r.bottom);
						myImageBuffer.drawRectWH(x0 + r.left - 1, y0 + r.top - 1, r.right + 2, r.bottom + 2);
					}
				}
			}
		}

		/**
		 * Modules receive their origin plus their own frame and title offsets, so their nested
		 * tables get positions in this image's coordinates; tables here get x0 plus their content
		 * position.
		 */
		public void calcAbs(int x0, int y0, int fontheight4name, DBModel dbmodel)
		{
			int blackborder = dbmodel.getBlackBorder();
			int borderleft = dbmodel.getBorderLeft();
			int bordertop = dbmodel.getBorderTop();
			// Call subordinate calcAbs first.
			int mcnt = myModuls.size();

			for (int i = 0; i < mcnt; i++)
			{
				DBModul dbmodul = (DBModul) myModuls.get(i);

				dbmodul.calcAbs(x0 + dbmodul.getX() + blackborder + borderleft, y0 + dbmodul.getY() + blackborder + bordertop + fontheight4name, fontheight4name, dbmodel);
			}

			int tcnt = myTables.size();

			for (int i = 0; i < tcnt; i++)
			{
				DBTable dbtable = (DBTable) myTables.get(i);

				dbtable.calcAbs(x0 + dbtable.getX(), y0 + dbtable.getY(), dbmodel);
			}
		}

		/**
		 * Every connector in the subtree is drawn into ib, the buffer of the level that started
		 * the pass, and targets are resolved only within base.
		 */
		protected void runFKs(ImageBuffer ib, DBModBase base, DBModel dbmodel) throws Exception
		{
			// Call subordinate runFKs first.
			int mcnt = myModuls.size();

			for (int i = 0; i < mcnt; i++)
			{
				DBModul dbmodul = (DBModul) myModuls.get(i);

				dbmodul.runFKs(ib, base, dbmodel);
			}

			int tcnt = myTables.size();

			for (int i = 0; i < tcnt; i++)
			{
				DBTable dbtable = (DBTable) myTables.get(i);

				dbtable.runFKs(ib, base, dbmodel);
			}
		}

		/**
		 * Searches depth-first, modules before this level's own tables, with case-sensitive names;
		 * with duplicate names the first match wins.
		 */
		protected DBTable findDBTable(String name)
		{
			// First of all try the subordinates!
			int mcnt = myModuls.size();

			for (int i = 0; i < mcnt; i++)
			{
				DBModul dbmodul = (DBModul) myModuls.get(i);
				DBTable dbtable = dbmodul.findDBTable(name);

				if (dbtable != null)
				{
					return dbtable;
				}
			}

			// Look for subordinate table and return if found.
			int tcnt = myTables.size();

			for (int i = 0; i < tcnt; i++)
			{
				DBTable dbtable = (DBTable) myTables.get(i);

				if (dbtable.getDBTableName().equals(name))
				{
					return dbtable;
				}
			}

			// Not found.
			return null;
		}

		/**
		 * dst must end with a separator: children go under dst+name while this container's image
		 * is saved beside that directory, e.g. dst "out/", name "shop" gives tables in "out/shop/"
		 * and the image "out/" + prefix + "shop.png" for PNG.
		 */
		protected void savesub(String dst, String name, DBModel dbmodel) throws Exception
		{
			// Any moduls in this level?
			int mcnt = myModuls.size();

			for (int i = 0; i < mcnt; i++)
			{
				DBModul dbmodul = (DBModul) myModuls.get(i);

				dbmodul.save(dst + name, dbmodel);
			}

			// Any tables in this level?
			int tcnt = myTables.size();

			for (int i = 0; i < tcnt; i++)
			{
				DBTable dbtable = (DBTable) myTables.get(i);

				dbtable.save(dst + name, dbmodel);
			}

			// Save full picture.
			MLogger.deb("  Save full picture...");
			ImageRenderer.saveImage(dst + dbmodel.getImagePrefix() + name + "." + dbmodel.getImageType().toLowerCase(), myImageBuffer.getImage());
			MLogger.deb("  Save full picture: Ok.");
		}
	}

	/**
	 * A named nested module; its image is both saved and copied into the parent image.
	 */
	public static class DBModul extends DBModBase
	{
		private String myDBModulName;

		public DBModul()
		{
		}

		public DBModul(String dbmodulname, int x, int y)
		{
			myDBModulName = dbmodulname;
			myX = x;
			myY = y;
		}

		@Override
		protected String getName()
		{
			return myDBModulName;
		}

		public void setName(String name)
		{
			myDBModulName = name;
		}

		public void load(XMLTag t, DBModel dbmodel)
		{
			myDBModulName = loadString(t, "dbmodulname", "???");
			MLogger.deb(" DBModul: " + myDBModulName);
			myX = loadInt(t, "x", -1) * dbmodel.getRaster();
			myY = loadInt(t, "y", -1) * dbmodel.getRaster();
		}

		/**
		 * All modul children must come before all table children, since once the table loop starts
		 * no further modul start tag is looked for.
		 */
		public void load(XMLScanner xs, DBModel dbmodel) throws Exception
		{
			XMLTag t;

			while ((t = xs.getLeafStart("modul")) != null)
			{
				DBModul dbmodul = new DBModul();

				dbmodul.load(t, dbmodel);
				myModuls.add(dbmodul);
				dbmodul.load(xs, dbmodel);

				// --> modul
				t = xs.getLeafEnd("modul");

				if (t == null)
				{
					throw new Exception("Missing </modul>.");
				}
			}

			while ((t = xs.getLeafStart("table")) != null)
			{
				DBTable dbtable = new DBTable();

				dbtable.load(t, dbmodel);
				myTables.add(dbtable);
				dbtable.load(xs);

				// --> table
				t = xs.getLeafEnd("table");

				if (t == null)
				{
					throw new Exception("Missing </table>.");
				}
			}
		}

		/**
		 * Lower-cases the name and renders the subtree; errors are only logged, so the parent
		 * still composites a partial image.
		 */
		public void run(DBModel dbmodel)
		{
			String name = myDBModulName.toLowerCase();

			MLogger.deb(" DBModul: " + myDBModulName);

			try
			{
				runsub(name, dbmodel);
			}
			catch (Exception e)
			{
				MLogger.err("Error while creating image for modul " + myDBModulName + ": " + e.getMessage(), e);
			}
		}

		/**
		 * Creates the directory dst/name (lower-cased) for the module's children before savesub
		 * writes into it.
		 */
		public void save(String dst, DBModel dbmodel)
		{
			String name = myDBModulName.toLowerCase();
			String dir = dst + File.separator + name;

			(new File(dir)).mkdirs();
			MLogger.deb(" DBModul: " + myDBModulName + " --> " + dir);

			try
			{
				savesub(dst + File.separator, name, dbmodel);
			}
			catch (Exception e)
			{
				MLogger.err("Error while saving image for modul " + myDBModulName + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * The top-level container; it also holds every layout setting read by the rest of the tree, in
	 * pixels except the position raster, and only the image prefix has a setter here.
	 */
	public static class DBModel extends DBModBase
	{
		private String myDBModelName;
		private String myPrjName;
		private String myImageType = "PNG";
		private int myBorderLeft = 20;
		private int myBorderRight = 20;
		private int myBorderTop = 20;
		private int myBorderBottom = 20;
		private int myLineAdd = 0;
		private int myLineDelta = 0;
		private int myBlackBorder = 1;
		private int myWhiteBorder = 1;
		private int myShadowX = 8;
		private int myShadowY = 8;
		private int myMinWidth = 400;
		private int myRaster = 1;
		private int myFKRaster = 10;
		/**
		 * myPKImage caches the loaded icon and myPKImageZoom one scaled copy for the size last
		 * asked for.
		 */
		private Image myPKImage;
		private Image myPKImageZoom;
		private String myImagePrefix = "";

		public DBModel(String dbmodelname)
		{
			myDBModelName = dbmodelname;
		}

		public DBModel(String dbmodelname, String pPrjName)
		{
			myDBModelName = dbmodelname;
			myPrjName = pPrjName;
		}

		@Override
		protected String getName()
		{
			return myPrjName != null ? myPrjName : myDBModelName;
		}

		public String getImageType()
		{
			return myImageType;
		}

		public int getBorderLeft()
		{
			return myBorderLeft;
		}

		public int getBorderRight()
		{
			return myBorderRight;
		}

		public int getBorderTop()
		{
			return myBorderTop;
		}

		public int getBorderBottom()
		{
			return myBorderBottom;
		}

		public int getLineAdd()
		{
			return myLineAdd;
		}

		public int getLineDelta()
		{
			return myLineDelta;
		}

		public int getBlackBorder()
		{
			return myBlackBorder;
		}

		public int getWhiteBorder()
		{
			return myWhiteBorder;
		}

		public int getShadowX()
		{
			return myShadowX;
		}

		public int getShadowY()
		{
			return myShadowY;
		}

		/**
		 * Tries two relative icon paths in turn and throws NullPointerException if neither loads;
		 * in DBTable.run that exception lands in its catch block and ends drawing for that table.
		 */
		public Image getPKImage()
		{
			if (myPKImage == null)
			{
				ImageIcon icon = MImages.loadImageIcon("resources/icons/pk13.png");

				if (icon == null)
				{
					icon = MImages.loadImageIcon("../gen/source/icons/pk13.png");
				}

				if (icon != null)
				{
					myPKImage = icon.getImage();
				}

				if (myPKImage == null)
				{
					throw new NullPointerException("Can't find pk13.png.");
				}
			}

			return myPKImage;
		}

		/**
		 * Single-entry cache: a request for another size discards the scaled copy and rescales the
		 * original, then passes it to MImages.wait4Image before returning it.
		 */
		public Image getPKImage(int x, int y)
		{
			if (myPKImageZoom != null)
			{
				if (myPKImageZoom.getWidth(null) == x && myPKImageZoom.getHeight(null) == y)
				{
					return myPKImageZoom;
				}

				myPKImageZoom = null;
			}

			Image pki = getPKImage();

			if (pki != null)
			{
				MLogger.deb("Zoom to (x/y): " + x + "/" + y);
				myPKImageZoom = pki.getScaledInstance(x, y, Image.SCALE_DEFAULT);
				MImages.wait4Image(myPKImageZoom);
			}

			return myPKImageZoom;
		}

		public int getRaster()
		{
			return myRaster;
		}

		public int getFKRaster()
		{
			return myFKRaster;
		}

		public int getMinWidth()
		{
			return myMinWidth;
		}

		public String getImagePrefix()
		{
			return myImagePrefix;
		}

		/**
		 * A null prefix becomes empty, so file names can always be concatenated with it.
		 */
		public void setImagePrefix(String pre)
		{
			myImagePrefix = pre != null ? pre : "";
		}

		/**
		 * Only the model name is read; settings keep their defaults.
		 */
		public void load(XMLTag t)
		{
			myDBModelName = loadString(t, "physdatamodelname", "???");
			MLogger.deb("DBModel: " + myDBModelName);
		}

		/**
		 * Like module loading, all modul children must precede all table children.
		 */
		public void load(XMLScanner xs) throws Exception
		{
			XMLTag t;

			while ((t = xs.getLeafStart("modul")) != null)
			{
				DBModul dbmodul = new DBModul();

				dbmodul.load(t, this);
				myModuls.add(dbmodul);
				dbmodul.load(xs, this);

				// --> modul
				t = xs.getLeafEnd("modul");

				if (t == null)
				{
					throw new Exception("Missing </modul>.");
				}
			}

			MLogger.deb(" DBModul: generated");

			while ((t = xs.getLeafStart("table")) != null)
			{
				DBTable dbtable = new DBTable();

				dbtable.load(t, this);
				myTables.add(dbtable);
				dbtable.load(xs);

				// --> table
				t = xs.getLeafEnd("table");

				if (t == null)
				{
					throw new Exception("Missing </table>.");
				}
			}
		}

		/**
		 * The model name is lower-cased for the same use as in save; errors are logged and not
		 * rethrown.
		 */
		public void run()
		{
			String name = myDBModelName.toLowerCase();

			MLogger.deb("DBModel: " + myDBModelName);

			try
			{
				runsub(name, this);
			}
			catch (Exception e)
			{
				MLogger.err("Error while creating image for model " + myDBModelName + ": " + e.getMessage(), e);
			}
		}

		/**
		 * The model image is saved as dst, a separator, the prefix and the lower-cased model name,
		 * with its tables and modules under dst/name; the title drawn in the image uses the
		 * project name when set.
		 */
		public void save(String dst)
		{
			String name = myDBModelName.toLowerCase();
			String dir = dst + File.separator + name;

			(new File(dir)).mkdirs();
			MLogger.deb("DBModel: " + myDBModelName + " --> " + dir);

			try
			{
				savesub(dst + File.separator, name, this);
			}
			catch (Exception e)
			{
				MLogger.err("Error while saving image for model " + myDBModelName + ": " + e.getMessage(), e);
			}
		}
	}

	// Static stuff
	private static Vector statDBModels = new Vector();
	/**
	 * Overwritten by every load; each model created afterwards uses it as its image title when not
	 * null.
	 */
	private static String statPrjName;

	// ----------------------------------
	public static void load(String fn, String pre) throws Exception
	{
		XMLScanner xs = new XMLScanner();

		xs.init(fn);

		try
		{
			xs.initH(null);

			XMLTag t = xs.getLeafStart("root");

			if (t == null)
				throw new Exception("Missing <root>.");

			statPrjName = t.getAttr("prjname");

			while ((t = xs.getLeafStart("model")) != null)
			{
				DBModel dbmodel = new DBModel(null, statPrjName);

				dbmodel.setImagePrefix(pre);
				dbmodel.load(t);
				statDBModels.add(dbmodel);
				dbmodel.load(xs);

				// --> model
				t = xs.getLeafEnd("model");

				if (t == null)
					throw new Exception("Missing </model>.");
			}

			t = xs.getLeafEnd("root");

			if (t == null)
				throw new Exception("Missing </root>.");
		}
		finally
		{
			xs.done();
		}
	}

	/**
	 * Renders the models in load order.
	 */
	public static void run() throws Exception
	{
		int mcnt = statDBModels.size();

		for (int i = 0; i < mcnt; i++)
		{
			DBModel dbmodel = (DBModel) statDBModels.get(i);

			dbmodel.run();
		}
	}

	public static void save(String dst) throws Exception
	{
		int mcnt = statDBModels.size();

		for (int i = 0; i < mcnt; i++)
		{
			DBModel dbmodel = (DBModel) statDBModels.get(i);

			dbmodel.save(dst);
		}
	}

	// ----------------------------------
	public static void run(String fn, String dst, String pre) throws Exception
	{
		MLogger.deb("***** load *****");
		load(fn, pre);
		MLogger.deb("***** run *****");
		run();
		MLogger.deb("***** save *****");
		save(dst);
		MLogger.deb("***** ok *****");
	}

	// ----------------------------------
	/**
	 * run: Wrapper for run(fn, dst, pre) which does not throw.
	 * 
	 * @param params parameter vector.
	 */
	public static void run(Vector params)
	{
		String fn = getNextParam(params); // first param is XML file

		if (fn == null)
		{
			MLogger.err("Missing file name.");
			return;
		}

		String dst = getNextParam(params); // second param is base dir
		if (dst == null)
			dst = ".";
		if (dst.endsWith("/") || dst.endsWith("\\"))
			dst = dst.substring(0, dst.length() - 1);

		// third param is prefix for file name
		String pre = getNextParam(params);

		try
		{
			run(fn, dst, pre);
		}
		catch (Exception e)
		{
			MLogger.err("While processing: " + e.getMessage(), e);
		}
	}

	/**
	 * main: Program start.
	 * 
	 * @param args Command line arguments.
	 */
	public static void main(String[] args)
	{
		MLogger.msg("MImagesPDM  Version " + VERSION + "  Copyright (c) " + COPYRIGHT + " >Sample Works<");

		//
		// Get parameters into a vector (easier to handle)
		//
		Vector params = new Vector(Arrays.asList(args));

		//
		// Check for deb/msg/wrn/err level parameters.
		//
		checkLogLevel(params);

		//
		// run it!
		//
		run(params);
		System.exit(0);
	}
}
