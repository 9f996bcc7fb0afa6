/*
 * Stand-in for the maker's XML library (com.cyretra.cts), which no registry serves.
 * A pull reader over the JDK's StAX parser with the calls that MImagesPDM and MImagesTPM make.
 */
package com.cyretra.cts;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XMLScanner
{
  //========================================================================================================

  private InputStream myInput = null;
  private XMLEventReader myReader = null;

  //========================================================================================================

  public void init(final String fn) throws Exception
  {
    myInput = new FileInputStream(fn);
  }//init

  /**
   * Starts reading past the prolog. A null encoding takes the one the file declares.
   */
  public void initH(final String encoding) throws Exception
  {
    XMLInputFactory f = XMLInputFactory.newInstance();
    myReader = encoding != null ? f.createXMLEventReader(myInput, encoding) : f.createXMLEventReader(myInput);
    skip();
  }//initH

  public void done() throws Exception
  {
    if (myReader != null)
    {
      myReader.close();
      myReader = null;
    }//if
    if (myInput != null)
    {
      myInput.close();
      myInput = null;
    }//if
  }//done

  //========================================================================================================

  /**
   * Passes over everything up to the next element event or the end of the document.
   */
  private XMLEvent skip() throws Exception
  {
    XMLEvent e;
    while (((e = myReader.peek()) != null) && !e.isStartElement() && !e.isEndElement() && !e.isEndDocument())
    {
      myReader.nextEvent();
    }//while
    return e;
  }//skip

  /**
   * Consumes and returns the next start tag if it is called name; otherwise consumes nothing and
   * returns null.
   */
  public XMLTag getLeafStart(final String name) throws Exception
  {
    XMLEvent e = skip();
    if ((e == null) || !e.isStartElement() || !name.equals(e.asStartElement().getName().getLocalPart()))
    {
      return null;
    }//if
    StartElement se = myReader.nextEvent().asStartElement();
    Map<String, String> attrs = new HashMap<String, String>();
    for (Iterator<Attribute> it = se.getAttributes(); it.hasNext();)
    {
      Attribute a = it.next();
      attrs.put(a.getName().getLocalPart(), a.getValue());
    }//for
    return new XMLTag(attrs);
  }//getLeafStart

  /**
   * Consumes the next end tag if it is called name and returns an empty tag for it; otherwise
   * consumes nothing and returns null.
   */
  public XMLTag getLeafEnd(final String name) throws Exception
  {
    XMLEvent e = skip();
    if ((e == null) || !e.isEndElement() || !name.equals(e.asEndElement().getName().getLocalPart()))
    {
      return null;
    }//if
    myReader.nextEvent();
    return new XMLTag(new HashMap<String, String>());
  }//getLeafEnd

  //========================================================================================================

}//XMLScanner
