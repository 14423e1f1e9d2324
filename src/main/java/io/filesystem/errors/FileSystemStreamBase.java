/*
 * Declares an abstract class with no members, so it adds nothing.
 */
package io.filesystem.errors;

public abstract class FileSystemStreamBase {}
