/*
 * Stand-in for the maker's type conversion library (com.cyretra.cts), which no registry serves.
 * Holds only the members that MImages calls.
 */
package com.cyretra.cts;

public class UniTypeConv
{
  //========================================================================================================

  /**
   * The decimal number that s holds, sign allowed; null for null or for text that is no Integer.
   */
  public static Integer convString2Int(final String s)
  {
    try
    {
      return s != null ? Integer.valueOf(s) : null;
    }//try
    catch (NumberFormatException e)
    {
      return null;
    }//catch
  }//convString2Int

  /**
   * The decimal number that s holds, sign allowed; null for null or for text that is no Long.
   */
  public static Long convString2Long(final String s)
  {
    try
    {
      return s != null ? Long.valueOf(s) : null;
    }//try
    catch (NumberFormatException e)
    {
      return null;
    }//catch
  }//convString2Long

  //========================================================================================================

}//UniTypeConv
