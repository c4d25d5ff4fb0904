/*
 * Declares operations to create child split charges from a parent trip book and split data, and to
 * fetch, save and delete those charges by trip id.
 */
package com.dortavik.prime.billing.service.split;

import com.dortavik.prime.billing.dto.SplitTripDto;
import com.dortavik.prime.billing.entity.mysql.ChildSplitCharges;
import com.dortavik.prime.billing.entity.mysql.TripBook;

import java.util.List;

public interface ChildSplitChargesService {

  /**
   * Takes a single SplitTripDto even though the parameter name is plural.
   */
  void create(TripBook parentTripBook, SplitTripDto childTripBooks);

  void deleteCharges(List<Long> childTripIds);

  List<ChildSplitCharges> getChargesForTrips(List<Long> tripBookIds);

  List<ChildSplitCharges> save(List<ChildSplitCharges> charges);
}
