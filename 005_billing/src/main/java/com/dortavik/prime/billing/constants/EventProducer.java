/*
 * Names the event sources that EventPayload's producer sets refer to.
 */
package com.dortavik.prime.billing.constants;

public enum EventProducer {
  POD_CELL,
  PRIME_TRACKING,
  CMS,
  META_STORE;
}
