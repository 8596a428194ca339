/*
 * Shared empty arrays and single instances of six Kind implementations, which callers can reuse
 * instead of allocating new ones.
 */
package app.util2;

public class Constants {

    public static final byte[] EMPTY_BYTES = new byte[0];

    public static final int[] EMPTY_INTS = new int[0];

    public static final double[] EMPTY_DOUBLES = new double[0];

    public static final char[] EMPTY_CHARS = new char[0];

    public static final String[] EMPTY_STRINGS = new String[0];

    /**
     * The other three Kind instances are held as constants on the Kind interface itself.
     */
    public static final Kind fourthKind = new FourthKind();

    public static final Kind fifthKind = new FifthKind();

    public static final Kind sixthKind = new SixthKind();

    public static final Kind seventhKind = new SeventhKind();

    public static final Kind eighthKind = new EighthKind();

    public static final Kind ninthKind = new NinthKind();


    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

}
