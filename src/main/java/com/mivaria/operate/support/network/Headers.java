/*
 * Builds a header map seeded with the app's configured default headers and a User-Agent made from
 * the system agent plus configured fragments. add and addAll delegate to Request helpers and
 * return this for chaining.
 */
package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Headers {

  public static final String KEY_USER_AGENT = "User-Agent";

  public HashMap<String, String> headerMap;

  public static Headers create() {
    Headers headers = new Headers();
    headers.headerMap = new HashMap<>();
    headers.addAll(AlContext.options().headers()) // 默认请求头
        .add(KEY_USER_AGENT, userAgent());
    return headers;
  }

  /**
   * Fragments wrap the system agent in list order: with system agent S and entries A(0), C(0),
   * B(1), A gives "A S", then C gives "C A S", and B gives "C A S B". With no configured
   * fragments, the system agent is returned unchanged.
   */
  public static String userAgent() {
    String defText = System.getProperty("http.agent");
    List<UserAgent> userAgents = AlContext.options().userAgents;
    if (userAgents != null && userAgents.size() > 0) {
      for (UserAgent userAgent : userAgents) {
        // position 0 goes in front of the system agent, anything else after it
        if (userAgent.position == 0) {
          defText = userAgent.text + " " + defText;
        } else {
          defText = defText + " " + userAgent.text;
        }
      }
    }
    return defText;
  }

  public Headers add(String key, String value) {
    Request.putIfNotEmpty(headerMap, key, value);
    return this;
  }

  public Headers addAll(Map<String, String> headers) {
    Request.mergeMaps(headerMap, headers);
    return this;
  }


  public HashMap<String, String> getHeaderMap() {
    return headerMap;
  }

}
