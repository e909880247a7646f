package certs;

import android.util.Base64;
import android.util.Log;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import io.nekohasekai.libbox.StringIterator;

/**
 * Trust anchors from the AndroidCAStore KeyStore as PEM strings, for libbox. Kind 1 takes the system
 * anchors ("system:" aliases); any other kind takes those the user installed ("user:" aliases). Without
 * the store (or on any error reading it) the iterator is empty, so libbox falls back to its own roots.
 */
public final class CertificateIterator implements StringIterator {
    public final int kind;
    private final Iterator<String> pems;

    public CertificateIterator(int kind) {
        this.kind = kind;
        this.pems = load(kind == 1 ? "system:" : "user:").iterator();
    }

    private static List<String> load(String aliasPrefix) {
        List<String> out = new ArrayList<>();
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            for (String alias : Collections.list(aliases)) {
                if (!alias.startsWith(aliasPrefix)) continue;
                Certificate cert = store.getCertificate(alias);
                if (cert == null) continue;
                out.add("-----BEGIN CERTIFICATE-----\n"
                        + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT)
                        + "-----END CERTIFICATE-----\n");
            }
        } catch (Exception e) {
            Log.w("CertificateIterator", "AndroidCAStore unavailable: " + e);
        }
        return out;
    }

    @Override
    public boolean hasNext() {
        return pems.hasNext();
    }

    @Override
    public String next() {
        return pems.next();
    }
}
