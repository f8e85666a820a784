/*
 * Loads the named properties file from the classpath into props when constructed, and fails if the
 * resource is absent.
 */
package com.prinerel.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings loaded from a properties file on the classpath.
 */
public class BMConfig {
  Properties props = new Properties();

  public BMConfig(String name) throws IOException {
    try(InputStream in = BMConfig.class.getClassLoader().getResourceAsStream(name)) {
      // getResourceAsStream returns null rather than throwing when the resource is missing.
      if(in == null) {
        throw new FileNotFoundException(name + " not found on the classpath");
      }
      props.load(in);
    }
  }
}
