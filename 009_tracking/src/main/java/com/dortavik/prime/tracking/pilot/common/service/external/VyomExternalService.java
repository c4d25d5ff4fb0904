/*
 * Declares an upload of user phone data together with caller-supplied HTTP headers, returning the
 * service's base response wrapper.
 */
package com.dortavik.prime.tracking.pilot.common.service.external;

import com.dortavik.prime.tracking.pilot.common.dto.external.UserPhoneDataDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.VyomBaseResponseDto;

import org.springframework.util.MultiValueMap;

public interface VyomExternalService {
    VyomBaseResponseDto uploadUserPhoneData(MultiValueMap<String, String> headers,
                                            UserPhoneDataDto userPhoneDataDto);
}
