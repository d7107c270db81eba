/*
 * Holds the UTF-8 charset name as a shared constant.
 */
package com.mivaria.operate.support.network;

final class Charsets {

  public Charsets() {
  }

  public static final String UTF8_CHARSET_NAME = "UTF-8";
}
