/*
 * Value kinds a trip split custom field may hold, number or text.
 */
package com.dortavik.prime.billing.enums;

public enum SplitCustomFieldType {
  NUMBER,
  TEXT
}
