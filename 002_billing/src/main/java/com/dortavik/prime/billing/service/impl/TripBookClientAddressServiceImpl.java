/*
 * Fills in, clears and refreshes the encoded client billing and mailing address hashes stored on
 * trip books. The state of each trip book comes from rule helpers returned by TripBookService. For
 * that state, the CMS client must return exactly one address; its hash is then hex-encoded with
 * the configured salt and stored. A child trip book whose hash is still empty takes its parent's
 * hash when both resolve to the same state. In most paths, the filled flags of the
 * CLIENT_ADDRESS_HASH and MAILING_ADDRESS_HASH field properties are then set to match the hashes.
 * The batch paths save through preProcessAndSave and create follow-up tasks.
 */
package com.dortavik.prime.billing.service.impl;

import com.google.common.collect.Lists;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.enums.AddressType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.prime.billing.entity.mysql.base.BaseEntity;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.utils.EncryptionUtils;
import com.dortavik.prime.billing.client.CmsServiceClient;
import com.dortavik.prime.billing.client.InvoiceServiceClient;
import com.dortavik.prime.billing.dto.GstApplicabilityDTO;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.TripSplitType;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.helper.dto.RuleApplicabilityHelper;
import com.dortavik.prime.billing.service.TripBookClientAddressService;
import com.dortavik.prime.billing.service.TripBookService;
import com.dortavik.prime.billing.service.split.SplitRelationService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Service
public class TripBookClientAddressServiceImpl implements TripBookClientAddressService {

  private static final Logger log = LoggerFactory.getLogger(TripBookClientAddressServiceImpl.class);

  @Autowired
  private TripBookService tripBookService;

  @Autowired
  private CmsServiceClient cmsServiceClient;

  @Autowired
  private InvoiceServiceClient invoiceServiceClient;

  @Autowired
  private SplitRelationService splitRelationService;

  /**
   * Salt for EncryptionUtils.hexEncode; raw CMS hashes are encoded with it before being stored or
   * searched, so lookups in doDelete only match hashes stored under the same salt.
   */
  @Value("${invoice.encryption.salt}")
  private String encryptionSalt;

  /**
   * Field names whose filled flag follows the two hashes; resetAllAddress uses this list, while
   * updateProperty repeats the same literals, so a rename must touch both places.
   */
  private static final List<String> addressProperties =
      Lists.newArrayList("CLIENT_ADDRESS_HASH", "MAILING_ADDRESS_HASH");

  @Override
  public void setClientAddress(TripBook tripBook) {
    // A null parent makes the overload skip parent inheritance and only refresh the property
    // flags.
    setClientAddress(tripBook, null);
  }

  @Override
  public void setClientAddress(final TripBook tripBook, final TripBook parentTripBook) {
    // Clearing first means hashes and invoice groups from earlier runs never survive; whatever is
    // not re-fetched or inherited below stays null.
    resetAllAddress(tripBook);
    RuleApplicabilityHelper ruleHelper = tripBookService.getApplicableStateByTripBook(
        Collections.singletonList(tripBook), tripBook.getTripClientCode(), tripBook.getServiceType(),
        true);
    // One state is derived from the state-to-ids map and is used for both the billing and the
    // mailing lookup.
    String state = tripBookService.getStateForAddress(ruleHelper.getBillingStateToTripBookIds());

    if (ruleHelper.getBillingAddressUpdateList().contains(tripBook.getId())) {
      log.info("No fixed rule could be applied for tripBook : {}", tripBook.getId());
      getAddressAndSet(tripBook, state, AddressType.BILLING);
    }

    // Boolean.FALSE.equals lets a null flag fall through to the mailing lookup. Because this runs
    // after the billing step, the mirrored mailing hash is the freshly fetched billing hash, or
    // null if none was found.
    if (Boolean.FALSE.equals(ruleHelper.getMailingAddressEnabled())) {
      tripBook.setClientMailingAddressHash(tripBook.getClientAddressHash());
      tripBook.setMailingInvoiceGroup("0");
    } else if (ruleHelper.getMailingAddressUpdateList().contains(tripBook.getId())) {
      getAddressAndSet(tripBook, state, AddressType.MAILING);
    }
    if (parentTripBook == null) {
      updateProperty(tripBook, AddressType.BILLING);
      updateProperty(tripBook, AddressType.MAILING);
      return;
    }
    // The parent's state is resolved with the last argument false, unlike the true used for the
    // child above.
    RuleApplicabilityHelper parentRuleHelper = tripBookService.getApplicableStateByTripBook(
        Collections.singletonList(parentTripBook), parentTripBook.getTripClientCode(),
        parentTripBook.getServiceType(), false);
    String parentAddressState =
        tripBookService.getStateForAddress(parentRuleHelper.getBillingStateToTripBookIds());
    // Billing must come before mailing: when mailing is disabled, the mailing step copies the
    // child's billing hash, which may have just been inherited here.
    populateClientAddressFromParent(tripBook, parentTripBook, state, parentAddressState);
    populateMailingAddressFromParent(tripBook, parentTripBook, state, parentAddressState,
        ruleHelper);
    updateProperty(tripBook, AddressType.BILLING);
    updateProperty(tripBook, AddressType.MAILING);
  }

  /**
   * Fills only an empty child hash, only from a non-empty parent hash, and only when both states
   * are non-null and equal. Example: child state "KA", parent state "KA", child hash empty, parent
   * hash "abc" gives the child "abc"; a parent state of "MH" leaves the child unchanged.
   */
  private void populateClientAddressFromParent(TripBook childTripBook, TripBook parentTripBook,
                                               String childAddressState, String parentAddressState) {
    if (!StringUtils.isEmpty(childTripBook.getClientAddressHash()) ||
        StringUtils.isEmpty(parentTripBook.getClientAddressHash())) {
      return;
    }
    if (parentAddressState == null || childAddressState == null ||
        !parentAddressState.equals(childAddressState)) {
      return;
    }
    childTripBook.setClientAddressHash(parentTripBook.getClientAddressHash());
  }

  private void populateMailingAddressFromParent(TripBook childTripBook, TripBook parentTripBook,
                                                String childAddressState, String parentAddressState,
                                                RuleApplicabilityHelper ruleHelper) {
    if (!StringUtils.isEmpty(childTripBook.getClientMailingAddressHash())) {
      return;
    }
    // This check runs before the parent check, so with mailing disabled the child mirrors its own
    // billing hash even when the parent has no mailing hash.
    if (Boolean.FALSE.equals(ruleHelper.getMailingAddressEnabled())) {
      childTripBook.setClientMailingAddressHash(childTripBook.getClientAddressHash());
      childTripBook.setMailingInvoiceGroup("0");
      return;
    }
    if (StringUtils.isEmpty(parentTripBook.getClientMailingAddressHash())) {
      return;
    }
    if (parentAddressState == null || childAddressState == null ||
        !parentAddressState.equals(childAddressState)) {
      return;
    }
    childTripBook.setClientMailingAddressHash(parentTripBook.getClientMailingAddressHash());
  }

  @Override
  @Transactional
  public void deleteClientAddressOnCmsTrigger(String clientCode, List<String> addressHash) {
    log.info("Client Code: {}, Addresses: {}", clientCode, addressHash);
    // Each hash is handled on its own, but all of them share this transaction, so under Spring's
    // default rules an unchecked exception for one hash also rolls back the earlier ones.
    addressHash.forEach(hash -> doDelete(clientCode, hash));
  }

  private void doDelete(String clientCode, String addressHash) {
    // CMS sends the raw hash, so it is encoded with the salt to match the stored form before the
    // query.
    String encodedAddress = EncryptionUtils.hexEncode(addressHash, encryptionSalt);
    log.info("Encoded Hash: {}", encodedAddress);
    List<TripBook> tripBooks =
        tripBookService.getEditableTripBooksWithClientAndAddressHashAndServiceType(clientCode,
            encodedAddress, null, true);
    log.info("Found trip books: {}", tripBooks.size());
    // Field properties are loaded onto these trip books before they are changed and saved.
    tripBookService.fetchPropertiesForTripBooks(tripBooks);
    tripBooks.forEach(tripBook -> {
      log.info("Resetting tripBook: {}", tripBook.getId());
      tripBook.setClientAddressHash(null);
      tripBook.setClientMailingAddressHash(null);
    });

    // createTask runs once per hash, because doDelete is called for each hash in the list.
    tripBookService.createTask(clientCode, ServiceType.PRIME.name(),
        TaskType.CMS_CLIENT_ADDRESS_UPDATE, false);
    tripBookService.preProcessAndSave(tripBooks);
  }

  @Override
  @Transactional
  public Boolean resetClientAddress(final String clientCode,
                                    final GstApplicabilityDTO gstApplicabilityDTO) {
    log.info("Resetting Address for client: {} ", clientCode);
    // The service type comes from the current user's business context, not from the arguments.
    String serviceType = UserContext.current().getBusinessContext().name();
    List<Long> tripBooks =
        tripBookService.getEditableTripBookIdsWithClientAndAddressHashAndServiceType(clientCode,
            null, serviceType, true);
    log.info("Trip Books Found: {}", tripBooks.size());
    // Hashes are reset in bulk by id, without loading entities; the task created afterwards drives
    // the later re-population.
    tripBookService.resetAddressHash(tripBooks);
    tripBookService.createTask(clientCode, serviceType, TaskType.INVOICE_CLIENT_SETTING_UPDATE,
        true);
    return true;
  }

  @Override
  @Transactional
  public void updateAddressForClient(final String clientCode, final String serviceType,
                                     Boolean notifyInvoice) {
    // Only trip books missing at least one of the two hashes are kept, so complete ones are never
    // re-fetched.
    List<TripBook> editableTripBooks = tripBookService
        .getEditableTripBooksWithClientAndAddressHashAndServiceType(clientCode, null, serviceType,
            false).stream()
        .filter(tripBook -> (StringUtils.isEmpty(tripBook.getClientAddressHash())
            || StringUtils.isEmpty(tripBook.getClientMailingAddressHash())))
        .collect(Collectors.toList());
    log.info("Found {} tripbooks", editableTripBooks.size());
    MultiValueMap<ServiceType, TripBook> tbByServiceType = new LinkedMultiValueMap<>();
    // Rules are resolved per service type, so the trip books are grouped by it;
    // LinkedMultiValueMap keeps the first-seen order of the types.
    editableTripBooks.forEach(tb -> tbByServiceType.add(tb.getServiceType(), tb));
    Map<Long, TripBook> tripBookMap =
        editableTripBooks.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    tbByServiceType.forEach((st, tripBooks) -> {
      RuleApplicabilityHelper ruleHelper =
          tripBookService.getApplicableStateByTripBook(tripBooks, clientCode, st, true);
      MultiValueMap<String, Long> tripBookByStateMap = ruleHelper.getBillingStateToTripBookIds();
      // With no state resolved, this group is skipped, but its trip books still go through parent
      // inheritance and are saved below.
      if (MapUtils.isEmpty(tripBookByStateMap)) {
        return;
      }
      setAddress(tripBookByStateMap, ruleHelper.getBillingAddressUpdateList(), tripBookMap,
          clientCode, AddressType.BILLING);
      // Boolean.TRUE.equals sends a null flag to the mirroring branch here.
      if (Boolean.TRUE.equals(ruleHelper.getMailingAddressEnabled())) {
        setAddress(tripBookByStateMap, ruleHelper.getMailingAddressUpdateList(), tripBookMap,
            clientCode, AddressType.MAILING);
      } else {
        // Mailing address disabled: mailing address mirrors the billing address
        ruleHelper.getMailingAddressUpdateList().forEach(id -> {
          TripBook tripBook = tripBookMap.get(id);
          // Copies the billing hash already set by setAddress above, so mailing can only be filled
          // where billing was.
          tripBook.setClientMailingAddressHash(tripBook.getClientAddressHash());
          tripBook.setMailingInvoiceGroup("0");
          updateProperty(tripBook, AddressType.MAILING);
        });
      }
    });
    // Runs after the state-based lookup, and the populate methods only fill empty hashes, so
    // addresses fetched from CMS take precedence over the parent's.
    populateAddressesFromParent(editableTripBooks);
    editableTripBooks
        .forEach(tb -> log.info("Client: {}, Id: {}, Address Hash: {}, Mailing Address Hash: {}",
            clientCode, tb.getId(), tb.getClientAddressHash(), tb.getClientMailingAddressHash()));
    tripBookService.preProcessAndSave(editableTripBooks);
    // The invoice service is called only when notifyInvoice is true. A false acknowledgement
    // throws an unchecked exception, and under Spring's default rules that rolls back the save
    // above.
    if (notifyInvoice && !invoiceServiceClient
        .markInvoiceSettingAsProcessed(clientCode, serviceType).getResponse()) {
      throw new PrimeBillingException("Invoicing System did not acknowledge status update request");
    }
  }

  /**
   * For each child trip book, looks up its parent through the split relation and loads it.
   * Non-child books, a missing parent id or a missing parent are skipped. Each child costs two
   * rule lookups: one for itself and one for its parent.
   */
  private void populateAddressesFromParent(List<TripBook> tripBooks) {
    tripBooks.forEach(tripBook -> {
      if (!TripSplitType.CHILD.equals(tripBook.getTripSplitType())) {
        return;
      }
      Long parentTripBookId = splitRelationService.getParentId(tripBook.getId());
      if (parentTripBookId == null) {
        return;
      }
      TripBook parentTripBook = tripBookService.getTripBookEntryById(parentTripBookId);
      if (parentTripBook == null) {
        return;
      }
      RuleApplicabilityHelper ruleHelper = tripBookService.getApplicableStateByTripBook(
          Collections.singletonList(tripBook), tripBook.getTripClientCode(),
          tripBook.getServiceType(), false);
      String childAddressState =
          tripBookService.getStateForAddress(ruleHelper.getBillingStateToTripBookIds());
      RuleApplicabilityHelper parentRuleHelper = tripBookService.getApplicableStateByTripBook(
          Collections.singletonList(parentTripBook), parentTripBook.getTripClientCode(),
          parentTripBook.getServiceType(), false);
      String parentAddressState =
          tripBookService.getStateForAddress(parentRuleHelper.getBillingStateToTripBookIds());
      populateClientAddressFromParent(tripBook,
          parentTripBook, childAddressState, parentAddressState);
      populateMailingAddressFromParent(tripBook, parentTripBook, childAddressState,
          parentAddressState, ruleHelper);
    });
  }

  @Override
  public void processAddedClientAddress(String clientCode) {
    // Only records a task for the client; no trip book is changed here.
    tripBookService.createTask(clientCode, ServiceType.PRIME.name(),
        TaskType.CMS_CLIENT_ADDRESS_UPDATE, false);
  }

  /**
   * For each state, keeps the ids that are also in the update list, makes one CMS call, encodes
   * the hash once and applies it to all of them. Example: state map {"KA":[1,2],"MH":[3]} with
   * update list [2,3] makes one KA call for book 2 and one MH call for book 3. If no single
   * address exists, those books are left untouched.
   */
  private void setAddress(MultiValueMap<String, Long> tripBookByState,
                          List<Long> tripBookIdsToUpdate, Map<Long, TripBook> tripBookMap,
                          String clientCode, AddressType addressType) {
    tripBookByState.forEach((state, tripBookIdsForState) -> {
      List<Long> idsToUpdate = tripBookIdsForState.stream()
          .filter(tripBookIdsToUpdate::contains)
          .collect(Collectors.toList());
      if (CollectionUtils.isNotEmpty(idsToUpdate)) {
        log.info("setting client address for client code: {} state: {}", clientCode, state);
        String addressHash = getClientAddressForState(clientCode, state, addressType);
        log.info("Billing address hash returned for client: {} address type: {} hash: {}.",
            clientCode, addressType, addressHash);
        if (!StringUtils.isEmpty(addressHash)) {
          String encodedAddress = EncryptionUtils.hexEncode(addressHash, encryptionSalt);
          idsToUpdate.forEach(tripBookId -> {
            // The flag is refreshed right after each assignment so the property matches the new
            // hash.
            _doSetAddress(tripBookMap.get(tripBookId), encodedAddress, addressType);
            updateProperty(tripBookMap.get(tripBookId), addressType);
          });
        }
      }
    });
  }

  private void _doSetAddress(TripBook tripBook, String encodedAddressHash, AddressType addressType) {
    // Any other address type falls through with no change.
    switch (addressType) {
      case BILLING:
        tripBook.setClientAddressHash(encodedAddressHash);
        break;
      case MAILING:
        tripBook.setClientMailingAddressHash(encodedAddressHash);
        break;
    }
  }

  // Only an unambiguous (single) address for the state is used
  private String getClientAddressForState(String clientCode, String state,
                                          AddressType addressType) {
    Response<Map<String, ClientDTO.ClientAddressDTO>> addressResponse =
        cmsServiceClient.getAddressHash(clientCode, state, addressType);
    // The hash is the map key, not a field of the DTO. An empty or multi-entry map, a null
    // response or a null body all return null, which callers treat as no address.
    if (addressResponse != null && addressResponse.getResponse() != null) {
      Map<String, ClientDTO.ClientAddressDTO> addressMap = addressResponse.getResponse();
      if (addressMap.size() == 1) {
        return addressMap.keySet().toArray()[0].toString();
      }
    }
    return null;
  }

  private void resetAllAddress(TripBook tripBook) {
    tripBook.setClientAddressHash(null);
    tripBook.setInvoiceGroup(null);
    tripBook.setClientMailingAddressHash(null);
    tripBook.setMailingInvoiceGroup(null);
    // Marks both address properties as unfilled. This needs getTripBookFieldProperties to return a
    // non-null collection.
    tripBook.getTripBookFieldProperties().stream()
        .filter(prop -> addressProperties.contains(prop.getFieldName()))
        .forEach(prop -> prop.setIsValueFilled(false));
  }

  /**
   * The flag becomes true exactly when the matching hash is non-empty; for example, a hash of null
   * or "" gives false.
   */
  private void updateProperty(TripBook tripBook, AddressType addressType) {
    switch (addressType) {
      case BILLING:
        {
          tripBook.getTripBookFieldProperties().stream()
              .filter(prop -> "CLIENT_ADDRESS_HASH".equals(prop.getFieldName()))
              .forEach(prop -> prop.setIsValueFilled(!StringUtils
                  .isEmpty(tripBook.getClientAddressHash())));
          break;
        }
      case MAILING:
        {
          tripBook.getTripBookFieldProperties().stream()
              .filter(prop -> "MAILING_ADDRESS_HASH".equals(prop.getFieldName()))
              .forEach(prop -> prop.setIsValueFilled(!StringUtils.isEmpty(tripBook
                  .getClientMailingAddressHash())));
          break;
        }
    }
  }

  /**
   * Unlike setAddress, this does not refresh the property flag; setClientAddress does that at the
   * end for both types.
   */
  private void getAddressAndSet(TripBook tripBook, String state, AddressType addressType) {
    String addressHash =
        getClientAddressForState(tripBook.getTripClientCode(), state, addressType);
    if (!StringUtils.isEmpty(addressHash)) {
      String encryptedAddress = EncryptionUtils.hexEncode(addressHash, encryptionSalt);
      _doSetAddress(tripBook, encryptedAddress, addressType);
    } else {
      log.info("No Address found for client: {} and state: {}", tripBook.getTripClientCode(), state);
    }
  }
}
