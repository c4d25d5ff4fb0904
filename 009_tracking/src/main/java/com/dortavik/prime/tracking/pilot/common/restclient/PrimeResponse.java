/*
 * Response envelope holding a payload plus an application error code and message. Lombok generates
 * its accessors, builder and constructors, and unknown JSON properties are ignored when it is
 * deserialized.
 */
package com.dortavik.prime.tracking.pilot.common.restclient;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.http.HttpStatus;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrimeResponse<T> {

    private T response;
    private Integer appErrorCode;
    private String appErrorMessage;

    /**
     * The code and message stay null here, unlike ok().
     */
    public PrimeResponse(T response) {
        this.response = response;
    }

    @JsonIgnore
    public static <T> PrimeResponse<T> ok(T response) {
        // Sets appErrorCode to HttpStatus.OK.value(), which is 200, and leaves the message null.
        return PrimeResponse.<T> builder().response(response).appErrorCode(HttpStatus.OK.value())
                .build();
    }

    @Override
    public String toString() {
        return "Response{" +
                "response=" + response +
                ", appErrorCode=" + appErrorCode +
                ", appErrorMessage='" + appErrorMessage + '\'' +
                '}';
    }
}
