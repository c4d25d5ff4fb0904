// Stand-in for the maker's aws-commons library: S3 could not be reached or answered with an error (only the members this project calls).
package com.dortavik.aws.commons.exception;

public class S3Error extends Exception {

  private static final long serialVersionUID = 1L;

  public S3Error(String message, Throwable cause) {
    super(message, cause);
  }
}
