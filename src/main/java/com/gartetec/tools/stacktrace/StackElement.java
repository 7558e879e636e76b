package com.gartetec.tools.stacktrace;

/**
 * One frame of an entry's stack trace, as returned by LogEntry.getStackElements.
 */
public class StackElement
{
  private String message;

  public String getMessage() {
    return this.message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
