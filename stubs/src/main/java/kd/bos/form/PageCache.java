// Stand-in for the host platform's page cache: string values by key for one page, in a map.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache implements IPageCache {

    private final String pageId;
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
