// Stand-in for the HR base library's extension-point proxy: calls the default implementation it was made with.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultPlugin;

    public HRPluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    /** No extension is registered, so the default implementation is called; its result is the one list item. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        results.add(call.apply(defaultPlugin));
        return results;
    }
}
