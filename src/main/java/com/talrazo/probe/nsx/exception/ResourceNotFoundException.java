/*
 * Checked exception with a no-argument constructor and one that takes a message.
 */
package com.talrazo.probe.nsx.exception;

public class ResourceNotFoundException extends Exception {
  public ResourceNotFoundException() {
    super();
  }

  public ResourceNotFoundException(String message) {
    super(message);
  }

}
