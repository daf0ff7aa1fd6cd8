package app.math;

import java.math.BigInteger;

/**
 * A positive fraction kept in lowest terms, used for the frequency ratios of intervals.
 */
public class Ratio {

    private final BigInteger numerator;
    private final BigInteger denominator;

    public Ratio(long numerator, long denominator) {
        this(BigInteger.valueOf(numerator), BigInteger.valueOf(denominator));
    }

    private Ratio(BigInteger numerator, BigInteger denominator) {
        BigInteger gcd = numerator.gcd(denominator);
        this.numerator = numerator.divide(gcd);
        this.denominator = denominator.divide(gcd);
    }

    public Ratio multiply(Ratio other) {
        return new Ratio(numerator.multiply(other.numerator), denominator.multiply(other.denominator));
    }

    /**
     * The height of the ratio: the larger of its numerator and denominator in lowest terms. It
     * grows with the number of fifths stacked to reach an interval, 3^i for i fifths up, so
     * 3/2 gives 3 and 81/64 gives 81; 1/1 gives 1.
     */
    public BigInteger height() {
        return numerator.max(denominator);
    }
}
