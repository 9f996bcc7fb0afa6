/*
 * Stand-in for the maker's XML library (com.cyretra.cts), which no registry serves.
 * One start tag with its attributes, as XMLScanner hands it out.
 */
package com.cyretra.cts;

import java.util.Map;

public class XMLTag
{
  //========================================================================================================

  private final Map<String, String> myAttrs;

  //========================================================================================================

  public XMLTag(final Map<String, String> attrs)
  {
    myAttrs = attrs;
  }//constructor

  //========================================================================================================

  public String getAttr(final String name)
  {
    return myAttrs.get(name);
  }//getAttr

  public String getAttr(final String name, final String std)
  {
    String s = myAttrs.get(name);
    return s != null ? s : std;
  }//getAttr

  //========================================================================================================

}//XMLTag
