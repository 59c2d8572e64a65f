// Stand-in for the SDK's calculation-list service contract; the host finds its implementation through java.util.ServiceLoader.
package kd.sdk.swc.hsas.service.spi;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public interface CalPersonListService {

    /** The implementation the host dispatches to (the first one registered under META-INF/services). */
    static CalPersonListService getInstance() {
        Iterator<CalPersonListService> services = ServiceLoader.load(CalPersonListService.class).iterator();
        if (!services.hasNext()) {
            throw new IllegalStateException("no CalPersonListService registered");
        }
        return services.next();
    }

    Map<String, Object> updateCalPerson(Long calTaskId, List<Long> addFileIdList, List<Long> delFileIdList,
                                        List<Long> updateFileIdList);
}
