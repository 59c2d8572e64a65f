// Stand-in for the HR base library's extension proxy: calls the default implementation it was made with.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultImpl;

    public HRPluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    /** No extension is registered here, so the call goes to the default implementation; its answer is returned in a list. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        results.add(call.apply(defaultImpl));
        return results;
    }
}
