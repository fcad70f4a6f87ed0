package cn.taldenor.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric can't verify an archive's signature, so it reads no signers; the device does. This
 * reads the signer of a JAR-signed apk with the JDK's verifier, as the device would.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchiveShadow extends ShadowApplicationPackageManager {
  static SigningInfo signers(Certificate certificate) throws Exception {
    SigningInfo signers = new SigningInfo();
    shadowOf(signers).setSignatures(new Signature[]{new Signature(certificate.getEncoded())});
    return signers;
  }

  @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, 0);
    if (info == null) return null;
    try (JarFile jar = new JarFile(path, true)) {
      JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
      jar.getInputStream(manifest).readAllBytes();
      if (manifest.getCertificates() != null) info.signingInfo = signers(manifest.getCertificates()[0]);
    } catch (Exception error) {
      return null;
    }
    return info;
  }
}
