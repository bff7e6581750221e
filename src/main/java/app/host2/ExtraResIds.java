/*
 * Exposes one int constant, assigned once when the class initializes.
 */
package app.host2;

public final class ExtraResIds {
    public static final int resIdExtra;

    static {
        // Assigning here rather than at the declaration keeps it from being inlined as a
        // compile-time constant.
        resIdExtra = 2131952766;
    }
}
