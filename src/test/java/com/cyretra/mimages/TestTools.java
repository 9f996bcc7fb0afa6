package com.cyretra.mimages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared by the tests: child JVMs on target/classes and captured console output.
 */
final class TestTools
{
  /**
   * Runs a main class in a child JVM whose working directory is dir; returns exit code and output.
   */
  static Object[] runJava(final File dir, final String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
        "-cp", new File("target/classes").getAbsolutePath()));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Object[] {p.waitFor(), out};
  }

  /**
   * Runs r with System.out and System.err captured and returns what they printed.
   */
  static String capture(final Runnable r)
  {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(baos, true);
    System.setOut(ps);
    System.setErr(ps);
    try
    {
      r.run();
    }
    finally
    {
      System.setOut(out);
      System.setErr(err);
    }
    return baos.toString();
  }

  private TestTools()
  {
  }
}
