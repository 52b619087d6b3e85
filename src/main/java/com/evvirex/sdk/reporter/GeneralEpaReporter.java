/*
 * Collects OS, device and user identity details and writes them to the "Mobile Generic Attributes"
 * section. The constructor requests the account-listing permission when it is missing. prepare
 * refreshes the build fields on every call, and the account identifier and account list only on
 * full reports. report then writes whatever prepare and the two setters left in the fields; site
 * and device name persist across reports until set again.
 */
package com.evvirex.sdk.reporter;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.EvvirexLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class GeneralEpaReporter implements EpaReporter {
    private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass(GeneralEpaReporter.class.getSimpleName());

    private String osVersion;
    private String manufacturer;
    private String model;
    private String site;
    private String bootTime;

    private Context context = null;

    private String deviceName;
    private String accountId;

    /**
     * Public and assigned nowhere in this class; report uses it only as the last choice for "0.9".
     */
    public String accountName;

    private AccountManager accountManager;
    /**
     * Rebuilt from the account manager's accounts on each full prepare.
     */
    private AccountList accounts;

    public GeneralEpaReporter(Context context) {
        this.context = context;
        this.accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        final Evvirex instance = Evvirex.getInstance();

        // The request is made only when the check fails; prepare still calls getAccounts either
        // way, inside a try that just logs errors.
        if (!instance.checkSelfPermission(Manifest.permission.GET_ACCOUNTS)) {
            instance.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS});
        }
    }

    @Override
    public final void prepare(boolean fullReport) {
        try {
            if (fullReport) {
                this.accountId = getAccountId(context);
            }

            this.osVersion = "Android " + Build.VERSION.RELEASE;
            this.manufacturer = Build.MANUFACTURER;
            this.model = Build.MODEL;

            // Boot time is worked out once and then kept: wall clock minus time since boot, e.g.
            // 1000000 ms now with 400000 ms elapsed gives "600000". It stays null when the clock
            // is not ahead of the uptime, and later calls try again.
            if (this.bootTime == null) {
                long currentTimeMillis = System.currentTimeMillis();
                long uptimeMillis = SystemClock.elapsedRealtime();

                if (currentTimeMillis > uptimeMillis) {
                    this.bootTime = String.valueOf(currentTimeMillis - uptimeMillis);
                }
            }
        } catch (Exception e) {
            logger.debug("getGeneralInfo:" + e);
        }

        // Account listing has its own try, so a failure there leaves the fields set above in
        // place.
        if (fullReport) {
            try {
                Account[] accounts = accountManager.getAccounts();

                this.accounts = new AccountList(accounts.length);

                for (int i = 0; i < accounts.length; i++) {
                    this.accounts.addAccount(accounts[i]);
                }
            } catch (Exception e) {
                logger.debug("getAccountsInfo: " + e);
            }
        }
    }

    @Override
    public final void report(final HashMap measurements, boolean fullReport) {
        HashMap<String, String> attributes = (HashMap) measurements.get("Mobile Generic Attributes");

        if (attributes == null) {
            attributes = new HashMap();
            measurements.put("Mobile Generic Attributes", attributes);
        }

        // These three are written on every report, as null if prepare has not run yet.
        attributes.put("0.4", osVersion);
        attributes.put("0.6", model);
        attributes.put("8.1", manufacturer);

        if (bootTime != null) {
            attributes.put("1.11", bootTime);
        }

        if (site != null) {
            attributes.put("1.9", site);
        }

        if (fullReport) {
            Evvirex instance = Evvirex.getInstance();

            String username = instance.getUsername();

            // The username is left out while it equals the not-set marker.
            if (!Evvirex.USERNAME_IS_NOT_SET.equals(username)) {
                attributes.put("0.5", username);//Username
            }

            // Priority for "0.9": custom device name first, then a non-blank accountId, then
            // accountName.
            if (deviceName != null) {
                attributes.put("0.9", deviceName);
            } else if (accountId != null && !accountId.trim().isEmpty()) {
                attributes.put("0.9", accountId);
            } else if (accountName != null) {
                attributes.put("0.9", accountName);
            }

            String companyName = Evvirex.getInstance().getCompanyName();

            if (companyName != null) {
                attributes.put("0.8", companyName);
            }
        }
    }

    /**
     * Returns the name of the first account of the requested type. When there is none or the
     * lookup throws, it falls back to the device's ANDROID_ID setting, and it returns null when
     * that is null or empty too.
     */
    private static String getAccountId(Context context ) {
        AccountManager accountManager = AccountManager.get(context);

        try {
            Account[] accounts = accountManager.getAccountsByType("com.google");
            Account account = accounts.length > 0 ? accounts[0] : null;

            if (account != null) {
                return account.name;
            }
        }
        catch (Exception e) {
            logger.error(e.toString() + e.getMessage());
        }

        String aId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (aId != null && aId.length() > 0)
            return aId;

        return null;
    }

    /**
     * Used by the next report(). When site is null, "1.9" is not written.
     */
    public final void setSite(String site) {
        this.site = site;
    }

    public final void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Sized to the account count and filled with one AccountInfo per account.
     */
    final class AccountList extends ArrayList {

        AccountList(int elements) {
            super(elements);
        }

        final boolean addAccount(Account account) {
            return add(new AccountInfo(account));
        }
    }

    /**
     * Keeps only the account type; the name is read into a local and not stored.
     */
    final class AccountInfo {

        private String accountType;

        AccountInfo(Account acc) {
            String accountName = acc.name;
            accountType = acc.type;

            if (accountType != null) {
                if (accountType.contains("exchange")) {
                }
            }
        }
    }
}
