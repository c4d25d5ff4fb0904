/*
 * Lists the property kinds a field can take, such as none or a document copy, each paired with the
 * display label getStr returns.
 */
package com.dortavik.prime.billing.enums;

public enum FieldPropertyType {
  NONE("None"),
  DOCUMENT_SOFT_COPY("Document Soft Copy"),
  DOCUMENT_HARD_COPY("Document Hard Copy"),
  DOCUMENT_SOFT_COPY_HARD_COPY("Document Soft Copy and Hard Copy"),
  USER_UPLOADED_DOCUMENT("User Uploaded Document"),
  GREEN_TEMPERATURE_REPORT("Green Temperature Report");

  private String str;

  FieldPropertyType(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
