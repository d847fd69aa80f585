/*
 * Registers an environment and its first admin account in one run, using nine positional
 * command-line arguments passed to AuthSetupHandler.doAuthSetup. The account details are printed
 * only when that call returns true. The port of the validated public URL is given to each enabled
 * feature, and the two flags in arguments 7 and 8 decide which feature names reach the setup call.
 * main must store those flags before getFeaturePortMap runs, because getAllFeatureNames reads them
 * from static fields.
 */
package com.wellato.fabric.containers.action;

import com.wellato.fabric.containers.util.AuthSetupHandler;
import com.wellato.fabric.containers.util.LoggingUtil;
import com.wellato.fabric.containers.util.URLUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AutoRegistration {
    
    private static final String TRUE = "true";
    
    /**
     * Set only by main from args[7]. getAllFeatureNames calls equalsIgnoreCase on it, so it must
     * be set before that method runs.
     */
    private static String integrationEnabled = null;
    private static String messagingEnabled = null;
    
    /**
     * Indexes into args. With fewer than nine arguments, main throws
     * ArrayIndexOutOfBoundsException at the first missing index.
     */
    public static final int ZERO = 0;
    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int THREE = 3;
    public static final int FOUR = 4;
    public static final int FIVE = 5;
    public static final int SIX = 6;
    public static final int SEVEN = 7;
    public static final int EIGHT = 8;
    
    private AutoRegistration() {
        
    }
    
    public static void main(String[] args) {
        String publicURL = args[ZERO];
        String firstName = args[ONE];
        String lastName = args[TWO];
        String email = args[THREE];
        String password = args[FOUR];
        String environmentName = args[FIVE];
        String devPortalURL = args[SIX];
        integrationEnabled = args[SEVEN];
        messagingEnabled = args[EIGHT];
        
        // Analytics is always requested, and no argument changes it.
        boolean isAnalyticsEnabled = true;
        
        int port = 0;
        
        LoggingUtil.disableLogging();
        URL url = URLUtil.validateURL(publicURL);
        if (url != null) {
            port = url.getPort();
        }
        
        AuthSetupHandler authSetupHandler = getAuthSetupHandler();
        boolean autoRegistrationStatus = authSetupHandler.doAuthSetup(publicURL,
                email, password, firstName, lastName, environmentName,
                getFeaturePortMap(port), devPortalURL, isAnalyticsEnabled);
        
        if (autoRegistrationStatus) {
            System.out.println("Kony Fabric environment registration successful.");
            System.out.println("Admin account details are " + "\nFirst Name : " + firstName
                               + "\nLast Name : " + lastName + "\nEmail : " + email);
        }
    }
    
    /**
     * Maps each non-empty feature name to the same port. For example, both flags "true" and port
     * 8080 give {server=8080, kpns=8080}, and both false give an empty map.
     */
    private static Map<String, Integer> getFeaturePortMap(int port) {
        Map<String, Integer> featurePortMap = new HashMap<>();
        List<String> featureList = getAllFeatureNames();
        for (String feature : featureList) {
            if (feature != null && !feature.isEmpty()) {
                featurePortMap.put(feature, port);
            }
        }
        return featurePortMap;
    }
    
    private static List<String> getAllFeatureNames() {
        List<String> featureNames = new ArrayList<String>();
        
        // Case-insensitive, so "TRUE" or "True" enables the feature. Any other value, including an
        // empty string, leaves it out.
        if (integrationEnabled.equalsIgnoreCase(TRUE)) {
            featureNames.add("server");
        }
        if (messagingEnabled.equalsIgnoreCase(TRUE)) {
            featureNames.add("kpns");
        }
        
        return featureNames;
    }
    
    private static AuthSetupHandler getAuthSetupHandler() {
        return new AuthSetupHandler();
    }
}
