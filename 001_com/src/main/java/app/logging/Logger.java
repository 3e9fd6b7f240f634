/*
 * A holder that can't be instantiated, whose only content is the empty Listener interface.
 */
package app.logging;

/**
 * Holds the listener type that log output is handed to.
 */
public final class Logger {

  private Logger() {
  }

  /**
   * Receives log output; it has no abstract method, so an empty body does nothing.
   */
  public interface Listener {
  }

}
