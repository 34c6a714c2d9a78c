/*
 * Holds shared string constants for the token cookie prefix, the affinity parameter and resource
 * names, and exposes the asset IP cached by AssetIpSupplier.
 */
package com.jaltatia.event.delivery;

public class Config
{
    public static final String COOKIE_PREFIX = "aa-token-";

    public static final String AFFINITY_PARAMETER_NAME = "affinity";
    
    public static final String USERS_RESOURCE_NAME = "users";
    
    public static final String CLIENTS_RESOURCE_NAME = "clients";
    
    public static final String BSID_RESOURCE_NAME = "bsid";
    
    private Config() { }

    public static String getAssetIp()
    {
        // Returns null when the one-time lookup in AssetIpSupplier failed.
        return AssetIpSupplier.getIp();
    }


}
