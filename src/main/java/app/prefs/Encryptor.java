/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding, using a key and IV built from fixed
 * strings, and returns the ciphertext as Base64 text.
 */
package app.prefs;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Encryptor {
   public static final Encryptor INSTANCE = new Encryptor();

   private Encryptor() {
   }

   public static String encrypt(String str) {
      try {
         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         Key key = buildKey();
         // The IV is the same on every call, so equal inputs always produce equal output.
         byte[] iv = "IV_PLACEHOLDER01".getBytes(StandardCharsets.UTF_8);
         cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
         // Base64.DEFAULT wraps lines, so longer outputs contain newline characters.
         return Base64.encodeToString(cipher.doFinal(str.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
      } catch (Throwable e) {
         // Any failure, including checked crypto exceptions, reaches the caller unchanged.
         throw sneakyThrow(e);
      }
   }

   private static Key buildKey() {
      byte[] keyBytes = new byte[16];
      byte[] source = "KEY_PLACEHOLDER0".getBytes(StandardCharsets.UTF_8);
      // Copies at most 16 bytes, so a longer source is truncated and a shorter one is zero-padded,
      // always giving a 128-bit AES key.
      System.arraycopy(source, 0, keyBytes, 0, Math.min(source.length, 16));
      return new SecretKeySpec(keyBytes, "AES");
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
