/*
 * Groups three expense lists for a route: trip expenses, loading and unloading expenses, and
 * approved advance amounts. The empty constructor leaves each list null.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class RouteExpenseBreakupDTO {

    private List<TripRouteExpenseDTO> tripExpenseList;
    private List<TripRouteLoadingUnloadingExpenseDTO> loadingUnloadingExpenseList;
    private List<TripApprovedAmountDTO> advanceAmountDTOList;
}
