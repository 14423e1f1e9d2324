package io.filesystem.errors;

/**
 * Declares an empty abstract class; being abstract, only subclasses get instantiated.
 */
public abstract class FileSystemEntryBase {}
