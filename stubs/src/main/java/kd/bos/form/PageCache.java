// Stand-in for the host platform's page cache: string values by key for one page, kept in a map.
package kd.bos.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PageCache implements IPageCache {

    private final Map<String, String> values = Collections.synchronizedMap(new HashMap<>());

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
