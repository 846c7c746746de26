package com.evrovia.bteapi;

import java.util.ArrayList;

// Internal injection rule APIs used by the BTE Library.
// Applications should use the IBteInjectionRule APIs instead.
public interface IBteInternalInjectionRule extends IBteInjectionRule {
    // Possible installation states of a rule.
    public static final int RULE_STATE_UNKNOWN = 0;
    /**
     * getInstallationState() returns one of these values. The state is kept per device address, so
     * one rule can be installed on one device and queued on another.
     */
    public static final int RULE_STATE_DEACTIVATED = 1;
    public static final int RULE_STATE_OUTDATED = 2;
    public static final int RULE_STATE_QUEUED = 3;
    public static final int RULE_STATE_ACTIVATED = 4;
    public static final int RULE_STATE_INSTALLED = 5;

    /**
     * These set the values that the public IBteInjectionRule getters read back.
     * configureDealWithRule() takes the same fields.
     */
    void setRuleURL(String ruleURL);
    void setRuleID(int ruleID);
    void setRuleType(int ruleType);

    void setRuleText(String ruleText);
    void setRuleVersion(String ruleVersion);
    void setInstallationMinRSSI(int minRSSI);
    void setApplicationMinRSSI(int minRSSI);
    void setPostApplicationURL(String url);

    // Returns true if this rule can be installed.
    boolean isInstallable();

    // Returns the list of devices for which an installation of this rule is queued.
    ArrayList<String> getQueuedDevices();

    // Queues an installation of this rule for the given device address.
    void queueInstallation(String deviceAddress);

    // Records the installation time of this rule for the given device address.
    void markInstallationTime(String deviceAddress);

    /**
     * Undoes markInstallationTime() for a single device address. clearAllInstallationTimes() does
     * the same for every device.
     */
    void clearInstallationTime(String address);

    void clearAllInstallationTimes();

    // Returns true if an installation of this rule is queued.
    boolean isQueued();

    // Returns true if an installation of this rule is queued for the given device address.
    boolean isQueued(String deviceAddress);

    void clearAllInstallations();

    // Returns true if this rule was installed for at least one device.
    boolean isInstalled();

    // Returns true if this rule was installed for the given device.
    boolean isInstalled(String deviceAddress);

    // Returns the installation state of this rule for the given device address.
    int getInstallationState(String deviceAddress);

    // Returns the installation state of this rule for the given device address,
    // taking into account the given minimum rule version.
    int getInstallationState(String deviceAddress, String minimumRuleVersion);
}
