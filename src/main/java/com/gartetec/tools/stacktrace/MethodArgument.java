package com.gartetec.tools.stacktrace;

/**
 * A frame's "argN = value" line; kept apart from its variables.
 */
public class MethodArgument extends MethodVariable
{
}
