/* Stand-in for Jenkins core's hudson.util.Secret: its encrypted value uses a key that the host keeps while it runs. */
package hudson.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class Secret {
    private static final SecretKey KEY = newKey();

    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    public static Secret fromString(String data) {
        // Always keeps the text as plain text, while Jenkins first tries to decrypt it as an
        // encrypted value.
        return new Secret(data == null ? "" : data);
    }

    public String getPlainText() {
        return value;
    }

    public String getEncryptedValue() {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKey newKey() {
        try {
            return KeyGenerator.getInstance("AES").generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
