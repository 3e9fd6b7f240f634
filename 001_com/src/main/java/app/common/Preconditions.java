/*
 * Argument checks for the app packages: checkNotNull passes a value through inside an expression
 * and throws a bare NullPointerException on null.
 */
package app.common;

/**
 * Argument checks shared by the app packages.
 */
public final class Preconditions {

  private Preconditions() {
  }

  /**
   * Returns {@code reference} unchanged.
   *
   * @throws NullPointerException when {@code reference} is null.
   */
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

}
