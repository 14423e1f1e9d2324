/*
 * Creates a NoSuchFileException from a file, a related file and a reason, returning it unthrown.
 */
package io.filesystem.errors;

import java.nio.file.NoSuchFileException;

public abstract class NoSuchFileErrors {
  public static NoSuchFileException newNoSuchFileException(
      String file,
      String other,
      String reason
      ) {
    return new NoSuchFileException(file, other, reason);
  }
}
