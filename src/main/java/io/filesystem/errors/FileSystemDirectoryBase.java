package io.filesystem.errors;

/**
 * Declares an abstract class with no members, so it adds nothing.
 */
public abstract class FileSystemDirectoryBase {}
