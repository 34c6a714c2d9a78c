package com.jaltatia.event.http;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * <p>This class extracts request parameters from the URI path.</p>
 * */
public class RestPathParameters
{
    private static final Pattern pattern = Pattern.compile("(bsid/)(.+)(/clients/)(.+)");
    private final String bsid;
    private final String clientId;
    private final Set<String> acceptHeaders;

    /**
     * Constructor, extracts the request parameter from  URI path. The URI path contains the following part:
     * bsid/[bsid]/clients/[clientId]
     *
     * @param req Servlet request that contains Request parameters
     */
    public RestPathParameters(final HttpServletRequest req)
    {
        final String requestUri = req.getRequestURI();
        final Matcher matcher = pattern.matcher(requestUri);
        if (matcher.find())
        {
            bsid = matcher.group(2);
            clientId = matcher.group(4).replace("/", "");
            acceptHeaders = getSupportedContentTypes(req);
        }
        else
        {
            throw new IllegalArgumentException("Incorrect REST parameters");
        }
    }

    private Set<String> getSupportedContentTypes(final HttpServletRequest req)
    {
        final Set<String> supportedContentTypes = new HashSet<>();
        final Enumeration<String> acceptHeaderEnumeration = req.getHeaders("Accept");
        if (acceptHeaderEnumeration != null)
        {
            while (acceptHeaderEnumeration.hasMoreElements())
            {
                final String rawContentType = acceptHeaderEnumeration.nextElement();
                for (final String contentType : rawContentType.split(","))
                {
                    supportedContentTypes.add(contentType.trim());
                }
            }
        }
        return supportedContentTypes;
    }

    /**
     * get userId, represented on the URL path by bsid
     * @return the userId
     */
    public String getUserId()
    {
        return bsid;
    }

    /**
     * get clientId
     * @return the clientId
     */
    public String getClientId()
    {
        return clientId;
    }

    /**
     * get the supported content type by the client
     * @return the supported content type
     */
    public Set<String> getAcceptHeaders()
    {
        return acceptHeaders;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
