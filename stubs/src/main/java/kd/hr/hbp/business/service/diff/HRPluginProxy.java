// Stand-in for the HR base library's extension proxy: calls the default implementation the caller handed in.
package kd.hr.hbp.business.service.diff;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultImpl;

    public HRPluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    /** No extension is installed, so the default implementation answers. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return Collections.singletonList(call.apply(defaultImpl));
    }
}
