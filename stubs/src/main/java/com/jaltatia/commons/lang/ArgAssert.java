package com.jaltatia.commons.lang;

/**
 * Stand-in for the platform's argument checks: a failed check throws IllegalArgumentException.
 */
public final class ArgAssert
{
    private ArgAssert() { }

    public static void assertNotNull(final Object argument)
    {
        if (argument == null)
        {
            throw new IllegalArgumentException("argument is null");
        }
    }

    public static void assertNotBlank(final String argument)
    {
        if (argument == null || argument.isBlank())
        {
            throw new IllegalArgumentException("argument is blank");
        }
    }
}
