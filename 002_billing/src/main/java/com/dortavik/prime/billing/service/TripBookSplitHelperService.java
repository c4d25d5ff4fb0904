/*
 * Declares one operation that takes a trip book and its parent trip book and returns a TripBook.
 */
package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.entity.mysql.TripBook;

public interface TripBookSplitHelperService {

  TripBook deactivateAllChildSubEntities(TripBook tripBook, TripBook parentTripBook);
}
