/*
 * Declares an abstract class with no fields, methods or constructors.
 */
package io.filesystem.errors;

public abstract class FileSystemWatcherBase {}
