package adservices.registration;

import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;

import java.util.List;

/**
 * Factory class used to instantiate {@link WebTriggerRegistrationRequest.Builder}.
 */
public abstract class WebTriggerRegistrationFactory {

  /**
   * Creates a WebTriggerRegistrationRequest Builder with the provided web trigger params and
   * destination.
   *
   * @param triggerRegistrationRequests the web trigger params
   * @param destination the destination
   * @return the {@link WebTriggerRegistrationRequest.Builder} instance
   */
  public static WebTriggerRegistrationRequest.Builder createBuilder(
      List triggerRegistrationRequests, Uri destination) {
    // The list is a raw type, so element types go unchecked; callers must pass what the Builder
    // expects.
    return new WebTriggerRegistrationRequest.Builder(triggerRegistrationRequests, destination);
  }
}
