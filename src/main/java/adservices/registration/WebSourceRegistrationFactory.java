package adservices.registration;

import android.adservices.measurement.WebSourceRegistrationRequest;
import android.net.Uri;

import java.util.List;

/**
 * Factory class used to instantiate {@link WebSourceRegistrationRequest.Builder}.
 */
public abstract class WebSourceRegistrationFactory {

  /**
   * Creates a {@link WebSourceRegistrationRequest.Builder} with the provided web source params and
   * top origin.
   *
   * @param sourceRegistrationRequests the web source params
   * @param topOriginUri the top origin
   * @return the {@link WebSourceRegistrationRequest.Builder} instance
   */
  public static WebSourceRegistrationRequest.Builder createBuilder(
      List sourceRegistrationRequests, Uri topOriginUri) {
    // The list is a raw type, so element types are unchecked; pass what the Builder expects.
    return new WebSourceRegistrationRequest.Builder(sourceRegistrationRequests, topOriginUri);
  }
}
