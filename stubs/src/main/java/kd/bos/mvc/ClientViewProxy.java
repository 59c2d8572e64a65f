// Stand-in for the host platform's client view proxy: records the client actions asked of it.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final List<Object[]> actions = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        actions.add(new Object[] {key, methodName, args});
    }

    /** Each recorded action as {control key, method name, arguments}. */
    public List<Object[]> getActions() {
        return actions;
    }
}
