// Stand-in for the host platform's close callback: the plug-in class and action id told when a shown form closes.
package kd.bos.form;

import java.io.Serializable;


public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }

    /** A callback to the given plug-in object (its class is recorded). */
    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }
}
