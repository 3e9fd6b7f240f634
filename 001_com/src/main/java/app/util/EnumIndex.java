/*
 * Holds an enum's constants as a read-only list; the array is cloned first, so later writes to it
 * don't reach the list.
 */
package app.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The constants of one enum, kept in the order they were given.
 */
public final class EnumIndex<E extends Enum<E>> {

  private final List<E> values;

  EnumIndex(E[] values) {
    this.values = Collections.unmodifiableList(Arrays.asList(values.clone()));
  }

}
