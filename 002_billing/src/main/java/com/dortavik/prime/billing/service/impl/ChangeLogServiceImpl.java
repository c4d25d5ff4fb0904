/*
 * Records the differences between an old and a new trip book detail as a persisted ChangeLog, and
 * turns stored logs back into DTOs. createLogs gathers property changes (only the contract route
 * code) and billing component changes from TripBookService. It saves a log only when billing
 * components changed, so a change to properties alone yields null. Every read and save result goes
 * through convert, which copies the entity fields and gives the creation timestamp as
 * milliseconds.
 */
package com.dortavik.prime.billing.service.impl;

import com.google.common.collect.Lists;
import com.dortavik.prime.billing.dto.ChangeLogDTO;
import com.dortavik.prime.billing.dto.tripbook.TripBookDetailDto;
import com.dortavik.prime.billing.entity.mysql.ChangeLog;
import com.dortavik.prime.billing.enums.ChangeLog.FieldCategory;
import com.dortavik.prime.billing.repository.mysql.ChangeLogRepository;
import com.dortavik.prime.billing.service.ChangeLogService;
import com.dortavik.prime.billing.service.TripBookService;
import com.dortavik.prime.billing.utils.CommonUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ChangeLogServiceImpl implements ChangeLogService {

  @Autowired
  private ChangeLogRepository changeLogRepository;

  @Autowired
  private TripBookService tripBookService;

  @Override
  public ChangeLogDTO save(final ChangeLog changeLog) {
    return convert(changeLogRepository.save(changeLog));
  }

  @Override
  public ChangeLogDTO createLogs(final TripBookDetailDto oldTripBook,
      final TripBookDetailDto newTripBook) {

    // Stays null when no billing component changed, and callers receive that null.
    ChangeLogDTO changeLogDTO = null;

    // Property changes are computed before the billing check and are thrown away if no billing
    // component changed.
    List<ChangeLogDTO.PropertyChangeLog> propertyChangeLogs =
        getPropertyChangeLogs(oldTripBook, newTripBook);

    List<ChangeLogDTO.BillingComponentChangeLog> billingComponentChanges = tripBookService
        .getBillingComponentChanges(oldTripBook, newTripBook);

    if (!CollectionUtils.isEmpty(billingComponentChanges)) {
      ChangeLog changeLog = new ChangeLog();
      changeLog.setJourneyId(newTripBook.getStaticTripDetails().getJourneyId());
      changeLog.setTripBookId(newTripBook.getStaticTripDetails().getId());
      changeLog.setPropertyChangeLogs(propertyChangeLogs);
      changeLog.setBillingComponentChangeLogs(billingComponentChanges);
      // Difference of new minus old totals, for example 1200 - 1000 = 200, or negative when
      // charges fell; both totals must be present.
      changeLog.setTotalChange(
          newTripBook.getStaticTripDetails().getTotalCharges()
              .subtract(oldTripBook.getStaticTripDetails().getTotalCharges()));

      // Going through save() converts the persisted entity, so the returned DTO carries the stored
      // id and creation timestamp.
      changeLogDTO = save(changeLog);
    }

    return changeLogDTO;
  }

  @Override
  public List<ChangeLogDTO> getChangeLogsByIds(final List<Long> changeLogIds) {
    return changeLogRepository.getByIdIn(changeLogIds)
        .stream()
        .map(this::convert)
        .collect(Collectors.toList());
  }

  @Override
  public List<ChangeLogDTO> getChangeLogsByJourneyId(String journeyId) {
    return changeLogRepository.getByJourneyId(journeyId)
        .stream()
        .map(this::convert)
        .collect(Collectors.toList());
  }

  private ChangeLogDTO convert(final ChangeLog changeLog) {
    // A null entity maps to an empty DTO rather than null.
    if (changeLog == null) {
      return new ChangeLogDTO();
    }

    ChangeLogDTO changeLogDTO = new ChangeLogDTO();
    changeLogDTO.setId(changeLog.getId());
    changeLogDTO.setJourneyId(changeLog.getJourneyId());
    changeLogDTO.setTripBookId(changeLog.getTripBookId());
    changeLogDTO.setBillingComponentChangeLogs(changeLog.getBillingComponentChangeLogs());
    changeLogDTO.setPropertyChangeLogs(changeLog.getPropertyChangeLog());
    changeLogDTO.setTotalChange(changeLog.getTotalChange());
    // Relies on the entity having a creation timestamp, which is read as epoch milliseconds.
    changeLogDTO.setCreatedAt(changeLog.getCreatedTimestamp().getMillis());

    return changeLogDTO;
  }

  private List<ChangeLogDTO.PropertyChangeLog> getPropertyChangeLogs(
      final TripBookDetailDto oldTripBook,
      final TripBookDetailDto newTripBook) {

    List<ChangeLogDTO.PropertyChangeLog> propertyChangeLogs = Lists.newArrayList();

    // Only a differing contract route code produces a property entry; equal codes leave the list
    // empty.
    if (CommonUtils.isNotEqual(
        oldTripBook.getStaticTripDetails().getContractRouteCode(),
        newTripBook.getStaticTripDetails().getContractRouteCode())) {
      // getDeclaredField does not see inherited fields, so the parent field must be declared on
      // the trip book class itself and the child field on the parent field's declared type; values
      // are then read from getStaticTripDetails(), so the parent name must name that object's
      // field.
      try {
        // resolve the field reflectively from the names held in the field category
        Field newField = newTripBook.getClass()
            .getDeclaredField(FieldCategory.CONTRACT_ROUTE_CODE.getFieldParentName())
            .getType()
            .getDeclaredField(FieldCategory.CONTRACT_ROUTE_CODE.getFieldName());
        // Lets get() read a private field; without it get() throws IllegalAccessException.
        newField.setAccessible(true);
        Field oldField = oldTripBook.getClass()
            .getDeclaredField(FieldCategory.CONTRACT_ROUTE_CODE.getFieldParentName())
            .getType()
            .getDeclaredField(FieldCategory.CONTRACT_ROUTE_CODE.getFieldName());
        oldField.setAccessible(true);

        // Objects.toString with a null default keeps a missing value as null instead of the text
        // "null".
        propertyChangeLogs.add(
            ChangeLogDTO.PropertyChangeLog.builder()
                .fieldCategory(FieldCategory.CONTRACT_ROUTE_CODE)
                .oldValue(Objects.toString(oldField.get(oldTripBook.getStaticTripDetails()), null))
                .newValue(Objects.toString(newField.get(newTripBook.getStaticTripDetails()), null))
                .build()
        );

      } catch (NoSuchFieldException | IllegalAccessException e) {
        // A reflection failure is logged and the entry skipped; the list is still returned, so
        // createLogs carries on.
        log.error("Unable to create property change logs for {}, error {}",
            newTripBook.getStaticTripDetails().getJourneyId(), ExceptionUtils.getFullStackTrace(e));
      }
    }

    return propertyChangeLogs;
  }
}
