/*
 * Holds the portal environments listed in MoxiSharedPreferences. A static initializer runs once,
 * when the class is first used. It builds one instance for each entry of the "environments" array,
 * with a name and four URLs, stores each by name, and takes as default the entry whose name
 * matches "default_environment" (default "production"). Lookups afterwards only read these static
 * fields, and nothing in the class changes an instance after construction.
 */
package com.brivivik.whs.model.account;

import com.brivivik.whs.app.MoxiSharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class PortalEnvironment implements IPortalEnvironment {
    private final static String TAG = "PortalEnvironment";

    static Map<String, IPortalEnvironment> s_environments = new HashMap<String, IPortalEnvironment>();
    static IPortalEnvironment s_defaultEnvironment;

    private String _name, _messagesURL, _webLoginURL;
    private String _appValidURL, _providerValidURL;

    static {
        MoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();
        String defaultEnvironment = preferences.getString("default_environment", "production");
        String[] environments = preferences.getStringArray("environments", null);
        // If getStringArray returns its null default, .length throws inside the static
        // initializer, which the JVM reports as ExceptionInInitializerError on first use of the
        // class.
        for (int i = 0; i < environments.length; i++) {
            String name = preferences.getArrayString(environments, i, "name", null);
            String messagesURL = preferences.getArrayString(environments, i, "messages_url", null);
            String webLoginURL = preferences.getArrayString(environments, i, "web_url", null);
            String appValidURL = preferences.getArrayString(environments, i, "app_valid_url", null);
            String providerValidURL = preferences.getArrayString(environments, i, "providers_url", null);

            PortalEnvironment environment = new PortalEnvironment(name, messagesURL, webLoginURL, appValidURL, providerValidURL);
            // A later entry with the same name replaces the earlier one in the map.
            s_environments.put(name, environment);

            // If no entry matches, s_defaultEnvironment stays null; if several match, the last one
            // wins.
            if (defaultEnvironment.equals(name)) {
                s_defaultEnvironment = environment;
            }
        }
    }

    public static IPortalEnvironment environmentForName(String environmentName) {
        return s_environments.get(environmentName);
    }

    public static IPortalEnvironment defaultEnvironment() {
        return s_defaultEnvironment;
    }

    private PortalEnvironment() {

    }

    private PortalEnvironment(String name, String messagesURL, String webLoginURL, String appValidURL, String providerValidURL) {
        _name = name;
        _messagesURL = messagesURL;
        _webLoginURL = webLoginURL;
        _appValidURL = appValidURL;
        _providerValidURL = providerValidURL;
    }

    @Override
    public String getName() {
        return _name;
    }
    @Override
    public String getMessagesURL() { return _messagesURL; }
    @Override
    public String getWebLoginURL() {
        return _webLoginURL;
    }
    @Override
    public String getAppValidURL() {
        return _appValidURL;
    }
    @Override
    public String getProviderURL() {
        return _providerValidURL;
    }
}
