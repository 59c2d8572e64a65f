// Stand-in for the host platform's pair of two values.
package kd.bos.util;

import java.io.Serializable;

public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getKey() {
        return first;
    }

    public B getValue() {
        return second;
    }
}
