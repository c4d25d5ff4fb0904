// Stand-in for the maker's finance library: a bean that runs scheduled tasks; reads taskId, payload and milestone from UserContext attributes (only the members this project calls).
package com.dortavik.finance.service.scheduleTask;

import java.util.concurrent.Callable;

public interface ScheduleTaskHandler<T> extends Callable<T> {
}
