/*
 * Lists the two kinds an attribute can take: a charge or a property.
 */
package com.dortavik.prime.billing.retail.enums;

public enum  AttributeType {

    CHARGE,
    PROPERTY;
}
