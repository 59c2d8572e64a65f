// Stand-in for the host platform's operation context: an opaque per-thread holder handed along to pool threads.
package kd.bos.context;

public class OperationContext {

    private static final InheritableThreadLocal<OperationContext> CURRENT = new InheritableThreadLocal<OperationContext>() {
        @Override
        protected OperationContext initialValue() {
            return new OperationContext();
        }
    };

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext context) {
        CURRENT.set(context == null ? new OperationContext() : context);
    }
}
