/*
 * Builds the init-parameter maps for a chain of OAuth 2.0 servlet filters from an OAuth2Conf and
 * registers those filters on a Hadoop HttpServer2. The constructor checks the configuration and
 * then fills every map once through initParams, so both registration methods pass the same values.
 * addFilterOnDefaultPath registers each filter under its name with its class, paths and map, while
 * addFilterOnMappingPath maps five of those names onto every path the server reports. The sign-out
 * filter is defined straight on the web app context for "/logout" only and is never mapped to the
 * extra paths.
 */
package org.apache.hadoop.security.authentication;

import io.transwarp.guardian.federation.utils.oauth2.web.filter.OAuth2AccessTokenAuthFilter;
import io.transwarp.guardian.federation.utils.oauth2.web.filter.OAuth2AuthProcessingFilter;
import io.transwarp.guardian.federation.utils.oauth2.web.filter.OAuth2RedirectionFilter;
import io.transwarp.guardian.federation.utils.oauth2.web.filter.OAuth2RequestWrapperFilter;
import io.transwarp.guardian.federation.utils.oauth2.web.filter.OAuth2SignOutFilter;
import io.transwarp.guardian.federation.utils.oauth2.web.filter.OAuth2SingleLogoutFilter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.http.HttpServer2;

/**
 * This class is auth filter provider for OAuth 2.0.
 */
public class OAuth2FilterProvider implements AuthFilterProvider {

    private static final Log LOG = LogFactory
            .getLog(OAuth2FilterProvider.class);
    /**
     * Each name is the key for one filter: the same constant is used when the filter is added and
     * when it is mapped to extra paths, so the names must stay distinct and match between both
     * methods.
     */
    public static final String FILTER_SINGLE_LOGOUT_FILTER_NAME = "OAuth2 Single Logout Filter";
    public static final String FILTER_ACCESS_TOKEN_FILTER_NAME = "OAuth2 Access Token Filter";
    public static final String FILTER_LOGOUT_NAME = "OAuth2 Sign Out Filter";
    public static final String FILTER_REDIRECT_NAME = "OAuth2 Redirection Filter";
    public static final String FILTER_AUTH_NAME = "OAuth2 Auth Processing Filter";

    public static final String FILTER_WRAPPER_NAME = "OAuth2 HttpServletRequest Wrapper Filter";

    private final HttpServer2 httpServer;
    /**
     * Read only by initParams, which runs once from the constructor, so later reads of the maps
     * never see a different configuration.
     */
    private OAuth2Conf configuration;

    /**
     * initParams leaves this map empty, so the single logout filter is registered without init
     * parameters.
     */
    private Map<String, String> singleLogoutParam;

    /**
     * Filter: OAuth2AccessTokenAuthFilter Params
     */
    private Map<String, String> accessTokenParam;

    /**
     * Filter: OAuth2SignOutFilter Params
     */
    private Map<String, String> signOutParams;

    /**
     * Filter: OAuth2RedirectionFilter Params
     */
    private Map<String, String> redirectionParams;

    /**
     * Filter: OAuth2AuthProcessingFilter Params
     */
    private Map<String, String> authParams;

    /**
     * Construction to create filter.
     *
     * @param httpServer    current http server.
     * @param configuration oauth relative configuration
     */
    public OAuth2FilterProvider(HttpServer2 httpServer,
                                OAuth2Conf configuration) {
        // The check runs before any field is assigned, so an invalid configuration leaves no
        // half-built provider; a null configuration fails here with a NullPointerException.
        if (!configuration.isValid()) {
            throw new IllegalArgumentException(
                    "Properties for OAuth2 configuration cannot be null or blank");
        }
        this.httpServer = httpServer;
        this.configuration = configuration;

        // Must come after the configuration field is set, since every map value is read from it.
        initParams();
    }

    @Override
    public void addFilterOnDefaultPath() {
        String[] defaultPath = {"/", "*.html", "*.jsp"};

        //OAuth2SingleLogoutFilter
        httpServer.addFilter(FILTER_SINGLE_LOGOUT_FILTER_NAME,
                OAuth2SingleLogoutFilter.class.getName(), new String[]{"/*"},
                singleLogoutParam);
        LOG.info("Add filter '" + FILTER_SINGLE_LOGOUT_FILTER_NAME
                + "' (class=" + OAuth2SingleLogoutFilter.class.getName()
                + ") to context " + httpServer.getWebAppContext().getDisplayName());

        //OAuth2AccessTokenAuthFilter
        httpServer.addFilter(FILTER_ACCESS_TOKEN_FILTER_NAME,
                OAuth2AccessTokenAuthFilter.class.getName(), defaultPath,
                accessTokenParam);

        //OAuth2SignOutFilter
        HttpServer2.defineAuthFilter(httpServer.getWebAppContext(), FILTER_LOGOUT_NAME,
                OAuth2SignOutFilter.class.getName(), signOutParams, new String[]{"/logout"});
        LOG.info("Added filter '" + FILTER_LOGOUT_NAME
                + "' (class=" + OAuth2SignOutFilter.class.getName() + ") to context "
                + httpServer.getWebAppContext().getDisplayName());

        //OAuth2RedirectionFilter
        httpServer.addFilter(FILTER_REDIRECT_NAME,
                OAuth2RedirectionFilter.class.getName(), defaultPath,
                redirectionParams);

        //OAuth2AuthProcessingFilter
        httpServer.addFilter(FILTER_AUTH_NAME,
                OAuth2AuthProcessingFilter.class.getName(), defaultPath,
                authParams);

        // Registered with an empty parameter map and after the other filters on the default paths.
        httpServer.addFilter(FILTER_WRAPPER_NAME,
                OAuth2RequestWrapperFilter.class.getName(), defaultPath,
                new HashMap<String, String>());
    }

    @Override
    public void addFilterOnMappingPath() {
        // For each extra path, the single logout, access token, redirection, auth and wrapper
        // filters are mapped in that order; the sign-out filter is left out, so "/logout" handling
        // stays on its own path.
        for (String path : httpServer.getFilterMappingPaths()) {
            httpServer.addFilterPathMapping(FILTER_SINGLE_LOGOUT_FILTER_NAME, path,
                    httpServer.getWebAppContext(), 1);
            httpServer.addFilterPathMapping(FILTER_ACCESS_TOKEN_FILTER_NAME, path,
                    httpServer.getWebAppContext(), 1);
            httpServer.addFilterPathMapping(FILTER_REDIRECT_NAME, path,
                    httpServer.getWebAppContext(), 1);
            httpServer.addFilterPathMapping(FILTER_AUTH_NAME, path,
                    httpServer.getWebAppContext(), 1);
            httpServer.addFilterPathMapping(FILTER_WRAPPER_NAME, path,
                    httpServer.getWebAppContext(), 1);
        }
    }

    private void initParams() {
        singleLogoutParam = new HashMap<>();

        accessTokenParam = new HashMap<>();
        // Access token and auth parameters take getBaseUrls(false), while sign-out and redirection
        // take getBaseUrls(true), so the two groups can receive different base URLs.
        accessTokenParam.put("baseUrls", configuration.getBaseUrls(false));
        accessTokenParam.put("userInfoEndpoint", configuration.getUserInfoEndpoint());
        accessTokenParam.put("clientId", configuration.getClientId());
        accessTokenParam.put("clientSecret", configuration.getClientSecret());
        // Values are stored as strings because the filters receive them as init parameters; here
        // the access token filter is told not to use a session.
        accessTokenParam.put("useSession", "false");

        signOutParams = new HashMap<>();
        signOutParams.put("baseUrls", configuration.getBaseUrls(true));
        signOutParams.put("clientId", configuration.getClientId());
        signOutParams.put("logoutEndpoint", configuration.getLogoutEndpoint());
        // Lets the sign-out filter accept GET requests, so a plain link to "/logout" can reach it.
        signOutParams.put("allowGetMethod", "true");

        redirectionParams = new HashMap<>();
        redirectionParams.put("baseUrls", configuration.getBaseUrls(true));
        redirectionParams.put("authorizationEndpoint", configuration.getAuthorizationEndpoint());
        redirectionParams.put("clientId", configuration.getClientId());
        // Each alternative is anchored with "$", so a value such as "/static/app.css" matches
        // through "\.css$" while "/app.css.html" matches none of them.
        redirectionParams.put("ignorePattern", "\\.js$|\\.css$|\\.png$|\\.jpg$|\\.jpeg$|\\.bmp$|\\.ico$");

        authParams = new HashMap<>();
        authParams.put("baseUrls", configuration.getBaseUrls(false));
        authParams.put("tokenEndpoint", configuration.getTokenEndpoint());
        authParams.put("userInfoEndpoint", configuration.getUserInfoEndpoint());
        authParams.put("clientId", configuration.getClientId());
        authParams.put("clientSecret", configuration.getClientSecret());
    }

    /**
     * Returns the same map instance that addFilterOnDefaultPath passes for this filter, not a
     * copy.
     */
    public Map<String, String> getSingleLogoutParam() {
        return singleLogoutParam;
    }

    public Map<String, String> getAccessTokenParam() {
        return accessTokenParam;
    }

    public Map<String, String> getSignOutParams() {
        return signOutParams;
    }

    public Map<String, String> getRedirectionParams() {
        return redirectionParams;
    }

    public Map<String, String> getAuthParams() {
        return authParams;
    }
}
