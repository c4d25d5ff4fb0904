/*
 * Checks zero-based pagination: five items in pages of two make three pages, and the page at index
 * 2 holds only the fifth item.
 */
package com.dortavik.prime.tracking.pilot.common.util;

import static org.junit.Assert.assertEquals;

import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import java.util.Arrays;
import org.junit.Test;

public class ListUtilsTest {

  /** Payout lists page from 0; the last page holds the remainder. */
  @Test
  public void paginatesZeroBased() {
    PaginationDto dto = ListUtils.paginateList(Arrays.asList(1, 2, 3, 4, 5), 2, 2);
    assertEquals(3, dto.getTotalPages());
    assertEquals(Arrays.asList(5), dto.getObjects());
  }
}
