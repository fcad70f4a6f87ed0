package cn.taldenor.android;

import android.system.Os;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric leaves Os.rename a no-op; the device renames the file. */
@Implements(Os.class)
public class OsShadow {
  @Implementation protected static void rename(String from, String to) {
    if (!new File(from).renameTo(new File(to))) throw new IllegalStateException("rename failed");
  }
}
