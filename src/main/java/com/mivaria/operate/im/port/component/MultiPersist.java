package com.mivaria.operate.im.port.component;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

/**
 * Persist multiple preferences into data file.
 */
public final class MultiPersist {
  public static final String PREF_PREFIX = "multi_pref_select";

  public final String namespace;
  public final Map<String, SimplePref> prefs;

  public static class PlaceHolder {
    public static MultiPersist instance;

    public static MultiPersist getInstance() {
      return instance;
    }

    public static MultiPersist setInstance(MultiPersist instance) {
      PlaceHolder.instance = instance;
      return instance;
    }
  }

  public MultiPersist(String namespace) {
    this.namespace = namespace;
    this.prefs = new HashMap<String, SimplePref>();
  }

  /**
   * Initialize global instance by namespace.
   *
   * @param namespace Namespace.
   * @return MultiPersist
   */
  public static synchronized MultiPersist init(String namespace) {
    // Each call replaces the global instance, and prefs cached by an earlier instance are not
    // carried over.
    MultiPersist mp = new MultiPersist(namespace);
    return PlaceHolder.setInstance(mp);
  }

  /**
   * Get SimplePref instance by group.
   *
   * @param group Group.
   * @return SimplePref
   */
  public SimplePref getPref(String group) {
    // Pref instances are cached per namespace and group, so repeated calls return the same object.
    // For namespace "ns" and group "g", the key is "ns_g" and the name is
    // "multi_pref_select_ns_g".
    String cls = String.format("%s_%s", namespace, group);

    if (!prefs.containsKey(cls)) {
      String name = String.format("%s_%s_%s", PREF_PREFIX, this.namespace, group);

      SimplePref pref = new SimplePref(name);
      prefs.put(cls, pref);
    }

    return prefs.get(cls);
  }

  /**
   * Initialize global instance with a namespace built from the Base64 of the joined strings.
   *
   * @param args Strings appended to str.
   * @return MultiPersist
   */
  public static MultiPersist of(String str, String... args) {
    StringBuilder sb = new StringBuilder();
    sb.append(str);
    for (String s : args) sb.append(s);
    String arg = sb.toString();
    
    String base64 = Base64.encodeToString(arg.getBytes(), Base64.NO_WRAP);
    // '/' is replaced because a preferences name may not contain a path separator. For example,
    // "ab" plus "c" encodes "abc" as "YWJj".
    return MultiPersist.init(base64.replace('/', '_'));
  }

  /**
   * To obtain the global instance.
   *
   * @return MultiPersist instance, or null if it was not initialized.
   * @see #init(String)
   */
  public static synchronized MultiPersist getInstance() throws NullPointerException {
    return PlaceHolder.getInstance();
  }
}
