/*
 * Wraps raw response bytes so a Volley request can return them as its parsed result.
 */
package com.mivaria.operate.support.network;

public class ByteArray {

  public final byte[] data;

  public ByteArray(byte[] data) {
    this.data = data;
  }
}
