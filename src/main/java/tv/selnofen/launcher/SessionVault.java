/*
 * Stores the account state as one AES-GCM-encrypted JSON blob in a private SharedPreferences file,
 * with the key held in the Android Keystore under a fixed alias. save serializes the five
 * AccountState fields, encrypts them and writes the ciphertext and IV together. load reverses this
 * and returns AccountState.EMPTY when nothing is stored or any step fails, such as a missing key
 * or altered data.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Encrypts the bounded set of credentials backing the signed-in session. */
final class SessionVault {
	/**
	 * Changing the alias makes key() create a new key, so existing data would no longer decrypt
	 * and load would return EMPTY.
	 */
	private static final String ALIAS = "NoiroTVLauncherAccountV1";
	private final SharedPreferences prefs;

	SessionVault(Context context) {
		prefs = context.getSharedPreferences("selnofen_account_encrypted", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the existing Keystore key or creates one on first use; the key can only be used for
	 * GCM with no padding.
	 */
	private SecretKey key() throws Exception {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
		KeyGenerator generator = KeyGenerator.getInstance(
				KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(
				ALIAS,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.build());
		return generator.generateKey();
	}

	AccountState load() {
		String encoded = prefs.getString("cipher", "");
		String ivEncoded = prefs.getString("iv", "");
		if (encoded.isEmpty() || ivEncoded.isEmpty()) return AccountState.EMPTY;
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(
					Cipher.DECRYPT_MODE,
					key(),
					new GCMParameterSpec(128, Base64.decode(ivEncoded, Base64.NO_WRAP)));
			JSONObject stored = new JSONObject(new String(
					cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)),
					StandardCharsets.UTF_8));
			return new AccountState(
					stored.optString("authKey"),
					stored.optString("uid"),
					stored.optString("label"),
					stored.optString("tmdbKey"),
					stored.optLong("syncedAt"));
		} catch (Exception error) {
			return AccountState.EMPTY;
		}
	}

	void save(AccountState account) throws Exception {
		JSONObject stored = new JSONObject()
				.put("authKey", account.authKey)
				.put("uid", account.uid)
				.put("label", account.label)
				.put("tmdbKey", account.tmdbKey)
				.put("syncedAt", account.syncedAt);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// No IV is passed, so the cipher generates a fresh one, which getIV reads back below.
		cipher.init(Cipher.ENCRYPT_MODE, key());
		byte[] encrypted = cipher.doFinal(stored.toString().getBytes(StandardCharsets.UTF_8));
		// IV and ciphertext go in one synchronous commit so they are never stored out of step, and
		// a failed write becomes an IOException.
		if (!prefs.edit()
				.putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
				.putString("cipher", Base64.encodeToString(encrypted, Base64.NO_WRAP))
				.commit()) throw new IOException("account_storage_failed");
	}

	void clear() throws IOException {
		// Removes both entries, so the next load returns EMPTY.
		if (!prefs.edit().clear().commit()) throw new IOException("account_storage_failed");
	}
}
