package com.cylatix.driver;

/**
 * Stores project's build-time configurations.
 */
public final class BuildConfig {
  /**
   * The value of DEBUG build configuration field.
   */
  public static final boolean DEBUG = true;
}
