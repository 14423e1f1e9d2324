/*
 * Declares an empty abstract class; being abstract, only subclasses get instantiated.
 */
package io.filesystem.errors;

public abstract class FileSystemVisitorBase {}
