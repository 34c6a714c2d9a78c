package com.jaltatia.event.delivery;

/**
 * Body of a SECURE_TOKEN message. For UPDATE, tokenId is the new token and oldTokenId the one it
 * replaces.
 */
public class SecureTokenBody
{
    public enum Action
    {
        ADD, UPDATE, DELETE
    }

    private Action action;
    private String tokenId;
    private String oldTokenId;

    public Action getAction()
    {
        return this.action;
    }

    public void setAction(final Action action)
    {
        this.action = action;
    }

    public String getTokenId()
    {
        return this.tokenId;
    }

    public void setTokenId(final String tokenId)
    {
        this.tokenId = tokenId;
    }

    public String getOldTokenId()
    {
        return this.oldTokenId;
    }

    public void setOldTokenId(final String oldTokenId)
    {
        this.oldTokenId = oldTokenId;
    }
}
