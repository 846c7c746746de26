package com.evrovia.bteapi;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * installationDevices maps a colon-free device address to its state. 0 means queued; any other
 * value is the SystemClock.elapsedRealtime() at which the install was marked. A device with no
 * entry is neither queued nor installed.
 */
class BteInternalInjectionRule extends BteInjectionRule implements IBteInternalInjectionRule {
    //
    // Device addresses are stored without the colons. We always strip out the colons so that
    // we know they have been stripped out.
    //
    private final HashMap<String, Long> installationDevices = new HashMap<String, Long>();

    @Override
    public IBteResult activate() {
        IBteResult  result;

        // Activating a new rule version means that we have a new injection and
        // will need to begin again
        result = new BteResult();
        // Only a rule with both a version and a text is activated; otherwise the code is
        // BTE_RESULT_FAILURE and nothing changes. On success every known device is reset to queued,
        // not removed, so it receives the new version.
        if ( isInstallable() ) {
            result = super.activate();
            if ( result.isSuccess() ) { clearAllInstallationTimes(); }
        } else { result.setCode(IBteResult.BTE_RESULT_FAILURE); }

        return result;
    }

    // If we are the library, we can change the ID to any value we like. This
    // will not-handle the uniqueness of the ID.
    @Override
    public void setRuleID(int ruleID)
    {
        acquireAccess();
        this.ruleID = ruleID;
        releaseAccess();
    }

    // If we are the library, we can change the type to any value we like.
    @Override
    public void setRuleType(int ruleType)
    {
        acquireAccess();
        this.ruleType = ruleType;
        releaseAccess();
    }

    // If we are the library, we can change the version to anything we like.
    @Override
    public void setRuleVersion(String ruleVersion)
    {
        acquireAccess();
        // Null is stored as an empty string so that isInstallable and getInstallationState can
        // call methods on it. A null or empty version makes the rule not installable.
        if ( ruleVersion == null ) { this.ruleVersion = ""; }
        else { this.ruleVersion = ruleVersion; }
        releaseAccess();
    }

    // If we are the library, we can change the text to anything we like.
    @Override
    public void setRuleText(String ruleText)
    {
        acquireAccess();
        if ( ruleText == null ) { this.ruleText = ""; }
        else { this.ruleText = ruleText; }
        releaseAccess();
    }

    // If we are the library, we can change the URL to anything we like.
    @Override
    public void setRuleURL(String ruleURL)
    {
        acquireAccess();
        if ( ruleURL == null ) { this.ruleURL = ""; }
        else { this.ruleURL = ruleURL; }
        releaseAccess();
    }

    // If we are the library, we can change the post app to anything we like.
    @Override
    public void setPostApplicationURL(String postApplicationURL)
    {
        acquireAccess();
        if ( postApplicationURL == null ) { this.postApplicationURL = ""; }
        else { this.postApplicationURL = postApplicationURL; }
        releaseAccess();
    }

    // If we are the library, we can change the min rssi setting to anything we like
    @Override
    public void setInstallationMinRSSI(int minRSSI)
    {
        acquireAccess();
        this.installationMinRSSI = minRSSI;
        releaseAccess();
    }

    // If we are the library, we can change the min rssi setting to anything we like
    @Override
    public void setApplicationMinRSSI(int minRSSI)
    {
        acquireAccess();
        this.applicationMinRSSI = minRSSI;
        releaseAccess();
    }

    // Mark an advertiser as having received the install, with the time of installation
    @Override
    public void markInstallationTime(String deviceAddress)
    {
        String      address;

        // Colons are stripped before every lookup, so "AA:BB:CC" and "AABBCC" name the same
        // device. A null address throws before the lock is taken.
        address = deviceAddress.replace(":","");

        acquireAccess();
        // elapsedRealtime counts milliseconds since boot, so in practice it is nonzero and is not
        // confused with the queued marker.
        installationDevices.put(address,SystemClock.elapsedRealtime());
        releaseAccess();
    }

    @Override
    public void clearInstallationTime(String deviceAddress)
    {
        String      address;

        address = deviceAddress.replace(":","");

        acquireAccess();
        // Removing the entry means the device is neither queued nor installed.
        // clearAllInstallationTimes instead keeps devices queued.
        if ( installationDevices.containsKey(address) ) {
            installationDevices.remove(address);
        }
        releaseAccess();
    }

    // Mark an advertiser as needing an install
    @Override
    public void queueInstallation(String deviceAddress)
    {
        String      address;

        address = deviceAddress.replace(":","");

        acquireAccess();
        // This overwrites any install time, so an installed device becomes queued again.
        installationDevices.put(address,(long)0);
        releaseAccess();
    }

    // Return true if a beacon has been installed.
    @Override
    public boolean isInstalled(String deviceAddress)
    {
        String      address;
        boolean     installed;

        address = deviceAddress.replace(":","");

        acquireAccess();
        installed = false;
        if ( installationDevices.containsKey(address) ) {
            if ( installationDevices.get(address) != 0 ) { installed = true; }
        }
        releaseAccess();

        return installed;
    }

    // Return true if any beacon has been installed.
    @Override
    public boolean isInstalled()
    {
        acquireAccess();

        for (HashMap.Entry<String, Long> device : installationDevices.entrySet()) {
            if ( device.getValue() != 0 ) {
                releaseAccess();
                return true;
            }
        }
        releaseAccess();

        return false;
    }

    // Return true if a beacon is queued.
    @Override
    public boolean isQueued(String deviceAddress)
    {
        String      address;
        boolean     installed;

        address = deviceAddress.replace(":","");

        acquireAccess();
        installed = false;
        if ( installationDevices.containsKey(address) ) {
            if ( installationDevices.get(address) == 0 ) { installed = true; }
        }
        releaseAccess();

        return installed;
    }

    // Return true if any beacon is queued.
    @Override
    public boolean isQueued()
    {
        acquireAccess();

        for (HashMap.Entry<String, Long> device : installationDevices.entrySet()) {
            if ( device.getValue() == 0 ) {
                releaseAccess();
                return true;
            }
        }
        releaseAccess();

        return false;
    }

    // Clear all current installations
    @Override
    public void clearAllInstallations()
    {
        acquireAccess();
        installationDevices.clear();
        releaseAccess();
    }

    // Clear the time from all current installations
    @Override
    public void clearAllInstallationTimes()
    {
        acquireAccess();
        for (HashMap.Entry<String, Long> device : installationDevices.entrySet()) {
            device.setValue((long)0);
        }
        releaseAccess();
    }

    // Get the installation state, checking the rule version first
    @Override
    public int getInstallationState(String deviceAddress, String injectionRuleVersion)
    {
        int     status;

        status = RULE_STATE_OUTDATED;

        acquireAccess();
        // This is a case-insensitive string comparison, not a numeric one: "1.10" sorts below
        // "1.9", so a stored "1.10" against a requested "1.9" returns 2. The device's own state is
        // looked up only when the stored version is at least the requested one.
        if ( this.ruleVersion.compareToIgnoreCase(injectionRuleVersion) >= 0 ) {
            status = getInstallationState(deviceAddress);
        }
        releaseAccess();

        return status;
    }

    @Override
    public int getInstallationState(String deviceAddress)
    {
        int     status;

        acquireAccess();
        // Checked in this order: installed gives 5, queued gives 3, otherwise 4 if the rule is
        // active, else 1. The nested calls take the access lock again while it is held.
        if ( isInstalled(deviceAddress) ) { status = RULE_STATE_INSTALLED; }
        else if ( isQueued(deviceAddress) ) { status = RULE_STATE_QUEUED; }
        else if ( active ) { status = RULE_STATE_ACTIVATED; }
        else { status = RULE_STATE_DEACTIVATED; }
        releaseAccess();

        return status;
    }

    // Return true if the injection rule has both a version and a text
    @Override
    public boolean isInstallable()
    {
        boolean        installable;

        acquireAccess();
        installable = !ruleVersion.isEmpty() && !ruleText.isEmpty();
        releaseAccess();

        return installable;
    }

    // Return a list of all the devices queued. The list is a copy, so the
    // access lock is only held while building it
    @Override
    public ArrayList<String> getQueuedDevices() {
        ArrayList<String>   devices;

        devices = new ArrayList<>();

        // The lock is held only while copying. The returned addresses are colon-free.
        acquireAccess();
        for (HashMap.Entry<String, Long> device : installationDevices.entrySet()) {
            if ( device.getValue() == 0 ) {
                devices.add(device.getKey());
            }
        }
        releaseAccess();

        return  devices;
    }
}
