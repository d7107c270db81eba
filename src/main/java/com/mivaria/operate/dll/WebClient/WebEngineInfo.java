package com.mivaria.operate.dll.WebClient;

public class WebEngineInfo {
  public String fileName;
  public String changeWord;
  public String replaceWord;

  public WebEngineInfo(String pFileName, String pChangeWord, String pReplaceword) {
    this.fileName = pFileName;
    this.changeWord = pChangeWord;
    this.replaceWord = pReplaceword;
  }

  public void setFile_name(String pfile_name) {
    this.fileName = pfile_name;
  }

  public void setChange_word(String pChange_word) {
    this.changeWord = pChange_word;
  }

  public void setReplace_word(String pReplace_word) {
    this.replaceWord = pReplace_word;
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
