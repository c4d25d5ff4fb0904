package com.dortavik.prime.billing.repository.mongo;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.prime.billing.entity.mongo.ClientRuleSequence;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ClientRuleSequenceRepository extends MongoRepository<ClientRuleSequence, String> {

	/**
	 * The active sequence of a client for one service type, or null.
	 */
	ClientRuleSequence findByClientCodeAndServiceTypeAndIsActiveIsTrue(String clientCode, ServiceType serviceType);

}
