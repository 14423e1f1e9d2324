package io.filesystem.errors;

/**
 * Declares an abstract class with no fields, methods or constructors.
 */
public abstract class FileSystemAttributeBase {}
