/*
 * Manages one AES key in the Android keystore for fingerprint login and builds ciphers around it.
 * The constructor loads the keystore, and the key is generated lazily the first time a cipher is
 * requested. Because the key demands user authentication, a cipher built on it is only usable
 * through a fingerprint CryptoObject. isKeyInvalidated probes the key with a fresh init to detect
 * changed enrollment, and deleteKey removes the key so the next request generates a replacement.
 */
package com.garnoren.cbiIntbank.quicklogin.config;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.fennoria.library.utils.LLog;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

@TargetApi(Build.VERSION_CODES.M)
public class CryptoObjectHelper {

    // 安卓自带的系统密钥库提供者的名称。
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String AES_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;
    private static final String CBC_MODE = KeyProperties.BLOCK_MODE_CBC;
    private static final String PKCS7_PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7;

    /**
     * Resolves to "AES/CBC/PKCS7Padding", matching the block mode and padding the key is generated
     * with. The keystore rejects a key used with any mode or padding it was not authorized for.
     */
    private static final String TRANSFORMATION = AES_ALGORITHM + "/" + CBC_MODE + "/" + PKCS7_PADDING;

    /**
     * The alias is fixed, so every instance of this class refers to the same key entry.
     */
    private static final String KEY_ALIAS = "com.bankdo.bankdo.fingerprint_authentication_key";

    private final KeyStore keyStore;

    public CryptoObjectHelper() throws Exception {
        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // A null load parameter opens the AndroidKeyStore provider; no password is involved.
        keyStore.load(null);
    }

    private void createKey() throws Exception {
        // 该密钥需要用户认证后才能使用。
        KeyGenerator keyGenerator = KeyGenerator.getInstance(AES_ALGORITHM, ANDROID_KEY_STORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(CBC_MODE)
                .setEncryptionPaddings(PKCS7_PADDING)
                .setUserAuthenticationRequired(true)
                .build());
        keyGenerator.generateKey();
        LLog.logDebug("_CreateKey success.");
    }

    /**
     * Generates the key only when no entry exists under the alias, so repeated calls return the
     * same key until deleteKey runs.
     */
    private Key getOrCreateKey() throws Exception {
        if (!keyStore.isKeyEntry(KEY_ALIAS)) {
            createKey();
        }
        return keyStore.getKey(KEY_ALIAS, null);
    }

    public void deleteKey() {
        try {
            keyStore.deleteEntry(KEY_ALIAS);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches or creates the key and initialises a new cipher with it. If the key was permanently
     * invalidated, the exception is swallowed and the cipher comes back uninitialised;
     * isKeyInvalidated is the check for that case.
     */
    public Cipher createDecryptCipher(boolean soleInstance) throws Exception {
        Key key = getOrCreateKey();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // 密钥永久失效时初始化会失败，此处忽略。
        try {
            cipher.init(Cipher.WRAP_MODE, key);
        } catch (KeyPermanentlyInvalidatedException e) {
        }

        return cipher;
    }

    /**
     * Returns true only when initialising for encryption throws
     * KeyPermanentlyInvalidatedException, which the keystore raises for auth-bound keys once
     * enrolled fingerprints change or the secure lock screen is removed. The listed keystore and
     * cipher exceptions yield false. A given soleCipher is re-initialised in place; otherwise a
     * new one is created.
     */
    public boolean isKeyInvalidated(Cipher soleCipher) {
        try {
            Key key = keyStore.getKey(KEY_ALIAS, null);
            Cipher cipher = soleCipher;
            if (cipher == null) {
                cipher = Cipher.getInstance(TRANSFORMATION);
            }
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (KeyPermanentlyInvalidatedException e) {
            return true;
        } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException |
                NoSuchPaddingException | InvalidKeyException e) {
        }
        return false;
    }
}
