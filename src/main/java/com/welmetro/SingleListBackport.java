package com.welmetro;

import java.util.List;

/**
 * Builds an unmodifiable list holding a single non-null element.
 */
public final class SingleListBackport {

  public static List of(Object item) {
    return ListBackport.of(new Object[]{item});
  }
}
