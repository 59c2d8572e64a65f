// Stand-in for the host platform's client view proxy contract: client actions sent to a form's controls.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
