// Stand-in for a host platform form view: a page id and a page cache kept in a map.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class StandInFormView implements IFormView {

    private final String pageId;

    private final Map<String, String> cache = new HashMap<>();

    private final IPageCache pageCache = new IPageCache() {

        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    public StandInFormView(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }
}
