/*
 * Holds one address with its city, display name, phone numbers and a map link, using hand-written
 * accessors. A deserializer creates it with the implicit no-arg constructor and then calls the
 * annotated setters. The same JSON name appears on each field and its setter, so each pair binds
 * as one property.
 */
package com.dortavik.prime.tracking.pilot.common.dto.whatsapp;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CwhAddressDetailDto {

  @JsonProperty("address")
  private String address;

  @JsonProperty("city")
  private String city;

  @JsonProperty("displayName")
  private String displayName;

  @JsonProperty("phoneNumbers")
  private List<String> phoneNumbers;

  @JsonProperty("googleMapLink")
  private String googleMapLink;

  @JsonProperty("address")
  public void setAddress(String address) {
    this.address = address;
  }

  @JsonProperty("city")
  public void setCity(String city) {
    this.city = city;
  }

  @JsonProperty("displayName")
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  @JsonProperty("phoneNumbers")
  public void setPhoneNumbers(List<String> phoneNumber) {
    this.phoneNumbers = phoneNumber;
  }

  @JsonProperty("googleMapLink")
  public void setGoogleMapLink(String googleMapLink) {
    this.googleMapLink = googleMapLink;
  }

  public String getAddress() {
    return address;
  }

  public String getCity() {
    return city;
  }

  public String getDisplayName() {
    return displayName;
  }

  public List<String> getPhoneNumbers() {
    return phoneNumbers;
  }

  public String getGoogleMapLink() {
    return googleMapLink;
  }

}
