/*
 * Prepares trip books for invoicing by converting them to UnbilledTripDTOs. Each round trip's
 * forward leg is paired with its return leg, which is nested inside the forward DTO. The
 * journey-id lookup and the filtered, paged query both end in convertAll. That method pairs legs
 * using route type, return contract route code and the childOf link, and loads missing partners
 * that are still unbilled. The status update and recalculation methods save the new status first,
 * then compress documents or call the FSC recalculation helper.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.prime.billing.dao.TripBookDao;
import com.dortavik.prime.billing.dto.UnbilledTripDTO;
import com.dortavik.prime.billing.dto.audit.TripBookStatusUpdateDto;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.DateRangeBasis;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.repository.mysql.TripBookRepository;
import com.dortavik.prime.billing.service.DocumentZipService;
import com.dortavik.prime.billing.service.InvoiceService;
import com.dortavik.prime.billing.service.diesel.FscRecalculationHelperService;
import com.dortavik.prime.billing.service.TripBookService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class InvoiceServiceImpl implements InvoiceService {

  private static final Logger log = LoggerFactory.getLogger(InvoiceServiceImpl.class);

  @Autowired
  private TripBookService tripBookService;

  @Autowired
  private TripBookDao tripBookDao;

  @Autowired
  private TripBookRepository tripBookRepository;

  @Autowired
  private DocumentZipService documentZipService;

  @Autowired
  private FscRecalculationHelperService fscRecalculationHelperService;

  /**
   * The ids are looked up as journey ids through getTripBookEntryByJourneyIdIn. A null or empty
   * list returns an empty result at once.
   */
  @Override public List<UnbilledTripDTO> getUnbilledTripDtos(List<Long> tripBookIds) {
    if (CollectionUtils.isEmpty(tripBookIds))
      return Collections.emptyList();

    List<TripBook> tripBooks = tripBookService.getTripBookEntryByJourneyIdIn(tripBookIds);
    /* Check if there exists any additional return trip */
    List<Long> childrenTripBooks = new ArrayList<>();
    List<Long> parentTripBooks = new ArrayList<>();
    // For each round-trip book, its own id is queued to fetch active children and its childOf to
    // fetch the active parent. This way both legs are present before conversion.
    tripBooks.stream().filter(tB -> tB.getRouteType().equals(TripType.ROUND_TRIP))
        .forEach(tB -> {
          childrenTripBooks.add(tB.getId());
          if (tB.getChildOf() != null)
            parentTripBooks.add(tB.getChildOf());
        });
    // These additions can repeat books already in the list.
    tripBooks.addAll(tripBookRepository.findByChildOfInAndIsActiveIsTrue(childrenTripBooks));
    tripBooks.addAll(tripBookRepository.findByIdInAndIsActiveIsTrue(parentTripBooks));
    // Keyed by id, so repeated books collapse into one entry. This matters because convertAll's
    // Collectors.toMap throws IllegalStateException on duplicate ids.
    Map<Long, TripBook> tripBookMap = new HashMap<>();
    tripBooks.forEach(tB -> {
      tripBookMap.put(tB.getId(), tB);
    });

    /* Return only unique tripBooks */
    return convertAll(new ArrayList<>(tripBookMap.values()));
  }

  /**
   * Asks the DAO for UNBILLED trip books matching the filters, converts and pairs them, then
   * slices the result in memory.
   */
  @Transactional @Override public PaginatedResponse<UnbilledTripDTO> getUnbilledTripBooksByFilters(
      List<String> clientCode, List<ServiceType> serviceTypes, List<String> originCities,
      List<String> destinationCities, List<Long> tripIds, List<Long> tripBookIds, TripType tripType,
      List<FreightType> freightTypes, Long fromDate, Long toDate, DateRangeBasis dateRangeBasis,
      List<String> vehicleTypes, List<String> contractRouteCode, Integer pageNumber,
      Integer pageSize) {

    // Page numbers here start at 1, and anything below 1 becomes 1. A page size outside 1 to 100
    // becomes 20, so both 0 and 250 turn into 20.
    pageNumber = (pageNumber < 1) ? 1 : pageNumber;
    pageSize = (pageSize < 1 || pageSize > 100) ? 20 : pageSize;
    List<TripBook> tripBooks = tripBookDao
        .getTripBooksForInvoicing(clientCode, serviceTypes, originCities, destinationCities, tripIds,
            tripBookIds, tripType, freightTypes, new ArrayList<TripBookStatus>() {{
              add(TripBookStatus.UNBILLED);
            }}, fromDate, toDate, dateRangeBasis, vehicleTypes, contractRouteCode,
            PageRequest.of(pageNumber, pageSize));

    // Paging is applied again to the converted DTOs, because pairing changes the count. Nested
    // return legs do not count as rows.
    return convertAll(tripBooks, pageNumber, pageSize);
  }

  @Transactional @Override public Boolean updateTripBookStatus(
      TripBookStatusUpdateDto statusUpdateDto) {
    // Rejects a null body, an empty trip id list or a missing status as a bad request.
    if (statusUpdateDto == null || CollectionUtils.isEmpty(statusUpdateDto.getTripIds())
        || statusUpdateDto.getStatus() == null)
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Incompatible Request Body");

    // Trip ids are resolved as journey ids, matching getUnbilledTripDtos.
    List<TripBook> tripBooks = tripBookService
        .getTripBookEntryByJourneyIdIn(statusUpdateDto.getTripIds());
    tripBooks.forEach(tB -> tB.setTripBookStatus(statusUpdateDto.getStatus()));
    tripBookService.save(tripBooks);

    // Documents are compressed only when moving to BILLED, and only after the new status has been
    // saved.
    if (statusUpdateDto.getStatus().equals(TripBookStatus.BILLED))
      documentZipService.compressAllDocuments(statusUpdateDto.getTripIds(), true);

    return true;
  }

  /**
   * Each resulting DTO is either a one-way trip or a forward leg with its return leg nested
   * inside. Round-trip legs that end up without a partner are left out of the result entirely.
   */
  private List<UnbilledTripDTO> convertAll(List<TripBook> tripBooks) {

    List<UnbilledTripDTO> unbilledTrips = new ArrayList<>();
    // Input ids must be unique, or toMap throws. getUnbilledTripDtos guarantees this by
    // deduplicating first.
    Map<Long, TripBook> tripBookMapById = tripBooks.stream()
        .collect(Collectors.toMap(x -> x.getId(), x -> x));
    // Keyed by the parent id, so two children of the same parent in one list would make toMap
    // throw.
    Map<Long, TripBook> tripBookMapByChildOf = tripBooks.stream().filter(x -> x.getChildOf() != null)
        .collect(Collectors.toMap(x -> x.getChildOf(), x -> x));

    /*
     *  pairedTripBookMap => (Map each Parent Ids with Children Ids and vice versa)
     *  parentTripBooksToCheck => (Check if exists parent Ids missing in current TripBooks list and not "Billed")
     *  childrenTripBooksToCheck => (Check if exists children Ids missing in current TripBooks list and not "Billed")
     *  tripBookIdsToReturn => (TripBook Ids (forward trip) to return in final response)
     */

    Map<Long, Long> pairedTripBookMap = new HashMap<>();
    List<Long> parentTripBookIdsToCheck = new ArrayList<>();
    List<Long> childrenTripBookIdsToCheck = new ArrayList<>();
    List<Long> tripBookIdsToReturn = new ArrayList<>();

    for (TripBook tripBook : tripBooks) {
      if (tripBook.getRouteType().equals(TripType.ROUND_TRIP)) {
        // A round trip with a return contract route code is treated as the forward leg. One
        // without it is treated as the return leg, linked through childOf. A return leg with a
        // null childOf is skipped altogether.
        if (tripBook.getReturnContractRouteCode() != null) { // Case 1: This is forward trip
          if (tripBookMapByChildOf.containsKey(tripBook.getId())) {
            /* When Return Trip is in current list */
            pairedTripBookMap.put(tripBook.getId(), tripBookMapByChildOf.get(tripBook.getId()).getId());
          } else { // Save Id for further checks
            childrenTripBookIdsToCheck.add(tripBook.getId());
          }
        } else { // Case 2: This is return trip
          if (tripBook.getChildOf() != null) {
            if (tripBookMapById.containsKey(tripBook.getChildOf())) {
              /* When Forward Trip is in current list */
              pairedTripBookMap.put(tripBook.getChildOf(), tripBook.getId());
            } else { // Save Id for further checks
              parentTripBookIdsToCheck.add(tripBook.getChildOf());
            }
          }
        }
      } else { // Case 3: One way trip
        tripBookIdsToReturn.add(tripBook.getId());
      }
    }

    // Only active UNBILLED partners are fetched. A leg whose partner is already billed stays
    // unpaired and is dropped.
    Map<Long, TripBook> parentTripBooksToCheck = tripBookRepository
        .findByIdInAndTripBookStatusAndIsActiveIsTrue(parentTripBookIdsToCheck, TripBookStatus.UNBILLED)
        .stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
    Map<Long, TripBook> childrenTripBooksToCheck = tripBookRepository
        .findByChildOfInAndTripBookStatusAndIsActiveIsTrue(childrenTripBookIdsToCheck, TripBookStatus.UNBILLED)
        .stream().collect(Collectors.toMap(x -> x.getChildOf(), x -> x));

    // Example: forward leg 10 is in the list, and its return leg 11 is fetched as unbilled. This
    // pairs 10 with 11 and adds 11 to tripBookMapById so the DTO loop can find it.
    childrenTripBookIdsToCheck.stream().filter(id -> childrenTripBooksToCheck.containsKey(id)).forEach(id -> {
      pairedTripBookMap.put(id, childrenTripBooksToCheck.get(id).getId());
      tripBookMapById.put(childrenTripBooksToCheck.get(id).getId(), childrenTripBooksToCheck.get(id));
    });

    parentTripBookIdsToCheck.stream().filter(id -> parentTripBooksToCheck.containsKey(id)).forEach(id -> {
      // Here id is a parent id. The fetched parent becomes the key, and the in-list return leg
      // whose childOf is that id becomes the value.
      pairedTripBookMap.put(parentTripBooksToCheck.get(id).getId(), tripBookMapByChildOf.get(id).getId());
      tripBookMapById.put(parentTripBooksToCheck.get(id).getId(), parentTripBooksToCheck.get(id));
    });

    // Map keys are forward-leg ids. Sorting merges them with the one-way ids in ascending id
    // order, which decides how pages are sliced.
    tripBookIdsToReturn.addAll(pairedTripBookMap.keySet());
    Collections.sort(tripBookIdsToReturn);

    /* Create dto's */
    for(Integer i = 0; i < tripBookIdsToReturn.size(); i++) {
      Long tbId = tripBookIdsToReturn.get(i);
      if(pairedTripBookMap.containsKey(tbId))
        unbilledTrips.add(convertWithReturnTrip(
            tripBookMapById.get(tbId),
            tripBookMapById.get(pairedTripBookMap.get(tbId))
        ));
      else
        unbilledTrips.add(convertWithReturnTrip(
            tripBookMapById.get(tbId),
            null
        ));
    }

    return unbilledTrips;
  }

  private PaginatedResponse<UnbilledTripDTO> convertAll(List<TripBook> tripBooks, Integer pageNumber,
      Integer pageSize) {
    List<UnbilledTripDTO> dtos = convertAll(tripBooks);
    // Example: page 2 of size 20 covers indices 20 up to 40. With 25 DTOs it returns 20 to 24.
    // With 15 DTOs it returns an empty page but still reports a total of 15.
    Integer startPoint = pageSize * (pageNumber - 1);
    Integer endPoint = pageSize * pageNumber;
    if (dtos.size() > startPoint) {
      List<UnbilledTripDTO> dtosToReturn =
          (dtos.size() < endPoint) ? dtos.subList(startPoint, dtos.size()) :
              dtos.subList(startPoint, endPoint);
      return new PaginatedResponse<>(dtosToReturn, dtos.size(), pageNumber, pageSize);
    } else {
      return new PaginatedResponse<>(Collections.emptyList(), dtos.size(), pageNumber, pageSize);
    }
  }

  private UnbilledTripDTO convertWithReturnTrip(TripBook forwardTripBook,
      TripBook returnTripBook) {
    UnbilledTripDTO unbilledDto = convert(forwardTripBook);
    // The return leg is nested inside the forward DTO rather than added as its own row.
    if (returnTripBook != null)
      unbilledDto.setReturnTrip(convert(returnTripBook));
    return unbilledDto;
  }

  @Override
  public UnbilledTripDTO convert(TripBook tripBook) {
    // Requires non-null departure, arrival and updated timestamps, freight detail and total
    // charges. nonFreight is total charges minus the freight charge, so 1000 total with 800
    // freight gives 200.
    return UnbilledTripDTO.builder()
        .tripBookId(tripBook.getId())
        .clientCode(tripBook.getTripClientCode())
        .contractRouteCode(tripBook.getContractRouteCode())
        .clientName(tripBook.getClientName())
        .route(tripBook.getClientRoute())
        .routeCities(tripBook.getContractRoute())
        .tripId(tripBook.getJourneyId())
        .tripStartDate(tripBook.getDepartureTimestamp().getMillis())
        .tripEndDate(tripBook.getArrivalTimestamp().getMillis())
        .vehicleNumber(tripBook.getVehicleNumber())
        .vehicleType(tripBookService.getVehicleName(tripBook.getVehicleType()))
        .tripType(tripBook.getRouteType())
        .freightType(tripBook.getFreightType())
        .fromStateCode(tripBook.getFromStateCode())
        .toStateCode(tripBook.getToStateCode())
        .preTaxAmount(tripBook.getTotalCharges())
        .baseFreight(tripBook.getFreightDetail().getFreightCharge())
        .nonFreight(tripBook.getTotalCharges().subtract(tripBook.getFreightDetail().getFreightCharge()))
        .lastEditedDate(tripBook.getUpdatedTimestamp().getMillis())
        .build();
  }

  @Transactional @Override public void triggerRecalculation(List<Long> tripBookIds,
      TripBookStatus tripBookStatus) {
    // Rejects an empty id list or a null status as a bad request.
    if (CollectionUtils.isEmpty(tripBookIds) || tripBookStatus == null) {
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Incompatible Request Body");
    }
    // These are trip book ids, unlike the journey ids used by updateTripBookStatus.
    List<TripBook> tripBooks = tripBookService.getTripBookEntriesById(tripBookIds);
    tripBooks.forEach(tB -> tB.setTripBookStatus(tripBookStatus));
    tripBookService.save(tripBooks);
    // Runs after the save and receives the requested ids as given, not the ids of the books
    // actually loaded.
    fscRecalculationHelperService.recalculateFsc(tripBookIds);
  }
}
