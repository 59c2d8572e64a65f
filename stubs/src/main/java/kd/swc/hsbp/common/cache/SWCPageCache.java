// Stand-in for the base library's page cache wrapper: stores values as text in the view's page cache.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SWCPageCache {

    private final IPageCache pageCache;

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    /** A string is stored as it is; anything else as JSON. */
    public void put(String key, Object value) {
        String text;
        if (value == null) {
            text = null;
        } else if (value instanceof String) {
            text = (String) value;
        } else {
            text = JSON.toJSONString(value);
        }
        pageCache.put(key, text);
    }

    public <T> T get(String key, Class<T> type) {
        String text = pageCache.get(key);
        if (text == null) {
            return null;
        }
        if (type == String.class) {
            return type.cast(text);
        }
        return JSON.parseObject(text, type);
    }

    /** Values go to the page cache as they are put, so there is nothing left to write. */
    public void saveChanges() {
    }
}
