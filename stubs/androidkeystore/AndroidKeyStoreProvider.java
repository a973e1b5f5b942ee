/*
 * Stand-in for the phone's AndroidKeyStore (a device): the security provider named
 * "AndroidKeyStore" that the platform installs, here with a key store held in memory (alias ->
 * secret key) and an AES key generator that stores its key under the alias of the
 * KeyGenParameterSpec it is given (key size 256 unless the spec says otherwise). It does not
 * enforce the user-authentication or IV rules of a real key store. Install it as the phone has it:
 * Security.addProvider(new AndroidKeyStoreProvider()).
 */
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the phone's AndroidKeyStore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new Store(keys);
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new Generator(keys);
            }
        });
    }

    /** The key store: only secret-key entries, kept by the provider. */
    static final class Store extends KeyStoreSpi {
        private final Map<String, SecretKey> keys;

        Store(Map<String, SecretKey> keys) {
            this.keys = keys;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        // Members the app does not call: required by KeyStoreSpi, not stood in for.
        @Override
        public void engineDeleteEntry(String alias) {
            throw unused();
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw unused();
        }

        @Override
        public int engineSize() {
            throw unused();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw unused();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw unused();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw unused();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw unused();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            throw unused();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            throw unused();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw unused();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw unused();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw unused();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw unused();
        }
    }

    static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not part of the AndroidKeyStore stand-in");
    }

    /** The AES key generator: the new key goes into the store under the spec's alias. */
    static final class Generator extends KeyGeneratorSpi {
        private final Map<String, SecretKey> keys;
        private final SecureRandom random = new SecureRandom();
        private KeyGenParameterSpec spec;

        Generator(Map<String, SecretKey> keys) {
            this.keys = keys;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw unused();
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw unused();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("not initialised");
            }
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
