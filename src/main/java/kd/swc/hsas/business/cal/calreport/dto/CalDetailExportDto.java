package kd.swc.hsas.business.cal.calreport.dto;

import java.io.Serializable;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Request of a calculation-message or tip export: the columns (key to caption, in column order)
 * and the filters of the rows.
 */
public class CalDetailExportDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> headers;
    private QFilter[] filters;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
