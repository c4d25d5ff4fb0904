/*
 * Declares a single operation that clears the chain-break flag on stored replay-log keys.
 */
package com.dortavik.prime.billing.dao.mongo;

public interface ReplayLogKeyMetadataDao {

  void resetChainBreak();
}
