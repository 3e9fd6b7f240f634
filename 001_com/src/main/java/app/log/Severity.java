/*
 * Defines three log severities, indexed once at class load through EnumIndexFactory.
 */
package app.log;

import app.util.EnumIndex;
import app.util.EnumIndexFactory;

public enum Severity {
  WARNING,
  ERROR,
  HIDDEN;

  private static final EnumIndex levels = EnumIndexFactory.create(values());
}
