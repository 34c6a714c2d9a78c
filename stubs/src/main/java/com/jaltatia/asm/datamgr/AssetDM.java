package com.jaltatia.asm.datamgr;

import java.net.InetAddress;

/**
 * Stand-in for the platform's asset data manager. This machine's asset IP is the setting
 * (system property) asset.ip, or the loopback address when it is not set.
 */
public class AssetDM
{
    public String getMyAssetIp()
    {
        return System.getProperty("asset.ip", InetAddress.getLoopbackAddress().getHostAddress());
    }
}
