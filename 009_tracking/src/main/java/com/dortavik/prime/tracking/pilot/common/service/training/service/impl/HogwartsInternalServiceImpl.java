/*
 * Sends pilot training requests to the Hogwarts internal HTTP API and unwraps its responses. Every
 * method follows the same path: build a URL from the configured base, build headers from the
 * acting user's id through HogwartsHelper, and call PrimeRestClient with a type token for the
 * response envelope. It then returns the envelope's data only when the envelope is non-null and
 * its status passes HogwartsHelper.isResponseOK. Any failure along the way, including the
 * rejection thrown inside the try, is logged and replaced with a new PrimeException carrying a
 * fixed message, so the original cause reaches only the log.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.service.impl;

import static java.util.Objects.nonNull;

import com.dortavik.prime.tracking.pilot.common.dto.training.HogwartsResponse;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.AssignAndRemoveTrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.AssignSubTrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingContentRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingContentResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.TrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.TrainingResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.training.service.HogwartsInternalService;
import com.dortavik.prime.tracking.pilot.common.service.training.util.HogwartsHelper;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

/**
 * This class represents the implementation of hogwart internal services.
 */
@Slf4j
@Service
public class HogwartsInternalServiceImpl implements HogwartsInternalService {

  /**
   * Base URL of the Hogwarts internal API, read from the hogwarts.internalurl property; each
   * method appends a path starting with a slash, so a trailing slash here would double it in every
   * URL.
   */
  @Value("${hogwarts.internalurl}")
  public String hogwartsInternalUrl;

  @Autowired
  private PrimeRestClient primeRestClient;

  @Override
  public TrainingResponseDto createPilotTraining(TrainingRequestDto dto, Long userId) {

    try {
      log.info("Creating pilot training with title {}", dto.getTitle());

      // The anonymous subclass keeps the full generic type HogwartsResponse<TrainingResponseDto>
      // at runtime, so the client can deserialize the data field into TrainingResponseDto.
      ParameterizedTypeReference<HogwartsResponse<TrainingResponseDto>> typeReference =
          new ParameterizedTypeReference<HogwartsResponse<TrainingResponseDto>>() {
          };
      String url = hogwartsInternalUrl + "/courses";
      log.info("Hogwarts create course url is {}", url);

      // Headers are rebuilt from the user id on each call, so every request carries the caller
      // that triggered it.
      HttpHeaders httpHeaders = HogwartsHelper.getHttpHeaders(userId);

      HogwartsResponse<TrainingResponseDto> responseDto = primeRestClient
          .post(url, httpHeaders, dto, typeReference, false, false);
      // A null envelope and a non-OK status both count as failure; on success the data is returned
      // as is, even when it is null.
      if (nonNull(responseDto) && HogwartsHelper.isResponseOK(responseDto.getStatus())) {
        return responseDto.getData();
      } else {
        throw new PrimeException("Unable to send training data to hogwarts!!");
      }

    } catch (Exception ex) {
      log.warn("Error occurred while getting response from hogwarts ", ex);
      // This catch also takes the PrimeException thrown just above, so callers always see this
      // message rather than the status-specific one.
      throw new PrimeException("Exception occurred during getting training response from hogwarts");
    }
  }

  @Override
  public SubTrainingResponseDto createPilotSubTraining(Long courseId, SubTrainingRequestDto dto,
      Long userId) {

    try {
      log.info("Creating pilot sub training with title {} for courseId {}", dto.getTitle(),
          courseId);
      ParameterizedTypeReference<HogwartsResponse<SubTrainingResponseDto>> typeReference =
          new ParameterizedTypeReference<HogwartsResponse<SubTrainingResponseDto>>() {
          };
      // For courseId 42 this yields the base URL followed by /courses/42/lessons; %d formats the
      // Long id, and a null courseId prints as null.
      String url = String.format(hogwartsInternalUrl + ("/courses/%d/lessons"), courseId);
      log.info("Hogwarts create lesson url is {}", url);

      HttpHeaders httpHeaders = HogwartsHelper.getHttpHeaders(userId);

      HogwartsResponse<SubTrainingResponseDto> subTrainingResponse = primeRestClient
          .post(url, httpHeaders, dto, typeReference, false, false);
      if (nonNull(subTrainingResponse) && HogwartsHelper
          .isResponseOK(subTrainingResponse.getStatus())) {
        return subTrainingResponse.getData();
      } else {
        throw new PrimeException("Unable to send sub training data to hogwarts!!");
      }

    } catch (Exception ex) {
      log.warn("Error occurred while getting response from hogwarts ", ex);
      throw new PrimeException(
          "Exception occurred during getting sub training response from hogwarts");
    }
  }

  @Override
  public String assignAndRemovePilotTraining(AssignAndRemoveTrainingRequestDto requestDto,
      Long userId, Boolean isAssignTraining) {

    try {
      // The raw envelope type leaves the data untyped, which is enough because the assign and
      // remove calls only return its string form.
      ParameterizedTypeReference<HogwartsResponse> typeReference =
          new ParameterizedTypeReference<HogwartsResponse>() {
          };
      String url = hogwartsInternalUrl + "/attempts/courses";

      HttpHeaders httpHeaders = HogwartsHelper.getHttpHeaders(userId);

      HogwartsResponse assignAndRemoveTrainingResponse;
      // Unboxing the Boolean flag means a null value throws inside the try and surfaces as the
      // generic PrimeException.
      if (isAssignTraining) {
        log.info("Assigning pilot training");
        assignAndRemoveTrainingResponse = primeRestClient
            .post(url, httpHeaders, requestDto, typeReference, false, false);
      } else {
        // Removal sends the same request body to the same URL as the assign path, only with DELETE
        // instead of POST.
        assignAndRemoveTrainingResponse = primeRestClient
            .delete(url, httpHeaders, requestDto, typeReference, false, false);
      }

      if (nonNull(assignAndRemoveTrainingResponse) && HogwartsHelper
          .isResponseOK(assignAndRemoveTrainingResponse.getStatus())) {
        // A null data field throws when converted to text here, and the catch turns that into the
        // generic PrimeException.
        return assignAndRemoveTrainingResponse.getData().toString();
      } else {
        throw new PrimeException("Unable to send assign training data to hogwarts!!");
      }

    } catch (Exception ex) {
      log.warn("Error occurred while getting response from hogwarts ", ex);
      throw new PrimeException("Exception occurred during assign training from hogwarts");
    }
  }

  @Override
  public String assignAndRemovePilotSubTraining(AssignSubTrainingRequestDto requestDto,
      Long courseId, Long userId, Boolean isAssignSubTraining) {

    try {
      ParameterizedTypeReference<HogwartsResponse> typeReference =
          new ParameterizedTypeReference<HogwartsResponse>() {
          };
      // Lesson assignment is scoped by course in the path, for example
      // /attempts/courses/42/lessons, while the lesson id travels in the request body.
      String url = String.format(hogwartsInternalUrl + "/attempts/courses/%d/lessons", courseId);

      HttpHeaders httpHeaders = HogwartsHelper.getHttpHeaders(userId);

      HogwartsResponse assignSubTrainingResponse;
      // As with courses, a null flag fails on unboxing; true posts and false deletes.
      if (isAssignSubTraining) {
        log.info("Assign SubTraining for courseId {}", courseId);
        assignSubTrainingResponse = primeRestClient
            .post(url, httpHeaders, requestDto, typeReference, false, false);
      } else {
        log.info("Removing SubTraining for courseId {}", courseId);
        assignSubTrainingResponse = primeRestClient
            .delete(url, httpHeaders, requestDto, typeReference, false, false);
      }

      if (nonNull(assignSubTrainingResponse) && HogwartsHelper
          .isResponseOK(assignSubTrainingResponse.getStatus())) {
        return assignSubTrainingResponse.getData().toString();
      } else {
        throw new PrimeException("Unable to send assign SubTraining data to hogwarts!!");
      }

    } catch (Exception ex) {
      log.warn("Error occurred while getting response from hogwarts ", ex);
      throw new PrimeException("Exception occurred during assign SubTraining from hogwarts");
    }
  }

  @Override
  public SubTrainingContentResponseDto createSubTrainingContent(SubTrainingContentRequestDto dto,
      Long lessonId, Long userId) {

    try {
      ParameterizedTypeReference<HogwartsResponse<SubTrainingContentResponseDto>> typeReference =
          new ParameterizedTypeReference<HogwartsResponse<SubTrainingContentResponseDto>>() {
          };

      HttpHeaders httpHeaders = HogwartsHelper.getHttpHeaders(userId);

      // Content is addressed by lesson alone, with no course in the path, for example
      // /lessons/7/contents.
      String url = String.format(hogwartsInternalUrl + "/lessons/%d/contents", lessonId);
      HogwartsResponse<SubTrainingContentResponseDto> subTrainingContentResponseDto = primeRestClient
          .post(url, httpHeaders, dto, typeReference, false, false);
      if (nonNull(subTrainingContentResponseDto) &&
          HogwartsHelper.isResponseOK(subTrainingContentResponseDto.getStatus())) {
        return subTrainingContentResponseDto.getData();
      } else {
        throw new PrimeException("Unable to send create SubTraining content data to hogwarts!!");
      }

    } catch (Exception ex) {
      log.warn("Error occurred while getting response from hogwarts ", ex);
      throw new PrimeException(
          "Exception occurred during creating SubTraining content from hogwarts");
    }
  }
}
