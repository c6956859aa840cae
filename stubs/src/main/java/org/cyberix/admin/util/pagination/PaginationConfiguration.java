// Stand-in for the Cyberix platform: paging and filters of a list query.
package org.cyberix.admin.util.pagination;

import java.util.Map;

public class PaginationConfiguration {

    private final Integer firstRow;
    private final Integer numberOfRows;
    private final Map<String, Object> filters;

    public PaginationConfiguration(Map<String, Object> filters) {
        this(null, null, filters);
    }

    public PaginationConfiguration(Integer firstRow, Integer numberOfRows, Map<String, Object> filters) {
        this.firstRow = firstRow;
        this.numberOfRows = numberOfRows;
        this.filters = filters;
    }

    public Integer getFirstRow() {
        return firstRow;
    }

    public Integer getNumberOfRows() {
        return numberOfRows;
    }

    public Map<String, Object> getFilters() {
        return filters;
    }
}
