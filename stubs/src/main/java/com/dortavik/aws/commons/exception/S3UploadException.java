// Stand-in for the maker's aws-commons library: S3 refused an upload (only the members this project calls).
package com.dortavik.aws.commons.exception;

public class S3UploadException extends Exception {

  private static final long serialVersionUID = 1L;

  /** The object key that could not be stored. */
  private final String value;

  public S3UploadException(String message, String value, Throwable cause) {
    super(message, cause);
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
