/*
 * Status strings for the stages of a document job; the stored values are shorter than the constant
 * names, for example UPLOADED_TO_S3 holds UPLOADED.
 */
package com.dortavik.prime.billing.utils;

public class DocumentProcessMilestone {

    public static final String SCHEDULED = "SCHEDULED";
    public static final String ZIPPED_ON_SERVER = "ZIPPED";
    public static final String UPLOADED_TO_S3 = "UPLOADED";
    public static final String SHARED_WITH_INVOICE = "SHARED";
    public static final String DELETED_FROM_SERVER = "DELETED";
}
