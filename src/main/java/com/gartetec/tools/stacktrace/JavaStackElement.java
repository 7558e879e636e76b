package com.gartetec.tools.stacktrace;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a '+'-delimited Java section. The parser appends to the list getTrace returns.
 */
public class JavaStackElement extends StackElement
{
  private List<String> trace = new ArrayList<String>();

  public List<String> getTrace() {
    return this.trace;
  }
}
