/*
 * Robolectric tests that fix the visible behaviour of small helpers: Encryptor's output format,
 * ShadowRenderer's gradient paints, ConfigFactory, PermissionChecker, Version and Pair, and
 * StoreNavigator's market intent. Results are read through public calls, or through
 * ReflectionHelpers and shadowOf where they sit in fields or framework shadows. The only state the
 * tests share is the Robolectric application.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Process;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import app.factory.AppConfig;
import app.factory.ConfigFactory;
import app.permission.PermissionChecker;
import app.prefs.Encryptor;
import app.prefs.StoreNavigator;
import app.shadow.ShadowRenderer;
import app.util.Pair;
import app.util.TuplesKt;
import app.util.Version;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
  /**
   * The package manager and shadow of this application are what PermissionChecker and
   * StoreNavigator are checked against.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void encryptIsAesCbcInBase64() throws Exception {
    // The test decrypts independently with the JDK's AES/CBC/PKCS5Padding and the same key and IV
    // bytes. This proves the format without round-tripping through Encryptor itself.
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE,
        new SecretKeySpec("KEY_PLACEHOLDER0".getBytes(StandardCharsets.UTF_8), "AES"),
        new IvParameterSpec("IV_PLACEHOLDER01".getBytes(StandardCharsets.UTF_8)));
    // The MIME decoder accepts line breaks in the Base64 text, which the basic decoder rejects.
    // Non-ASCII input checks that UTF-8 is used on both sides.
    byte[] sealed = Base64.getMimeDecoder().decode(Encryptor.encrypt("주문 1234"));
    assertEquals("주문 1234", new String(cipher.doFinal(sealed), StandardCharsets.UTF_8));
  }

  /**
   * Reads the gradient's stop colours, in stop order, from the shader's mColorLongs field and
   * converts each packed colour long back to an ARGB int.
   */
  private static List<Integer> colours(Paint paint) {
    List<Integer> colours = new ArrayList<>();
    for (long colour : (long[]) ReflectionHelpers.getField(paint.getShader(), "mColorLongs")) {
      colours.add(Color.toArgb(colour));
    }
    return colours;
  }

  @Test
  public void shadowsFadeFromTheShadowColour() {
    // Red at alpha 68, 20 and 0. The renderer's fill paint starts at 68 and its gradients fade
    // through 20 to fully clear.
    int strong = Color.argb(68, 255, 0, 0);
    int medium = Color.argb(20, 255, 0, 0);
    int clear = Color.argb(0, 255, 0, 0);
    ShadowRenderer renderer = new ShadowRenderer(Color.RED);
    assertEquals(strong, renderer.getFillPaint().getColor());

    Canvas canvas = new Canvas(Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888));
    RectF edge = new RectF(0, 60, 40, 80);
    // The edge runs from y 60 to 80 and the shadow is 20 deep. The rect is expected to grow upward
    // by 20, moving top from 60 to 40, with the stops running clear, medium, strong.
    renderer.drawLinearShadow(canvas, new Matrix(), edge, 20);
    assertEquals(new RectF(0, 40, 40, 80), edge);
    assertEquals(List.of(clear, medium, strong), colours(ReflectionHelpers.getField(renderer, "linearPaint")));

    // The arc starts at 180 and sweeps 90 with a shadow of 10. The 10..30 oval grows by 10 on
    // every side to 0..40, and the stops are a leading 0, then strong, medium, clear.
    renderer.drawArcShadow(canvas, new Matrix(), new RectF(10, 10, 30, 30), 10, 180, 90);
    ShadowCanvas.ArcPaintHistoryEvent arc = shadowOf(canvas).getDrawnArc(0);
    assertEquals(new RectF(0, 0, 40, 40), arc.oval);
    assertEquals(List.of(0, strong, medium, clear), colours(arc.paint));
    // A negative sweep keeps the oval at 10..30 and reverses the fade, so the stops after the
    // leading 0 run clear, medium, strong.
    renderer.drawArcShadow(canvas, new Matrix(), new RectF(10, 10, 30, 30), 10, 180, -90);
    arc = shadowOf(canvas).getDrawnArc(1);
    assertEquals(new RectF(10, 10, 30, 30), arc.oval);
    assertEquals(List.of(0, clear, medium, strong), colours(arc.paint));
  }

  @Test
  public void configFactoryBuildsFromItsProviders() {
    // The providers are lambdas, and get builds a new AppConfig on every call, so two calls give
    // different instances.
    ConfigFactory factory = ConfigFactory.create(() -> app, () -> "prefs", () -> 0);
    AppConfig config = factory.get();
    assertNotSame(config, factory.get());
    // The null from the third provider fails only when get is called, not at construction.
    ConfigFactory noSize = new ConfigFactory(() -> app, () -> "prefs", () -> null);
    assertThrows(NullPointerException.class, noSize::get);
  }

  @Test
  public void permissionCheckerAnswersForTheApp() throws Exception {
    PermissionChecker checker = new PermissionChecker(app);
    String pkg = app.getPackageName();
    // Only INTERNET is granted on the shadow, so CAMERA is expected to be denied.
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    assertEquals(PackageManager.PERMISSION_GRANTED, checker.checkCallerPermission(Manifest.permission.INTERNET));
    assertEquals(PackageManager.PERMISSION_DENIED, checker.checkCallerPermission(Manifest.permission.CAMERA));
    assertEquals(PackageManager.PERMISSION_GRANTED, checker.checkPackagePermission(Manifest.permission.INTERNET, pkg));
    assertEquals(pkg, checker.getAppInfo(pkg, 0).packageName);
    // This build's package carries 1.5.31, the same value Version.current holds.
    assertEquals("1.5.31", checker.getPackageInfo(pkg, 0).versionName);
    assertEquals(pkg, checker.getSignedPackageInfo(pkg, 0, 0).packageName);
    // Registers the app's package for this process's uid so the uid lookups below find it.
    shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), pkg);
    assertEquals(pkg, checker.getPackagesForUid(Process.myUid())[0]);
    assertTrue(checker.isPackageOfUid(Process.myUid(), pkg));
    assertFalse(checker.isPackageOfUid(Process.myUid(), "com.other.app"));
    assertFalse(checker.isCallerInstantApp());
  }

  @Test
  public void versionsPackOrderAndCompare() {
    // Version.current is equal, by value and by hash, to a fresh 1.5.31.
    assertEquals(new Version(1, 5, 31), Version.current);
    assertEquals(new Version(1, 5, 31).hashCode(), Version.current.hashCode());
    assertEquals("1.5.31", Version.current.toString());
    assertTrue(new Version(1, 5, 32).compareTo(Version.current) > 0);
    // Each part ranges from 0 to 255, and parts compare from major down. So 1.6.0 beats 1.5.255,
    // and 0.255.255 is below 1.0.0.
    assertTrue(new Version(1, 6, 0).compareTo(new Version(1, 5, 255)) > 0);
    assertTrue(new Version(0, 255, 255).compareTo(new Version(1, 0, 0)) < 0);
    // A Version never equals its string form.
    assertNotEquals(Version.current, "1.5.31");
    // Any part outside 0..255 throws IllegalArgumentException, which is the error
    // VersionStore.parse catches.
    assertThrows(IllegalArgumentException.class, () -> new Version(1, 256, 0));
    assertThrows(IllegalArgumentException.class, () -> new Version(-1, 0, 0));
    assertThrows(IllegalArgumentException.class, () -> new Version(0, 0, 256));

    // pairOf builds a Pair with value equality, a matching hash and a "(first, second)" toString.
    Pair<String, Integer> pair = TuplesKt.pairOf("a", 1);
    assertEquals(new Pair<>("a", 1), pair);
    assertEquals(new Pair<>("a", 1).hashCode(), pair.hashCode());
    assertNotEquals(new Pair<>("a", 2), pair);
    assertEquals("(a, 1)", pair.toString());
  }

  @Test
  public void marketPageOfAPackageOrOfTheApp() {
    StoreNavigator.openInMarket(app, "com.other.app");
    Intent other = shadowOf(app).getNextStartedActivity();
    assertEquals("market://details?id=com.other.app", other.getDataString());
    assertTrue((other.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    StoreNavigator.openInMarket(app, null);
    assertEquals("market://details?id=" + app.getPackageName(),
        shadowOf(app).getNextStartedActivity().getDataString());
  }
}
