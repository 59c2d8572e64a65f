// Stand-in for the HR base library's extension-point proxy: with no customer plug-in installed, calls go to the default implementation.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultImpl;

    HRPluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    /** Runs the call on the (only) implementation present, the default one, and returns its results. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        if (defaultImpl != null) {
            results.add(call.apply(defaultImpl));
        }
        return results;
    }
}
