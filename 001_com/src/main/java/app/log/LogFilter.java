/*
 * Subclasses answer isActive to switch logging on or off.
 */
package app.log;

/**
 * Decides whether logging is active.
 */
public abstract class LogFilter {

  public abstract boolean isActive();

}
