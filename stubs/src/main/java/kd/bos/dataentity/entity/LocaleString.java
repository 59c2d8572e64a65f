// Stand-in for the host platform's multi-language text: one value per language, read in the current one.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String getLocaleValue() {
        return get(DEFAULT_LANG);
    }

    @Override
    public void setLocaleValue(String value) {
        put(DEFAULT_LANG, value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
