// Stand-in for strongSwan's VpnType (org.strongswan.android.data): the profile types the app uses.
package org.strongswan.android.data;

public enum VpnType {
    IKEV2_EAP
}
