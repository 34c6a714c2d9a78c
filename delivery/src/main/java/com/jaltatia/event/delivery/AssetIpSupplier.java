/*
 * Looks up this host's asset IP once, when the class is first loaded, and hands that cached value
 * to every caller afterwards.
 */
package com.jaltatia.event.delivery;

import com.jaltatia.asm.datamgr.AssetDM;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.collaboration.util.logger.Logger;

public class AssetIpSupplier
{
    private static final Logger LOG = Logger.getLogger(AssetIpSupplier.class);

    private static String assetIp;

    static
    {
        try
        {
            // If the lookup throws, the error is logged, assetIp stays null and getIp returns null
            // from then on; nothing retries the lookup.
            AssetDM assetDm = DMFactory.getInstance().getDataMgr(AssetDM.class);
            assetIp = assetDm.getMyAssetIp();
        }
        catch (Exception e)
        {
            LOG.error("<init> failed to get the assetIp", e);
        }
    }

    private AssetIpSupplier() { }

    public static String getIp()
    {
        return assetIp;
    }
}
