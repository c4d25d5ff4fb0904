// Stand-in for the maker's finance library: Mongo repository of ScheduleTask (only the members this project calls).
package com.dortavik.finance.repository.mongo;

import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;
import java.util.List;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface ScheduleTaskRepository extends MongoRepository<ScheduleTask, String> {

  List<ScheduleTask> findByTaskStatus(TaskStatus taskStatus);
}
