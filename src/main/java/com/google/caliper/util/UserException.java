/*
 * Defines an unchecked exception that carries only a message, so methods throwing it need not
 * declare it.
 */
package com.google.caliper.util;

public class UserException extends RuntimeException {
  public UserException(String message) { super(message); }
}
