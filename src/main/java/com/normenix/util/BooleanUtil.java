package com.normenix.util;

/**
 * A simple utility class to work with booleans.
 */
public class BooleanUtil
{
    /**
     * Check if a specified string is equal to true, ignoring case.
     *
     * @param in String to test.
     * @return true if the specified string is equal to true, ignoring case.
     */
    public static boolean isTrue(String in)
    {
        if ( in != null && in.length() == 4 )
        {
            char[] ch = in.toCharArray();

            return ( ch[0] == 'T' || ch[0] == 't' ) &&
                   ( ch[1] == 'R' || ch[1] == 'r' ) &&
                   ( ch[2] == 'U' || ch[2] == 'u' ) &&
                   ( ch[3] == 'E' || ch[3] == 'e' );
        }

        return false;
    }

    /**
     * Check if a specified string is equal to false, ignoring case.
     *
     * @param in String to test.
     * @return true if the specified string is equal to false, ignoring case.
     */
    public static boolean isFalse(String in)
    {
        if ( in != null && in.length() == 5 )
        {
            char[] ch = in.toCharArray();

            return ( ch[0] == 'F' || ch[0] == 'f' ) &&
                   ( ch[1] == 'A' || ch[1] == 'a' ) &&
                   ( ch[2] == 'L' || ch[2] == 'l' ) &&
                   ( ch[3] == 'S' || ch[3] == 's' ) &&
                   ( ch[4] == 'E' || ch[4] == 'e' );
        }

        return false;
    }

    /**
     * Check if a specified string is null, empty or equal to null.
     *
     * @param in String to test.
     * @return true if the specified string is null, empty, or equal to
     *         null ignoring case.
     */
    public static boolean isNull(String in)
    {
        if ( in == null || in.length() == 0 )
        {
            return true;
        }
        else if ( in.length() == 4 )
        {
            char[] ch = in.toCharArray();

            return (( ch[0] == 'N' || ch[0] == 'n' ) &&
                    ( ch[1] == 'U' || ch[1] == 'u' ) &&
                    ( ch[2] == 'L' || ch[2] == 'l' ) &&
                    ( ch[3] == 'L' || ch[3] == 'l' ));
        }

        return false;
    }

    /**
     * Convert the specified string to a boolean object.
     *
     * @param in String to convert to a boolean.
     * @return  null if the specified string is null, empty or equal to
     *          null.  Otherwise, a new Boolean that is true if the string
     *          is equal to true.
     */
    public static Boolean getBooleanOrNull(String in)
    {
        if ( isNull(in) == false )
        {
            return new Boolean(isTrue(in));
        }

        return null;
    }

    /**
     * Return the boolean value for the specified string.
     *
     * @param in String to convert to a boolean primitive.
     * @param defVal Value to return if the specified string is either
     *  null or interpreting the string as a boolean value fails.
     * @return The boolean primitive for the specified string.
     */
    public static boolean getBoolean(String in, boolean defVal)
    {
        if ( in != null )
        {
            if ( defVal )
            {
                // Default value was true, so return true if the string does NOT
                // indicate false.
                return !isFalse(in.trim());
            }
            else
            {
                // Default value was false, so ONLY return true if the string
                // explicitly indicates true.
                return isTrue(in.trim());
            }
        }

        return defVal;
    }

    /**
     * Return the boolean value for the specified flag.  Possable flag values
     * are Y/N.
     *
     * @param in String to process.
     * @param defVal Default value to return if the specified string is either
     *  null or interpreting the string as a boolean value fails.
     * @return The boolean primitive for the specified string.
     */
    public static boolean getFlagAsBoolean(String in, boolean defVal)
    {
        if ( in != null )
        {
            if ( defVal )
            {
                // Default value was true, so ONLY return false if the flag is
                // explicitly set to N or n.
                return in.indexOf('N') != 0 && in.indexOf('n') != 0;
            }
            else
            {
                // Default value was false, so ONLY return true if the flag is
                // explicitly set to Y or y.
                return in.indexOf('Y') == 0 || in.indexOf('y') == 0;
            }
        }

        return defVal;
    }

    /**
     * Return the string flag value (Y or N) for the specified boolean value.
     *
     * @param in Boolean value to convert.
     * @return Y if specified boolean is true or N if the specified boolean is
     *  false.
     */
    public static String getFlagAsString(boolean in)
    {
        if ( in )
        {
            return Character.toString('Y');
        }

        return Character.toString('N');
    }

    /**
     * Return a boolean of the specified string if string is a status code
     * (A/D or Y/N).
     *
     * @param in Origional string to compare.
     * @param defVal Value to return if the specified string is null or does
     *  not start with the status code opposite to it.
     * @return A/Y = true, D/N = false.
     */
    public static boolean getStatusAsBoolean(String in, boolean defVal)
    {
        if ( in != null )
        {
            if ( defVal )
            {
                // Default value was true, so ONLY return false if the flag is
                // explicitly set to D/d or N/n.
                return in.indexOf('D') != 0 && in.indexOf('d') != 0 &&
                       in.indexOf('N') != 0 && in.indexOf('n') != 0;
            }
            else
            {
                // Default value was false, so ONLY return true if the flag is
                // explicitly set to A/a or Y/y.
                return in.indexOf('A') == 0 || in.indexOf('a') == 0 ||
                       in.indexOf('Y') == 0 || in.indexOf('y') == 0;
            }
        }

        return defVal;
    }

    /**
     * Return a status code (A or D) of the specified boolean value.
     *
     * @param in Boolean value to convert.
     * @return A if specified boolean is true or D if the specified
     *  boolean is false.
     */
    public static String getStatusAsString(boolean in)
    {
        if ( in )
        {
            return Character.toString('A');
        }

        return Character.toString('D');
    }
}
