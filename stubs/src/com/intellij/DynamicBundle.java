// Stand-in for the host platform: a message bundle read from a properties resource.
package com.intellij;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Supplier;

public class DynamicBundle {
  private final String myPathToBundle;
  private final ClassLoader myLoader;

  protected DynamicBundle(@NotNull String pathToBundle) {
    myPathToBundle = pathToBundle;
    myLoader = getClass().getClassLoader();
  }

  protected DynamicBundle(@NotNull Class<?> bundleClass, @NotNull String pathToBundle) {
    myPathToBundle = pathToBundle;
    myLoader = bundleClass.getClassLoader();
  }

  public @NotNull String getMessage(@NotNull String key, Object @NotNull ... params) {
    // Always loads the root-locale resource, so a language pack the host would pick for the user's
    // locale is never consulted here.
    String value = ResourceBundle.getBundle(myPathToBundle, Locale.ROOT, myLoader).getString(key);
    return params.length > 0 && value.indexOf('{') >= 0 ? new MessageFormat(value, Locale.ROOT).format(params) : value;
  }

  public @NotNull Supplier<String> getLazyMessage(@NotNull String key, Object @NotNull ... params) {
    return () -> getMessage(key, params);
  }

  public boolean containsKey(@NotNull String key) {
    return ResourceBundle.getBundle(myPathToBundle, Locale.ROOT, myLoader).containsKey(key);
  }
}
