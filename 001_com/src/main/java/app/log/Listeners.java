/*
 * Supplies a single shared Logger.Listener instance, an empty anonymous implementation, through
 * getNoOp.
 */
package app.log;

import app.logging.Logger;

public abstract class Listeners {

  /**
   * Listener that does nothing.
   */
  private static final Logger.Listener noOp = new Logger.Listener() {};

  public static final Logger.Listener getNoOp() {
    return noOp;
  }

}
