// Stand-in for the maker's oauth2 resource library: the response envelope of its SSO calls
// (only the members this project calls, plus the fields the SSO answer carries).
package com.dortavik.oauth2.resource.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Response<T> {

  private T response;
  private String status;
  private String errorMessage;
}
