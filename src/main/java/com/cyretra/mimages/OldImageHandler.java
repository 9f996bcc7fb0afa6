package com.cyretra.mimages;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes the formats that ImageRenderer.saveImage does not handle itself, chosen by the file's
 * suffix in any case (.tif, .tiff, .PNG, .bmp, ...), with the resolution in dots per inch.
 */
public class OldImageHandler
{
  //========================================================================================================

  public static void saveImage(final String fn, final BufferedImage img, final int resolution) throws Exception
  {
    int i = fn.lastIndexOf('.');
    Iterator<ImageWriter> it = ImageIO.getImageWritersBySuffix(i >= 0 ? fn.substring(i + 1).toLowerCase() : "");
    if (!it.hasNext())
    {
      throw new Exception("No image writer for file " + fn);
    }//if
    ImageWriter writer = it.next();
    BufferedImage img2save = img;
    // Formats without alpha get a TYPE_INT_RGB copy, as ImageRenderer does for JPEG.
    if (!writer.getOriginatingProvider().canEncodeImage(img2save))
    {
      img2save = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
      img2save.getGraphics().drawImage(img, 0, 0, null);
    }//if
    
    // The standard metadata takes the pixel size in millimetres: 300 dpi gives 25.4 / 300.
    ImageWriteParam param = writer.getDefaultWriteParam();
    IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img2save), param);
    if ((metadata != null) && metadata.isStandardMetadataFormatSupported() && !metadata.isReadOnly())
    {
      String pixelsize = "" + (25.4f / resolution);
      IIOMetadataNode hps = new IIOMetadataNode("HorizontalPixelSize");
      hps.setAttribute("value", pixelsize);
      IIOMetadataNode vps = new IIOMetadataNode("VerticalPixelSize");
      vps.setAttribute("value", pixelsize);
      IIOMetadataNode dim = new IIOMetadataNode("Dimension");
      dim.appendChild(hps);
      dim.appendChild(vps);
      IIOMetadataNode root = new IIOMetadataNode(IIOMetadataFormatImpl.standardMetadataFormatName);
      root.appendChild(dim);
      metadata.mergeTree(IIOMetadataFormatImpl.standardMetadataFormatName, root);
    }//if
    
    File f = new File(fn);
    // The output stream writes over an existing file without truncating it.
    f.delete();
    try (ImageOutputStream ios = ImageIO.createImageOutputStream(f))
    {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(img2save, null, metadata), param);
    }//try
    finally
    {
      writer.dispose();
    }//finally
  }//saveImage

  //========================================================================================================

}//OldImageHandler
