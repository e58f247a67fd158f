/*
 * Checked exception that createConnection logs as an invalid login, then rethrows.
 */
package com.talrazo.probe.nsx.exception;

public class InvalidLoginException extends Exception {
  public InvalidLoginException() {
    super();
  }

  public InvalidLoginException(String message) {
      super(message);
  }
}
