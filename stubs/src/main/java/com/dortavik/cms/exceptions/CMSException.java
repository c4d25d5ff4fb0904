// Stand-in for the maker's CMS (contract management) library: error raised by CMS code (only the members this project calls).
package com.dortavik.cms.exceptions;

import lombok.Getter;

@Getter
public class CMSException extends RuntimeException {

  private final Integer errorCode;

  public CMSException(Integer errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }
}
