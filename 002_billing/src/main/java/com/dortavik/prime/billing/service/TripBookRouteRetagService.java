/*
 * Declares retagging a trip book's route from a route change DTO and returning the trip book.
 */
package com.dortavik.prime.billing.service;

import com.dortavik.cms.dtos.autotag.RouteChangeDTO;
import com.dortavik.prime.billing.entity.mysql.TripBook;

public interface TripBookRouteRetagService {

  public TripBook retagRoute(RouteChangeDTO dto);
}
