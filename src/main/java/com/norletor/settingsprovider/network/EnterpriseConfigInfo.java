/*
 * Collects enterprise network credential details into the inherited option fields. Certificate
 * subject names are gathered into a JSON array string, and certificate aliases are stored under
 * fixed field names.
 */
package com.norletor.settingsprovider.network;

import com.norletor.settingsprovider.SettingsExtendedOption;

import java.security.cert.X509Certificate;

import org.json.JSONArray;

public class EnterpriseConfigInfo extends SettingsExtendedOption {

    public EnterpriseConfigInfo() {
        super();
    }

    public EnterpriseConfigInfo(final String id) {
        super(id);
    }

    protected void setCertificate(final String certFieldName, final X509Certificate... certList) {
        final JSONArray certListJson = new JSONArray();
        // A null list, or a list whose entries are all null, leaves the field untouched rather
        // than writing an empty array.
        if (certList == null) {
            return;
        }
        for (final X509Certificate cert : certList) {
            if (cert != null) {
                // Only the subject name of each certificate is kept, not the certificate itself.
                certListJson.put(cert.getSubjectDN());
            }
        }
        if (certListJson.length() == 0) {
            return;
        }
        setStringIfNotBlank(certFieldName, certListJson.toString());
    }

    public void setCaCertificateAliases(String[] caAliases) {
        setStringArray("caCertificateAlias", caAliases);
    }

    public void setClientCertificateAlias(String clientAlias) {
        setStringIfNotBlank("clientCertAlias", clientAlias);
    }
}
