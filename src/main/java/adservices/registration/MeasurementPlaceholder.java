/*
 * Offers one static method that takes nothing and does nothing.
 */
package adservices.registration;

public abstract class MeasurementPlaceholder {

  public static void doNothing() {}
}
