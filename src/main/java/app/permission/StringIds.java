/*
 * Two string ids are held as reassignable public static ints.
 */
package app.permission;

/**
 * Resource ids.
 */
@SuppressWarnings("unused")
public abstract class StringIds {
    public static int stringA = 2131689474;
    public static int stringB = 2131689475;
}
