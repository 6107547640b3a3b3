package app.billing;

/**
 * Where an unlock came from.
 */
public enum UnlockSource
{
    GPS, AMAZON, SCREENSHOTS, FREEBIE;

    /**
     * Returns GPS, since "gps" upper-cases to the constant name.
     */
    public static UnlockSource getDefault()
    {
        return valueOf("gps".toUpperCase());
    }
}
