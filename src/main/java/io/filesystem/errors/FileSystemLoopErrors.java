/*
 * Creates, without throwing, a FileSystemLoopException naming the file where a directory cycle was
 * found.
 */
package io.filesystem.errors;

import java.nio.file.FileSystemLoopException;

public abstract class FileSystemLoopErrors {

    public static FileSystemLoopException newFileSystemLoopException(
            String file
    ) {
        return new FileSystemLoopException(file);
    }
}
