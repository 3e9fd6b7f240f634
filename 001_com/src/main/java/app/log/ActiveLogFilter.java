/*
 * Filter whose isActive reports isActiveByDefault, which is false unless a subclass overrides it.
 */
package app.log;

public abstract class ActiveLogFilter extends LogFilter {

  public boolean isActiveByDefault() {
    return false;
  }

  @Override
  public boolean isActive() {
    return isActiveByDefault();
  }
  
}
