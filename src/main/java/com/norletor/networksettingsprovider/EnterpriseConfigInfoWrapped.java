/*
 * Converts Wi-Fi enterprise (EAP) settings in both directions: the constructor copies a
 * WifiEnterpriseConfig into named option fields, and fromContentValues writes ContentValues
 * entries back onto an existing WifiEnterpriseConfig. Blank strings are skipped on the way in,
 * while on the way out most string keys are applied even when missing.
 */
package com.norletor.networksettingsprovider;

import android.content.ContentValues;
import android.net.wifi.WifiEnterpriseConfig;
import android.util.Log;

import com.norletor.settingsprovider.network.EnterpriseConfigInfo;

public class EnterpriseConfigInfoWrapped extends EnterpriseConfigInfo {
    public EnterpriseConfigInfoWrapped() {

    }

    /**
     * The configuration must be non-null, since its getters are called directly.
     */
    public EnterpriseConfigInfoWrapped(WifiEnterpriseConfig configuration) {
        super("notsure");
        Log.d("EnterpriseConfigInfoW", "ECI from config: " + configuration);
        setInteger("eapMethod", configuration.getEapMethod());
        setInteger("phase2Method", configuration.getPhase2Method());
        setStringIfNotBlank("identity", configuration.getIdentity());
        setStringIfNotBlank("anonymousIdentity", configuration.getAnonymousIdentity());
        setStringIfNotBlank("password", configuration.getPassword());

        setCertificate("caCertificate", configuration.getCaCertificate());
        setCertificate("caCertificates", configuration.getCaCertificates());
        setCertificate("clientCertAlias", configuration.getClientCertificate());
        setClientCertificateAlias(configuration.getClientCertificateAlias());
        setCaCertificateAliases(configuration.getCaCertificateAliases());
        setStringIfNotBlank("subjectMatch", configuration.getSubjectMatch());
        setStringIfNotBlank("altSubjectMatch", configuration.getAltSubjectMatch());
        setStringIfNotBlank("domainSuffixMatch", configuration.getDomainSuffixMatch());
        setStringIfNotBlank("realm", configuration.getRealm());
        setStringIfNotBlank("Plmn", configuration.getPlmn());
    }

    public static void fromContentValues(ContentValues entry, WifiEnterpriseConfig config) {
        // -1 is the fallback handed to getInteger, so an entry without eapMethod leaves the
        // config's current EAP method in place.
        int value = getInteger(entry, "eapMethod", -1);
        if (value != -1) {
            config.setEapMethod(value);
        }
        // Unlike eapMethod, phase2Method is always set, to 0 when the entry lacks it.
        config.setPhase2Method(getInteger(entry, "phase2Method", 0));
        // ContentValues.getAsString gives null for a missing key, so these setters receive null
        // rather than being skipped.
        config.setIdentity(entry.getAsString("identity"));
        config.setAnonymousIdentity(entry.getAsString("anonymousIdentity"));
        // The password is applied only when its key is present, so an update without it keeps the
        // stored password.
        if (entry.containsKey("password")) {
            config.setPassword(entry.getAsString("password"));
        }
        config.setCaCertificateAliases(getStringArray(entry, "caCertificateAlias"));
        config.setClientCertificateAlias(entry.getAsString("clientCertAlias"));
        config.setSubjectMatch(entry.getAsString("subjectMatch"));
        config.setAltSubjectMatch(entry.getAsString("altSubjectMatch"));
        config.setDomainSuffixMatch(entry.getAsString("domainSuffixMatch"));
        config.setRealm(entry.getAsString("realm"));
        config.setPlmn(entry.getAsString("Plmn"));
    }
}
