/*
 * Pluggable body encryption and decryption, applied by NetworkContext only to URLs it accepts.
 */
package com.mivaria.operate.support.network;

/**
 * 分别向网络层注册加解密过程
 */
public interface CryptMiddleware {

  public boolean acceptable(String url);

  public byte[] encrypt(byte[] raw);

  public byte[] decrypt(byte[] cipher);

  public boolean isParamsExpired(byte[] cipher);

  public void onParamsExpired();
}
