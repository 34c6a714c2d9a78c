/*
 * Serves long-poll subscriptions over HTTP: GET registers an open request with the shared sessions
 * manager, and DELETE removes the session named in the path. Both methods first pass through one
 * validation chain. It checks that the data grid is deployed (503), that the path parses (400),
 * that the cookie token is authenticated (403), and that the affinity parameter names this asset
 * (301 redirect). Validation writes the error or redirect response itself and returns null, so the
 * callers act only on a non-null result.
 */
package com.jaltatia.event.http;

import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.commons.lang.ArgAssert;
import com.jaltatia.event.delivery.Config;
import com.jaltatia.event.delivery.LoggerWrapper;
import com.jaltatia.zephyr.services.event.delivery.datagrid.EventDeliveryDataGrid;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@WebServlet(name = "LongPollServlet", urlPatterns = "/event-delivery/channels/long-polling/*", asyncSupported = true)
@MultipartConfig
public class EventDeliveryLongPollServlet extends HttpServlet {
	private static final long serialVersionUID = -6931641580699308317L;
	/** A LoggerWrapper for this class. */
	private static final LoggerWrapper LOG = new LoggerWrapper(
			Logger.getLogger(EventDeliveryLongPollServlet.class));

	/**
	 * The singleton is fetched once in the constructor and shared by every request to this
	 * servlet. It is transient because HttpServlet is serializable.
	 */
	private final transient LongPollSessionsManager sessionsManager;
  
    public EventDeliveryLongPollServlet() {
        super();
        sessionsManager = LongPollSessionsManager.getInstance();
    }

    /**
	 * Validates the request and registers a new long-poll {@link AsyncContext} with the sessions manager.
	 */
    @Override
    protected final void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    	ArgAssert.assertNotNull(request);
    	ArgAssert.assertNotNull(response);
    	LOG.fine("doGet() subscribing to notification URL=", request.getRequestURI());
    	
        // A null result means the response has already been sent as an error or redirect, so
        // nothing more may be written.
        final RestPathParameters pathParameters = validateRequestAndGetRestPathParameters(request, response);
        if (pathParameters != null) {
        	startAsyncContext(request, response, pathParameters);
        }
    }
    
	/**
	 * Implements the removal of a long-poll session from this app-server upon HTTP DELETE request on a client-id resource, by validating the request and 
	 * removing the associated long-poll session from this app-server.
	 */
    @Override
	protected final void doDelete(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    	ArgAssert.assertNotNull(request);
    	ArgAssert.assertNotNull(response);

    	LOG.fine("doDelete() deleting notification URL=", request.getRequestURI());

    	final RestPathParameters pathParameters = validateRequestAndGetRestPathParameters(request, response);
    	if (pathParameters != null) {
    		removeSession(pathParameters);
    	}
	}
    
    
	/**
	 * The order of checks matters: the grid check comes first because authentication queries the
	 * grid, and the affinity redirect is reached only by requests that are already authenticated.
	 */
	private RestPathParameters validateRequestAndGetRestPathParameters(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final String methodName = "validateRequestAndGetRestPathParameters() ";
		
		if (LOG.isFinestEnabled()) {
            LOG.finest(methodName, String.format("active threads=%s", Thread.activeCount()));
        }
		
		if (!EventDeliveryDataGrid.getInstance().isSpaceDeployed()) {
			final String errorMessage = "CECommonSpace space is unreachable.";
			LOG.error(methodName, errorMessage);
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, errorMessage);
    		return null;
		}
		
		final RestPathParameters pathParameters = getRestParameters(request);
		if (pathParameters == null) {
			LOG.error(methodName, "sending error response indicating that the request was bad");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad Request");
        	return null;
		}
		
		if (!isAuthenticated(request, pathParameters)) {
			LOG.fine(methodName, "request not authenticated");
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden");
    		return null;
    	}
		
		// For example, request URI /event-delivery/channels/long-polling/u1/c1 without the
		// parameter gets Location /services/event-delivery/channels/long-polling/u1/c1?<affinity
		// name>=<asset IP>; the affinity parameter is the only query part in that Location.
		if (!isSessionAffinityValid(request)) {
			LOG.fine(methodName, "No session affinity - responding with session affinity: " + Config.getAssetIp());
        	response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
        	response.setHeader("Location", new StringBuilder().append("/services").append(request.getRequestURI())
        												.append("?").append(Config.AFFINITY_PARAMETER_NAME)
        												.append("=").append(Config.getAssetIp()).toString());
			return null;
		}
		return pathParameters;
	}
    
    private void startAsyncContext(final HttpServletRequest request, final HttpServletResponse response, final RestPathParameters pathParameters) 
    throws IOException {
    	
    	// startAsync keeps the response open after doGet returns, so completing it later is left
    	// to whoever holds the context.
    	final AsyncContext asyncContext = request.startAsync(request, response);
    	try {
    		sessionsManager.addAsyncContext(asyncContext, pathParameters);
        } catch (final Exception e) {
        	LOG.error("startAsyncContext() internal error, returning error and closing connection.", e);
            final HttpServletResponse asyncResponse = (HttpServletResponse)asyncContext.getResponse();
        	asyncResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to create a session");
        	asyncContext.complete();
        }
	}
    

    private void removeSession(final RestPathParameters pathParameters) {
        this.sessionsManager.removeSession(pathParameters);
        Response.status(Response.Status.OK);
    }
    
    /**
     * The constructor signals a malformed path with IllegalArgumentException, which becomes null
     * and then a 400; other exceptions propagate to the container.
     */
    private RestPathParameters getRestParameters(final HttpServletRequest request) throws IOException {
        try {
            return new RestPathParameters(request);
        } catch (IllegalArgumentException e) {
        	return null;
        }
    }

    
    /**
	 * Checks whether the affinity route of the request should be this asset or not.
	 * @param request
	 * @return true if the session affinity given in the request matches this asset (IP).
	 * Returns false if no session affinity is given or it points to another asset.
	 */
	private boolean isSessionAffinityValid(final HttpServletRequest request) {
		final String methodName = "isSessionAffinityValid() ";
		// The value must equal the asset IP as an exact string; a blank or different value sends
		// the caller to the redirect branch.
		final String sessionAffinity = request.getParameter(Config.AFFINITY_PARAMETER_NAME); 
		if (StringUtils.isBlank(sessionAffinity)) {
			LOG.fine(methodName, "no session affinity provided");
			return false;
		} else if (!(sessionAffinity.equals(Config.getAssetIp()))) {
			LOG.fine(methodName, "session affinity ", sessionAffinity, "does not match the local server ", Config.getAssetIp());
			return false;
		}
		return true;
	}

	/**
	 * Looks up the cookie named after the path's user id and asks the grid whether its token is
	 * registered for that user and client id. Missing cookies, a missing or blank token, and an
	 * unregistered token all yield false.
	 */
	private boolean isAuthenticated(final HttpServletRequest request, final RestPathParameters pathParameters) {
		final String methodName = "isAuthenticated() ";
		final Cookie[] cookies = request.getCookies();
		if (cookies != null && cookies.length > 0) {
			final String token = getValueFromCookie(cookies, pathParameters.getUserId());
			if (StringUtils.isBlank(token)) {
				LOG.error(methodName, "no token in cookie or token is blank"); 
			} else {
				final boolean userAuthenticated = EventDeliveryDataGrid.getInstance().isAuthenticated(token, pathParameters.getUserId(), pathParameters.getClientId());
				if (userAuthenticated) {
					return true;
				} else {
					LOG.error(methodName, "token from cookie is not registered"); 
				}
			}
		} else {
			LOG.error(methodName, "no cookies in request"); 
		}
		return false;
	}

	private String getValueFromCookie(final Cookie[] cookies, final String userId) {
		final String methodName = "getValueFromCookie() ";
		// Names are compared case-insensitively, and the first match wins. When nothing matches,
		// the result is the empty string, which isAuthenticated treats as blank.
		final String cookieNameForCurrentUser = Config.COOKIE_PREFIX + userId;
		LOG.fine(methodName, "looking for cookie named=", cookieNameForCurrentUser);
		String value = "";
		for (int i = 0; i < cookies.length; i++) {
			if(cookies[i].getName().equalsIgnoreCase(cookieNameForCurrentUser)){
				value = cookies[i].getValue();
				break;
			}
		}
		// The token itself is not logged, only whether one was found.
		LOG.fine(methodName, "done, token found=", !StringUtils.isEmpty(value));
		return value;
	}

}
