// Stand-in for the maker's finance library: the envelope of every answer: the payload or an error code and message (only the members this project calls).
package com.dortavik.finance.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Response<T> {

  private T response;
  private Integer appErrorCode;
  private String errorMessage;

  public Response(T response) {
    this.response = response;
  }
}
