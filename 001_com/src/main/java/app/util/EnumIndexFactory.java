/*
 * Public way to build an EnumIndex, whose constructor is package-private.
 */
package app.util;

/**
 * Creates {@link EnumIndex} instances.
 */
public final class EnumIndexFactory {

  private EnumIndexFactory() {
  }

  public static <E extends Enum<E>> EnumIndex<E> create(E[] values) {
    return new EnumIndex<>(values);
  }

}
