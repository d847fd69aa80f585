/*
 * Sends an account setup request: doAuthSetup builds a JSON payload from the given user,
 * environment and port details, posts it to a fixed accounts path under the given base URL and
 * reports success only for HTTP 200. postJson is the overridable step that performs the POST
 * through RestClient, which returns 500 when the request throws.
 */
package com.wellato.fabric.containers.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;

public class AuthSetupHandler {

    public boolean doAuthSetup(String currentURL, String userID, String password, String firstName, String lastName,
            String environmentName, Map<String, Integer> featurePortMap, String devPortalURL, boolean isAnalyticsEnabled) {

        String jsonPayload = getAccountsConfigPayload(currentURL, userID, password, firstName, lastName, environmentName, featurePortMap,
                devPortalURL, isAnalyticsEnabled);
        int authConfigStatusCode = postJson(currentURL, jsonPayload);

        System.out.println("Response code of POST api/v1_0/accounts/config/onebox: " + authConfigStatusCode);
        // Any other status, including other 2xx codes, counts as failure.
        return HttpStatus.SC_OK == authConfigStatusCode;
    }

    protected int postJson(String url, String jsonPayload) {

        String configURL = url + "/accounts/api/v1_0/accounts/config/onebox";

        return new RestClient().post(configURL, jsonPayload);
    }

    protected static String getAccountsConfigPayload(String currentURL, String userID, String password, String firstName, String lastName,
            String environmentName, Map<String, Integer> featurePortMap, String devPortalURL, boolean isAnalyticsEnabled) {

        // JSONBuilder drops null values, so a null argument leaves its key out of the payload; the
        // remaining keys keep the order they are added in.
        return JSONBuilder.createWith("public_url", currentURL)
                .add("user_id", userID)
                .add("password", password)
                .add("first_name", firstName)
                .add("last_name", lastName)
                .add("timezone", getDefaultTimeZone())
                .add("environment_name", environmentName)
                .add("feature_ports", featurePortMap)
                .add("devportal_base_url", devPortalURL)
                .add("analytics_enabled", isAnalyticsEnabled)
                .toString();
    }

    /**
     * Returns a fresh map on each call, serialized as a nested JSON object with string values; its
     * key order is not fixed because it is a HashMap.
     */
    private static Object getDefaultTimeZone() {

        Map<String, String> timeZoneMap = new HashMap<>();
        timeZoneMap.put("offset", "330");
        timeZoneMap.put("dst", "0");
        return timeZoneMap;
    }
}
