/*
 * Turns the issuer and subject principals of certificates, attribute certificates and CRLs into
 * X500Name values built from their DER encoding, merges critical extension OIDs, checks for the
 * main thread, and reduces values modulo 12289. All methods are static and share no state.
 */
package com.android.volley.toolbox;

import android.os.Looper;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.x509.X509AttributeCertificate;

public final class Threads {
    public static X500Name getEncodedIssuerPrincipal(Object object) {
        if (object instanceof X509Certificate) {
            return Threads.getIssuerPrincipal((X509Certificate) object);
        }
        // Anything that is not an X509Certificate is cast to X509AttributeCertificate, so other
        // types throw ClassCastException; only the issuer's first principal is used.
        return X500Name.getInstance(((X500Principal) ((X509AttributeCertificate) object).getIssuer().getPrincipals()[0]).getEncoded());
    }

    public static X500Name getIssuerPrincipal(X509CRL x509CRL) {
        return X500Name.getInstance(x509CRL.getIssuerX500Principal().getEncoded());
    }

    public static X500Name getIssuerPrincipal(X509Certificate x509Certificate) {
        return X500Name.getInstance(x509Certificate.getIssuerX500Principal().getEncoded());
    }

    public static void throwIfNotOnMainThread() {
        // A thread without a Looper gets null here, which never equals the main looper, so it
        // throws.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        throw new IllegalStateException("Must be invoked from the main thread.");
    }

    // Barrett reduction modulo 12289.
    public static short barrett(short s) {
        // The multiply by 5 and the shift by 16 estimate the quotient, for example 30000 gives
        // 150000 >>> 16 = 2 and 30000 - 24578 = 5422; an input of 12289 yields a quotient of 0, so
        // the result may stay at or above 12289.
        return (short) ((s & 0xFFFF) - ((((s & 0xFFFF) * 5) >>> 16) * 12289));
    }

    public static Set getCriticalExtensionsOIDs(X509CertificateHolder[] arrx509CertificateHolder) {
        HashSet hashSet = new HashSet();
        // The set merges duplicate OIDs; an empty array yields an empty set.
        for (int i = 0; i != arrx509CertificateHolder.length; ++i) {
            hashSet.addAll(arrx509CertificateHolder[i].getCriticalExtensionOIDs());
        }
        return hashSet;
    }

    public static X500Name getSubjectPrincipal(X509Certificate x509Certificate) {
        return X500Name.getInstance(x509Certificate.getSubjectX500Principal().getEncoded());
    }

    // Montgomery reduction modulo 12289 with R = 2^18.
    public static short montgomery(int n) {
        // Since 12287 * 12289 ≡ -1 mod 2^18, adding n to the masked product times 12289 clears the
        // low 18 bits, and the shift divides exactly by 2^18.
        return (short) (((n * 12287 & 262143) * 12289 + n) >>> 18);
    }
}
