// Stand-in for the host platform's custom system parameter request: the keys to look up.
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;


public class CustomParam {

    private final Set<String> searchKeySet = new HashSet<>();

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
