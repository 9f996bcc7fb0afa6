/*
 * Stand-in for the maker's logging library (com.cyretra.mlogger), which no registry serves.
 * Holds only the members that MImages calls: a console logger with levels.
 */
package com.cyretra.mlogger;

import java.io.PrintStream;
import java.util.function.Supplier;

/**
 * Console logger. Levels: 0 err, 1 wrn, 2 inf, 3 msg, 4 deb, 5 all. A line is printed when its
 * level is at most the maximum level of the console entry (default 3).
 */
public class MLogger
{
  //========================================================================================================

  private static final String[] LEVEL_TAGS = new String[] {"ERR", "WRN", "INF", "MSG", "DEB"};
  private static final MLogger statConsole = new MLogger();

  private int myMaxLevel = 3;

  //========================================================================================================

  public static MLogger getMLogEntry(final int i)
  {
    // The console is the only entry.
    return statConsole;
  }//getMLogEntry

  public void setMaxLevel(final int level)
  {
    myMaxLevel = level;
  }//setMaxLevel

  //========================================================================================================

  private static boolean isOn(final int level)
  {
    return level <= statConsole.myMaxLevel;
  }//isOn

  private static void log(final int level, final String s, final Throwable t)
  {
    if (isOn(level))
    {
      PrintStream ps = level <= 1 ? System.err : System.out;
      ps.println("[" + LEVEL_TAGS[level] + "] " + s);
      if (t != null)
      {
        t.printStackTrace(ps);
      }//if
    }//if
  }//log

  //========================================================================================================

  public static void err(final String s)
  {
    log(0, s, null);
  }//err

  public static void err(final String s, final Throwable t)
  {
    log(0, s, t);
  }//err

  public static void wrn(final String s)
  {
    log(1, s, null);
  }//wrn

  public static void inf(final String s)
  {
    log(2, s, null);
  }//inf

  public static void msg(final String s)
  {
    log(3, s, null);
  }//msg

  public static void deb(final String s)
  {
    log(4, s, null);
  }//deb

  public static void deb(final Supplier<String> s)
  {
    if (isOn(4))
    {
      log(4, s.get(), null);
    }//if
  }//deb

  //========================================================================================================

}//MLogger
