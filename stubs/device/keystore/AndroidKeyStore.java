// Stand-in for the phone's Android keystore (a device part), not the real one: a JCA provider named
// "AndroidKeyStore" holding ordinary JCA keys in memory for the life of the process. Only what the
// app calls: KeyStore (load(null), getKey, getCertificate, deleteEntry), KeyPairGenerator "EC" and
// KeyGenerator "AES" initialised with a KeyGenParameterSpec. It has no KeyFactory/KeyInfo, so the
// app reads its key level as "software", which is what this keystore is.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.tls.HeldCertificate;

public final class AndroidKeyStore extends Provider {
    /** alias -> the private or secret key and, for a pair, its self-signed certificate. */
    static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "stand-in for the phone's Android keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Store(); }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", PairGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new PairGenerator(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new AesGenerator(); }
        });
    }

    /** Makes the keystore available to the app, as a phone has it; a copy from another class loader is replaced. */
    public static synchronized void install() {
        Provider present = Security.getProvider("AndroidKeyStore");
        if (present instanceof AndroidKeyStore) return;
        if (present != null) Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
    }

    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object[] e = ENTRIES.get(alias);
            return e == null ? null : (Key) e[0];
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object[] e = ENTRIES.get(alias);
            return e == null ? null : (Certificate) e[1];
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] {c};
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * Android's keystore returns the date the entry was made; this stub always returns null.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineLoad(InputStream stream, char[] password) { }
        // The app makes keys only through the generators.
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Android's keystore can import keys and certificates through setKeyEntry and
            // setEntry; this stub refuses them.
            throw new UnsupportedOperationException("keys are made by the keystore's generators");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the keystore's generators");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the keystore's generators");
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keystore has no file");
        }
    }

    static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
        return (KeyGenParameterSpec) params;
    }

    /** "EC": keeps the pair under the spec's alias with a self-signed certificate. */
    static final class PairGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only the alias, the key size (AES only) and the algorithm parameters are read from
            // the spec. Android also enforces the spec's purposes, digests, block modes and
            // user-authentication rules whenever the key is used, and these plain keys do not.
            this.spec = spec(params);
            this.random = random;
        }
        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialised");
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(spec.getAlgorithmParameterSpec(), random);
                KeyPair pair = generator.generateKeyPair();
                // The certificate's common name is the alias, where Android uses the spec's
                // certificate subject.
                HeldCertificate cert = new HeldCertificate.Builder().keyPair(pair).commonName(spec.getKeystoreAlias()).build();
                ENTRIES.put(spec.getKeystoreAlias(), new Object[] {pair.getPrivate(), cert.certificate()});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** "AES": keeps the secret key under the spec's alias. */
    static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            this.spec = spec(params);
            if (random != null) this.random = random;
        }
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialised");
            // A spec with no key size gives a 256-bit key (32 bytes) here, while Android's
            // keystore defaults AES to 128 bits.
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            // The key's bytes stay readable through getEncoded, while keys in Android's keystore
            // return null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(spec.getKeystoreAlias(), new Object[] {key, null});
            return key;
        }
    }
}
