/*
 * Loads a properties file from the classpath into a single lazily created instance and answers key
 * lookups from it; the first getInstance call initializes the holder class, which runs the
 * constructor and its load.
 */
package com.solvavo.middleware.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to read properties from konyserver.properties configuration file;
 *
 *
 */
public class ServerPropertiesUtil {
  private static final Logger LOGGER = Logger.getLogger(ServerPropertiesUtil.class.getName()) ;

  private final Properties konyServerProps = new Properties() ;
  private final String SECRETKEY_PROPS_FILE = "konyserver.properties";

  private ServerPropertiesUtil() {
    LOGGER.info("Reading the properties file");
    // If the file is not on the classpath the stream is null and load throws NullPointerException,
    // which this catch does not handle; an IOException is logged and leaves the properties empty,
    // so getProperty then returns null.
    try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(SECRETKEY_PROPS_FILE)) {
      konyServerProps.load(in);
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE,"Exception while loading props file",e);
    }
  }

  private static class PropertyHolder {
    private final static ServerPropertiesUtil INSTANCE = new ServerPropertiesUtil();
  }

  public static ServerPropertiesUtil getInstance() {
    return PropertyHolder.INSTANCE;
  }

  public String getProperty(String key) {
    return konyServerProps.getProperty(key);
  }
}
