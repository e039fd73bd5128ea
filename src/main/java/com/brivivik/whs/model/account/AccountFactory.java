/*
 * Builds accounts and looks them up. A new Moxi account is constructed, marked pending and then
 * sent its initial message. loadLastMoxiAccount rebuilds a Moxi account from values saved in
 * MoxiSharedPreferences and passes them through createMoxiAccount. The current active and pending
 * accounts are read directly from fields on the BaseApplication instance.
 */
package com.brivivik.whs.model.account;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;

public class AccountFactory {
    public static IMoxiAccount createMoxiAccount(String portalId, String username, String password, String mso, IPortalEnvironment environment, String activeMoxi, boolean paired, String accountType) {
        IMoxiAccount account = new MoxiAccount(portalId, username, password, mso, environment, activeMoxi, paired, accountType);

        account.setPendingAccount();

        account.sendInitialMessage();

        return account;
    }

    /**
     * Rebuilds the last stored account. Returns null unless the stored portal id, username and
     * password are all non-empty and the stored paired flag equals paired. When neither paired nor
     * in development mode, any stored mso must also equal default_mso, ignoring case.
     */
    public static IMoxiAccount loadLastMoxiAccount(boolean paired) {
        MoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();
        IMoxiAccount account = null;

        boolean debug = preferences.isDevelopment();

        // Each key is read with a null default, so a key that was never saved fails the non-empty
        // checks below and the method returns null.
        String portalId = preferences.getString("account_portal_id", null);
        String mso = preferences.getString("account_mso", null);
        String environment = preferences.getString("account_environment", null);
        String accountType = preferences.getString("account_type", null);
        boolean localPaired = preferences.getBoolean("account_paired", false);
        String username = preferences.getString("account_username", null);
        String password = preferences.getString("account_password", null);

        if (portalId != null && portalId.length() > 0
                && username != null && username.length() > 0
                && password != null && password.length() > 0
                && paired == localPaired
                && (paired || debug || mso == null || mso.equalsIgnoreCase(preferences.getString("default_mso", null)))) {
            // A missing or unknown environment name gives null here, and that null is handed to
            // the new account as is.
            IPortalEnvironment e = PortalEnvironment.environmentForName(environment);
            account = createMoxiAccount(portalId, username, password, mso, e, preferences.getString("account_active_moxi", null), localPaired, accountType);
        }

        return account;
    }

    public static IMoxiAccount createDreamGalleryAccount() {
        // Unlike createMoxiAccount, this marks the new account both pending and active and sends
        // no initial message.
        DreamGalleryAccount account = new DreamGalleryAccount();

        account.setPendingAccount();
        account.setActiveAccount();

        return account;
    }

    public static IMoxiAccount activeAccount() {
        // The cast throws ClassCastException if the application context is not a BaseApplication.
        BaseApplication application = (BaseApplication) BaseApplication.getAppContext();
        return application._activeAccount;
    }

    public static IMoxiAccount pendingAccount() {
        BaseApplication application = (BaseApplication) BaseApplication.getAppContext();
        return application._pendingAccount;
    }
}
