package com.jaltatia.asm.datamgr;

/**
 * Stand-in for the platform's data manager factory: a data manager is a class of these stand-ins
 * with a no-argument constructor.
 */
public final class DMFactory
{
    private static final DMFactory INSTANCE = new DMFactory();

    private DMFactory() { }

    public static DMFactory getInstance()
    {
        return INSTANCE;
    }

    public <T> T getDataMgr(final Class<T> type)
    {
        try
        {
            return type.getDeclaredConstructor().newInstance();
        }
        catch (final ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("no data manager " + type.getName(), e);
        }
    }
}
