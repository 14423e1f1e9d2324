/*
 * Checks that each error factory builds the JDK exception with the given file, other file and
 * reason.
 */
package io.filesystem.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.FileSystemException;

import org.junit.Test;

public class FileSystemErrorsTest {
    @Test
    public void factoriesBuildTheirExceptions() {
        FileSystemException plain = FileSystemErrors.newFileSystemException("a.dat");
        assertEquals("a.dat", plain.getFile());
        assertNull(plain.getOtherFile());
        // FileSystemException's message joins file, " -> " other file and ": " reason, and drops
        // the arrow part when the other file is null.
        assertEquals("a.dat -> b.dat: busy", FileSystemFailures.newFileSystemException("a.dat", "b.dat", "busy").getMessage());
        assertEquals("a.dat: gone", NoSuchFileErrors.newNoSuchFileException("a.dat", null, "gone").getMessage());
        assertEquals("loop", FileSystemLoopErrors.newFileSystemLoopException("loop").getFile());
    }
}
