/*
 * Associates each billing event payload kind with the set of event producers linked to it. Every
 * constant holds a one-element set, and getEventProducers returns it for callers to check against.
 */
package com.dortavik.prime.billing.constants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum EventPayload {

  /**
   * The HashSet is wrapped in an unmodifiable view so that no caller can change a constant's
   * producer set. To link another producer, add it to the list passed to the HashSet.
   */
  CREATE_TRIP_BOOK(Collections.unmodifiableSet(
      new HashSet<>(Collections.singletonList(EventProducer.PRIME_TRACKING)))),
  DELETE_TRIP_BOOK(Collections.unmodifiableSet(
      new HashSet<>(Collections.singletonList(EventProducer.PRIME_TRACKING)))),
  CONTRACT_UPDATE_PAYLOAD(
      Collections.unmodifiableSet(new HashSet<>(Collections.singletonList(EventProducer.CMS)))),
  UPDATE_TRIP_BOOK(Collections.unmodifiableSet(
      new HashSet<>(Collections.singletonList(EventProducer.PRIME_TRACKING)))),
  CLOSE_TRIP_BOOK(Collections.unmodifiableSet(
      new HashSet<>(Collections.singletonList(EventProducer.PRIME_TRACKING)))),
  DOCUMENT_UPLOAD(Collections.unmodifiableSet(
      new HashSet<>(Collections.singletonList(EventProducer.PRIME_TRACKING)))),
  DIESEL_MASTER_PAYLOAD(Collections.unmodifiableSet(
      new HashSet<>(Collections.singletonList(EventProducer.META_STORE)))),
  DATA_UPLOAD(Collections.unmodifiableSet(
      new HashSet<>(Collections.singletonList(EventProducer.PRIME_TRACKING))));

  private Set<EventProducer> eventProducers;

  EventPayload(Set<EventProducer> eventProducers) {
    this.eventProducers = eventProducers;
  }

  /**
   * Returns the same set on every call, and add or remove calls on it throw
   * UnsupportedOperationException.
   */
  public Set<EventProducer> getEventProducers() {
    return eventProducers;
  }
}
