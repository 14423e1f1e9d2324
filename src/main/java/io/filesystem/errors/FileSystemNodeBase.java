/*
 * Declares an empty abstract class that adds no state or behaviour.
 */
package io.filesystem.errors;

public abstract class FileSystemNodeBase {}
