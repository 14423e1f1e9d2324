/*
 * Empty public class declaring no fields, constructors or methods.
 */
package com.telvaza.app.analytics;

public class eventTracer {
}
