package com.welmetro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Builds an unmodifiable list from the given elements, rejecting null elements.
 */
public final class ListBackport {

  public static List of(Object[] items) {
    ArrayList list = new ArrayList<>(items.length);
    for (Object item : items) {
      Objects.requireNonNull(item);
      list.add(item);
    }
    return Collections.unmodifiableList(list);
  }
}
