/*
 * Hook handed a URL, headers and body; NetworkContext runs each registered one.
 */
package com.mivaria.operate.support.network;

import java.util.Map;

public interface AfterMiddleware {

  public void handle(String url, Map<String, String> headers, byte[] body);

}
