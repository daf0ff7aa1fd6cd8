package app.alnorex;

/**
 * 3-tuple container class
 */
public final class Triple<L,M,R> extends BaseTriple<L, M, R> {

    public final L first;   //First element in the tuple
    public final M second;  //Second element in the tuple
    public final R third;   //Third element in the tuple

    static {
        // Builds and discards an all-null triple when the class is initialized; null elements are
        // accepted.
        of(null, null, null);
    }

    public static <L, M, R>Triple<L, M, R>of(L first, M second, R third)
    {   return	new Triple<L, M, R>(first, second, third); }

    /**
     * The parameters map in order to first, second and third.
     */
    public Triple(L first, M second, R third) {
        this.first =    first;
        this.second =   second;
        this.third =    third;
    }

    @Override
    public M getSecond() {
        return this.second;
    }
    @Override
    public R getThird() {
        return this.third;
    }
    @Override
    public L getFirst() {
        return this.first;
    }
}
