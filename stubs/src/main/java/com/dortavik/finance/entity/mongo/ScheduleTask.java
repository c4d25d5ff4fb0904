// Stand-in for the maker's finance library: Mongo record of a task run later by the named handler bean (only the members this project calls).
package com.dortavik.finance.entity.mongo;

import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;
import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "schedule_task")
public class ScheduleTask {
  @Id
  private String id;
  private TaskType taskType;
  private TaskStatus taskStatus;
  /**
   * Bean name of the ScheduleTaskHandler that runs the task.
   */
  private String handlerClass;
  private String payload;
  /**
   * Last step the handler recorded, so a rerun can resume after it.
   */
  private String serviceMilestone;
  private Long createdTimestamp;
  private Long executionDelayMillis;
  private Boolean emailTriggered;
  private String businessContext;
  private String remarks;
}
