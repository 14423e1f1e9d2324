/*
 * Builds a FileSystemException from a file, a second file and a reason, leaving throwing to
 * callers.
 */
package io.filesystem.errors;

import java.nio.file.FileSystemException;

public abstract class FileSystemFailures {

  public static FileSystemException newFileSystemException(
      String file,
      String other,
      String reason
      ) {
    return new FileSystemException(file, other, reason);
  }
}
