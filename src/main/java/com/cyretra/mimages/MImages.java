/*
 * Command-line entry point for a set of image tools. main copies the arguments into a mutable
 * Vector and lets checkLogLevel consume an optional leading log-level flag. It then dispatches on
 * the next word to the PDM, TPM, UML, print, mimgproc or info branch, and falls back to help. The
 * print branch renders text through ImageRenderer, crops it to the inked rows and turns it into an
 * ARGB image with transparency. loadImageIcon and getImageSize look for an image on the file
 * system first, then on the classpath.
 */
package com.cyretra.mimages;

import com.cyretra.mlogger.MLogger;

import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class MImages {

  public static final String  COPYRIGHT = "2005-2023",
                              COMPANY = ">Acme Works<",
                              VERSION = "1.44";

  public static String getVersion() {return VERSION;}
  public static String getCopyright(){return COPYRIGHT;}
  public static String getCompany(){return COMPANY;}

  /**
   * Tries the path on disk first, and only when that yields no icon looks the same name up as a
   * classpath resource rooted at "/". If both fail it logs the file-system exception when one was
   * caught, otherwise a resource error, and returns null.
   */
  public static ImageIcon loadImageIcon(String pSrcFileName){
    ImageIcon ii = null;
    Exception ex = null;
    if(true){
      try {
        if(new File(pSrcFileName).exists()){
          ii = new ImageIcon(pSrcFileName);
        }
      } catch (Exception e) {
        ex = e;
      }
    }
    if((null==ii)&&(true)){
      // Load an image as resource
      URL url = MImages.class.getResource("/"+pSrcFileName);
      if(null!=url){
        MLogger.deb("Resource found, load via URL ("+pSrcFileName+")!");
        ii = new ImageIcon(url);
      }
    }
    if((null==ii)){
      if(ex!=null){
        MLogger.err("Error loading image via file system: "+pSrcFileName,ex);
      } else {
        MLogger.err("Error loading image via resources: "+pSrcFileName);
      }
    }
    return ii;
  }

  /**
   * Width goes in x and height in y; a load failure yields (0,0) rather than null.
   */
  public static Point getImageSize(String pSrcFileName){
    ImageIcon ii = loadImageIcon(pSrcFileName);
    if(null==ii){
      MLogger.inf("Problem loading image: "+pSrcFileName);
      return new Point(0,0);
    }
    return new Point(ii.getIconWidth(),ii.getIconHeight());
  }


  /**
   * Blocks until the MediaTracker has loaded the image; the JPanel only serves as the tracker's
   * component, and an exception during the wait is discarded.
   */
  public static void wait4Image(Image img){
    MediaTracker tracker = new MediaTracker(new JPanel());
    tracker.addImage(img, 0);
    try {
      tracker.waitForID(0);
    } catch (Exception e) {
    }
  }

  /**
   * Consumes the first argument; an empty list or an empty string yields null, and an empty string
   * is left in the list.
   */
  protected static String getNextParam(Vector params){
    if(params.size()==0) return null;
    String s = (String) params.get(0);
    if(s.length()==0) return null;
    params.remove(0);
    return s;
  }

  /**
   * Maps one optional leading flag to the maximum level of log entry 0, from 0 for -err up to 5
   * for -all; any other argument is pushed back to the front so main still reads it as the
   * command.
   */
  protected static void checkLogLevel(Vector params){
    String s = getNextParam(params);
    if(  ("-err".equals(s))||
         ("-error".equals(s))
      ){
      MLogger.getMLogEntry(0).setMaxLevel(0);
    } else if(  ("-wrn".equals(s))||
                ("-warning".equals(s))
      ){
      MLogger.getMLogEntry(0).setMaxLevel(1);
    } else if(  ("-inf".equals(s))||
                ("-info".equals(s))
      ){
      MLogger.getMLogEntry(0).setMaxLevel(2);
    } else if(  ( "-msg".equals(s))||
                ("-message".equals(s))
      ){
      MLogger.getMLogEntry(0).setMaxLevel(3);
    } else if(  ("-deb".equals(s))||
                ("-debug".equals(s))
      ){
      MLogger.getMLogEntry(0).setMaxLevel(4);
    } else if("-all".equals(s)){
      MLogger.getMLogEntry(0).setMaxLevel(5);
    } else if(s!=null){
      params.add(0, s);
    }
  }

  public static void help(){
    MLogger.err("Syntax Error.");
    MLogger.msg("Usage: mimages ( PDM | TPM | TPM2 ) XMLFileName");
    MLogger.msg("       mimages UML srcpng ClassName dstpng");
    MLogger.msg("       mimages print filename fontname fontsize fontstyle color Test");
    MLogger.msg("       mimages mimgproc filename");
    MLogger.msg(" PDM  ... Physical Data Model");
    MLogger.msg(" TPM  ... Technical Process Model");
    MLogger.msg(" UML  ... Extract one class diagramm");
    // Ends the process with status 1 after printing the usage lines.
    System.exit(1);
  }
  
  /**
   * Draws the text from (0,y) with no borders and antialiasing, takes the pen x after printing as
   * the crop width, and scans for the first and last rows holding a non-white pixel.
   */
  protected static BufferedImage print(String fontname, int fontsize,int fontstyleindex,Color color, int y,String text)throws Exception{
    ImageRenderer ir = new ImageRenderer();
    ir.setFontName(fontname);
    ir.setFontSize(fontsize);
    ir.setFontStyleIndex(fontstyleindex);
    ir.setImageTypeIndex(2);
    ir.setBorderBottom(0);
    ir.setBorderLeft(0);
    ir.setBorderRight(0);
    ir.setBorderTop(0);
    ir.setColor(color);
    ir.setAntialiasing(true);
    ir.setCurX(0);
    ir.setCurY(y);
    ir.print(text);
    int xx = ir.getCurX();
    ir.println();
    int yy = ir.getCurY();
    MLogger.deb("X/Y: "+xx+" / "+yy);
    MLogger.deb("w/h: "+ir.getWidth(text)+" / "+ir.getHeight());
    
    int ya = search4FirstNonWhiteRow(ir);
    int ye = search4LastNonWhiteRow(ir);
    MLogger.deb("ya/ye: "+ya+" / "+ye+" --> "+(ye-ya+1));
    
    BufferedImage img = ir.getImage();
    // Crop height is ye-ya+1, e.g. ink in rows 3 to 14 gives 12 rows; when no row has ink, ya
    // equals the image height and ye is -1.
    img = img.getSubimage(0, ya, xx, ye-ya+1);
    
    // Create an ARGB image whose alpha channel is derived from the inverted blue value
    int w = img.getWidth();
    int h = img.getHeight();
    BufferedImage img2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); 
    for (int yp = 0; yp < h; yp++) {
      for (int xp = 0; xp < w; xp++) {
        int rgb = img.getRGB(xp, yp);
        // Keeps the RGB bits and sets alpha to 255 minus blue: white becomes fully transparent,
        // black fully opaque, and blue 0x40 gives alpha 0xBF.
        rgb = (rgb & 0xffFFFF) | ((0xff - (rgb & 0xff)) << 24);
        img2.setRGB(xp, yp,rgb);
      }
    }
    return img2;
  }
  
  /**
   * Scans rows top-down, each left to right, for a pixel whose RGB with alpha ignored is not
   * 0xFFFFFF; returns that row, or the image height when every row is white.
   */
  private static int search4FirstNonWhiteRow(ImageRenderer ir){
    int x, y, width, height;
    boolean isnn;
    width = ir.getImageWidth();
    height = ir.getImageHeight();
    y=0;
    isnn = false;
    BufferedImage img = ir.getImage();
    while(!isnn && y<height){
      x=0;
      while(x<width && (img.getRGB(x, y)&0xffFFFF)==0xffFFFF){
        x++;
      }
      isnn = x<width;
      if(!isnn){
        y++;
      }
    }
    return y;
  }
  
  /**
   * Same scan from the bottom row upward; returns -1 when every row is white.
   */
  private static int search4LastNonWhiteRow(ImageRenderer ir){
    int x, y, width, height;
    boolean isnn;
    width = ir.getImageWidth();
    height = ir.getImageHeight();
    y=height-1;
    isnn = false;
    BufferedImage img = ir.getImage();
    while(!isnn && y>=0){
      x=0;
      while(x<width && (img.getRGB(x, y)&0xffFFFF)==0xffFFFF){
        x++;
      }
      isnn = x<width;
      if(!isnn){
        y--;
      }
    }
    return y;
  }


  public static void main(String[] args) {
    MLogger.msg("MImages "+" Version "+VERSION+"  Copyright (c) "+COPYRIGHT+" "+COMPANY);


    // A mutable Vector so getNextParam and checkLogLevel can remove arguments as they are
    // consumed.
    Vector params = new Vector(Arrays.asList(args));

    // Get LogLevel
    checkLogLevel(params);
    
    String s = getNextParam(params);
    if("PDM".equals(s)){
      new MImagesPDM();
      MImagesPDM.run(params);
    } else if ("TPM".equals(s)){
      new MImagesTPM();
      MImagesTPM.run(params);
    } else if ("UML".equals(s)){
      new MImagesUML().run(params);
    } else if ("print".equals(s)){
      try{
        String filename = getNextParam(params);
        String fontname = getNextParam(params);
        // A missing or non-numeric argument makes parseInt throw; the catch below logs it and the
        // branch ends without writing a file.
        int fontsize = Integer.parseInt(getNextParam(params));
        int fontstyleindex = Integer.parseInt(getNextParam(params));
        String c = getNextParam(params);
        Color color;
        // A leading "$" marks hexadecimal, so "$FF0000" is red; otherwise the value is decimal,
        // e.g. 16711680 for the same red.
        if(c.startsWith("$")){
          color = new Color(Integer.parseInt(c.substring(1),16));
        } else {
          color = new Color(Integer.parseInt(c));
        }
        String text = getNextParam(params);
        
        MLogger.deb("Text: "+text);
        BufferedImage img = print(fontname, fontsize, fontstyleindex,color,0,text);
        ImageRenderer.saveImage(filename, img);
      } catch(Exception e){
        MLogger.err("",e);
      }
    } else if("mimgproc".equals(s)){
      try{
        String filename = getNextParam(params);
        // A missing name is raised as an exception so the shared catch logs it.
        if(filename==null) throw new NullPointerException("Missing file name.");
        MImgProc mimgproc = new MImgProc();
        mimgproc.run(filename);
      } catch(Exception e){
        MLogger.err("",e);
      }
    } else if("info".equals(s)){
      // Lists the formats ImageIO can read and write, logged only at debug level.
      String[] rfn = ImageIO.getReaderFormatNames();
      MLogger.deb("Readers:");
      for (int i = 0; i < rfn.length; i++) {
        MLogger.deb("* "+rfn[i]);
      }
      String[] wfn = ImageIO.getWriterFormatNames();
      MLogger.deb("Writer:");
      for (int i = 0; i < wfn.length; i++) {
        MLogger.deb("* "+wfn[i]);
      }
    } else {
      help();
    }
  }

  /**
   * Protected, so the class is normally used through its static members.
   */
  protected MImages() {
  }
  
  
  
}
