/*
 * Turns an XML tree of models, modules, tables, process lines (PL) and their nested parts (PLP)
 * into box-and-arrow diagram images and writes them as image files. The static load builds the
 * object tree into statTPMImageModels, optional name filters prune it, run lays every element out,
 * and save walks the tree again and writes the images into one directory per model and module.
 * Layout is bottom-up: each element runs its children first, then reads their finished sizes and
 * connection points to size its own ImageBuffer and copies their buffers into it, usually
 * releasing them afterwards. All frame, gap and pointer sizes are static and shared by every
 * element. The calls must come in the order load, filter, run, save, because each step reads the
 * state the one before left.
 */
package com.cyretra.mimages;

import com.cyretra.cts.UniTypeConv;
import com.cyretra.cts.XMLScanner;
import com.cyretra.cts.XMLTag;
import com.cyretra.mlogger.MLogger;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * All loaded models and settings live in static fields, so a second load adds to the same list.
 * Helpers such as loadImageIcon, getNextParam and checkLogLevel are not declared here and are
 * inherited.
 */
public class MImagesTPM extends MImages {
    /**
     * Returns the icon for a diagram element type in large or normal size, or null when no file is
     * found. The type name is mapped to a file name, which is tried first under resources/icons
     * and then under ../gen/source/icons, and any hit is cached per size. A null typename returns
     * null without a lookup.
     */
    public static ImageIcon getCellIcon4Type(String typename, boolean check4large) {
        ImageIcon icon = null;
        if (typename != null) {
            // Each size has its own cache keyed by type name, so one type can hold both a large
            // and a normal icon.
            icon = (ImageIcon) (check4large ? statImageIconsLarge : statImageIconsSmall).get(typename);
            if (icon == null) {
                String iconname = null;
                if (typename.equals("Model") ||
                    typename.equals("Modul") ||
                    typename.equals("Table")) {
                    // Model, Modul and Table each map to one fixed name; for example, Table
                    // becomes xmodels_techproctable.
                    iconname = "xmodels_techproc" + typename.toLowerCase();
                }
                else if (typename.equals("Cron")) {
                    iconname = "cronentry";
                }
                else if (typename.endsWith("PL")) {
                    // Process line types lose their first PL, so StartPL becomes
                    // xmodels_techprocline_start and BasePL becomes xmodels_techprocline_base. Any
                    // type not matched above is treated as a part, so Sequence becomes
                    // xmodels_techprocpart_sequence.
                    iconname = "xmodels_techprocline_" + typename.replaceFirst("PL","").toLowerCase();
                }
                else {
                    iconname = "xmodels_techprocpart_" + typename.toLowerCase();
                }
                // A large request tries the _large file in both folders and then falls back to the
                // normal file. A type with no large image therefore has its normal icon cached in
                // the large table.
                if (check4large) {
                    icon = loadImageIcon("resources/icons/"+iconname+"_large.png");
                    if (icon == null) {
                        icon = loadImageIcon("../gen/source/icons/"+iconname+"_large.png");
                    }
                }
                if (icon == null) {
                    icon = loadImageIcon("resources/icons/"+iconname+".png");
                    if (icon == null) {
                        icon = loadImageIcon("../gen/source/icons/"+iconname+".png");
                    }
                }
                // A Hashtable holds no null, so a missing icon is not cached and is looked up again.
                if (icon != null) {
                    (check4large ? statImageIconsLarge : statImageIconsSmall).put(typename, icon);
                }
            }
        }
        return icon;
    }
    /**
     * Icon caches for large and normal size. getCellIcon4Type fills them and nothing here removes
     * entries.
     */
    private static Hashtable statImageIconsLarge = new Hashtable();
    private static Hashtable statImageIconsSmall = new Hashtable();

    /**
     * Pixel margins shared by all layouts. Simple values frame leaf parts and horizontal branches.
     * Multi values are the outer margin around framed containers, tables, modules and models.
     * Inset values are the padding inside those frames. Changing one changes every image laid out
     * afterwards.
     */
    private static int statSimpleFrameLeft = 20;
    private static int statSimpleFrameRight = 20;
    private static int statSimpleFrameTop = 20;
    private static int statSimpleFrameBottom = 20;
    private static int statMultiFrameLeft = 20;
    private static int statMultiFrameRight = 20;
    private static int statMultiFrameTop = 10;
    private static int statMultiFrameBottom = 10;
    private static int statInsetFrameLeft = 10;
    private static int statInsetFrameRight = 10;
    private static int statInsetFrameTop = 10;
    private static int statInsetFrameBottom = 10;
    /**
     * Arrowheads fan statPointerWidth lines out on each side of the tip and reach back
     * statPointerLength pixels from it.
     */
    private static int statPointerWidth = 3;
    private static int statPointerLength = 8;
    /**
     * Horizontal gap between an icon and its label, also used after the label in the vertical and
     * horizontal layouts.
     */
    private static int statNameGap = 5;
    /**
     * Shadow thickness handed to drawRectWH: the table value is used for table, module and model
     * frames, the PL value for process line frames and the PLP value for part frames. A zero draws
     * no shadow.
     */
    private static int statTableFrameShadowSize = 2;
    private static int statPLFrameShadowSize = 2;
    private static int statPLPFrameShadowSize = 2;

    /**
     * Start of every saved file name. save(dst, pre) replaces it when pre is not null, and the
     * change lasts for later saves too.
     */
    private static String statImagePrefix = "app_";

    /**
     * Lowercased to form the file extension, so with the default prefix a table Orders is saved as
     * app_orders.png.
     */
    private static String statImageType = "PNG";

    /**
     * While true, an Assign part is drawn as a framed container holding its children. The
     * -expandassign argument sets it to false, after which Assign is drawn as a leaf.
     */
    private static boolean statExpandAssign = true;

    /**
     * State common to every diagram element: size, icon size choice and the ImageBuffer it paints
     * into. The sizes hold meaning only after the element's run or layout method has set them, and
     * a parent reads them before copying the child's buffer into its own.
     */
    public static class TPMImageBase {
        protected int myX = -1;
        protected int myY = -1;
        /**
         * Width and height in pixels, set by the layout methods and read by the parent when it
         * sizes itself.
         */
        protected int mySizeX;
        protected int mySizeY;
        /**
         * Per-instance choice of the large icon set in getCellIcon4Type; it defaults to true.
         */
        protected boolean check4large = true;
        /**
         * Each element owns its own buffer. resImageBuffer sets it to null once its image has been
         * copied or saved. From then on getImageBuffer returns null, and callers treat that as
         * nothing to draw or save.
         */
        protected ImageBuffer myImageBuffer = new ImageBuffer();

        public int getX() { return myX; }
        public void setX(int x) { myX = x; }
        public int getY() { return myY; }
        public void setY(int y) { myY = y; }

        public int getSizeX() { return mySizeX; }
        public int getSizeY() { return mySizeY; }

        public ImageBuffer getImageBuffer() { return myImageBuffer; }
        public void resImageBuffer() { myImageBuffer = null; }

        public boolean getCheck4Large() { return check4large; }
        public void setCheck4Large(boolean b) { check4large = b; }

        /**
         * Skips any run of info elements, then comment elements, then description elements at the
         * reader's position, so the child elements that follow can be read. Each loop stops when
         * getLeafStart returns null for its name, so all three kinds are skipped only when they
         * come in this order.
         */
        public void overreadICD(XMLScanner xs)  throws Exception {
            XMLTag t;
            while ((t = xs.getLeafStart("info")) != null) {
                t = xs.getLeafEnd("info");
            }
            while ((t = xs.getLeafStart("comment")) != null) {
                t = xs.getLeafEnd("comment");
            }
            while ((t = xs.getLeafStart("description")) != null) {
                t = xs.getLeafEnd("description");
            }
        }

        protected void drawShadow(int x, int y, int width, int height) {
            myImageBuffer.drawShadowWH(x, y, width, height);
        }

        /**
         * Draws a frame and, for a positive shadowsize s, two strips s thick along its bottom and
         * right edges, each shifted by s so the shadow falls down and to the right. For x=20,
         * y=10, width=100, height=50 and s=2, the bottom strip is at (22,60) sized 100x2 and the
         * right strip is at (120,12) sized 2x50.
         */
        protected void drawRectWH(int x, int y, int width, int height, int shadowsize) {
            myImageBuffer.drawRectWH(x, y, width, height);
            if (shadowsize > 0) {
                drawShadow(
                    x+shadowsize,
                    y+height,
                    width,
                    shadowsize);
                drawShadow(
                    x+width,
                    y+shadowsize,
                    shadowsize,
                    height);
            }
        }

        /**
         * The label width is the wider of name and text; a null string counts as zero. text2 is
         * not measured, so it is not part of the width used for layout.
         */
        protected int getWidthX(String name, String text) {
            int w1 = (name != null) ? myImageBuffer.getWidth(name) : 0;
            int w2 = (text != null) ? myImageBuffer.getWidth(text) : 0;
            return Math.max(w1, w2);
        }

        /**
         * Draws the icon, or a placeholder rectangle of the given size when it is null. Up to
         * three label lines are printed to its right, starting statNameGap pixels past the icon.
         */
        protected void drawIconX(ImageIcon icon, int iconx, int icony, int iconwidth, int iconheight, String name, String text, String text2, Integer state) {
            if (icon != null) {
                myImageBuffer.drawImage(icon.getImage(), iconx, icony);
            }
            else {
                myImageBuffer.drawRectWH(iconx, icony, iconwidth, iconheight);
            }
            try {
                int x = iconx + iconwidth + statNameGap;
                int y = icony;
                int fs = myImageBuffer.getFontSize();
                // The icon height limits the text. With a 32-pixel icon and a font size of 12,
                // lines is 2, so name and text are printed but text2 is not. The name is printed
                // even when lines is already 0.
                int lines = iconheight/fs;
                Color c = null;
                // State 0 paints a green block behind the name and state 2 a red one; other values
                // and null paint nothing. The previous color is restored afterwards so the
                // following text keeps it.
                if (state != null && (state.intValue() == 0 || state.intValue() == 2)) {
                    c = myImageBuffer.getColor();
                    myImageBuffer.setColor(state.intValue() == 2 ? Color.RED : Color.GREEN);
                    int w = myImageBuffer.getWidth(name);
                    myImageBuffer.fillRect(x-2, y+1, w+3, fs+3);
                    myImageBuffer.setColor(c);
                }
                if (name != null) {
                    myImageBuffer.printat(x, y, name);
                    y += fs;
                    lines--;
                }
                if (lines > 0 && text != null) {
                    myImageBuffer.printat(x, y, text);
                    y += fs;
                    lines--;
                }
                if (lines > 0 && text2 != null) {
                    myImageBuffer.printat(x, y, text2);
                    y += fs;
                    lines--;
                }
            }
            catch (Exception ex) {
                // Fehler ignorieren
            }
        }
    }

    /**
     * Shared layout engine for process lines and their parts. It keeps the child parts in order,
     * runs them before itself, and offers three layouts: leaf, vertical container with side slots,
     * and horizontal branch row. Each layout sets mySizeX and mySizeY, creates the buffer, and
     * returns the x of the connection line, which a parent lines up with its own.
     */
    public static class TPMImagePLx extends TPMImageBase {
        /**
         * Child parts in drawing order. TPMImagePL.run may insert default sections into this list
         * before layout.
         */
        protected Vector myPLPs = new Vector();
        /**
         * Changed only through TPMImagePL.setDrawEndIcon. When false, a found end icon and its
         * arrow are left out, while the placeholder rectangle for a missing end icon is still
         * drawn.
         */
        protected boolean myDrawEndIconIfPL = true;

        public void addPLP(TPMImagePLP plp) { myPLPs.add(plp); }

        /**
         * Skips info, comment and description, then reads each plp element. Every child loads its
         * own attributes and nested parts before its closing tag is read.
         */
        public void load(XMLTag t, XMLScanner xs) throws Exception {
            overreadICD(xs);
            while ((t = xs.getLeafStart("plp")) != null) {
                TPMImagePLP tpmplp = new TPMImagePLP();
                tpmplp.load(t,xs);
                myPLPs.add(tpmplp);
                t = xs.getLeafEnd("plp");
            }
        }

        /**
         * Lays out every child before the subclass lays out this element, because the parent's
         * sizing reads the children's finished sizes and connection points.
         */
        public void run() {
            int plpcnt = myPLPs.size();
            for (int i = 0; i < plpcnt; i++) {
                ((TPMImagePLP) myPLPs.get(i)).run();
            }
        }

        /**
         * Upward arrowhead with its tip at (x, y). Lines fan from the tip down to row
         * y+statPointerLength-1, one pair for each pixel of statPointerWidth; with width 3 and
         * length 8, the base spans x-3 to x+3 at y+7.
         */
        protected void drawPointerUp(int x, int y) {
            for (int i = 1; i <= statPointerWidth; i++) {
                myImageBuffer.drawLine(x-i, y+statPointerLength-1, x, y);
                myImageBuffer.drawLine(x+i, y+statPointerLength-1, x, y);
            }
        }

        /**
         * Downward arrowhead whose tip sits at y-1, touching an element that starts at y without
         * covering it. The base row is y-statPointerLength.
         */
        protected void drawPointerDown(int x, int y) {
            for (int i = 1; i <= statPointerWidth; i++) {
                myImageBuffer.drawLine(x-i, y-statPointerLength, x, y-1);
                myImageBuffer.drawLine(x+i, y-statPointerLength, x, y-1);
            }
        }

        /**
         * Right-pointing arrowhead with its tip at x-1, ending just before an element that starts
         * at x.
         */
        protected void drawPointerRight(int x, int y) {
            for (int i = 1; i <= statPointerWidth; i++) {
                myImageBuffer.drawLine(x-statPointerLength, y-i, x-1, y);
                myImageBuffer.drawLine(x-statPointerLength, y+i, x-1, y);
            }
        }

        /**
         * Left-pointing arrowhead with its tip at x and its base at x+statPointerLength-1.
         */
        protected void drawPointerLeft(int x, int y) {
            for (int i = 1; i <= statPointerWidth; i++) {
                myImageBuffer.drawLine(x+statPointerLength-1, y-i, x, y);
                myImageBuffer.drawLine(x+statPointerLength-1, y+i, x, y);
            }
        }

        /**
         * Leaf layout: the icon and label sit inside the Simple margins. The connection line
         * enters from the top through a down arrow and leaves from under the icon to the bottom
         * edge. For a 16x16 icon and a 60-pixel label, the size is 20+16+5+60+20 = 121 by 20+16+20
         * = 56, and the connection x returned is 20+8 = 28.
         */
        protected int runSimple(String typename, String name, String text, String text2, Integer state) {
            MLogger.deb(" PLP(simple): "+typename+"/"+name);

            // Children of a leaf are only warned about; this layout does not draw them.
            if (myPLPs.size() != 0)
                MLogger.wrn("There are PLP's under a leaf PLP ("+typename+": "+name+").");

            ImageIcon icon = getCellIcon4Type(typename,check4large);
            int iconwidth = (icon!=null) ? icon.getIconWidth() : 16; // fest verdrahtet
            int iconheight = (icon!=null) ? icon.getIconHeight() : 16; // fest verdrahtet

            int textwidth = getWidthX(name, text);

            mySizeX =
                statSimpleFrameLeft +
                iconwidth +
                statNameGap +
                textwidth +
                statSimpleFrameRight;
            mySizeY =
                statSimpleFrameTop +
                iconheight +
                statSimpleFrameBottom;

            myImageBuffer.newImage(
                mySizeX,
                mySizeY,
                Color.WHITE);

            drawIconX(
                icon,
                statSimpleFrameLeft,
                statSimpleFrameTop,
                iconwidth,
                iconheight,
                name,
                text,
                text2,
                state);

            // The incoming line stops one pixel above the arrow at statSimpleFrameTop. The
            // outgoing segment runs from under the icon to the image's bottom edge, where the next
            // element's line continues.
            int locConnectX = statSimpleFrameLeft+iconwidth/2;
            myImageBuffer.drawLine(locConnectX,0, locConnectX,statSimpleFrameTop-1);
            drawPointerDown(locConnectX,statSimpleFrameTop);
            myImageBuffer.drawLine(locConnectX,statSimpleFrameTop+iconheight, locConnectX,mySizeY);
            return locConnectX;
        }

        /**
         * Number of side slots. Indexes 0 to 2 are rows in which children sit side by side, and
         * the last index is a column in which children are stacked. A child's getConnectY picks
         * its slot, while -1 places it in the main column.
         */
        private int addsizescnt = 4;

        /**
         * Grows mySizeX and mySizeY by the space the children need. It writes the extra width of
         * the side slots to addSizeX[0] and each slot's top y to addPositionsY, which must hold
         * addsizescnt entries. A main-column child whose connection point lies further right moves
         * this element's connection line right to match, and the width grows to fit the part of
         * the child right of its line. Returns the possibly moved connection x.
         */
        protected int calcSizeVertical(int pConnectX, int[] addSizeX, int[] addPositionsY) {
            int[] addSizesX = new int[addsizescnt];
            int[] addSizesY = new int[addsizescnt];
            int i;
            for (i = 0; i < addsizescnt; i++) {
                addSizesX[i] = 0;
                addSizesY[i] = 0;
                addPositionsY[i] = 0;
            }
            boolean drawplp = false, addplp = false;
            int plpcnt = myPLPs.size();
            for (i = 0; i < plpcnt; i++) {
                TPMImagePLP plp = (TPMImagePLP) myPLPs.get(i);
                int sizex = plp.getSizeX();
                int sizey = plp.getSizeY();
                int conx = plp.getConnectX();
                int cony = plp.getConnectY();

                if (cony == -1) {
                    // Example: with the connection at 86 and a child with connection 40 and width
                    // 150, the line stays at 86 and the width rises to at least 86+110 = 196.
                    if (conx > pConnectX) {
                        mySizeX += (conx-pConnectX);
                        pConnectX = conx;
                    }
                    if (mySizeX < pConnectX+(sizex-conx)) {
                        mySizeX = pConnectX+(sizex-conx);
                    }
                    mySizeY += sizey;
                    drawplp = true;
                }
                else {
                    // Row slots add widths side by side and keep the tallest height. The last slot
                    // keeps the widest child and stacks heights, with a statMultiFrameBottom gap
                    // after each child.
                    if (cony < addsizescnt-1) {
                        addSizesX[cony] += sizex;
                        if (sizey > addSizesY[cony]) {
                            addSizesY[cony] = sizey;
                        }
                    }
                    else {
                        if (sizex > addSizesX[addsizescnt-1]) {
                            addSizesX[addsizescnt-1] = sizex;
                        }
                        addSizesY[addsizescnt-1] += sizey+statMultiFrameBottom;
                    }
                    addplp = true;
                }
            }
            // With no main-column child, inset space is still reserved for a bare line segment,
            // which drawPLPsVertical draws.
            if (! drawplp) {
                mySizeY += statInsetFrameTop+statInsetFrameBottom;
            }

            addSizeX[0] = 0;
            if (addplp) {
                // Slot tops start 3*statMultiFrameTop down, and each non-empty slot pushes the
                // next one down by its height plus 3*statMultiFrameBottom. A single Catch child of
                // 100x80 in slot 2 gives tops 30, 30, 30 and 140, and raises the height to at
                // least 140.
                int addSizeY = 3*statMultiFrameTop;
                for (i = 0; i < addsizescnt; i++) {
                    addPositionsY[i] = addSizeY;

                    if (addSizesX[i] > addSizeX[0]) {
                        addSizeX[0] = addSizesX[i];
                    }

                    if (addSizesY[i] > 0) {
                        addSizeY += addSizesY[i];
                        addSizeY += 3*statMultiFrameBottom;
                    }
                }
                if (addSizeY > mySizeY) {
                    mySizeY = addSizeY;
                }

                // Side children are drawn from mySizeX-statMultiFrameRight, over the right margin,
                // so the margin is taken off the extra width; the 100-pixel child above gives 80.
                // Extra width no larger than the margin is kept whole.
                if (addSizeX[0] > statMultiFrameRight) {
                    addSizeX[0] -= statMultiFrameRight;
                }
            }
            return pConnectX;
        }

        /**
         * Draws the children into the already created buffer, in the slots calcSizeVertical sized,
         * and returns the y where the main column ends. It must follow calcSizeVertical and
         * newImage. Because it releases each child's buffer after copying, it can run only once
         * per layout.
         */
        protected int drawPLPsVertical(int pConnectX, int y, int[] addpositionsy, boolean isPL) {
            int[] addpositionsx = new int[addsizescnt];
            int i;
            for (i = 0; i < addsizescnt; i++) {
                addpositionsx[i] = 0;
            }
            boolean drawplp = false;
            int plpcnt = myPLPs.size();
            for (i = 0; i < plpcnt; i++) {
                TPMImagePLP plp = (TPMImagePLP) myPLPs.get(i);
                int cony = plp.getConnectY();

                if (cony == -1) {
                    // Drawing the child at pConnectX minus its own connection x lines its line up
                    // with this element's line.
                    myImageBuffer.drawImageBuffer(plp.getImageBuffer(), pConnectX-plp.getConnectX(), y);

                    String type = plp.getPLPType();
                    // Inside a process line, section parts drawn to the right of the line's left
                    // edge get their frame widened to the left, up to x1, so the sections share
                    // one left border.
                    if (isPL && ("PreEP".equals(type) ||
                                  "EP".equals(type) ||
                                  "PreMain".equals(type) ||
                                  "Main".equals(type) ||
                                  "PstMain".equals(type) ||
                                  "CR".equals(type) ||
                                  "PstCR".equals(type))) {
                        // x1 is the left frame edge a section would have at this line's inset, and
                        // x2 is the child's own frame edge where it was drawn. With the default
                        // margins, x1 is 20+10+20 = 50.
                        int x1 = statMultiFrameLeft+statInsetFrameLeft+statMultiFrameLeft;
                        int x2 = pConnectX-plp.getConnectX()+statMultiFrameLeft;
                        if (x2 > x1) {
                            int y1 = y+statMultiFrameTop;
                            int y2 = y+plp.getSizeY()-statMultiFrameBottom-1;
                            Color c = myImageBuffer.getColor();
                            // The white line erases the child's original left border before the
                            // new top, left and bottom edges are drawn from x1.
                            myImageBuffer.setColor(Color.WHITE);
                            myImageBuffer.drawLine(x2,y1, x2,y2);
                            myImageBuffer.setColor(c);
                            myImageBuffer.drawLine(x1,y1, x2,y1);
                            myImageBuffer.drawLine(x1,y1, x1,y2);
                            drawRectWH(x1,y2, x2-x1+1,1, statPLFrameShadowSize);

                            // The copied block spans the child's header from its icon up to its
                            // connection line, with the BasePL icon's height. The area between the
                            // block's new end and pConnectX is then filled white, so the header
                            // appears moved to the widened frame.
                            int subimgwidth = plp.getConnectX()-statMultiFrameLeft-statInsetFrameLeft;

                            ImageIcon baseicon = getCellIcon4Type("BasePL",check4large);
                            int subimgheight = (baseicon!=null) ? baseicon.getIconHeight() : 16;

                            myImageBuffer.copyImageWH(
                                pConnectX-plp.getConnectX()+statMultiFrameLeft+statInsetFrameLeft,
                                y+statMultiFrameTop+statInsetFrameTop,
                                subimgwidth,
                                subimgheight,
                                x1+statInsetFrameLeft,
                                y1+statInsetFrameTop);

                            int fillimgx = x1+statInsetFrameLeft+subimgwidth;
                            int fillimgy = y1+statInsetFrameTop;
                            myImageBuffer.setColor(Color.WHITE);
                            myImageBuffer.fillRect(
                                fillimgx,
                                fillimgy,
                                pConnectX-fillimgx,
                                subimgheight);
                            myImageBuffer.setColor(c);
                        }
                    }

                    // The child's buffer is released once copied, so getImageBuffer returns null
                    // for it from here on.
                    plp.resImageBuffer();

                    y += plp.getSizeY();
                    drawplp = true;
                }
                else {
                    if (cony < addsizescnt-1) {
                        // Row children start at the right margin and move right by the widths
                        // already placed in their slot; the slot's top comes from
                        // calcSizeVertical.
                        int xx = mySizeX-statMultiFrameRight+addpositionsx[cony];
                        int yy = addpositionsy[cony];

                        myImageBuffer.drawImageBuffer(plp.getImageBuffer(), xx, yy);
                        plp.resImageBuffer();

                        int dx = plp.getSizeX();
                        // One line just above the child and another at the next slot's top minus
                        // 2*statMultiFrameBottom bracket the row. The child's connection line runs
                        // down to the lower line and ends in an arrow; with slot tops 30 and 140,
                        // the lower line lies at 120. cony is below addsizescnt-1 here, so cony+1
                        // stays within the array.
                        myImageBuffer.drawLine(xx,yy-1, xx+dx,yy-1);

                        int xx2 = xx+plp.getConnectX();
                        int yy2 = addpositionsy[cony+1]-2*statMultiFrameBottom;
                        myImageBuffer.drawLine(xx,yy2, xx+dx,yy2);
                        myImageBuffer.drawLine(xx2,yy+plp.getSizeY(), xx2,yy2);
                        drawPointerDown(xx+plp.getConnectX(), yy2);

                        addpositionsx[cony] += dx;
                    }
                    else {
                        // Children of the last slot are stacked at the right margin. addpositionsx
                        // is not increased for this slot, so they share one left edge, and each
                        // child moves the caller's slot y down by its height plus
                        // statMultiFrameBottom.
                        myImageBuffer.drawImageBuffer(
                            plp.getImageBuffer(),
                            mySizeX-statMultiFrameRight+addpositionsx[addsizescnt-1],
                            addpositionsy[addsizescnt-1]);
                        plp.resImageBuffer();
                        addpositionsy[addsizescnt-1] += plp.getSizeY()+statMultiFrameBottom;
                    }
                }
            }
            // Without a main-column child, a line statInsetFrameTop+statInsetFrameBottom pixels
            // long fills the space calcSizeVertical reserved.
            if (! drawplp) {
                int ye = y+statInsetFrameTop+statInsetFrameBottom;
                myImageBuffer.drawLine(pConnectX,y, pConnectX,ye);
                y = ye;
            }
            return y;
        }

        /**
         * Vertical container layout, where the flags choose the header. isIconLeft puts the icon
         * and label at the top left, with the connection line to their right. Otherwise the icon
         * sits centered on the line, optionally under an incoming arrow (isPointerAboveIcon),
         * above a short line (isLineUnderIcon), or entered from the left with a return path along
         * the bottom (isPointerFromLeft). isPL adds start and end icons; conflicting flags are
         * only logged. Returns the connection x.
         */
        protected int runMultiVertical(String typename, String name, String text, String text2, Integer state, boolean isIconLeft, boolean isPL, boolean isPointerAboveIcon, boolean isLineUnderIcon, boolean isPointerFromLeft) {
            if (! isIconLeft && isPL)
                MLogger.wrn("Invalid flag combination (*).");
            if (isIconLeft && (isPointerAboveIcon || isLineUnderIcon || isPointerFromLeft))
                MLogger.wrn("Invalid flag combination (**).");
            if (isPointerAboveIcon && isPointerFromLeft)
                MLogger.wrn("Invalid flag combination (***).");

            ImageIcon icon = getCellIcon4Type(typename,check4large);
            int iconwidth = (icon!=null) ? icon.getIconWidth() : 16;
            int iconheight = (icon!=null) ? icon.getIconHeight() : 16;

            int textwidth = getWidthX(name, text);

            ImageIcon starticon =
                isPL ? getCellIcon4Type("StartPL",check4large) : null;
            int starticonwidth = (starticon!=null) ? starticon.getIconWidth() : 16; // fest verdrahtet
            int starticonheight = (starticon!=null) ? starticon.getIconHeight() : 16; // fest verdrahtet

            ImageIcon endicon =
                isPL ? getCellIcon4Type("EndPL",check4large) : null;
            int endiconwidth = (endicon!=null) ? endicon.getIconWidth() : 16; // fest verdrahtet
            int endiconheight = (endicon!=null) ? endicon.getIconHeight() : 16; // fest verdrahtet

            // Worked size for a Sequence with a 16x16 icon, a 60-pixel label and no children:
            // width 16+5+60+5 = 86, connection x 86, header height 10+10+16 = 36. calcSizeVertical
            // adds 20 for the bare line (56). The frames add 60 to the width (146) and 10 to the
            // height (66), and the connection x moves to 116.
            mySizeX = iconwidth + statNameGap + textwidth + statNameGap +
                (isPL ? Math.max(starticonwidth,endiconwidth) : 0);

            // For icon-left headers the line runs just right of the label, or through the middle
            // of the wider start or end icon in a process line. Otherwise it runs through the
            // middle of the icon.
            int locConnectX = isIconLeft ?
                iconwidth + statNameGap + textwidth +
                statNameGap + (isPL ? Math.max(starticonwidth/2,endiconwidth/2) : 0) :
                iconwidth/2;

            mySizeY = isIconLeft ?
                statMultiFrameTop + statInsetFrameTop +
                    (isPL ? Math.max(iconheight,starticonheight) : iconheight) :
                (isPointerAboveIcon ? statMultiFrameTop + statInsetFrameTop : 0) +
                    iconheight +
                    (isLineUnderIcon ? statInsetFrameBottom : 0);

            // yy keeps the header height, where the children's column begins.
            int yy = mySizeY;

            // addsizex receives the side slots' extra width. It is added to the buffer width at
            // once but to mySizeX only at the end, so the frame drawing below uses the width
            // without the side slots.
            int[] addsizex = new int[1], addpositionsy = new int[addsizescnt];
            locConnectX = calcSizeVertical(locConnectX, addsizex, addpositionsy);

            mySizeX +=
                statMultiFrameLeft + statInsetFrameLeft +
                    statInsetFrameRight + statMultiFrameRight;
            // A process line reserves room for the end icon, with inset gaps above and below it.
            // isPointerFromLeft reserves another 2*statMultiFrameBottom for the return path.
            mySizeY +=
                (isPL ? 2*statInsetFrameBottom+endiconheight+statInsetFrameBottom : 0) +
                    statMultiFrameBottom +
                    (isPointerFromLeft ? 2*statMultiFrameBottom : 0);

            // Moves the connection x from content coordinates to image coordinates, past the left
            // margin and inset.
            locConnectX += statMultiFrameLeft + statInsetFrameLeft;

            myImageBuffer.newImage(mySizeX+addsizex[0],mySizeY);

            int iconx = isIconLeft ?
                statMultiFrameLeft + statInsetFrameLeft :
                locConnectX-iconwidth/2;
            int icony = isIconLeft ?
                statMultiFrameTop + statInsetFrameTop :
                (isPointerAboveIcon ? statMultiFrameTop + statInsetFrameTop : 0);
            drawIconX(
                icon,
                iconx,
                icony,
                iconwidth,
                iconheight,
                name,
                text,
                text2,
                state);

            if (isPL) {
                int starticonx = locConnectX-starticonwidth/2;
                int starticony = statMultiFrameTop+statInsetFrameTop;
                if (starticon != null) {
                    myImageBuffer.drawImage(
                        starticon.getImage(),
                        starticonx,
                        starticony);
                }
                else {
                    myImageBuffer.drawRectWH(
                        starticonx,
                        starticony,
                        starticonwidth,
                        starticonheight);
                }

                int endiconx = locConnectX-endiconwidth/2;
                // The end icon sits statInsetFrameBottom above the bottom frame edge.
                int endicony = mySizeY-statMultiFrameBottom-statInsetFrameBottom-endiconheight;
                if (endicon != null) {
                    if (myDrawEndIconIfPL) {
                        myImageBuffer.drawImage(
                            endicon.getImage(),
                            endiconx,
                            endicony);
                    }
                }
                else {
                    myImageBuffer.drawRectWH(
                        endiconx,
                        endicony,
                        endiconwidth,
                        endiconheight);
                }
            }

            // Icon-left containers draw the line from the top edge, or from under the start icon
            // in a process line, down to where the children begin.
            if (isIconLeft) {
                myImageBuffer.drawLine(
                    locConnectX,
                    isPL ? statMultiFrameTop+statInsetFrameTop+starticonheight : 0,
                    locConnectX,
                    yy);
            }
            else {
                if (isPointerAboveIcon) {
                    myImageBuffer.drawLine(locConnectX,0, locConnectX,statMultiFrameTop+statInsetFrameTop-1);
                    drawPointerDown(locConnectX,statMultiFrameTop+statInsetFrameTop);
                }

                if (isPointerFromLeft) {
                    // The left entry arrow meets the icon at half its height.
                    int yp = icony+iconheight/2;
                    myImageBuffer.drawLine(0,yp, iconx-1,yp);
                    drawPointerRight(iconx,yp);
                }

                if (isLineUnderIcon) {
                    myImageBuffer.drawLine(
                        locConnectX,
                        (isPointerAboveIcon ? statMultiFrameTop+statInsetFrameTop : 0)+iconheight,
                        locConnectX,
                        yy);
                }
            }

            yy = drawPLPsVertical(locConnectX, yy, addpositionsy, isPL);

            // A process line ends its line at the end icon, with an arrow when the end icon is
            // drawn. Other containers run the line to the bottom edge, or to the return line when
            // isPointerFromLeft is set.
            if (isPL) {
                int endy = mySizeY-statMultiFrameBottom-statInsetFrameBottom-endiconheight;
                myImageBuffer.drawLine(locConnectX, yy, locConnectX, endy-1);
                if (myDrawEndIconIfPL)
                    drawPointerDown(locConnectX, endy);
            }
            else {
                myImageBuffer.drawLine(
                    locConnectX,
                    yy,
                    locConnectX,
                    mySizeY-(isPointerFromLeft ? statMultiFrameBottom : 0));
            }

            // Icon-left containers get a full frame with a shadow. Centered-icon containers get a
            // plain box that starts below the icon, or below the inset line under it, so the icon
            // sits on top of the box.
            if (isIconLeft) {
                drawRectWH(
                    statMultiFrameLeft,
                    statMultiFrameTop,
                    mySizeX-statMultiFrameLeft-statMultiFrameRight,
                    mySizeY-statMultiFrameTop-statMultiFrameBottom,
                    isPL ? statPLFrameShadowSize : statPLPFrameShadowSize);
            }
            else {
                if (! isLineUnderIcon) {
                    myImageBuffer.drawRectWH(
                        statMultiFrameLeft,
                        icony+iconheight,
                        mySizeX-statMultiFrameLeft-statMultiFrameRight,
                        mySizeY-(isPointerFromLeft ? 2*statMultiFrameBottom : 0)-icony-iconheight-statMultiFrameBottom);
                }
                else {
                    myImageBuffer.drawRectWH(
                        statMultiFrameLeft,
                        icony+iconheight+statInsetFrameTop,
                        mySizeX-statMultiFrameLeft-statMultiFrameRight,
                        mySizeY-(isPointerFromLeft ? 2*statMultiFrameBottom : 0)-icony-iconheight-statInsetFrameTop-statMultiFrameBottom);
                }

                if (isPointerFromLeft) {
                    // The return path runs along the bottom margin from the connection line back
                    // to the left edge and ends in a left-pointing arrow.
                    myImageBuffer.drawLine(0, mySizeY-statMultiFrameBottom, locConnectX, mySizeY-statMultiFrameBottom);
                    drawPointerLeft(0, mySizeY-statMultiFrameBottom);
                }
            }

            // From here on the parent sees the width including the side slots.
            mySizeX += addsizex[0];
            return locConnectX;
        }

        /**
         * Horizontal branch layout: the icon is centered on the connection line above a row of
         * children placed side by side. Each child's line runs down to a common bottom bar, and
         * one line leaves the bar at the connection x. Only children with getConnectY of -1 add to
         * the row width, while the drawing loop places every child in turn.
         */
        protected int runMultiHorizontal(String typename, String name, String text, String text2, Integer state) {
            ImageIcon icon = getCellIcon4Type(typename,check4large);
            int iconwidth = (icon!=null) ? icon.getIconWidth() : 16;
            int iconheight = (icon!=null) ? icon.getIconHeight() : 16;

            int textwidth = getWidthX(name, text);

            mySizeX = iconwidth + statNameGap + textwidth + statNameGap;
            mySizeY = statSimpleFrameTop + iconheight;

            int locConnectX = iconwidth/2;

            int i, width = 0;
            // One extra pixel makes room for the top bar, which is drawn at y-1.
            mySizeY++;
            int y = mySizeY;

            int plpcnt = myPLPs.size();
            for (i = 0; i < plpcnt; i++) {
                TPMImagePLP plp = (TPMImagePLP) myPLPs.get(i);
                int sizex = plp.getSizeX();
                int sizey = plp.getSizeY();
                int cony = plp.getConnectY();

                if (cony == -1) {
                    width += sizex;

                    if (y+sizey > mySizeY) {
                        mySizeY = y+sizey;
                    }
                }
            }

            // The connection moves to the middle of the child row when that lies further right.
            // Children 100 and 60 wide give a width of 160 and a connection of 80 before margins,
            // then 110 after adding statSimpleFrameLeft+statInsetFrameLeft. That is the middle of
            // the row drawn from x=30 to 190.
            if (width/2 > locConnectX) {
                mySizeX += (width/2-locConnectX);
                locConnectX = width/2;
            }
            if (width > mySizeX) {
                mySizeX = width;
            }

            mySizeX +=
                statSimpleFrameLeft + statInsetFrameLeft +
                statInsetFrameRight + statSimpleFrameRight;
            // Inset space under the row is added only when there are children.
            mySizeY +=
                (plpcnt > 0 ? statInsetFrameBottom : 0) +
                statSimpleFrameBottom;

            locConnectX += statSimpleFrameLeft + statInsetFrameLeft;

            myImageBuffer.newImage(mySizeX,mySizeY);
            myImageBuffer.drawLine(locConnectX,0, locConnectX,statSimpleFrameTop);
            drawPointerDown(locConnectX,statSimpleFrameTop);

            drawIconX(
                icon,
                locConnectX-iconwidth/2,
                statSimpleFrameTop,
                iconwidth,
                iconheight,
                name,
                text,
                text2,
                state);

            // The top and bottom bars span the row plus both insets.
            myImageBuffer.drawLine(
                statSimpleFrameLeft,
                y-1,
                statSimpleFrameLeft+statInsetFrameLeft+width+statInsetFrameRight,
                y-1);
            int x = statSimpleFrameLeft+statInsetFrameLeft;
            for (i = 0; i < plpcnt; i++) {
                TPMImagePLP plp = (TPMImagePLP) myPLPs.get(i);
                myImageBuffer.drawImageBuffer(plp.getImageBuffer(), x,y);
                plp.resImageBuffer();

                // Each child's line is extended from its bottom to the bottom bar and ends in an
                // arrow there, so shorter children also reach the bar.
                myImageBuffer.drawLine(
                    x+plp.getConnectX(),
                    y+plp.getSizeY(),
                    x+plp.getConnectX(),
                    mySizeY-statSimpleFrameBottom);
                drawPointerDown(
                    x+plp.getConnectX(),
                    mySizeY-statSimpleFrameBottom);

                x += plp.getSizeX();
            }
            y = mySizeY-statSimpleFrameBottom;
            myImageBuffer.drawLine(
                statSimpleFrameLeft,
                y,
                statSimpleFrameLeft+statInsetFrameLeft+width+statInsetFrameRight,
                y);

            myImageBuffer.drawLine(locConnectX,y, locConnectX,mySizeY);
            return locConnectX;
        }

        /**
         * Writes nothing itself and only passes the call down to the nested parts; TPMImagePL adds
         * the writing of its own image.
         */
        public void save(String dst)  throws Exception {
            int plpcnt = myPLPs.size();
            for (int i = 0; i < plpcnt; i++) {
                TPMImagePLP plp = (TPMImagePLP) myPLPs.get(i);
                plp.save(dst);
            }
        }
    }

    /**
     * One part of a process line. Its type string selects the layout in run, and its connection
     * point tells the parent where its line enters. myConnectX is the line x returned by the
     * layout. myConnectY is -1 for the main column, 2 for Catch and CatchAll, and 3 for Finally.
     */
    public static class TPMImagePLP extends TPMImagePLx {
        protected String myPLPType;
        protected String myPLPName;
        protected String myPLPSuper;
        protected String myText;
        protected String myText2;
        protected Integer myState;

        /**
         * Stays -1 until run sets it. A type matched by no branch leaves myConnectX at -1 and
         * creates no image.
         */
        protected int myConnectX = -1;
        protected int myConnectY = -1;

        public TPMImagePLP() {
        }

        public TPMImagePLP(String plptype, String plpname, String plpsuper, Integer state) {
            myPLPType = plptype;
            myPLPName = plpname;
            myPLPSuper = plpsuper;
            myState = state;
        }

        public TPMImagePLP(String plptype, String plpname, String plpsuper, String text, String text2, Integer state) {
            myPLPType = plptype;
            myPLPName = plpname;
            myPLPSuper = plpsuper;
            myText = text;
            myText2 = text2;
            myState = state;
        }

        public String getPLPType() { return myPLPType; }
        public String getPLPName() { return myPLPName; }
        public String getPLPSuper() { return myPLPSuper; }

        public int getConnectX() { return myConnectX; }
        public int getConnectY() { return myConnectY; }

        /**
         * Reads type, name and state from the tag, then the nested parts. plpstate becomes the
         * Integer that drawIconX uses for its color.
         */
        public void load(XMLTag t, XMLScanner xs) throws Exception {
            myPLPType = t.getAttr("plptype");
            myPLPName = t.getAttr("plpname");
            myState = UniTypeConv.convString2Int(t.getAttr("plpstate"));
            super.load(t,xs);
        }

        /**
         * A null myPLPType matches nothing, because each literal's equals(null) is false.
         */
        protected boolean isPLPTypeIn(String... typenames) {
            for (int i = 0; i < typenames.length; i++) {
                if (typenames[i].equals(myPLPType))
                    return true;
            }
            return false;
        }
        
        /**
         * Children are laid out first, then the type picks the layout. Leaf types go through
         * runSimple, and icon-left containers through runMultiVertical. Case, Otherwise, the
         * loops, Catch and Finally use runMultiVertical with a centered icon, and Switch and Flow
         * use runMultiHorizontal. The label is the name, followed by the super name in parentheses
         * when one is set.
         */
        public void run() {
            super.run();

            // Assign is a leaf only after statExpandAssign has been set to false; otherwise the
            // next branch draws it as a container.
            if ((! statExpandAssign && "Assign".equals(myPLPType)) ||
                isPLPTypeIn(
                    "AssignAdd",
                    "AssignCopy",
                    "AssignMove",
                    "AssignRemove",
                    "AssignLoad",
                    "AssignSave",
                    "BeanShell",
                    "Call",
                    "Empty",
                    "HumanTask",
                    "Invoke",
                    "Java",
                    "Receive",
                    "Reply",
                    "Terminate",
                    "Throw",
                    "Transform",
                    "Wait")) {
                myConnectX = runSimple(
                    myPLPType,
                    myPLPName+(myPLPSuper != null ? " ("+myPLPSuper+")" : ""),
                    myText,
                    myText2,
                    myState);
            }
            else if ((statExpandAssign && "Assign".equals(myPLPType)) ||
                     isPLPTypeIn(
                        "PreEP",
                        "EP",
                        "PreMain",
                        "Main",
                        "PstMain",
                        "CR",
                        "PstCR",
                        "Scope",
                        "Sequence")) {
                myConnectX = runMultiVertical(
                    myPLPType,
                    myPLPName+(myPLPSuper != null ? " ("+myPLPSuper+")" : ""),
                    myText,
                    myText2,
                    myState,
                    true,
                    false,
                    false,
                    false,
                    false);
            }
            else if (isPLPTypeIn("Case", "Otherwise")) {
                myConnectX = runMultiVertical(
                    myPLPType,
                    myPLPName+(myPLPSuper != null ? " ("+myPLPSuper+")" : ""),
                    myText,
                    myText2,
                    myState,
                    false,
                    false,
                    false,
                    true,
                    false);
            }
            else if (isPLPTypeIn("ForEach", "While")) {
                myConnectX = runMultiVertical(
                    myPLPType,
                    myPLPName+(myPLPSuper != null ? " ("+myPLPSuper+")" : ""),
                    myText,
                    myText2,
                    myState,
                    false,
                    false,
                    true,
                    false,
                    false);
            }
            else if (isPLPTypeIn("Catch", "CatchAll")) {
                myConnectX = runMultiVertical(
                    myPLPType,
                    myPLPName+(myPLPSuper != null ? " ("+myPLPSuper+")" : ""),
                    myText,
                    myText2,
                    myState,
                    false,
                    false,
                    true,
                    true,
                    false);
                // Catch parts go to side slot 2 of the parent, which reads this value only when it
                // lays itself out, after this run returns.
                myConnectY = 2;
            }
            else if (isPLPTypeIn("Finally")) {
                myConnectX = runMultiVertical(
                    myPLPType,
                    myPLPName+(myPLPSuper != null ? " ("+myPLPSuper+")" : ""),
                    myText,
                    myText2,
                    myState,
                    false,
                    false,
                    false,
                    true,
                    true);
                // Finally parts go to the stacked side column, slot 3.
                myConnectY = 3;
            }
            else if (isPLPTypeIn("Switch", "Flow")) {
                myConnectX = runMultiHorizontal(
                    myPLPType,
                    myPLPName+(myPLPSuper != null ? " ("+myPLPSuper+")" : ""),
                    myText,
                    myText2,
                    myState);
            }
            else {
                // Unknown types are only logged: no image is created and the sizes are left as
                // they were.
                MLogger.deb(" PLP(unknown): "+myPLPType+"/"+myPLPName);
            }
        }

        public void save(String dst)  throws Exception {
            super.save(dst);
        }
    }

    /**
     * A process line: a framed container with start and end icons, whose image is written to disk
     * as one file. Its children are PLP sections and steps.
     */
    public static class TPMImagePL extends TPMImagePLx {
        protected String myPLType;
        protected String myPLName;
        protected String myPLSuper;
        /**
         * Name stem for the default sections inserted into a BasePL.
         */
        protected String myPLBaseName;
        protected String myText;
        protected String myText2;
        protected Integer myState;

        public void setDrawEndIcon(boolean b) { myDrawEndIconIfPL = b; }

        public TPMImagePL() {
        }

        public TPMImagePL(String pltype, String plname, String plsuper, String plbasename, Integer state) {
            myPLType = pltype;
            myPLName = plname;
            myPLSuper = plsuper;
            myPLBaseName = plbasename;
            myState = state;
        }

        public TPMImagePL(String pltype, String plname, String plsuper, String plbasename, String text, String text2, Integer state) {
            myPLType = pltype;
            myPLName = plname;
            myPLSuper = plsuper;
            myPLBaseName = plbasename;
            myText = text;
            myText2 = text2;
            myState = state;
        }

        public String getPLType() { return myPLType; }
        public String getPLName() { return myPLName; }

        public void load(XMLTag t, XMLScanner xs) throws Exception {
            myPLType = t.getAttr("pltype");
            myPLName = t.getAttr("plname");
            myPLSuper = t.getAttr("plsuper");
            myPLBaseName = t.getAttr("plbasename");
            myState = UniTypeConv.convString2Int(t.getAttr("plstate"));
            super.load(t,xs);
        }

        /**
         * Inserts a default section at index i, named after the base name plus the type. Main
         * takes the base name alone, so with base name Order an EP becomes OrderEP and a Main
         * becomes Order.
         */
        private void addPLP(int i, String plptype, Integer state) {
            TPMImagePLP plp = new TPMImagePLP(
                plptype,
                myPLBaseName+("Main".equals(plptype) ? "" : plptype),
                null,
                state);
            myPLPs.add(i,plp);
        }

        /**
         * A BasePL without a super line gets any missing EP, Main and CR sections inserted before
         * the children are laid out, so the inserted sections are run too.
         */
        public void run() {
            if ("BasePL".equals(myPLType) && myPLSuper == null) {
                boolean hasEP = false, hasMain = false, hasCR = false;
                int plpcnt = myPLPs.size();
                // Example: children PreEP, Main, PstCR become PreEP, EP, Main, CR, PstCR.
                for (int i = 0; i < plpcnt; i++) {
                    TPMImagePLP plp = (TPMImagePLP) myPLPs.get(i);
                    String plptype = plp.getPLPType();
                    if ("EP".equals(plptype)) {
                        hasEP = true;
                    }
                    else {
                        // EP goes before the first child that is neither PreEP nor EP. Inserting
                        // at i pushes the current child to i+1, so i and plpcnt are stepped to
                        // keep pointing at it, while plptype still holds its type for the checks
                        // below.
                        if (! hasEP && ! "PreEP".equals(plptype)) {
                            addPLP(i,"EP",null);
                            hasEP = true;
                            plpcnt++;
                            i++;
                        }
                    }
                    if ("Main".equals(plptype)) {
                        hasMain = true;
                    }
                    else {
                        // Main goes before the first PstMain, PreCR, CR or PstCR child that
                        // appears before any Main.
                        if (! hasMain && ("PstMain".equals(plptype) ||
                                          "PreCR".equals(plptype) ||
                                          "CR".equals(plptype) ||
                                          "PstCR".equals(plptype))) {
                            addPLP(i,"Main",null);
                            hasMain = true;
                            plpcnt++;
                            i++;
                        }
                    }
                    if ("CR".equals(plptype)) {
                        hasCR = true;
                    }
                    else {
                        if (! hasCR && "PstCR".equals(plptype)) {
                            addPLP(i,"CR",null);
                            hasCR = true;
                            plpcnt++;
                            i++;
                        }
                    }
                }
                // Sections still missing after the scan are appended at the end in the order EP,
                // Main, CR.
                if (! hasEP) {
                    addPLP(plpcnt,"EP",null);
                    plpcnt++;
                }
                if (! hasMain) {
                    addPLP(plpcnt,"Main",null);
                    plpcnt++;
                }
                if (! hasCR) {
                    addPLP(plpcnt,"CR",null);
                    plpcnt++;
                }
            }

            super.run();

            // The line itself is laid out as an icon-left process line; the text slot shows the
            // super name in parentheses when there is one, otherwise myText. Tables and modules
            // place process lines by their left edge, so the returned connection x is not kept.
            runMultiVertical(
                myPLType,
                myPLName,
                myPLSuper != null ? "("+myPLSuper+")" : myText,
                myText2,
                myState,
                true,
                true,
                false,
                false,
                false);
        }

        /**
         * Saves the nested parts, then writes this line's image into dst as prefix + lowercased
         * name + extension and releases the buffer. A line whose buffer is already null, after an
         * earlier save or after a table released it, writes nothing.
         */
        public void save(String dst)  throws Exception {
            String name = myPLName.toLowerCase();
            super.save(dst);
            if (myImageBuffer != null) {
                ImageRenderer.saveImage(dst+File.separator+statImagePrefix+name+"."+statImageType.toLowerCase(), myImageBuffer.getImage());
                resImageBuffer();
            }
        }
    }

    /**
     * A table of process lines. It runs every line and, when asked, composes their images under a
     * Table header into one framed image.
     */
    public static class TPMImageTable extends TPMImageBase {
        protected String myTableName;
        protected Vector myPLs = new Vector();

        public TPMImageTable() {
        }

        public TPMImageTable(String tablename) {
            myTableName = tablename;
        }

        public String getTableName() { return myTableName; }

        public void addPL(TPMImagePL pl) { myPLs.add(pl); }

        public void load(XMLTag t, XMLScanner xs) throws Exception {
            myTableName = t.getAttr("tablename");
            overreadICD(xs);
            while ((t = xs.getLeafStart("pl")) != null) {
                String pltype = t.getAttr("pltype");

                TPMImagePL tpmpl = new TPMImagePL();
                tpmpl.load(t,xs);
                // DelPL entries are still fully read, so the reader moves past them, but they are
                // not kept.
                if (! "DelPL".equals(pltype)) {
                    myPLs.add(tpmpl);
                }
                t = xs.getLeafEnd("pl");
            }
        }

        /**
         * genimg asks for the composed table image. onlythisimg releases each line's buffer once
         * it is composed, so a later save writes the table image but no file for those lines.
         */
        public void run(boolean genimg, boolean onlythisimg) {
            MLogger.deb("Table: "  +myTableName);

            int i, plcnt = myPLs.size();
            for (i = 0; i < plcnt; i++) {
                ((TPMImagePL) myPLs.get(i)).run();
            }

            if (genimg) {
                ImageIcon icon = getCellIcon4Type("Table",check4large);
                int iconwidth = (icon!=null) ? icon.getIconWidth() : 16;
                int iconheight = (icon!=null) ? icon.getIconHeight() : 16;

                int textwidth = getWidthX(myTableName, null);

                // The header is the Table icon with the table name beside it; the width starts at
                // the header and grows to the widest child.
                mySizeX = iconwidth + statNameGap + textwidth;
                mySizeY = statMultiFrameTop + statInsetFrameTop + iconheight;

                int y0 = mySizeY;
                int sizex0 = 0, sizey0 = 0;
                for (i = 0; i < plcnt; i++) {
                    TPMImagePL pl = (TPMImagePL) myPLs.get(i);
                    ImageBuffer img = pl.getImageBuffer();

                    if (img != null) {
                        int sizex = pl.getSizeX();
                        int sizey = pl.getSizeY();
                        String pltype = pl.getPLType();

                        // Ordinary lines are stacked below the header. BasePL and DelPL images
                        // form a row side by side, starting right under the header, whose tallest
                        // member sets the row's height. For example, BasePL images of 200x300 and
                        // 150x250 make a row 350 wide that reaches y0+300.
                        if (! "BasePL".equals(pltype) && ! "DelPL".equals(pltype)) {
                            if (sizex > mySizeX) {
                                mySizeX = sizex;
                            }
                            mySizeY += sizey;
                        }
                        else {
                            sizex0 += sizex;
                            if (sizey > sizey0) {
                                sizey0 = sizey;
                            }

                            if (sizex0 > mySizeX) {
                                mySizeX = sizex0;
                            }
                            if (y0+sizey0 > mySizeY) {
                                mySizeY = y0+sizey0;
                            }
                        }
                    }
                }

                // Frame margin and inset on both sides, plus bottom inset and margin, around the
                // content.
                mySizeX += statMultiFrameLeft + statInsetFrameLeft + statInsetFrameRight + statMultiFrameRight;
                mySizeY += statInsetFrameBottom + statMultiFrameBottom;

                myImageBuffer.newImage(mySizeX,mySizeY);

                int x = statMultiFrameLeft + statInsetFrameLeft;
                int y = statMultiFrameTop + statInsetFrameTop;
                drawIconX(icon, x, y, iconwidth, iconheight, myTableName, null, null, null);
                y += iconheight;

                int x0 = x;
                y0 = y;
                for (i = 0; i < plcnt; i++) {
                    TPMImagePL pl = (TPMImagePL) myPLs.get(i);
                    ImageBuffer img = pl.getImageBuffer();

                    if (img != null) {
                        String pltype = pl.getPLType();

                        if (! "BasePL".equals(pltype) && ! "DelPL".equals(pltype)) {
                            myImageBuffer.drawImageBuffer(pl.getImageBuffer(), x, y);
                            y += pl.getSizeY();

                        }
                        else {
                            // Row members are drawn from the header's bottom-left corner and move
                            // right by each width. When a row member is taller, the stack's y
                            // moves below it.
                            myImageBuffer.drawImageBuffer(pl.getImageBuffer(), x0, y0);

                            x0 += pl.getSizeX();
                            if (y0+pl.getSizeY() > y) {
                                y = y0+pl.getSizeY();
                            }
                        }

                        if (onlythisimg)  {
                            pl.resImageBuffer();
                        }
                    }
                }

                drawRectWH(
                    statMultiFrameLeft,
                    statMultiFrameTop,
                    mySizeX-statMultiFrameLeft-statMultiFrameRight,
                    mySizeY-statMultiFrameTop-statMultiFrameBottom,
                    statTableFrameShadowSize);
            }
        }

        /**
         * Saves the lines into the same directory first, then the table image when the buffer
         * holds one, named with the prefix and the lowercased table name.
         */
        public void save(String dst)  throws Exception {
            MLogger.deb("Table: "+myTableName);

            String name = myTableName.toLowerCase();
            int plcnt = myPLs.size();
            for (int i = 0; i < plcnt; i++) {
                ((TPMImagePL) myPLs.get(i)).save(dst);
            }

            BufferedImage img = myImageBuffer.getImage();
            if (img != null) {
                MLogger.deb("Table: "+myTableName+" (*)");
                ImageRenderer.saveImage(dst+File.separator+statImagePrefix+name+"."+statImageType.toLowerCase(), img);
                resImageBuffer();
            }
        }
    }

    /**
     * Shared body of models and modules: nested modules, tables and process lines, which can be
     * filtered by name, are run depth-first and composed into one image stacked in that order.
     */
    public static class TPMImageModBase extends TPMImageBase {
        protected Vector myModuls = new Vector();
        protected Vector myTables = new Vector();
        protected Vector myPLs = new Vector();

        /**
         * Takes one parameter as a name; a leading "!" inverts the match. Modules named so (or,
         * when inverted, all other modules) are kept and filtered further with the remaining
         * parameters. Tables and PLs not named so (or, when inverted, the one named so) are
         * dropped. For example, ["Sales","Orders"] keeps module Sales with only its entries named
         * Orders, and drops every table and PL at this level not named Sales. The names are taken
         * from a copy, so every model and kept module sees the caller's list whole.
         */
        public void filter(Vector params) {
            if (params != null && params.size() > 0) {
                params = new Vector(params);
                String name = getNextParam(params);
                if (name != null) {
                    boolean neg = false;
                    if (name.startsWith("!")) {
                        neg = true;
                        name = name.substring(1);
                    }
                    int mcnt = myModuls.size();
                    for (int i = 0; i < mcnt; i++) {
                        TPMImageModul modul = (TPMImageModul) myModuls.get(i);
                        String mname = modul.getModulName();
                        if ((! neg && name.equals(mname)) ||
                            (neg && ! name.equals(mname))) {
                            modul.filter(params);
                        }
                        else {
                            // Removing at i shifts the later entries down, so i and the count step
                            // back to test the entry that is now at i.
                            myModuls.remove(i);
                            i--;
                            mcnt--;
                        }
                    }
                    int tcnt = myTables.size();
                    for (int i = 0; i < tcnt; i++) {
                        TPMImageTable table = (TPMImageTable) myTables.get(i);
                        String tname = table.getTableName();
                        // Tables and lines are tested only against the name at this level and get
                        // no further filtering.
                        if ((neg && name.equals(tname)) ||
                            (! neg && ! name.equals(tname))) {
                            myTables.remove(i);
                            i--;
                            tcnt--;
                        }
                    }
                    int plcnt = myPLs.size();
                    for (int i = 0; i < plcnt; i++) {
                        TPMImagePL pl = (TPMImagePL) myPLs.get(i);
                        String plname = pl.getPLName();
                        if ((neg && name.equals(plname)) ||
                            (! neg && ! name.equals(plname))) {
                            myPLs.remove(i);
                            i--;
                            plcnt--;
                        }
                    }
                }
            }
        }

        public void addModul(TPMImageModul modul) { myModuls.add(modul); }
        public void addTable(TPMImageTable table) { myTables.add(table); }
        public void addPL(TPMImagePL pl) { myPLs.add(pl); }

        /**
         * Children must come as all modul elements, then all table elements, then all pl elements,
         * one loop for each. Entries marked del or DelPL are read past but not kept.
         */
        public void load(XMLTag t, XMLScanner xs) throws Exception {
            overreadICD(xs);
            while ((t = xs.getLeafStart("modul")) != null) {
                String modulop = t.getAttr("modulop");

                TPMImageModul tpmmodul = new TPMImageModul();
                tpmmodul.load(t,xs);
                if (! "del".equals(modulop)) {
                    myModuls.add(tpmmodul);
                }
                t = xs.getLeafEnd("modul");
            }
            while ((t = xs.getLeafStart("table")) != null) {
                String tableop = t.getAttr("tableop");

                TPMImageTable tpmtable = new TPMImageTable();
                tpmtable.load(t,xs);
                if (! "del".equals(tableop)) {
                    myTables.add(tpmtable);
                }
                t = xs.getLeafEnd("table");
            }
            while ((t = xs.getLeafStart("pl")) != null) {
                String pltype = t.getAttr("pltype");

                TPMImagePL tpmpl = new TPMImagePL();
                tpmpl.load(t,xs);
                if (! "DelPL".equals(pltype)) {
                    myPLs.add(tpmpl);
                }
                t = xs.getLeafEnd("pl");
            }
        }

        /**
         * Runs modules, tables and lines. When genimg is set, it then stacks every child that
         * still has a buffer under a Model or Modul header, with the widest child setting the
         * width. name is the header label.
         */
        public void run(boolean genimg, boolean onlythisimg, String name) {
            int i, mcnt = myModuls.size();
            for (i = 0; i < mcnt; i++) {
                ((TPMImageModul) myModuls.get(i)).run(genimg,onlythisimg);
            }
            int tcnt = myTables.size();
            for (i = 0; i < tcnt; i++) {
                ((TPMImageTable) myTables.get(i)).run(genimg,onlythisimg);
            }
            int plcnt = myPLs.size();
            for (i = 0; i < plcnt; i++) {
                ((TPMImagePL) myPLs.get(i)).run();
            }

            if (genimg) {
                // The header icon depends on the runtime class: models get the Model icon and
                // every other subclass the Modul icon.
                ImageIcon icon = getCellIcon4Type((this instanceof TPMImageModel) ? "Model" : "Modul",check4large);
                int iconwidth = (icon!=null) ? icon.getIconWidth() : 16;
                int iconheight = (icon!=null) ? icon.getIconHeight() : 16;

                int textwidth = getWidthX(name, null);

                mySizeX = iconwidth + statNameGap + textwidth;
                // The header height includes the top margin and inset, so the first child is drawn
                // right under the icon.
                mySizeY = statMultiFrameTop + statInsetFrameTop + iconheight;
                for (i = 0; i < mcnt; i++) {
                    TPMImageModul modul = (TPMImageModul) myModuls.get(i);
                    ImageBuffer img = modul.getImageBuffer();
                    if (img != null) {
                        int sizex = modul.getSizeX();
                        int sizey = modul.getSizeY();
                        if (sizex > mySizeX) {
                            mySizeX = sizex;
                        }
                        mySizeY += sizey;
                    }
                }
                for (i = 0; i < tcnt; i++) {
                    TPMImageTable table = (TPMImageTable) myTables.get(i);
                    ImageBuffer img = table.getImageBuffer();
                    if (img != null) {
                        int sizex = table.getSizeX();
                        int sizey = table.getSizeY();
                        if (sizex > mySizeX) {
                            mySizeX = sizex;
                        }
                        mySizeY += sizey;
                    }
                }
                for (i = 0; i < plcnt; i++) {
                    TPMImagePL pl = (TPMImagePL) myPLs.get(i);
                    ImageBuffer img = pl.getImageBuffer();
                    if (img != null) {
                        int sizex = pl.getSizeX();
                        int sizey = pl.getSizeY();
                        if (sizex > mySizeX) {
                            mySizeX = sizex;
                        }
                        mySizeY += sizey;
                    }
                }
                mySizeX += statMultiFrameLeft + statInsetFrameLeft + statInsetFrameRight + statMultiFrameRight;
                mySizeY += statInsetFrameBottom + statMultiFrameBottom;

                myImageBuffer.newImage(mySizeX,mySizeY);

                int x = statMultiFrameLeft+statInsetFrameLeft;
                int y = statMultiFrameTop+statInsetFrameTop;
                drawIconX(icon, x, y, iconwidth, iconheight, name, null, null, null);
                y += iconheight;

                for (i = 0; i < mcnt; i++) {
                    TPMImageModul modul = (TPMImageModul) myModuls.get(i);
                    ImageBuffer img = modul.getImageBuffer();
                    if (img != null) {
                        myImageBuffer.drawImageBuffer(modul.getImageBuffer(), x, y);
                        // With onlythisimg set, each child's buffer is released after being
                        // copied, so its own file is not written later.
                        if (onlythisimg)  {
                            modul.resImageBuffer();
                        }
                        y += modul.getSizeY();
                    }
                }
                for (i = 0; i < tcnt; i++) {
                    TPMImageTable table = (TPMImageTable) myTables.get(i);
                    ImageBuffer img = table.getImageBuffer();
                    if (img != null) {
                        myImageBuffer.drawImageBuffer(table.getImageBuffer(), x, y);
                        if (onlythisimg)  {
                            table.resImageBuffer();
                        }
                        y += table.getSizeY();
                    }
                }
                for (i = 0; i < plcnt; i++) {
                    TPMImagePL pl = (TPMImagePL) myPLs.get(i);
                    ImageBuffer img = pl.getImageBuffer();
                    if (img != null) {
                        myImageBuffer.drawImageBuffer(pl.getImageBuffer(), x, y);
                        if (onlythisimg)  {
                            pl.resImageBuffer();
                        }
                        y += pl.getSizeY();
                    }
                }

                // The frame shadow uses statTableFrameShadowSize, the same value as tables.
                drawRectWH(
                    statMultiFrameLeft,
                    statMultiFrameTop,
                    mySizeX-statMultiFrameLeft-statMultiFrameRight,
                    mySizeY-statMultiFrameTop-statMultiFrameBottom,
                    statTableFrameShadowSize);
            }
        }

        /**
         * Saves modules, then tables, then lines into dst; subclasses pass in their own
         * subdirectory.
         */
        public void save(String dst)  throws Exception {
            int mcnt = myModuls.size();
            for (int i = 0; i < mcnt; i++) {
                ((TPMImageModul) myModuls.get(i)).save(dst);
            }
            int tcnt = myTables.size();
            for (int i = 0; i < tcnt; i++) {
                ((TPMImageTable) myTables.get(i)).save(dst);
            }
            int plcnt = myPLs.size();
            for (int i = 0; i < plcnt; i++) {
                ((TPMImagePL) myPLs.get(i)).save(dst);
            }
        }
    }

    /**
     * A module, whose content is saved in a subdirectory named after it.
     */
    public static class TPMImageModul extends TPMImageModBase {
        protected String myModulName;

        public TPMImageModul() {
        }

        public TPMImageModul(String modulname) {
            myModulName = modulname;
        }

        public String getModulName() { return myModulName; }

        public void load(XMLTag t, XMLScanner xs) throws Exception {
            myModulName = t.getAttr("modulname");
            super.load(t,xs);
        }

        public void run(boolean genimg, boolean onlythisimg) {
            MLogger.deb("Modul: "  +myModulName);
            super.run(genimg,onlythisimg,myModulName);
        }

        /**
         * Children go into dst/<lowercased name>, which is created together with any missing
         * parent directories. The module's own image is written next to that directory, in dst.
         */
        public void save(String dst)  throws Exception {
            String name = myModulName.toLowerCase();
            String dir = dst+File.separator+name;
            new File(dir).mkdirs();
            MLogger.deb("Modul: "+myModulName+" --> "+dir);

            super.save(dir);

            BufferedImage img = myImageBuffer.getImage();
            if (img != null) {
                MLogger.deb("Modul: "+myModulName+" (*)");
                ImageRenderer.saveImage(dst+File.separator+statImagePrefix+name+"."+statImageType.toLowerCase(), img);
                resImageBuffer();
            }
        }
    }

    /**
     * Top-level element read from a model tag; like a module, it has its own subdirectory.
     */
    public static class TPMImageModel extends TPMImageModBase {
        protected String myModelName;

        public TPMImageModel() {
        }

        public TPMImageModel(String modelname) {
            myModelName = modelname;
        }

        public String getModelName() { return myModelName; }

        public void load(XMLTag t, XMLScanner xs) throws Exception {
            // The model name comes from the techprocmodelname attribute.
            myModelName = t.getAttr("techprocmodelname");
            super.load(t,xs);
        }

        public void run(boolean genimg, boolean onlythisimg) {
            MLogger.deb("Model: "  +myModelName);
            super.run(genimg,onlythisimg,myModelName);
        }

        public void save(String dst)  throws Exception {
            String name = myModelName.toLowerCase();
            String dir = dst+File.separator+name;
            new File(dir).mkdirs();
            MLogger.deb("Model: "+myModelName+" --> "+dir);

            super.save(dir);

            BufferedImage img = myImageBuffer.getImage();
            if (img != null) {
                MLogger.deb("Model: "+myModelName+" (*)");
                ImageRenderer.saveImage(dst+File.separator+statImagePrefix+name+"."+statImageType.toLowerCase(), img);
                resImageBuffer();
            }
        }
    }

    /**
     * Models read by load. Each call appends to this list, and filter, run and save work on every
     * entry.
     */
    private static Vector statTPMImageModels = new Vector();

    /**
     * Project name from the root tag, used only for logging here.
     */
    private static String statPrjName;

    /**
     * Reads the XML file: a root tag, any number of model elements each with a closing tag, then
     * the closing root tag. A missing tag raises an Exception, and the scanner's done is called in
     * every case through finally.
     */
    public static void load(String fn) throws Exception {
        XMLScanner xs = new XMLScanner();
        xs.init(fn);
        try{
            xs.initH(null);

            XMLTag t = xs.getLeafStart("root");
            if (t == null) {
                throw new Exception("Missing <root>.");
            }

            statPrjName = t.getAttr("prjname");
            MLogger.deb("Project: "+statPrjName);

            while ((t = xs.getLeafStart("model")) != null) {
                TPMImageModel tpmmodel = new TPMImageModel();
                tpmmodel.load(t,xs);
                statTPMImageModels.add(tpmmodel);
                t = xs.getLeafEnd("model");
                if (t == null) {
                    throw new Exception("Missing </model>.");
                }
            }

            t = xs.getLeafEnd("root");
            if (t == null) {
                throw new Exception("Missing </root>.");
            }
        }
        finally {
            xs.done();
        }
    }

    /**
     * Lays out every loaded model with genimg and onlythisimg false. Process lines and their parts
     * get images, while tables, modules and models compose no image of their own in this call.
     */
    public static void run() throws Exception {
        int i, mcnt = statTPMImageModels.size();
        for (i = 0; i < mcnt; i++) {
            TPMImageModel tpmmodel = (TPMImageModel) statTPMImageModels.get(i);
            tpmmodel.run(false,false);
        }
    }

    /**
     * A non-null pre replaces the file name prefix for this save and any later one.
     */
    public static void save(String dst, String pre) throws Exception {
        if (pre != null) {
            statImagePrefix = pre;
        }
        int i, mcnt = statTPMImageModels.size();
        for (i = 0; i < mcnt; i++) {
            TPMImageModel tpmmodel = (TPMImageModel) statTPMImageModels.get(i);
            tpmmodel.save(dst);
        }
    }

    /**
     * Full pipeline of load, optional name filter, layout and save. Filtering comes after loading
     * and before run, so dropped entries are never laid out.
     */
    public static void run(String fn, String dst, String pre, Vector params) throws Exception {
        MLogger.deb("***** load *****");
        load(fn);

        if (params != null && params.size() > 0) {
            MLogger.deb("***** filter *****");
            int i, mcnt = statTPMImageModels.size();
            for (i = 0; i < mcnt; i++) {
                TPMImageModel tpmmodel = (TPMImageModel) statTPMImageModels.get(i);
                tpmmodel.filter(params);
            }
        }
        MLogger.deb("***** run *****");
        run();
        MLogger.deb("***** save *****");
        save(dst, pre);
        MLogger.deb("***** ok *****");
    }
    
    public static void run(String fn, String dst, String pre) throws Exception {
        run(fn, dst, pre, null);
    }

    /**
     * Reads the next parameter. -expandassign sets statExpandAssign to false and is consumed; any
     * other value is put back at index 0, so the filter names still start with it.
     */
    protected static void checkExpandAssign(Vector params) {
        String s = getNextParam(params);
        if ("-expandassign".equals(s)) {
            statExpandAssign = false;
        }
        else if (s != null) {
            params.add(0,s);
        }
    }

    /**
     * Command-line order: input file, output directory (default .), file prefix, optional
     * -expandassign, then filter names. One trailing / or \ is cut from the directory because
     * paths are joined with File.separator. Exceptions from processing are logged, not thrown.
     */
    public static void run(Vector params) {
        String fn = getNextParam(params);
        if (fn == null) {
            MLogger.err("Missing file name.");
            return;
        }
        String dst = getNextParam(params);
        if (dst == null) {
            dst = ".";
        }
        if (dst.endsWith("/") || dst.endsWith("\\")) {
            dst = dst.substring(0, dst.length()-1);
        }
        String pre = getNextParam(params);

        try {
            checkExpandAssign(params);
            run(fn, dst, pre, params);
        }
        catch (Exception e) {
            MLogger.err("While processing: "+e.getMessage(),e);
        }
    }

    /**
     * Exits with status 0 whether or not processing succeeded, because run(Vector) logs errors
     * instead of throwing them.
     */
    public static void main(String[] args) {
        MLogger.msg("MImagesTPM  Version "+VERSION+"  Copyright (c) "+COPYRIGHT+" >Acme Imaging<");

        Vector params = new Vector(Arrays.asList(args));

        // checkLogLevel receives the argument list before run reads the file name from it.
        checkLogLevel(params);
        run(params);

        System.exit(0);
    }
}
