package com.gartetec.tools.stacktrace;

import java.util.ArrayList;
import java.util.List;

/**
 * A Smalltalk frame. The parser appends to the lists returned by the getters, not to copies.
 */
public class StStackElement extends StackElement
{
  private List<MethodVariable> variables = new ArrayList<MethodVariable>();
  private List<MethodArgument> arguments = new ArrayList<MethodArgument>();

  public List<MethodVariable> getVariables() {
    return this.variables;
  }

  public List<MethodArgument> getArguments() {
    return this.arguments;
  }
}
