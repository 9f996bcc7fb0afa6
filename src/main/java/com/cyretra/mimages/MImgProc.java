/*
 * Runs a small line-oriented image script. run reads the file line by line, splits each
 * non-comment line into whitespace-separated tokens and dispatches on the first token to a private
 * command method. That method then takes its own arguments from the remaining tokens through
 * getNextParam, in a fixed order. Every command works on the shared stack myImages: newimage,
 * loadimage and duplimage push, many transforms pop an image and push a new one, several edits
 * change the top image in place, and saveimage pops. A command that needs one or two images must
 * follow commands that pushed them, and any exception is rethrown with the file name, line number
 * and line text.
 */
package com.cyretra.mimages;

import com.cyretra.cts.UniTypeConv;
import com.cyretra.mlogger.MLogger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * getNextParam, which every command uses to take its next argument from the token vector, is
 * inherited from MImages.
 */
public class MImgProc extends MImages {
    /**
     * The image stack shared by all commands within one run; run clears it first. pop on an empty
     * stack throws EmptyStackException, which run wraps with the line number, so the script itself
     * must keep its pushes and pops balanced.
     */
    private Stack<BufferedImage> myImages = new Stack<BufferedImage>();
    
    /**
     * Arguments: width, height, colour. A missing or unparsable width or height becomes 1, giving
     * a 1 by 1 image. The colour is handed to ImageUtils.newImage as parsed, possibly null. The
     * new image is pushed on top.
     */
    private void newimage(final Vector inPar) {
        final Integer xx = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy = UniTypeConv.convString2Int(getNextParam(inPar));
        final Long cc = UniTypeConv.convString2Long(getNextParam(inPar));
        myImages.push(ImageUtils.newImage(xx!=null ? xx.intValue() : 1, yy!=null ? yy.intValue() : 1, cc));
    }
    
    /**
     * Takes the file name as its argument and pushes the loaded image.
     */
    private void loadimage(final Vector inPar) throws Exception {
        final String fn = getNextParam(inPar);
        
        boolean ii = true;
        if(ii || "ii".equals(getNextParam(inPar))) {
            final ImageIcon icon = loadImageIcon(fn);
            final Image iimg = icon.getImage();
            // The icon is drawn into a fresh TYPE_INT_ARGB buffer of the same size. The pushed
            // image therefore has the ARGB layout that the per-pixel commands below unpack with
            // shifts and masks, and it has its own raster apart from the icon.
            BufferedImage img = new BufferedImage(iimg.getWidth(null),iimg.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            img.getGraphics().drawImage(iimg, 0, 0, null);
            myImages.push(img);
        } else {
            final BufferedImage img = ImageIO.read(new BufferedInputStream(new FileInputStream(fn)));
            myImages.push(img);
        }
    }
    
    /**
     * Argument: the target file name. The image is popped before saving, so it is gone from the
     * stack afterwards; run duplimage first to save an image and keep working on it.
     */
    private void saveimage(final Vector inPar) throws Exception {
        final BufferedImage img = myImages.pop();
        final String fn = getNextParam(inPar);
        
        final File f = new File(fn);
        final File dir = f.getParentFile();
        // Creates any missing parent directories so that a nested path can be written; a bare file
        // name has no parent and skips this step.
        if(dir!=null) dir.mkdirs();
        ImageRenderer.saveImage(fn, img);
    }

    /**
     * Argument: depth from the top, default 0. With the stack A, B, C and C on top, 0 pushes C
     * again and 1 pushes B. The same object is pushed, not a copy, so a later in-place command
     * such as fillimage or grayscale on the top also changes the entry it came from.
     */
    private void duplimage(final Vector inPar) {
        final Integer ii = UniTypeConv.convString2Int(getNextParam(inPar));
        final int i = ii!=null ? ii.intValue() : 0;
        
        final BufferedImage img = myImages.get(myImages.size()-1-i);
        
        myImages.push(img);
    }
    
    /**
     * Pops the top image, hands it with the two raw argument strings to ImageUtils.zoomImage and
     * pushes the result.
     */
    private void zoomimage(final Vector inPar) {
        final BufferedImage img = myImages.pop();
        
        final String sx = getNextParam(inPar);
        final String sy = getNextParam(inPar);
        
        myImages.push(ImageUtils.zoomImage(img, sx, sy));
    }
    
    /**
     * Needs two images: the top one is the foreground and the one below it is the background. Both
     * are popped and replaced by the single combined image. The offsets default to 1 when missing
     * or unparsable.
     */
    private void combine(final Vector inPar) {
        final BufferedImage foreground = myImages.pop();
        final BufferedImage background = myImages.pop();
        final Integer xx = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy = UniTypeConv.convString2Int(getNextParam(inPar));
        
        myImages.push(ImageUtils.combine(background, foreground, xx!=null ? xx.intValue() : 1, yy!=null ? yy.intValue() : 1));
    }
    
    /**
     * Arguments width, height and colour are read before the pop. Width and height default to 1,
     * and the colour may be null. The popped image is replaced by the result of
     * ImageUtils.mboxImage.
     */
    private void mboximage(final Vector inPar) {
        final Integer xx = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy = UniTypeConv.convString2Int(getNextParam(inPar));
        final Long cc = UniTypeConv.convString2Long(getNextParam(inPar));
        
        final BufferedImage img = myImages.pop();
        
        myImages.push(ImageUtils.mboxImage(img, xx!=null ? xx.intValue() : 1, yy!=null ? yy.intValue() : 1, cc));
    }
    
    /**
     * Takes eight integers, the x and y of four points in order, and replaces the top image by the
     * result of ImageWarper.execWarpFromRect. All eight are required: a null from the converter
     * makes the intValue calls below throw NullPointerException, which run reports with the line.
     */
    private void warpimage(final Vector inPar) {
        BufferedImage img = myImages.pop();
        
        Integer x0 = UniTypeConv.convString2Int(getNextParam(inPar));
        Integer y0 = UniTypeConv.convString2Int(getNextParam(inPar));
        Integer x1 = UniTypeConv.convString2Int(getNextParam(inPar));
        Integer y1 = UniTypeConv.convString2Int(getNextParam(inPar));
        Integer x2 = UniTypeConv.convString2Int(getNextParam(inPar));
        Integer y2 = UniTypeConv.convString2Int(getNextParam(inPar));
        Integer x3 = UniTypeConv.convString2Int(getNextParam(inPar));
        Integer y3 = UniTypeConv.convString2Int(getNextParam(inPar));
        
        img = new ImageWarper().execWarpFromRect(img, 
                new Point(x0.intValue(), y0.intValue()), new Point(x1.intValue(), y1.intValue()), 
                new Point(x2.intValue(), y2.intValue()), new Point(x3.intValue(), y3.intValue())).getImage();
        myImages.push(img);
    }

    /**
     * Arguments x1 y1 x2 y2, each defaulting to 0. The first corner is inclusive and the second is
     * exclusive.
     */
    private void cropimage(final Vector inPar) {
        final BufferedImage orgimg = myImages.pop();
        
        final Integer xx1 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy1 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer xx2 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy2 = UniTypeConv.convString2Int(getNextParam(inPar));

        final int x1 = xx1 != null ? xx1.intValue() : 0;
        final int y1 = yy1 != null ? yy1.intValue() : 0;
        final int x2 = xx2 != null ? xx2.intValue() : 0;
        final int y2 = yy2 != null ? yy2.intValue() : 0;
        // For 10 20 110 70 the copy is 100 by 50 pixels, columns 10 to 109 and rows 20 to 69. If
        // x2 is not greater than x1 the BufferedImage constructor throws, and a rectangle reaching
        // past the image makes getSubimage throw.
        final int width = x2 - x1;
        final int height = y2 - y1;
        
        // The sub-image is drawn into a new ARGB buffer, so the pushed result does not share
        // pixels with the popped original.
        final BufferedImage newimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics g = newimg.getGraphics();
        g.drawImage(orgimg.getSubimage(x1, y1, width, height), 0, 0, null);
        
        myImages.push(newimg);
    }

    /**
     * True when the pixel's RGB, with alpha masked off, equals cmp1 exactly. The callers pass
     * white, so a fully transparent white pixel still counts as background and a transparent black
     * one does not.
     */
    private boolean cmpColor(final int rgb, final int cmp1, final int cmp2) {
        return (rgb & 0x00ffffff)==cmp1;
    }
    
    /**
     * Scans columns from the left and returns the index of the first column holding any non-white
     * pixel. For an all-white image the loop runs out and returns width.
     */
    private int findFirstX(final BufferedImage img) {
        final int width = img.getWidth();
        final int height = img.getHeight();

        int x = 0, y;
        boolean isnn = false;
        while(!isnn && x<width) {
            for(y=0; y<height; y++)
                if(!cmpColor(img.getRGB(x, y), 0x00ffffff, 0x00ffffff)) break;
            // isnn is true only when the inner loop broke early, that is, when a non-white pixel
            // was found in this column.
            isnn = y<height;
            if(!isnn) x++;
        }
        
        return x;
    }
    
    /**
     * Scans columns from the right and returns the last column with a non-white pixel, or -1 if
     * the image is all white.
     */
    private int findLastX(final BufferedImage img) {
        final int width = img.getWidth();
        final int height = img.getHeight();

        int x = width-1;
        int y;
        boolean isnn = false;
        while(!isnn && x>=0) {
            for(y=0; y<height; y++)
                if(!cmpColor(img.getRGB(x, y), 0x00ffffff, 0x00ffffff)) break;
            isnn = y<height;
            if(!isnn) x--;
        }
        
        return x;
    }
    
    /**
     * Same scan as findFirstX, over rows from the top; returns height for an all-white image.
     */
    private int findFirstY(final BufferedImage img) {
        final int width = img.getWidth();
        final int height = img.getHeight();

        int y = 0, x;
        boolean isnn = false;
        while(!isnn && y<height) {
            for(x=0; x<width; x++)
                if(!cmpColor(img.getRGB(x, y), 0x00ffffff, 0x00ffffff)) break;
            isnn = x<width;
            if(!isnn) y++;
        }
        
        return y;
    }
    
    /**
     * Same scan over rows from the bottom; returns -1 for an all-white image.
     */
    private int findLastY(final BufferedImage img) {
        final int width = img.getWidth();
        final int height = img.getHeight();

        int y = height-1;
        int x;
        boolean isnn = false;
        while(!isnn && y>=0) {
            for(x=0; x<width; x++)
                if(!cmpColor(img.getRGB(x, y), 0x00ffffff, 0x00ffffff)) break;
            isnn = x<width;
            if(!isnn) y--;
        }
        
        return y;
    }
    
    /**
     * Takes no arguments. Pops the top image and pushes a copy trimmed to the smallest rectangle
     * holding every pixel whose RGB is not white.
     */
    private void cutimage(final Vector inPar) {
        final BufferedImage orgimg = myImages.pop();

        final int x1 = findFirstX(orgimg);
        final int y1 = findFirstY(orgimg);
        final int x2 = findLastX(orgimg);
        final int y2 = findLastY(orgimg);
        MLogger.deb("x1,y1 / x2,y2 = "+x1+","+y1+" / "+x2+","+y2);
        
        // The found bounds are inclusive, hence the +1: non-white pixels spanning columns 10 to 19
        // give width 10. For an all-white image x1 is the width and x2 is -1, so the width comes
        // out negative and the BufferedImage constructor throws.
        final int width = x2 - x1 + 1;
        final int height = y2 - y1 + 1;
        
        final BufferedImage newimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics g = newimg.getGraphics();
        g.drawImage(orgimg.getSubimage(x1, y1, width, height), 0, 0, null);
        
        myImages.push(newimg);
    }

    /**
     * Splits both colours and the tolerance into their alpha, red, green and blue bytes. It
     * matches when every channel differs by no more than the tolerance byte for that channel.
     */
    private boolean cmpColorWithTollerance(final int argb1, final int argb2, final int tollerance) {
        final int b1 = argb1 & 0x000000ff;
        final int g1 = (argb1 >> 8) & 0x000000ff;
        final int r1 = (argb1 >> 16) & 0x000000ff;
        final int a1 = (argb1 >> 24) & 0x000000ff;
        final int b2 = argb2 & 0x000000ff;
        final int g2 = (argb2 >> 8) & 0x000000ff;
        final int r2 = (argb2 >> 16) & 0x000000ff;
        final int a2 = (argb2 >> 24) & 0x000000ff;
        final int bt = tollerance & 0x000000ff;
        final int gt = (tollerance >> 8) & 0x000000ff;
        final int rt = (tollerance >> 16) & 0x000000ff;
        final int at = (tollerance >> 24) & 0x000000ff;
        
        final int db = Math.abs(b2 - b1);
        final int dg = Math.abs(g2 - g1);
        final int dr = Math.abs(r2 - r1);
        final int da = Math.abs(a2 - a1);
        
        // With a tolerance whose four bytes are all 16, a pixel with red 100 matches a reference
        // red between 84 and 116, and the same holds for the other channels. A tolerance of 0
        // demands an exact ARGB match.
        return db<=bt && dg<=gt && dr<=rt && da<=at;
    }

    /**
     * Breadth-first four-neighbour flood fill from (x, y). The caller has already painted the
     * seed. Each neighbour that is inside the image, not yet marked and close to oldcolor is
     * marked, painted and queued, so the fill spreads through all connected pixels that match the
     * seed's original colour.
     */
    private void fill(final BufferedImage img, int x, int y, final int width, final int height, final int oldcolor, final int tollerance, final int newcolor) {
        // marks queued pixels so that each one is visited only once
        final boolean[] done = new boolean[width*height];
        done[y*width+x] = true;
        final List<Point> fifo = new ArrayList<Point>();
        fifo.add(new Point(x, y));
        while(fifo.size()>0) {
            // remove(0) takes the oldest point, so the list works as a queue and the fill grows
            // outward ring by ring.
            final Point point = fifo.remove(0);
            x = point.x;
            y = point.y;
            
            // Neighbours are compared with oldcolor, not with their current colour. The done marks
            // keep a painted pixel from being queued again, which ends the loop even when newcolor
            // itself lies within the tolerance of oldcolor.
            if(y>=1 && !done[(y-1)*width+x] && cmpColorWithTollerance(img.getRGB(x, y-1), oldcolor, tollerance)) {
                done[(y-1)*width+x] = true;
                img.setRGB(x, y-1, newcolor);
                fifo.add(new Point(x, y-1));
            }
            if(y<height-1 && !done[(y+1)*width+x] && cmpColorWithTollerance(img.getRGB(x, y+1), oldcolor, tollerance)) {
                done[(y+1)*width+x] = true;
                img.setRGB(x, y+1, newcolor);
                fifo.add(new Point(x, y+1));
            }
            if(x>=1 && !done[y*width+x-1] && cmpColorWithTollerance(img.getRGB(x-1, y), oldcolor, tollerance)) {
                done[y*width+x-1] = true;
                img.setRGB(x-1, y, newcolor);
                fifo.add(new Point(x-1, y));
            }
            if(x<width-1 && !done[y*width+x+1] && cmpColorWithTollerance(img.getRGB(x+1, y), oldcolor, tollerance)) {
                done[y*width+x+1] = true;
                img.setRGB(x+1, y, newcolor);
                fifo.add(new Point(x+1, y));
            }
        }
    }
    
    /**
     * Arguments: x, y, new colour and tolerance, each defaulting to 0. Works in place on the top
     * image, which stays on the stack.
     */
    private void fillimage(final Vector inPar) {
        final BufferedImage img = myImages.peek();
        
        final Integer xx = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy = UniTypeConv.convString2Int(getNextParam(inPar));
        final Long cc = UniTypeConv.convString2Long(getNextParam(inPar));
        final Long tt = UniTypeConv.convString2Long(getNextParam(inPar));

        final int x = xx!=null ? xx.intValue() : 0;
        final int y = yy!=null ? yy.intValue() : 0;
        // intValue keeps the low 32 bits of the parsed long. A colour written above
        // Integer.MAX_VALUE, such as one with alpha 255, therefore becomes the matching negative
        // ARGB int.
        final int newcolor = cc!=null ? cc.intValue() : 0;
        final int tollerance = tt!=null ? tt.intValue() : 0;
        
        final int width = img.getWidth();
        final int height = img.getHeight();
        // The seed colour is read before the seed is painted, since fill compares every neighbour
        // against this original value.
        final int oldcolor = img.getRGB(x, y);
        
        img.setRGB(x, y, newcolor);
        fill(img, x, y, width, height, oldcolor, tollerance, newcolor);
    }
    
    /**
     * Arguments: old colour, tolerance, new colour, each defaulting to 0. Unlike fillimage, every
     * matching pixel of the top image is replaced, whether or not it touches the others. The image
     * is changed in place.
     */
    private void replcolor(final Vector inPar) {
        final BufferedImage img = myImages.peek();
        
        final Long oc = UniTypeConv.convString2Long(getNextParam(inPar));
        final Long tt = UniTypeConv.convString2Long(getNextParam(inPar));
        final Long nc = UniTypeConv.convString2Long(getNextParam(inPar));
        
        final int oldcolor = oc!=null ? oc.intValue() : 0;
        final int tollerance = tt!=null ? tt.intValue() : 0;
        final int newcolor = nc!=null ? nc.intValue() : 0;
        
        final int width = img.getWidth();
        final int height = img.getHeight();

        for(int y=0; y<height; y++) {
            for(int x=0; x<width; x++) {
                final int curcolor = img.getRGB(x, y);
                if(cmpColorWithTollerance(curcolor, oldcolor, tollerance)) img.setRGB(x, y, newcolor);
            }
        }
    }
    
    /**
     * Returns a new image rotated a quarter turn clockwise, with width and height swapped.
     */
    private BufferedImage rot90right(final BufferedImage orgimg) {
        final int orgwidth = orgimg.getWidth();
        final int orgheight = orgimg.getHeight();

        final BufferedImage newimg = new BufferedImage(orgheight, orgwidth, BufferedImage.TYPE_INT_ARGB);

        for(int y=0; y<orgheight; y++) {
            for(int x=0; x<orgwidth; x++) {
                final int argb = orgimg.getRGB(x, y);

                // A source pixel at column x, row y lands at column orgheight-y-1, row x. For a 3
                // by 2 image, the top-left pixel (0,0) goes to (1,0), the top-right of the 2 by 3
                // result, and the bottom-left (0,1) goes to (0,0).
                final int newx = orgheight-y-1;
                final int newy = x;

                newimg.setRGB(newx, newy, argb);
            }
        }
        
        return newimg;
    }
    
    /**
     * Argument: degrees. A missing value or 0 returns before popping, leaving the stack unchanged.
     */
    private void rotimage(final Vector inPar) {
        Integer deg = UniTypeConv.convString2Int(getNextParam(inPar));
        if(deg==null) return;
        if(deg.intValue()==0) return;
        // Angles other than the six listed still run, drawn on a canvas of the original size.
        if(!(-270==deg || -180==deg || -90==deg || 90==deg || 180==deg || 270==deg)) MLogger.wrn("Possible problem with rotation degrees: "+deg+". Check image size!");
        // Normalises inputs from -360 upward into 0..359: -90 becomes 270 and -270 becomes 90, so
        // both turning directions reach the same branches.
        deg = (deg + 360) % 360;
        
        BufferedImage orgimg = myImages.pop();
        
        BufferedImage newimg;
        // A 90-degree turn is done by copying pixels in rot90right. All other angles are drawn
        // through Graphics2D with a rotation transform.
        if(deg.intValue()==90) {
            newimg = rot90right(orgimg);
        } else {
            final int orgwidth = orgimg.getWidth();
            final int orgheight = orgimg.getHeight();
            int newwidth = orgwidth;
            int newheight = orgheight;
            double pos = 0;
            if(deg==90) {
                newwidth = orgheight;
                newheight = orgwidth;
                pos = (orgwidth-orgheight)/2;
            } else if(deg==270) {
                newwidth = orgheight;
                newheight = orgwidth;
                pos = (orgheight-orgwidth)/2.0;
            }
            // The new ARGB canvas starts fully transparent. For 180 degrees the rotated image
            // covers it exactly, while for odd angles the corners that leave the canvas are cut
            // off and any area the image does not reach stays transparent.
            newimg = new BufferedImage(newwidth, newheight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = newimg.createGraphics();
            final AffineTransform at = new AffineTransform();
            // Rotates about the centre of the original image. For 270, pos shifts the drawing into
            // the swapped canvas; a 200 by 100 image gives pos -50. The centre and pos keep their
            // halves, so odd sizes land on whole pixels.
            at.rotate(Math.toRadians(deg), orgwidth/2.0, orgheight/2.0);
            g.transform(at);
            g.translate(pos, pos);

            g.drawImage(orgimg, 0, 0, orgwidth, orgheight, null);
            orgimg = null;
        }

        myImages.push(newimg);
    }
    
    /**
     * Argument: h mirrors left to right, v mirrors top to bottom. Any other value, or none,
     * returns before popping, leaving the stack unchanged.
     */
    private void flipimage(final Vector inPar) {
        final String dir = getNextParam(inPar);
        
        final boolean hor;
        if("h".equals(dir)) {
            hor = true;
        } else {
            if("v".equals(dir)) {
                hor = false;
            } else {
                return;
            }
        }
    
        final BufferedImage orgimg = myImages.pop();
        
        final int orgwidth = orgimg.getWidth();
        final int orgheight = orgimg.getHeight();
        
        final BufferedImage newimg = new BufferedImage(orgwidth, orgheight, BufferedImage.TYPE_INT_ARGB);
        
        for(int y=0; y<orgheight; y++) {
            for(int x=0; x<orgwidth; x++) {
                final int argb = orgimg.getRGB(x, y);
                if(hor) {
                    // For h, column x moves to column orgwidth-x-1: in an image 4 pixels wide,
                    // column 0 goes to 3 and column 1 goes to 2.
                    newimg.setRGB(orgwidth-x-1, y, argb);
                } else {
                    newimg.setRGB(x, orgheight-y-1, argb);
                }
            }
        }
        
        myImages.push(newimg);
    }

    /**
     * Arguments: four border widths, each defaulting to 0, then a colour that may be null. All
     * five go to ImageUtils.addBorder, whose result replaces the popped image.
     */
    private void addborder(final Vector inPar) {
        final BufferedImage orgimg = myImages.pop();
        
        final Integer xx1 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy1 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer xx2 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy2 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Long cc = UniTypeConv.convString2Long(getNextParam(inPar));

        myImages.push(ImageUtils.addBorder(orgimg, 
                        xx1!=null ? xx1.intValue() : 0, 
                        yy1!=null ? yy1.intValue() : 0, 
                        xx2!=null ? xx2.intValue() : 0, 
                        yy2!=null ? yy2.intValue() : 0, 
                        cc));
    }
    
    /**
     * Takes no arguments and rewrites the top image in place, keeping each pixel's alpha.
     */
    private void grayscale(final Vector inPar) {
        final BufferedImage img = myImages.peek();
        
        int argb;
        int b, g, r;
        int a, m;
        final int w = img.getWidth();
        final int h = img.getHeight();
        
        for(int y=0; y<h; y++) {
            for(int x=0; x<w; x++) {
                argb = img.getRGB(x, y);
                b = argb & 0x000000ff;
                g = (argb >> 8) & 0x000000ff;
                r = (argb >> 16) & 0x000000ff;
                a = (argb >> 24) & 0x000000ff;
                
                // Weighted luminance: pure red 255 gives 76, pure green 149 and pure blue 29, so
                // blue turns much darker than green.
                m = (int)(0.299 * r + 0.587 * g + 0.114 * b);
                // The weights sum to 1.0, so the clamp only keeps floating-point rounding from
                // carrying m past one byte.
                m = m<=255 ? m : 255;
                
                // The same value goes into red, green and blue.
                argb = (a<<24) + (m<<16) + (m<<8) + m;
                
                img.setRGB(x, y, argb);
            }
        }
    }
    
    /**
     * Argument: a factor, -1 when missing or unparsable. The top image stays on the stack and is
     * handed with the factor to ImageUtils.scale; no new image is pushed.
     */
    private void scale(final Vector inPar) {
        final BufferedImage img = myImages.peek();
        
        final Long factor = UniTypeConv.convString2Long(getNextParam(inPar));
        final int ff = factor!=null ? factor.intValue() : -1;
        
        ImageUtils.scale(img, ff);
    }
    
    /**
     * Takes four integers for alpha, red, green and blue, each possibly null, and replaces the
     * popped top image by the result of ImageUtils.scale4.
     */
    private void scale4(final Vector inPar) {
        final BufferedImage orgimg = myImages.pop();
        final Integer alpha = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer red = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer green = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer blue = UniTypeConv.convString2Int(getNextParam(inPar));
        
        myImages.push(ImageUtils.scale4(orgimg, alpha, red, green, blue));
    }
    
    /**
     * XORs each channel of the top image with the matching channel of the given argb value.
     * @param inPar
     */
    private void scalex(final Vector inPar) {
        // Changes the top image in place; nothing is pushed or popped.
        final BufferedImage img = myImages.peek();
        
        final Long factor = UniTypeConv.convString2Long(getNextParam(inPar));
        // A missing factor becomes -1, whose bytes are all 255, so every channel including alpha
        // is inverted and an opaque image turns fully transparent. A factor with alpha byte 0 and
        // the other bytes 255 inverts only the colour: white becomes black and alpha is kept.
        final int ff = factor!=null ? factor.intValue() : -1;

        final int blue = ff & 0x000000ff;
        final int green = (ff >> 8) & 0x000000ff;
        final int red = (ff >> 16) & 0x000000ff;
        final int alpha = (ff >> 24) & 0x000000ff;
        MLogger.deb("argb = "+alpha+" / "+red+" / "+green+" / "+blue);

        int argb;
        int b, g, r;
        int a;
        final int w = img.getWidth();
        final int h = img.getHeight();
        
        for(int y=0; y<h; y++) {
            for(int x=0; x<w; x++) {
                argb = img.getRGB(x, y);
                b = argb & 0x000000ff;
                g = (argb >> 8) & 0x000000ff;
                r = (argb >> 16) & 0x000000ff;
                a = (argb >> 24) & 0x000000ff;
                
                a = (a ^ alpha) & 0x000000ff;
                r = (r ^ red) & 0x000000ff;
                g = (g ^ green) & 0x000000ff;
                b = (b ^ blue) & 0x000000ff;
                
                argb = (a<<24) + (r<<16) + (g<<8) + b;
                
                img.setRGB(x, y, argb);
            }
        }
    }

    /**
     * Like scalex, but the four bytes come as separate arguments in the order alpha, red, green,
     * blue, and the work happens on a copy. The popped image is drawn into a new ARGB buffer,
     * which is changed and pushed, so the original is not touched.
     */
    private void scale4x(final Vector inPar) {
        final BufferedImage img1 = myImages.pop();
        final BufferedImage img = new BufferedImage(img1.getWidth(null), img1.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        img.getGraphics().drawImage(img1, 0, 0, null);
        
        // These four are unboxed straight into int, so each is required; a null from the converter
        // throws NullPointerException here.
        final int alpha = UniTypeConv.convString2Int(getNextParam(inPar));
        final int red = UniTypeConv.convString2Int(getNextParam(inPar));
        final int green = UniTypeConv.convString2Int(getNextParam(inPar));
        final int blue = UniTypeConv.convString2Int(getNextParam(inPar));
        MLogger.deb("argb = "+alpha+" / "+red+" / "+green+" / "+blue);

        int argb;
        int b, g, r;
        int a;
        final int w = img.getWidth();
        final int h = img.getHeight();
        
        for(int y=0; y<h; y++) {
            for(int x=0; x<w; x++) {
                argb = img.getRGB(x, y);
                b = argb & 0x000000ff;
                g = (argb >> 8) & 0x000000ff;
                r = (argb >> 16) & 0x000000ff;
                a = (argb >> 24) & 0x000000ff;
                
                // Only the low byte of each argument counts: red 255 inverts red, 0 leaves it as
                // it is, and 256 acts like 0.
                a = (a ^ alpha) & 0x000000ff;
                r = (r ^ red) & 0x000000ff;
                g = (g ^ green) & 0x000000ff;
                b = (b ^ blue) & 0x000000ff;
                
                a = a<=255 ? a : 255;
                r = r<=255 ? r : 255;
                g = g<=255 ? g : 255;
                b = b<=255 ? b : 255;
                
                argb = (a<<24) + (r<<16) + (g<<8) + b;
                
                img.setRGB(x, y, argb);
            }
        }
        
        myImages.push(img);
    }

    /**
     * Applies a 4 by 4 colour matrix to every pixel of the top image in place. The sixteen
     * arguments are read row by row, and each row yields one output channel from the input vector
     * alpha, red, green, blue.
     */
    private void transform(final Vector inPar) {
        final BufferedImage img = myImages.peek();
        
        final int[][] matrix = new int[4][4];
        // All sixteen are required; a null from the converter fails the unboxing into the int
        // array.
        for(int z=0; z<4; z++) for(int s=0; s<4; s++) matrix[z][s] = UniTypeConv.convString2Int(getNextParam(inPar));

        int argb;
        final int w = img.getWidth();
        final int h = img.getHeight();
        
        for(int y=0; y<h; y++) {
            for(int x=0; x<w; x++) {
                argb = img.getRGB(x, y);
                // Channel order here is alpha, red, green, blue, matching both the matrix columns
                // and the output rows.
                int[] src = new int[4];
                src[0] = (argb >> 24) & 0x000000ff;
                src[1] = (argb >> 16) & 0x000000ff;
                src[2] = (argb >> 8) & 0x000000ff;
                src[3] = argb & 0x000000ff;

                int[] dst = new int[4];
                for(int z=0; z<4; z++) {
                    int v = 0;
                    for(int s=0; s<4; s++) v += matrix[z][s] * src[s];
                    // Coefficients are fixed point with 256 meaning 1.0: the identity has 256 on
                    // the diagonal, and 128 halves a channel. Results are clipped to 0..255.
                    v >>= 8;
                    dst[z] = v<0 ? 0 : v<=255 ? v : 255;
                }
                
                // Example: the rows 256 0 0 0, 0 0 0 256, 0 0 256 0, 0 256 0 0 swap red and blue.
                // The red output becomes 256 times blue, shifted right by 8, which is blue.
                argb = (dst[0] << 24) + (dst[1] << 16) + (dst[2] << 8) + dst[3];
                
                img.setRGB(x, y, argb);
            }
        }
    }
    
    /**
     * Arguments: x, y, font name, size, style, colour and the text. It pops the top image, draws
     * on it and pushes the same image back, so the net effect is an in-place edit.
     */
    private void print(final Vector inPar) {
        final Integer xx = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy = UniTypeConv.convString2Int(getNextParam(inPar));
        final int x = xx!=null ? xx.intValue() : 1;
        final int y = yy!=null ? yy.intValue() : 1;
        
        final String fontname = getNextParam(inPar);
        final Integer fontsize = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer fontstyleindex = UniTypeConv.convString2Int(getNextParam(inPar));
        final Long cc = UniTypeConv.convString2Long(getNextParam(inPar));
        String text = getNextParam(inPar);
        // A token starting with a double quote opens a quoted text. The following tokens are
        // appended with one space each until a token ends with a quote or getNextParam returns
        // null, and then the closing quote is cut. So a quoted Hello followed by three spaces and
        // world comes out with a single space, because the tokenizer has already merged the
        // spaces. A lone quote token gives the empty string.
        if(text.startsWith("\"")) {
            if(text.length()>1) text = text.substring(1);
            String s;
            while(!text.endsWith("\"")) {
                s = getNextParam(inPar);
                if(s==null) break;
                text += " "+s;
            }
            if(text.endsWith("\"")) {
                if(text.length()>1) text = text.substring(0, text.length()-1);
                else text = "";
            }
        }
        
        BufferedImage background = myImages.pop();
        final Graphics g = background.getGraphics();

        if(g instanceof Graphics2D) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        
        // Size and style are required. Style is used as an AWT font style, so 0 is plain, 1 bold,
        // 2 italic and 3 bold italic.
        g.setFont(new Font(fontname, fontstyleindex.intValue(), fontsize.intValue()));
        // Color(int) builds an opaque colour from the low 24 bits, so any alpha in the argument is
        // ignored. The colour is required here, unlike in the shape commands.
        g.setColor(new Color(cc.intValue()));
        
        // y is the baseline of the text, so with y 0 the letters sit above the image and mostly
        // fall outside it.
        g.drawString(text, x, y);
        
        myImages.push(background);
    }
    
    /**
     * Arguments: x1 y1 x2 y2 and a colour, each defaulting to 0. Draws on the top image in place
     * with antialiasing, and the image stays on the stack.
     */
    private void drawline(final Vector inPar) {
        final Integer xx1 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy1 = UniTypeConv.convString2Int(getNextParam(inPar));
        final int x1 = xx1!=null ? xx1.intValue() : 0;
        final int y1 = yy1!=null ? yy1.intValue() : 0;

        final Integer xx2 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy2 = UniTypeConv.convString2Int(getNextParam(inPar));
        final int x2 = xx2!=null ? xx2.intValue() : 0;
        final int y2 = yy2!=null ? yy2.intValue() : 0;
        
        final Long cc = UniTypeConv.convString2Long(getNextParam(inPar));
        final int color = cc!=null ? cc.intValue() : 0;
        
        BufferedImage background = myImages.peek();
        final Graphics g = background.getGraphics();

        if(g instanceof Graphics2D) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        // As in print, Color(int) is opaque, so the alpha byte of the argument has no effect.
        g.setColor(new Color(color));
        g.drawLine(x1, y1, x2, y2);
    }
    
    /**
     * Same arguments as drawline; the second point is the opposite corner of the outline.
     */
    private void drawrect(final Vector inPar) {
        final Integer xx1 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy1 = UniTypeConv.convString2Int(getNextParam(inPar));
        final int x1 = xx1!=null ? xx1.intValue() : 0;
        final int y1 = yy1!=null ? yy1.intValue() : 0;

        final Integer xx2 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy2 = UniTypeConv.convString2Int(getNextParam(inPar));
        final int x2 = xx2!=null ? xx2.intValue() : 0;
        final int y2 = yy2!=null ? yy2.intValue() : 0;
        
        final Long cc = UniTypeConv.convString2Long(getNextParam(inPar));
        final int color = cc!=null ? cc.intValue() : 0;
        
        BufferedImage background = myImages.peek();
        final Graphics g = background.getGraphics();

        if(g instanceof Graphics2D) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        g.setColor(new Color(color));
        // drawRect spans the width plus one pixel: 10 10 20 20 outlines columns and rows 10 to 20
        // inclusive, one pixel more than drawbox covers for the same numbers.
        g.drawRect(x1, y1, x2-x1, y2-y1);
    }
    
    /**
     * Same arguments as drawline; fills the rectangle on the top image in place.
     */
    private void drawbox(final Vector inPar) {
        final Integer xx1 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy1 = UniTypeConv.convString2Int(getNextParam(inPar));
        final int x1 = xx1!=null ? xx1.intValue() : 0;
        final int y1 = yy1!=null ? yy1.intValue() : 0;

        final Integer xx2 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy2 = UniTypeConv.convString2Int(getNextParam(inPar));
        final int x2 = xx2!=null ? xx2.intValue() : 0;
        final int y2 = yy2!=null ? yy2.intValue() : 0;
        
        final Long cc = UniTypeConv.convString2Long(getNextParam(inPar));
        final int color = cc!=null ? cc.intValue() : 0;
        
        BufferedImage background = myImages.peek();
        final Graphics g = background.getGraphics();

        if(g instanceof Graphics2D) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        g.setColor(new Color(color));
        // fillRect covers width by height pixels: 10 10 20 20 fills columns and rows 10 to 19.
        g.fillRect(x1, y1, x2-x1, y2-y1);
    }
    
    /**
     * fillrect is another script name for drawbox and takes the same arguments.
     */
    private void fillrect(final Vector inPar) {
        drawbox(inPar);
    }
    
    /**
     * Same arguments as drawline; draws the outline of the oval inscribed in the rectangle between
     * the two corners.
     */
    private void drawoval(final Vector inPar) {
        final Integer xx1 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy1 = UniTypeConv.convString2Int(getNextParam(inPar));
        final int x1 = xx1!=null ? xx1.intValue() : 0;
        final int y1 = yy1!=null ? yy1.intValue() : 0;

        final Integer xx2 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy2 = UniTypeConv.convString2Int(getNextParam(inPar));
        final int x2 = xx2!=null ? xx2.intValue() : 0;
        final int y2 = yy2!=null ? yy2.intValue() : 0;
        
        final Long cc = UniTypeConv.convString2Long(getNextParam(inPar));
        final int color = cc!=null ? cc.intValue() : 0;
        
        BufferedImage background = myImages.peek();
        final Graphics g = background.getGraphics();

        if(g instanceof Graphics2D) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        g.setColor(new Color(color));
        g.drawOval(x1, y1, x2-x1, y2-y1);
    }
    
    /**
     * Same arguments as drawline; fills the oval inscribed in the rectangle between the two
     * corners.
     */
    private void filloval(final Vector inPar) {
        final Integer xx1 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy1 = UniTypeConv.convString2Int(getNextParam(inPar));
        final int x1 = xx1!=null ? xx1.intValue() : 0;
        final int y1 = yy1!=null ? yy1.intValue() : 0;

        final Integer xx2 = UniTypeConv.convString2Int(getNextParam(inPar));
        final Integer yy2 = UniTypeConv.convString2Int(getNextParam(inPar));
        final int x2 = xx2!=null ? xx2.intValue() : 0;
        final int y2 = yy2!=null ? yy2.intValue() : 0;
        
        final Long cc = UniTypeConv.convString2Long(getNextParam(inPar));
        final int color = cc!=null ? cc.intValue() : 0;
        
        BufferedImage background = myImages.peek();
        final Graphics g = background.getGraphics();

        if(g instanceof Graphics2D) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        g.setColor(new Color(color));
        g.fillOval(x1, y1, x2-x1, y2-y1);
    }
    
    /**
     * True when each channel of argb lies in its closed range. killtext passes the colour plus and
     * minus the tolerance, clipped to 0..255.
     */
    private boolean checkColor(final int argb, final int a1, final int a2, final int r1, final int r2, final int g1, final int g2, final int b1, final int b2) {
        final int a = (argb >> 24) & 0x000000ff;
        final int r = (argb >> 16) & 0x000000ff;
        final int g = (argb >> 8) & 0x000000ff;
        final int b = argb & 0x000000ff;
        
        return a1<=a && a<=a2 && r1<=r && r<=r2 && g1<=g && g<=g2 && b1<=b && b<=b2;
    }
    
    /*
     * Replaces pixels inside the given rectangle that match the color (within the tolerance),
     * together with their direct neighbours, by a weighted average of the surrounding unmarked pixels.
     */
    private void killtext(final Vector inPar) throws Exception {
        // Arguments: x1 y1 x2 y2, colour, tolerance and radius circ. All are required, since they
        // are unboxed into primitives. Works in place on the top image.
        MLogger.deb("killtext...");
        final BufferedImage img = myImages.peek();
        
        int w = img.getWidth();
        int h = img.getHeight();

        int x1 = UniTypeConv.convString2Int(getNextParam(inPar));
        int y1 = UniTypeConv.convString2Int(getNextParam(inPar));
        int x2 = UniTypeConv.convString2Int(getNextParam(inPar));
        int y2 = UniTypeConv.convString2Int(getNextParam(inPar));
        long color = UniTypeConv.convString2Long(getNextParam(inPar));
        long toll = UniTypeConv.convString2Long(getNextParam(inPar));
        int circ = UniTypeConv.convString2Int(getNextParam(inPar));

        // Negative coordinates count from the right or bottom edge. On an image 800 wide, x1 -100
        // with x2 0 becomes 700 and 800, the last 100 columns; x2 -20 alone becomes 780. x2 and y2
        // are exclusive.
        if(x1<0) {
            x1 = w+x1;
            if(x2==0) x2 = w;
        }
        if(x2<0) {
            x2 = w+x2;
        }
        if(y1<0) {
            y1 = h+y1;
            if(y2==0) y2 = h;
        }
        if(y2<0) {
            y2 = h+y2;
        }
        
        // An empty or inverted rectangle stops the script through run's error wrapping. The
        // rectangle must also lie inside the image, or getRGB below throws.
        if(x1>=x2) throw new Exception("X-Problem: "+x1+" / "+x2);
        if(y1>=y2) throw new Exception("Y-Problem: "+y1+" / "+y2);
        
        final int a = ((int)color >> 24) & 0x000000ff;
        final int r = ((int)color >> 16) & 0x000000ff;
        final int g = ((int)color >> 8) & 0x000000ff;
        final int b = (int)color & 0x000000ff;
        final int at = ((int)toll >> 24) & 0x000000ff;
        final int rt = ((int)toll >> 16) & 0x000000ff;
        final int gt = ((int)toll >> 8) & 0x000000ff;
        final int bt = (int)toll & 0x000000ff;
        // Match ranges, for example: a colour with alpha 255 and red, green and blue 0, with
        // tolerance bytes 0 for alpha and 40 for the rest, accepts opaque pixels whose red, green
        // and blue are each 0 to 40.
        final int b1 = Math.max(b-bt, 0);
        final int b2 = Math.min(b+bt, 255);
        final int g1 = Math.max(g-gt, 0);
        final int g2 = Math.min(g+gt, 255);
        final int r1 = Math.max(r-rt, 0);
        final int r2 = Math.min(r+rt, 255);
        final int a1 = Math.max(a-at, 0);
        final int a2 = Math.min(a+at, 255);
        
        int dx = x2-x1;
        int dy = y2-y1;

        MLogger.deb("x1/dx/x2: "+x1+"/"+dx+"/"+x2);
        MLogger.deb("y1/dy/y2: "+y1+"/"+dy+"/"+y2);
        MLogger.deb("toll: "+Long.toHexString(toll));
        MLogger.deb("argb: "+a+"/"+r+"/"+g+"/"+b);
        MLogger.deb("toll: "+at+"/"+rt+"/"+gt+"/"+bt);
        MLogger.deb("toll1: "+a1+"/"+r1+"/"+g1+"/"+b1);
        MLogger.deb("toll2: "+a2+"/"+r2+"/"+g2+"/"+b2);

        final boolean[] ba = new boolean[dy*dx]; 
        Arrays.fill(ba, false);
        for(int y=0; y<dy; y++) {
            for(int x=0; x<dx; x++) {
                final int argb = img.getRGB(x1+x, y1+y);
                final int ii = y*dx+x;
                // Marking a match also marks its four direct neighbours inside the rectangle, so a
                // one-pixel rim around every matched shape is replaced too.
                if(checkColor(argb, a1, a2, r1, r2, g1, g2, b1, b2)) {
                    ba[ii] = true;
                    if(x>0) ba[ii-1] = true;
                    if(x<dx-1) ba[ii+1] = true;
                    if(y>0) ba[ii-dx] = true;
                    if(y<dy-1) ba[ii+dx] = true;
                }
            }
        }

        final int[] ca = new int[dy*dx]; 
        for(int y=0; y<dy; y++) {
            for(int x=0; x<dx; x++) {
                final int argb = img.getRGB(x1+x, y1+y);
                if(ba[y*dx+x]) {
                    ca[y*dx+x] = 255<<24;
                    int asum = 0;
                    int rsum = 0;
                    int gsum = 0;
                    int bsum = 0;
                    int cnt = 0;
                    // The neighbourhood is a diamond of Manhattan radius circ around the pixel,
                    // with the centre excluded. With circ 0 it is empty, nothing is summed and the
                    // pixel keeps its colour.
                    for(int yy=-circ; yy<=circ; yy++) {
                        final int dxx = circ-Math.abs(yy);
                        for(int xx=-dxx; xx<=dxx; xx++) {
                            if(!(yy==0 && xx==0)) {
                                // Only pixels inside the image, and outside the rectangle or
                                // not marked, feed the average, so the matched colour does not
                                // flow back into its own replacement.
                                if(x1+x+xx>=0 && x1+x+xx<w && y1+y+yy>=0 && y1+y+yy<h &&
                                   (x+xx<0 || x+xx>=dx || y+yy<0 || y+yy>=dy || !ba[(y+yy)*dx+(x+xx)])) {
                                    final int argbx = img.getRGB(x1+x+xx, y1+y+yy);
                                    final int ax = (argbx >> 24) & 0x000000ff;
                                    final int rx = (argbx >> 16) & 0x000000ff;
                                    final int gx = (argbx >> 8) & 0x000000ff;
                                    final int bx = argbx & 0x000000ff;
                                    // Weight falls by one per step of distance, from 2*circ next
                                    // to the pixel to circ+1 at the edge. With circ 2, the four
                                    // direct neighbours weigh 4 and the eight at distance 2 weigh
                                    // 3, a total of 40 when all are usable.
                                    final int f = 2*circ-Math.abs(xx)-Math.abs(yy)+1;
                                    asum += ax*f;
                                    rsum += rx*f;
                                    gsum += gx*f;
                                    bsum += bx*f;
                                    cnt += f;
                                }
                            }
                        }
                    }
                    // cnt stays 0 when every pixel in the diamond is marked or outside the image;
                    // the original colour is then kept.
                    if(cnt!=0) {
                        ca[y*dx+x] = ((asum/cnt)<<24) + ((rsum/cnt)<<16) + ((gsum/cnt)<<8) + (bsum/cnt);
                    } else {
                        ca[y*dx+x] = argb;
                    }
                } else {
                    ca[y*dx+x] = argb;
                }
            }
        }
        // All sums read from img, not from ca, so replacements do not feed one another. The new
        // pixels are written in one call, with row stride dx.
        img.setRGB(x1, y1, dx, dy, ca, 0, dx);
        
        MLogger.deb("killtext: Ok.");
    }
    
    /**
     * Executes the script in filename from the top with an empty stack. Lines are trimmed, and
     * empty lines and lines starting with ; or # are skipped but still counted for error messages.
     */
    public void run(final String filename) throws Exception {
        // Set before any command runs, so it is in place for every image load in the script.
        System.setProperty("com.sun.media.jai.disableMediaLib", "true");
        myImages.clear();
        
        // No charset is given, so the script is read with the platform default encoding.
        final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
        try {
            int linenr = 0;
            String line;
            while((line=br.readLine())!=null) {
              try {
                linenr++;
                line = line.trim();
                if(line.startsWith(";") || line.startsWith("#") || line.length()<=0) {
                    // comment or empty line, nothing to do
                } else {
                    // The default delimiters split on spaces, tabs and line-break characters, and
                    // a run of them counts as one separator.
                    final StringTokenizer st = new StringTokenizer(line);

                    final Vector params = new Vector();
                    while(st.hasMoreTokens()) {
                        params.add(st.nextToken());
                    }

                    final String cmd = getNextParam(params);
                    
                    if("xdebug".equals(cmd)) {
                        MLogger.deb("xdebug");
                    } else if("newimage".equals(cmd)) {
                        newimage(params);
                    } else if("loadimage".equals(cmd)) {
                        loadimage(params);
                    } else if("saveimage".equals(cmd)) {
                        saveimage(params);
                    } else if("duplimage".equals(cmd)) {
                        duplimage(params);
                    } else if("zoomimage".equals(cmd)) {
                        zoomimage(params);
                    } else if("combine".equals(cmd)) {
                        combine(params);
                    } else if("mboximage".equals(cmd)) {
                        mboximage(params);
                    } else if("warpimage".equals(cmd)) {
                        warpimage(params);
                    } else if("cropimage".equals(cmd)) {
                        cropimage(params);
                    } else if("cutimage".equals(cmd)) {
                        cutimage(params);
                    } else if("fillimage".equals(cmd)) {
                        fillimage(params);
                    } else if("replcolor".equals(cmd)) {
                        replcolor(params);
                    } else if("rotimage".equals(cmd)) {
                        rotimage(params);
                    } else if("flipimage".equals(cmd)) {
                        flipimage(params);
                    } else if("addborder".equals(cmd)) {
                        addborder(params);
                    } else if("addshadow".equals(cmd)) {
                        // addshadow only logs; it reads no arguments and leaves the stack as it
                        // is.
                        MLogger.deb("addshadow");
                    } else if("grayscale".equals(cmd)) {
                        grayscale(params);
                    } else if("scale".equals(cmd)) {
                        scale(params);
                    } else if("scale4".equals(cmd)) {
                        scale4(params);
                    } else if("scalex".equals(cmd)) {
                        scalex(params);
                    } else if("scale4x".equals(cmd)) {
                        scale4x(params);
                    } else if("transform".equals(cmd)) {
                        transform(params);
                    } else if("print".equals(cmd)) {
                        print(params);
                    } else if("drawline".equals(cmd)) {
                        drawline(params);
                    } else if("drawrect".equals(cmd)) {
                        drawrect(params);
                    } else if("drawbox".equals(cmd)) {
                        drawbox(params);
                    } else if("fillrect".equals(cmd)) {
                        fillrect(params);
                    } else if("drawoval".equals(cmd)) {
                        drawoval(params);
                    } else if("filloval".equals(cmd)) {
                        filloval(params);
                    } else if("killtext".equals(cmd)) {
                        killtext(params);
                    } else if("goto".equals(cmd)) {
                        final String dst = getNextParam(params);
                        if(dst!=null) {
                            while((line=br.readLine())!=null) {
                              linenr++;
                              line = line.trim();
                              if(line.equals(":"+dst)) break;
                            }
                        }
                    } else {
                        // Unknown commands are only logged, and the script goes on with the next
                        // line.
                        MLogger.wrn("Invalid command in line "+linenr+": "+cmd);
                    }
                }
              } catch(Exception ex) {
                  // Any failure in a command, including EmptyStackException from popping an empty
                  // stack, is rethrown with the file, line number and line text, and ends the run.
                  throw new Exception("File: "+filename+" --> error in line "+linenr + "\nLine: "+line, ex);
              }
            }
            // Logs how many images remain on the stack when the script ends.
            MLogger.inf(" "+myImages.size());
        } finally {
            // Closes the reader whether the script ends normally or through an exception.
            br.close();
        }
    }
}
