package com.cyretra.mimages;

import com.cyretra.mlogger.MLogger;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Cuts one class box out of a UML class diagram: finds the class name, drawn in the diagrams'
 * font (Arial, 12, bold), and takes the box whose borders surround it.
 */
public class MImagesUML extends MImages {

  private static boolean isDark(BufferedImage img, int x, int y){
    return (img.getRGB(x, y)&0xff)<128;
  }

  /**
   * True when every ink pixel of name (alpha >= 128) meets a dark pixel of img at x/y and every
   * other pixel meets a light one.
   */
  private static boolean matches(BufferedImage img, BufferedImage name, int x, int y){
    for (int yp = 0; yp < name.getHeight(); yp++) {
      for (int xp = 0; xp < name.getWidth(); xp++) {
        if(((name.getRGB(xp, yp)>>>24)>=128)!=isDark(img, x+xp, y+yp)) return false;
      }
    }
    return true;
  }

  public void run(Vector params){
    String srcpng = getNextParam(params);
    String classname = getNextParam(params);
    String dstpng = getNextParam(params);
    if(srcpng==null || classname==null || dstpng==null){
      MLogger.err("Missing file or class name.");
      return;
    }
    try{
      BufferedImage img = ImageUtils.loadImage(srcpng);
      BufferedImage name = print("Arial", 12, 1, Color.black, 0, classname);
      int w = img.getWidth();
      int h = img.getHeight();
      for (int y = 0; y+name.getHeight() <= h; y++) {
        for (int x = 0; x+name.getWidth() <= w; x++) {
          if(matches(img, name, x, y)){
            // From the name's middle row out to the left and right borders, then along the left
            // border up and down while it stays dark.
            int ym = y+name.getHeight()/2;
            int xl = x-1;
            while(xl>=0 && !isDark(img, xl, ym)) xl--;
            int xr = x+name.getWidth();
            while(xr<w && !isDark(img, xr, ym)) xr++;
            if(xl<0 || xr>=w){
              MLogger.err("No border around class "+classname+" in "+srcpng+".");
              return;
            }
            int yt = ym;
            while(yt>0 && isDark(img, xl, yt-1)) yt--;
            int yb = ym;
            while(yb<h-1 && isDark(img, xl, yb+1)) yb++;
            MLogger.deb("Class "+classname+": "+xl+"/"+yt+" - "+xr+"/"+yb);
            ImageRenderer.saveImage(dstpng, img.getSubimage(xl, yt, xr-xl+1, yb-yt+1));
            return;
          }
        }
      }
      MLogger.err("Class "+classname+" not found in "+srcpng+".");
    } catch(Exception e){
      MLogger.err("While processing: "+e.getMessage(), e);
    }
  }

}
