/*
 * Abstract class with no members, usable only as a base type.
 */
package com.telvaza.app;

public abstract class TextInputHolder {
}
