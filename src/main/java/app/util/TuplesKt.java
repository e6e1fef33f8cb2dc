/*
 * Builds a Pair from two values and infers both type arguments.
 */
package app.util;

public final class TuplesKt {

    public static <A, B> Pair<A, B> pairOf(A f, B s) {
        return new Pair<>(f, s);
    }
}
