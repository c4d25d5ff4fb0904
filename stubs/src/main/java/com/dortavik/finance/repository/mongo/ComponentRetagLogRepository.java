// Stand-in for the maker's finance library: Mongo repository of ComponentRetagLog (only the members this project calls).
package com.dortavik.finance.repository.mongo;

import com.dortavik.finance.entity.mongo.ComponentRetagLog;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface ComponentRetagLogRepository extends MongoRepository<ComponentRetagLog, String> {
}
