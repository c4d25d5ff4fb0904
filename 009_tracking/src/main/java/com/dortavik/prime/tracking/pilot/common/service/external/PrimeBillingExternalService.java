/*
 * Declares a lookup of POD document names for a vendor trip id.
 */
package com.dortavik.prime.tracking.pilot.common.service.external;

import java.util.List;

public interface PrimeBillingExternalService {

    List<String> getPodDocuments(Long vendorTripId);

}
