/*
 * Stand-in for MMKV (served only as an AAR whose native library runs on Android devices): a
 * key/value store per id, kept as a properties file under the app's files/mmkv folder, written
 * on every change so that values survive a new instance.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class MMKV {
  private static String rootDir;
  private static final Map<String, MMKV> opened = new HashMap<>();

  private final File file;
  private final Properties values = new Properties();

  private MMKV(File file) {
    this.file = file;
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        values.load(in);
      } catch (IOException e) {
        throw new IllegalStateException("can't read " + file, e);
      }
    }
  }

  /** Sets the folder of the stores; returns it. */
  public static String initialize(Context context) {
    rootDir = new File(context.getFilesDir(), "mmkv").getAbsolutePath();
    new File(rootDir).mkdirs();
    return rootDir;
  }

  /** The store of that id: one instance for each id in a process. */
  public static synchronized MMKV mmkvWithID(String mmapID) {
    if (rootDir == null) {
      throw new IllegalStateException("You should Call MMKV.initialize() first.");
    }
    File file = new File(rootDir, mmapID);
    return opened.computeIfAbsent(file.getPath(), path -> new MMKV(file));
  }

  public synchronized boolean containsKey(String key) {
    return values.containsKey(key);
  }

  public synchronized String decodeString(String key, String defaultValue) {
    return values.getProperty(key, defaultValue);
  }

  public synchronized boolean encode(String key, String value) {
    if (value == null) {
      values.remove(key);
    } else {
      values.setProperty(key, value);
    }
    return save();
  }

  public synchronized void removeValueForKey(String key) {
    values.remove(key);
    save();
  }

  public synchronized void clearAll() {
    values.clear();
    save();
  }

  private boolean save() {
    try (OutputStream out = new FileOutputStream(file)) {
      values.store(out, null);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
