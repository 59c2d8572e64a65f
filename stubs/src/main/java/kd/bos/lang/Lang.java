// Stand-in for the host platform's language enum: the current language comes from the request context.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN,
    zh_TW,
    en_US;

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    /** The BCP 47 tag, e.g. "zh-CN". */
    public String getLangTag() {
        return name().replace('_', '-');
    }
}
