// Stand-in for the host platform's message levels with their numeric values.
package kd.bos.entity.validate;

public enum ErrorLevel {

    Warning(1), Error(2), FatalError(3);

    private final int value;

    ErrorLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
