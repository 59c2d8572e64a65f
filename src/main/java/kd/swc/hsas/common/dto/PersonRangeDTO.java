/*
 * The values of one salary file for the fields that special pay rules filter on (field name to
 * value), used to find the special rule whose person range the file falls in.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PersonRangeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> dtoNameLangMap = new HashMap<>(16);

    /** Sets the value of a field; a field set twice keeps the last value. */
    public void addDtoNameLangMap(String fieldName, Object value) {
        dtoNameLangMap.put(fieldName, value);
    }

    public Map<String, Object> getDtoNameLangMap() {
        return dtoNameLangMap;
    }
}
