package com.mivaria.operate.dll.WebClient;

public class WebEngineInfo {
  public String fileName;
  public String changeWord;
  public String replaceWord;

  public WebEngineInfo(String fileName, String changeWord, String replaceWord) {
    this.fileName = fileName;
    this.changeWord = changeWord;
    this.replaceWord = replaceWord;
  }

  public void setFile_name(String fileName) {
    this.fileName = fileName;
  }

  public void setChange_word(String changeWord) {
    this.changeWord = changeWord;
  }

  public void setReplace_word(String replaceWord) {
    this.replaceWord = replaceWord;
  }

  public String getFile_name() {
    return fileName;
  }

  public String getChange_word() {
    return changeWord;
  }

  public String getReplace_word() {
    return replaceWord;
  }
}
