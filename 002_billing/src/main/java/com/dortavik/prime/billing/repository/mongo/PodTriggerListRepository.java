/*
 * Mongo repository of PodTriggerList documents looked up by status, either one status or any of
 * several, with each query derived by Spring Data from the method name.
 */
package com.dortavik.prime.billing.repository.mongo;

import com.dortavik.prime.billing.entity.mongo.PodTriggerList;
import com.dortavik.prime.billing.enums.PodTriggerStatus;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PodTriggerListRepository extends MongoRepository<PodTriggerList, String> {

	List<PodTriggerList> findByStatus(PodTriggerStatus status);

	List<PodTriggerList> findByStatusIn(Collection<PodTriggerStatus> statuses);

}
