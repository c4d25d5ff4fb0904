/*
 * Kinds of billing document: an ordinary invoice, a credit note or a debit note.
 */
package com.dortavik.prime.billing.retail.enums;

public enum InvoiceType {
    INVOICE,
    CREDIT_NOTE,
    DEBIT_NOTE;
}
