/*
 * Records drawing calls as a list of operation objects instead of drawing at once, then replays
 * them onto an ImageRenderer when an image is requested. Drawing methods append Operation objects
 * that hold their arguments, and renderImage walks the list in call order. It passes one shared
 * x/y shift that each operation adds to its stored positions, which lets a whole buffer be nested
 * into another at an offset through drawImageBuffer. getImage builds a renderer with the stored
 * size and font, then replays. Before rendering, only the last set color and the lazily built font
 * metrics can be read back.
 */
package com.cyretra.mimages;

import com.cyretra.mlogger.MLogger;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Vector;

public class ImageBuffer {

    /**
     * Base of every recorded call; implementations add the shift to stored positions but leave
     * widths and heights unchanged.
     */
    public abstract class Operation {

        public abstract void draw(ImageRenderer ir, int xshift, int yshift);
    }

    public class OpSetColor extends Operation {

        private Color myColor;

        public OpSetColor(Color color) {
            myColor = color;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            ir.setColor(myColor);
        }
    }

    public class OpSetBackground extends Operation {

        private Color myColor;

        public OpSetBackground(Color color) {
            myColor = color;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            ir.setBackground(myColor);
        }
    }

    public class OpDrawLine extends Operation {

        private int myX1, myY1, myX2, myY2;

        public OpDrawLine(int x1, int y1, int x2, int y2) {
            myX1 = x1;
            myY1 = y1;
            myX2 = x2;
            myY2 = y2;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            // Both endpoints move by the shift, e.g. a line (0,0)-(199,0) replayed at shift
            // (100,100) becomes (100,100)-(299,100).
            ir.drawLine(x + myX1, y + myY1, x + myX2, y + myY2);
        }
    }

    public class OpDrawRectWH extends Operation {

        private int myX, myY, myW, myH;

        public OpDrawRectWH(int x, int y, int w, int h) {
            myX = x;
            myY = y;
            myW = w;
            myH = h;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            ir.drawRectWH(x + myX, y + myY, myW, myH);
        }
    }

    public class OpFillRect extends Operation {

        private int myX, myY, myDX, myDY;

        public OpFillRect(int x, int y, int dx, int dy) {
            myX = x;
            myY = y;
            myDX = dx;
            myDY = dy;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            ir.fillRect(x + myX, y + myY, myDX, myDY);
        }
    }

    public class OpClearRect extends Operation {

        private int myX, myY, myDX, myDY;

        public OpClearRect(int x, int y, int dx, int dy) {
            myX = x;
            myY = y;
            myDX = dx;
            myDY = dy;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            ir.clearRect(x + myX, y + myY, myDX, myDY);
        }
    }

    public class OpDrawPolygon extends Operation {

        private int[] myXX, myYY;
        private int myN;

        public OpDrawPolygon(int xx[], int yy[], int n) {
            myXX = xx;
            myYY = yy;
            myN = n;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            int sizexx = myXX.length;
            int sizeyy = myYY.length;
            int[] xx = new int[sizexx];
            int[] yy = new int[sizeyy];
            for (int i = 0; i < sizexx; i++) {
                xx[i] = x + myXX[i];
            }
            for (int i = 0; i < sizeyy; i++) {
                yy[i] = y + myYY[i];
            }
            ir.drawPolygon(xx, yy, myN);
        }
    }

    public class OpFillPolygon extends Operation {

        private int[] myXX, myYY;
        private int myN;

        public OpFillPolygon(int xx[], int yy[], int n) {
            myXX = xx;
            myYY = yy;
            myN = n;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            int sizexx = myXX.length;
            int sizeyy = myYY.length;
            int[] xx = new int[sizexx];
            int[] yy = new int[sizeyy];
            for (int i = 0; i < sizexx; i++) {
                xx[i] = x + myXX[i];
            }
            for (int i = 0; i < sizeyy; i++) {
                yy[i] = y + myYY[i];
            }
            ir.fillPolygon(xx, yy, myN);
        }
    }

    public class OpDrawOval extends Operation {

        private int myX, myY, myDX, myDY;

        public OpDrawOval(int x, int y, int dx, int dy) {
            myX = x;
            myY = y;
            myDX = dx;
            myDY = dy;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            ir.drawOval(x + myX, y + myY, myDX, myDY);
        }
    }

    public class OpFillOval extends Operation {

        private int myX, myY, myDX, myDY;

        public OpFillOval(int x, int y, int dx, int dy) {
            myX = x;
            myY = y;
            myDX = dx;
            myDY = dy;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            ir.fillOval(x + myX, y + myY, myDX, myDY);
        }
    }

    public class OpDrawImage extends Operation {

        private int myX, myY;
        private Image myImage;

        public OpDrawImage(Image img, int x, int y) {
            myX = x;
            myY = y;
            myImage = img;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            ir.drawImage(myImage, x + myX, y + myY);
        }
    }

    public class OpDrawImageCenter extends Operation {

        private int myX, myY, myDX, myDY;
        private Image myImage;

        public OpDrawImageCenter(Image img, int x, int y, int dx, int dy) {
            myX = x;
            myY = y;
            myDX = dx;
            myDY = dy;
            myImage = img;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            ir.drawImageCenter(myImage, x + myX, y + myY, myDX, myDY);
        }
    }

    public class OpDrawImageZoom extends Operation {

        private int myX, myY, myDX, myDY;
        private Image myImage;

        public OpDrawImageZoom(Image img, int x, int y, int dx, int dy) {
            myX = x;
            myY = y;
            myDX = dx;
            myDY = dy;
            myImage = img;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            ir.drawImageZoom(myImage, x + myX, y + myY, myDX, myDY);
        }
    }

    public class OpDrawImageBuffer extends Operation {

        private int myX, myY;
        private ImageBuffer myImageBuffer;

        public OpDrawImageBuffer(ImageBuffer ib, int x, int y) {
            myX = x;
            myY = y;
            myImageBuffer = ib;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            myImageBuffer.renderImage(ir, x + myX, y + myY);
        }
    }

    public class OpCopyImage extends Operation {

        private int myX1, myY1, myX2, myY2, myX, myY;

        public OpCopyImage(int x1, int y1, int x2, int y2, int x, int y) {
            myX1 = x1;
            myY1 = y1;
            myX2 = x2;
            myY2 = y2;
            myX = x;
            myY = y;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            BufferedImage img = ir.getImage();
            int w = myX2 - myX1;
            int h = myY2 - myY1;
            int[] ia = img.getRGB(x + myX1, y + myY1, w, h, null, 0, w);
            img.setRGB(x + myX, y + myY, w, h, ia, 0, w);
        }
    }

    public class OpPrintAt extends Operation {

        private int myX, myY;
        private String myText;

        public OpPrintAt(int x, int y, String text) {
            myX = x;
            myY = y;
            myText = text;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            ir.setCurX(x + myX);
            ir.setCurY(y + myY);
            try {
                ir.print(myText);
            } catch (Exception ex) {
                MLogger.err("", ex);
            }
        }
    }

    public class OpDrawShadowWH extends Operation {

        /**
         * Gray value written over white pixels, as an RGB value without alpha.
         */
        private int myShadowColor = 0x808080;
        private int myX, myY, myW, myH;

        public OpDrawShadowWH(int x, int y, int w, int h) {
            myX = x;
            myY = y;
            myW = w;
            myH = h;
        }

        @Override
        public void draw(ImageRenderer ir, int x, int y) {
            BufferedImage img = ir.getImage();
            int rgbArray[] = img.getRGB(x + myX, y + myY, myW, myH, null, 0, myW);
            for (int i = 0; i < rgbArray.length; i++) {
                int rgb = rgbArray[i];
                if ((rgb & 0xFFFFFF) == 0xFFFFFF) {
                    rgbArray[i] = (rgb & 0xFF000000) | myShadowColor;
                }
            }
            img.setRGB(x + myX, y + myY, myW, myH, rgbArray, 0, myW);

        }
    }

    /**
     * Recorded operations in call order; the shown code never removes any, so each getImage
     * replays everything recorded so far.
     */
    private Vector<Operation> myOperations = new Vector<>();
    /**
     * Read only by getImage; a buffer nested with drawImageBuffer ignores its own size.
     */
    private int mySizeX, mySizeY;
    /**
     * Mirrors the last setColor for getColor; setBackground does not change it.
     */
    private Color myColor = Color.BLACK;

    /**
     * Stores the size only; nothing is recorded and earlier operations are kept.
     */
    public void newImage(int sizex, int sizey) {
        mySizeX = sizex;
        mySizeY = sizey;
    }

    /**
     * Records a background change followed by a clear of the full area, in that order, so the
     * clear is replayed after the background is set.
     */
    public void newImage(int sizex, int sizey, Color c) {
        mySizeX = sizex;
        mySizeY = sizey;
        setBackground(c);
        clearRect(0, 0, sizex, sizey);
    }

    public void setColor(Color c) {
        // The operation is recorded and the color also kept locally, since getColor cannot query
        // the renderer before rendering.
        myOperations.add(new OpSetColor(c));
        myColor = c;
    }

    public Color getColor() {
        return myColor;
    }

    public void setBackground(Color c) {
        myOperations.add(new OpSetBackground(c));
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        myOperations.add(new OpDrawLine(x1, y1, x2, y2));
    }

    public void drawRectWH(int x, int y, int width, int height) {
        myOperations.add(new OpDrawRectWH(x, y, width, height));
    }

    public void fillRect(int x, int y, int dx, int dy) {
        myOperations.add(new OpFillRect(x, y, dx, dy));
    }

    public void clearRect(int x, int y, int dx, int dy) {
        myOperations.add(new OpClearRect(x, y, dx, dy));
    }

    /**
     * The arrays are kept by reference, so changes the caller makes before rendering show up in
     * the replay.
     */
    public void drawPolygon(int xx[], int yy[], int n) {
        myOperations.add(new OpDrawPolygon(xx, yy, n));
    }

    public void fillPolygon(int xx[], int yy[], int n) {
        myOperations.add(new OpFillPolygon(xx, yy, n));
    }

    public void drawOval(int x, int y, int dx, int dy) {
        myOperations.add(new OpDrawOval(x, y, dx, dy));
    }

    public void fillOval(int x, int y, int dx, int dy) {
        myOperations.add(new OpFillOval(x, y, dx, dy));
    }

    public void drawImage(Image img, int x, int y) {
        myOperations.add(new OpDrawImage(img, x, y));
    }

    public void drawImageCenter(Image img, int x, int y, int dx, int dy) {
        myOperations.add(new OpDrawImageCenter(img, x, y, dx, dy));
    }

    public void drawImageZoom(Image img, int x, int y, int dx, int dy) {
        myOperations.add(new OpDrawImageZoom(img, x, y, dx, dy));
    }

    /**
     * Only a reference to ib is kept; its operations are read each time this buffer renders.
     */
    public void drawImageBuffer(ImageBuffer ib, int x, int y) {
        myOperations.add(new OpDrawImageBuffer(ib, x, y));
    }

    /**
     * The end corner is exclusive: the copied size is x2 - x1 by y2 - y1.
     */
    public void copyImage(int x1, int y1, int x2, int y2, int x, int y) {
        myOperations.add(new OpCopyImage(x1, y1, x2, y2, x, y));
    }

    public void copyImageWH(int x1, int y1, int w, int h, int x, int y) {
        // Converts size to end corner, e.g. x1=10, y1=20, w=30, h=40 gives x2=40, y2=60, which
        // OpCopyImage turns back into 30 by 40.
        myOperations.add(new OpCopyImage(x1, y1, x1 + w, y1 + h, x, y));
    }

    public void printat(int x, int y, String text) {
        myOperations.add(new OpPrintAt(x, y, text));
    }

    public void drawShadowWH(int x, int y, int width, int height) {
        myOperations.add(new OpDrawShadowWH(x, y, width, height));
    }

    /**
     * The font metrics are built once on a scratch image, using Arial bold at myFontSize, then
     * cached for every later measurement. getImage sets the renderer to the same font: Arial,
     * myFontSize, style index 1.
     */
    private int myFontSize = 12;
    /**
     * Null until the first getWidth or getHeight call; the shown code never changes myFontSize, so
     * the cached metrics stay valid.
     */
    private FontMetrics myFM = null;

    public int getFontSize() {
        return myFontSize;
    }

    /**
     * The metrics come from a throwaway 10x10 image, as no renderer exists before getImage;
     * whichever of getWidth or getHeight runs first builds the cache.
     */
    public int getWidth(String text) {
        if (myFM == null) {
            BufferedImage bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) bi.getGraphics();
            Font font = new Font("Arial", Font.BOLD, myFontSize);
            g2d.setFont(font);
            myFM = g2d.getFontMetrics();
        }
        return myFM.stringWidth(text);
    }

    /**
     * Returns the font's line height, not the image height in mySizeY.
     */
    public int getHeight() {
        if (myFM == null) {
            BufferedImage bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) bi.getGraphics();
            Font font = new Font("Arial", Font.BOLD, myFontSize);
            g2d.setFont(font);
            myFM = g2d.getFontMetrics();
        }
        return myFM.getHeight();
    }

    /**
     * Shared by getImage, which starts at shift (0,0), and OpDrawImageBuffer, which passes an
     * accumulated offset.
     */
    protected void renderImage(ImageRenderer ir, int x, int y) {
        for (Operation op : myOperations) {
            op.draw(ir, x, y);
        }
    }

    public BufferedImage getImage(int imagetype) {
        // A new renderer per call lets the buffer be rendered repeatedly; its font settings match
        // those used for measurement so getWidth agrees with the drawn text.
        ImageRenderer ir = new ImageRenderer();

        ir.setAntialiasing(false);
        ir.setBorderBottom(0);
        ir.setBorderLeft(0);
        ir.setBorderRight(0);
        ir.setBorderTop(0);
        ir.setFontName("Arial");
        ir.setFontSize(myFontSize);
        ir.setFontStyleIndex(1);
        ir.setImageType(imagetype);
        ir.resetImage();
        ir.setImageWidth(mySizeX);
        ir.setImageHeight(mySizeY);

        renderImage(ir, 0, 0);

        return ir.getImage();
    }

    /**
     * Defaults to TYPE_INT_RGB, an image type without an alpha channel.
     */
    public BufferedImage getImage() {
        return getImage(BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Demo that builds four small buffers, nests them at offsets in a large one and writes the
     * result to test.png.
     */
    public static void main(String args[]) {

        // small images
        ImageBuffer ib1 = new ImageBuffer();
        ib1.newImage(200, 100, new Color(255, 255, 255, 255));
        ib1.drawLine(0, 0, 199, 0);
        ib1.drawLine(0, 0, 0, 99);
        ib1.drawLine(0, 99, 199, 99);
        ib1.drawLine(199, 0, 199, 99);
        ib1.drawLine(20, 10, 180, 80);
        ImageBuffer ib2 = new ImageBuffer();
        ib2.newImage(200, 100, new Color(255, 255, 255, 255));
        ib2.drawLine(0, 0, 199, 0);
        ib2.drawLine(0, 0, 0, 99);
        ib2.drawLine(0, 99, 199, 99);
        ib2.drawLine(199, 0, 199, 99);
        ib2.drawLine(180, 10, 20, 80);
        ImageBuffer ib3 = new ImageBuffer();
        ib3.newImage(200, 100, new Color(255, 0, 0, 255));
        ib3.drawLine(0, 0, 199, 0);
        ib3.drawLine(0, 0, 0, 99);
        ib3.drawLine(0, 99, 199, 99);
        ib3.drawLine(199, 0, 199, 99);
        ib3.drawLine(20, 10, 180, 80);
        ib3.drawLine(180, 10, 20, 80);
        ImageBuffer ib4 = new ImageBuffer();
        // No background or clear is recorded here, so only the half-transparent green fill covers
        // this area.
        ib4.newImage(200, 100);
        ib4.setColor(new Color(0, 255, 0, 128));
        ib4.fillRect(0, 0, 200, 100);
        ib4.setColor(new Color(0, 0, 0, 255));
        ib4.drawLine(0, 0, 199, 0);
        ib4.drawLine(0, 0, 0, 99);
        ib4.drawLine(0, 99, 199, 99);
        ib4.drawLine(199, 0, 199, 99);
        ib4.drawLine(20, 10, 180, 80);
        ib4.drawLine(180, 10, 20, 80);

        // large image containing the small ones
        ImageBuffer ib = new ImageBuffer();
        ib.newImage(2000, 1000, new Color(255, 255, 255, 255));
        ib.drawLine(0, 0, 1999, 0);
        ib.drawLine(0, 0, 0, 999);
        ib.drawLine(0, 999, 1999, 999);
        ib.drawLine(1999, 0, 1999, 999);
        // Offsets add up: ib1's line (20,10)-(180,80) lands at (120,110)-(280,180) in the large
        // image.
        ib.drawImageBuffer(ib1, 100, 100);
        ib.drawImageBuffer(ib2, 400, 100);
        ib.drawImageBuffer(ib3, 250, 300);
        // ib4 spans 350..549 by 350..449 and overlaps ib3 at 250..449 by 300..399; being recorded
        // later, it is drawn on top.
        ib.drawImageBuffer(ib4, 350, 350);

        BufferedImage bi = ib.getImage();
        try {
            // Saving failures are logged rather than rethrown.
            ImageRenderer.saveImage("test.png", bi);
        } catch (Exception ex) {
            MLogger.err("", ex);
        }
    }
}
