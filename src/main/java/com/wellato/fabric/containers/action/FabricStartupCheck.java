/*
 * Checks whether each enabled component answers healthily under a public base URL, then prints one
 * overall boolean to standard output. main stores five flags from arguments 1 to 5, and
 * componentHealthChecks runs the matching checks in a fixed order. Each check ANDs its result into
 * the shared static fabricStartupCheck, which starts true, so one failure makes the printed value
 * false while later checks still run. Basic checks pass on HTTP 200 through RestClient. Full
 * checks download JSON and need a named field equal to "PASSED" in any case. With no flag enabled,
 * the output is true.
 */
package com.wellato.fabric.containers.action;

import com.wellato.fabric.containers.util.LoggingUtil;
import com.wellato.fabric.containers.util.RestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.h2.util.IOUtils;
import org.json.JSONObject;

public final class FabricStartupCheck {
    
    private static final String TRUE = "true";
    
    /**
     * Only ever updated with &=, so once it is false it stays false for the rest of the run.
     */
    private static boolean fabricStartupCheck = true;
    private static String identityEnabled = null;
    private static String consoleEnabled = null;
    private static String apiportalEnabled = null;
    private static String integrationEnabled = null;
    private static String messagingEnabled = null;
    
    public static final int ZERO = 0;
    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int THREE = 3;
    public static final int FOUR = 4;
    public static final int FIVE = 5;
    
    private FabricStartupCheck() {
        
    }
    
    public static void main(String[] args) {
        String publicURL = args[ZERO];
        identityEnabled = args[ONE];
        consoleEnabled = args[TWO];
        apiportalEnabled = args[THREE];
        integrationEnabled = args[FOUR];
        messagingEnabled = args[FIVE];
        
        LoggingUtil.disableLogging();
        
        componentHealthChecks(publicURL);
        // The outcome is reported only by printing it; this method sets no exit code from it.
        System.out.println(fabricStartupCheck);
    }
    
    private static void componentHealthChecks(String publicURL) {
        // Each flag matches "true" case-insensitively, and any other value skips that component's
        // check.
        if (identityEnabled.equalsIgnoreCase(TRUE)) {
            checkIdentityStartup(publicURL);
        }
        if (consoleEnabled.equalsIgnoreCase(TRUE)) {
            checkMFConsoleStartup(publicURL);
        }
        if (apiportalEnabled.equalsIgnoreCase(TRUE)) {
            checkAPIPortalStartup(publicURL);
        }
        if (integrationEnabled.equalsIgnoreCase(TRUE)) {
            checkIntegrationStartup(publicURL);
        }
        if (messagingEnabled.equalsIgnoreCase(TRUE)) {
            checkEngagementStartup(publicURL);
        }
    }
    
    private static void checkIdentityStartup(String publicURL) {
        fabricStartupCheck &= isBasicHealthCheckPassed(publicURL +
                                                              "/authService");
    }
    
    private static void checkMFConsoleStartup(String publicURL) {
        // The same endpoint is downloaded three separate times, once per field. A failed request
        // or a value other than PASSED makes that part false.
        String healthCheckURL = publicURL + "/mfconsole/health_check/all";
        boolean accountsStartupStatus = isFullHealthCheckPassed(healthCheckURL, "accounts");
        boolean portalStartupStatus = isFullHealthCheckPassed(healthCheckURL, "portal");
        boolean workspaceStartupStatus = isFullHealthCheckPassed(healthCheckURL, "workspace");
        
        fabricStartupCheck &= (accountsStartupStatus && portalStartupStatus &&
                                      workspaceStartupStatus);
    }
    
    private static void checkAPIPortalStartup(String publicURL) {
        fabricStartupCheck &= isBasicHealthCheckPassed(publicURL +
                                                              "/apiportal/healthcheck");
    }
    
    private static void checkIntegrationStartup(String publicURL) {
        // The admin endpoint must report healthCheck and the services endpoint
        // applicationHealthCheck. A URL whose path matched neither word would be skipped without
        // touching the result.
        List<String> integrationURLS = getListOfIntegrationURLS(publicURL);
        
        for (String url : integrationURLS) {
            // Routing is by substring of the part after publicURL, so a publicURL that itself
            // contains "admin" or "services" doesn't change the key, and the first branch wins.
            String path = url.substring(publicURL.length());
            if (path.toLowerCase().contains("admin")) {
                fabricStartupCheck &= isFullHealthCheckPassed(url, "healthCheck");
            } else if (path.toLowerCase().contains("services")) {
                fabricStartupCheck &= isFullHealthCheckPassed(url, "applicationHealthCheck");
            }
        }
    }
    
    private static void checkEngagementStartup(String publicURL) {
        fabricStartupCheck &= isFullHealthCheckPassed(publicURL +
                                                              "/kpns/service/healthcheck/json", "healthCheck");
    }
    
    private static List<String> getListOfIntegrationURLS(String publicURL) {
        return Arrays.asList(publicURL + "/admin/healthcheck?output=json",
                publicURL + "/services/healthcheck?output=json");
    }
    
    /**
     * Any exception is printed and counts as a failure. That includes a failed connection, a
     * timeout, a body that isn't JSON, or a missing field, since JSONObject.getString throws. For
     * example, {"healthCheck":"passed"} passes and {"healthCheck":"FAILED"} fails.
     */
    private static boolean isFullHealthCheckPassed(String urlString, String healthCheckStr) {
        try {
            String json = downloadHealthCheckJson(urlString);
            JSONObject jObj = new JSONObject(json);
            return "PASSED".equalsIgnoreCase(jObj.getString(healthCheckStr));
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }
    
    private static boolean isBasicHealthCheckPassed(String url) {
        // One 15000 ms limit applies to getting a connection from the pool, to connecting, and to
        // waiting between data packets.
        int timeout = 15000;
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(timeout).setConnectTimeout(timeout)
                .setSocketTimeout(timeout).build();
        HttpGet request = new HttpGet(url);
        int statusCode = executeRestfulService(request, requestConfig, url);
        
        // Only exactly 200 passes. For example, 204 or 503 is printed and counts as a failure.
        if (statusCode != HttpStatus.SC_OK) {
            System.out.println("Server returned HTTP response code: " + statusCode + " for URL : " + url);
        }
        return statusCode == HttpStatus.SC_OK;
    }
    
    private static int executeRestfulService(HttpGet request, RequestConfig requestConfig, String url) {
        return new RestClient().executeMethod(request, requestConfig, url);
    }
    
    private static String downloadHealthCheckJson(String urlString) throws IOException {
        // The same 15 seconds as the basic check, for connecting and for waiting for data.
        URLConnection connection = new URL(urlString).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // For an HTTP URL, an error status such as 500 makes getInputStream throw IOException,
        // which the caller turns into false.
        InputStream is = connection.getInputStream();
        // A length of 0 tells H2's readBytesAndClose to read the whole stream, and it closes the
        // stream afterwards.
        byte[] data = IOUtils.readBytesAndClose(is, 0);
        
        // The body is always decoded as UTF-8, whatever charset the server declares.
        return new String(data, "UTF-8");
    }
}
