/*
 * Holds two values as one immutable value object, with equality by content, a matching hash and a
 * "(a, b)" text form. Either value may be null, and equals, hashCode and toString all treat null
 * as an ordinary value.
 */
package app.util;

import java.util.Objects;

public final class Pair<A, B> implements java.io.Serializable {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public final A getFirst() {
        return this.first;
    }

    public final B getSecond() {
        return this.second;
    }

    /**
     * Returns the same field as getFirst, so callers can read the pair by position.
     */
    public final A component1() {
        return this.first;
    }

    public final B component2() {
        return this.second;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Pair) {
                // The cast uses the raw type, so a Pair with any type arguments equals this one
                // when both values compare equal.
                Pair otherPair = (Pair)other;
                if (Objects.equals(this.getFirst(), otherPair.getFirst()) && Objects.equals(this.getSecond(), otherPair.getSecond())) {
                    return true;
                }
            }

            return false;
        }
        return true;
    }

    public int hashCode() {
        Object f = this.first;
        // Computes 31 * hash(first) + hash(second), with null counting as 0; for example, hashes 2
        // and 5 give 67.
        int hash = (f != null ? f.hashCode() : 0) * 31;
        Object s = this.second;
        return hash + (s != null ? s.hashCode() : 0);
    }

    public String toString() {
        StringBuilder builder = (new StringBuilder()).append('(');
        Object f = this.first;
        // append(Object) writes "null" for a null value, so a pair of null and 1 prints as (null,
        // 1).
        StringBuilder withFirst = builder.append(f).append(", ");
        Object s = this.second;
        return withFirst.append(s).append(')').toString();
    }
}
