package com.intellij.lang.aspectj.build;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

/**
 * Texts of the plug-in's build messages, from AjJpsBundle.properties, formatted with MessageFormat.
 */
public class AjJpsBundle {
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.intellij.lang.aspectj.build.AjJpsBundle");

  @NotNull
  public static String message(@NotNull String key, @NotNull Object... params) {
    // A missing key throws MissingResourceException. MessageFormat treats single quotes as
    // escapes, so a literal quote must be doubled.
    return MessageFormat.format(BUNDLE.getString(key), params);
  }
}
