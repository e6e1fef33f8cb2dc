package app.prefs;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.nio.charset.StandardCharsets;

public final class Encryptor {
   public static final Encryptor INSTANCE = new Encryptor();

   private Encryptor() {
   }

   public static final String encrypt(String str) {
      try {
         buildKey();
         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         Key key = buildKey();
         Charset charset = StandardCharsets.UTF_8;
         byte[] iv = "IV_PLACEHOLDER01".getBytes(charset);
         cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
         byte[] plain = str.getBytes(charset);
         return Base64.encodeToString(cipher.doFinal(plain), Base64.DEFAULT);
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   private static final Key buildKey() {
      byte[] keyBytes = new byte[16];
      byte[] source = "KEY_PLACEHOLDER0".getBytes(StandardCharsets.UTF_8);
      int length = source.length;
      System.arraycopy(source, 0, keyBytes, 0, length <= 16 ? length : 16);
      return new SecretKeySpec(keyBytes, "AES");
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
