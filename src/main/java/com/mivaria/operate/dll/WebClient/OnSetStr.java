package com.mivaria.operate.dll.WebClient;

public interface OnSetStr {
  String onSetStr(String paramString);
}
