/*
 * Checks that the payout reference service keeps one reference per duty, and one per upload
 * category, for a transaction. The mocked repository is backed by the list `stored`, and the tests
 * count its entries. The finder answers from the list by transaction id and reference type. Save
 * adds an object only once, so updating a reference that is already saved leaves the count
 * unchanged. The duty test also sends the stored data through the JSON column converter and back.
 * JUnit 4 builds a new instance per test method, so each test starts with an empty list.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.converter.JsonReferenceDataJpaConverterJson;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PayoutReferenceRepository;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutEventDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutPilotDutyDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutUploadComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutTransactionService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** A payout event's reference per transaction: one per duty (and upload category), stored as readable JSON. */
public class PayoutReferenceServiceImplTest {

  /**
   * Shared by the repository answers and the assertions; saved objects are held by reference, so
   * later changes the service makes to them show up here.
   */
  private final List<PayoutReference> stored = new ArrayList<>();
  private final PayoutReferenceServiceImpl service = new PayoutReferenceServiceImpl();
  /**
   * Id 7 is what the finder compares against each reference's transaction id.
   */
  private final PilotPayoutTransaction txn = PilotPayoutTransaction.builder().id(7L)
      .pilotPayoutTransactionType(PilotPayoutTransactionType.HOURLY).build();

  @Before
  public void repositoryInMemory() {
    PayoutReferenceRepository repository = mock(PayoutReferenceRepository.class);
    // The answer does not look at the active flag, so every saved reference is found whatever its
    // active state; the transaction id is compared with equals against the boxed long argument.
    when(repository.findByTransactionIdAndReferenceTypeInAndIsActiveIsTrue(anyLong(), anyList()))
        .thenAnswer(i -> stored.stream().filter(r -> r.getTransactionId().equals(i.getArgument(0))
            && ((List) i.getArgument(1)).contains(r.getReferenceType())).collect(Collectors.toList()));
    when(repository.save(any(PayoutReference.class))).thenAnswer(i -> {
      PayoutReference r = i.getArgument(0);
      // contains uses PayoutReference.equals, so saving an object already in the list does not add
      // it a second time.
      if (!stored.contains(r)) {
        stored.add(r);
      }
      return r;
    });
    // The names given must match the impl's field names; the component and transaction services
    // are bare mocks that return Mockito defaults.
    ReflectionTestUtils.setField(service, "referenceRepository", repository);
    ReflectionTestUtils.setField(service, "componentService", mock(PayoutComponentService.class));
    ReflectionTestUtils.setField(service, "transactionService", mock(PayoutTransactionService.class));
  }

  @Test
  public void repeatedDutyEventUpdatesItsReferenceAndTheStoredJsonReadsBack() {
    // Both events carry reference id 11, with one hour and then two hours of duty in milliseconds.
    service.createUpdate(txn, dutyEvent(3_600_000L));
    service.createUpdate(txn, dutyEvent(7_200_000L));

    // A single entry shows the second event updated the first reference instead of adding another.
    assertEquals(1, stored.size());
    JsonReferenceDataJpaConverterJson converter = new JsonReferenceDataJpaConverterJson();
    String json = converter.convertToDatabaseColumn(stored.get(0).getReferenceData());
    PayoutPilotDutyDto readBack = (PayoutPilotDutyDto) converter.convertToEntityAttribute(json);
    assertEquals(Long.valueOf(7_200_000L), readBack.getDutyHoursInMillis());
    // The hourly transaction pays temp pilots, so data without an onboarding type gets TEMP.
    assertEquals(OnBoardingType.TEMP, readBack.getOnBoardingType());
    assertEquals("7200000",
        service.getKeyValueMapFromReferenceData(json).get("dutyHoursInMillis").toString());
    // Input that is not JSON gives an empty map, not an exception.
    assertEquals(0, service.getKeyValueMapFromReferenceData("not json").size());
  }

  @Test
  public void uploadsOfOneDutyKeepOneReferencePerCategory() {
    service.createUpdateUploadReference(txn, upload(ComponentName.PENALTY, 100.0), null);
    service.createUpdateUploadReference(txn, upload(ComponentName.CASHBOOK_MANUAL, 40.0), null);
    // The third upload repeats PENALTY for duty 11 with a new amount.
    service.createUpdateUploadReference(txn, upload(ComponentName.PENALTY, 150.0), null);

    // PENALTY was saved first, so index 0 holds it, now carrying the later amount of 150.
    assertEquals(2, stored.size());
    assertEquals(Double.valueOf(150.0),
        ((PayoutUploadComponentDto) stored.get(0).getReferenceData()).getAmount());
  }

  private static PayoutEventDto dutyEvent(long dutyHours) {
    return PayoutEventDto.builder().referenceId(11L).referenceType(ReferenceType.PILOT_DUTY)
        .rawData(PayoutPilotDutyDto.builder().dutyHoursInMillis(dutyHours).build()).build();
  }

  private static PayoutEventDto upload(ComponentName name, double amount) {
    CategoryDto category = new CategoryDto(ComponentCategory.DEDUCTION, name);
    return PayoutEventDto.builder().referenceId(11L)
        .referenceType(ReferenceType.PAYOUT_UPLOAD_COMPONENT)
        .rawData(PayoutUploadComponentDto.builder().categoryDto(category).amount(amount)
            .comments("upload").build()).build();
  }
}
