package com.cyretra.mimages;

/**
 * Helper class to provide all Version infos.
 * @see MImagesVersionHelper#VERSION
 *
 */
public final class MImagesVersionHelper {
  public static final String  PROJECT_NAME  = "MImages",
                              VERSION       = "1.44",
                              MAJOR_VERSION = "1",
                              MINORVERSION_VERSION  = "44",
                              INCREMENTALVERSION_VERSION  = "0",
                              QUALIFIER_VERSION = "",
                              BUILDNUMBER_VERSION = "0",
                              COPYRIGHT     = "2005-2023",
                              COMPANY       = ">Acme Works<",
                              SCM_TAG       = "HEAD",
                              BUILD_TIME    = "12.01.2024 09:47:17",
                              WELCOME_MESSAGE = "MImages "+" Version "+VERSION+"  Copyright (c) "+COPYRIGHT+" "+COMPANY;

  public static String getVersion() {return VERSION;}
  public static String getCopyright(){return COPYRIGHT;}
  public static String getCompany(){return COMPANY;}
  public static String getBuildTime(){return BUILD_TIME;}
  /**
   * Holds only constants, so it cannot be instantiated.
   */
  private MImagesVersionHelper() {}
}
