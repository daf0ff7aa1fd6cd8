package app.alnorex;

import java.util.Objects;

/**
 * Base of 3-tuples: two triples are equal when their three elements are equal, so a freshly
 * built triple finds the entry stored under an equal one.
 */
public abstract class BaseTriple<L, M, R> {

    public abstract L getFirst();

    public abstract M getSecond();

    public abstract R getThird();

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BaseTriple)) {
            return false;
        }
        BaseTriple<?, ?, ?> other = (BaseTriple<?, ?, ?>) obj;
        return Objects.equals(getFirst(), other.getFirst())
                && Objects.equals(getSecond(), other.getSecond())
                && Objects.equals(getThird(), other.getThird());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getFirst(), getSecond(), getThird());
    }
}
