/*
 * Builds a java.nio.file.FileSystemException naming only the given file, without throwing it.
 */
package io.filesystem.errors;

import java.nio.file.FileSystemException;

public abstract class FileSystemErrors {

  public static FileSystemException newFileSystemException(
      String file) {
    return new FileSystemException(file);
  }
}
