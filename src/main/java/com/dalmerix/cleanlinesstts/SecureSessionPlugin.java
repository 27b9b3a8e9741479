/*
 * Keeps one session string encrypted on the device for the web layer. save encrypts it with
 * AES-GCM under a keystore key and commits it to private shared preferences as "payload"; load
 * decrypts it, and clear removes it. The key is created on first use and reused under a fixed
 * alias, so data saved earlier stays readable while that key exists. A payload that cannot be read
 * is discarded, which the caller sees as no stored session.
 */
package com.dalmerix.cleanlinesstts;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "SecureSession")
public class SecureSessionPlugin extends Plugin {
    private static final String ALIAS = "cleanliness_tts_session_v1";
    private static final String PREFS = "secure_session";

    /**
     * Creates the AES key inside the Android keystore if the alias is absent and returns a handle
     * to it. Randomized encryption makes the keystore choose each IV, which is why save must store
     * the IV alongside the ciphertext.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            generator.generateKey();
        }
        KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null);
        return entry.getSecretKey();
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void save(PluginCall call) {
        // A missing value is rejected; an empty string is accepted and stored.
        String value = call.getString("value");
        if (value == null) {
            call.reject("Missing session value");
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // GCM appends its authentication tag to the output, so encrypted holds the ciphertext
            // followed by the tag.
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Stored as base64 IV, a colon, then base64 ciphertext; base64 contains no colon, so
            // the first colon separates the two parts, and NO_WRAP keeps each on one line.
            String payload = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            // commit writes synchronously and reports failure, so the caller sees success only
            // once the payload is stored.
            if (!preferences().edit().putString("payload", payload).commit()) {
                call.reject("Unable to save secure session");
                return;
            }
            call.resolve();
        } catch (Exception exception) {
            call.reject("Unable to save secure session");
        }
    }

    @PluginMethod
    public void load(PluginCall call) {
        String payload = preferences().getString("payload", null);
        JSObject result = new JSObject();
        // When nothing has been saved, the call resolves with an empty object that has no value
        // key.
        if (payload == null) {
            call.resolve(result);
            return;
        }
        try {
            // A limit of 2 splits at the first colon only; a payload with no colon makes parts[1]
            // throw and lands in the catch.
            String[] parts = payload.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit tag length; doFinal checks the tag stored after the ciphertext and
            // throws if the IV, ciphertext or key differs.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            byte[] plain = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
            result.put("value", new String(plain, StandardCharsets.UTF_8));
            call.resolve(result);
        } catch (Exception exception) {
            // Drops the unreadable payload so later loads skip it; apply saves in the background,
            // and the call still resolves with an empty object.
            preferences().edit().remove("payload").apply();
            call.resolve(result);
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // Removal uses commit so that a write failure can be reported as a rejection.
        if (!preferences().edit().remove("payload").commit()) {
            call.reject("Unable to clear secure session");
            return;
        }
        call.resolve();
    }

}
