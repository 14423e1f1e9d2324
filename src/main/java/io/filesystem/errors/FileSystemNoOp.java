/*
 * Supplies one static method that takes no arguments and does nothing.
 */
package io.filesystem.errors;

public abstract class FileSystemNoOp {
  public static void doNothing() {}
}
