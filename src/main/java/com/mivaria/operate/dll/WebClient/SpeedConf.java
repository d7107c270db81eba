package com.mivaria.operate.dll.WebClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedConf {
    public String soName;
    public int hookType;
    public InitType initType;
    public String v7aAddress;
    public String v8aAddress;
    public int webRulesFirst;
    public float multiple;
    public WebRule ccWeb;
    public WebRule layaWeb;
    public WebRule cocosWeb;
    public WebRule egretWeb;

    public SpeedConf(JSONObject json) {
        soName = json.optString("so_name");
        hookType = json.optInt("hook_type", 0);
        initType = new InitType();
        initType.parse(json.optJSONObject("init_type"));
        v7aAddress = json.optString("v7a_address", "0");
        v8aAddress = json.optString("v8a_address", "0");
        webRulesFirst = json.optInt("web_rules_first", 0);
        JSONObject extObj = json.optJSONObject("ext");
        if (extObj != null) {
           multiple =  Float.parseFloat(extObj.optString("multiple", "1.0"));
        }
        JSONArray webRulesArr = json.optJSONArray("web_rules");
        if (webRulesArr != null && webRulesArr.length() > 0) {
            for (int i = 0; i < webRulesArr.length(); i++) {
                WebRule webRule = new WebRule();
                webRule.parse(webRulesArr.optJSONObject(i));
                if(webRule.type.equals("cc"))
                    ccWeb = webRule;
                else if(webRule.type.equals("laya"))
                    layaWeb = webRule;
                else if(webRule.type.equals("cocos"))
                    cocosWeb = webRule;
                else if(webRule.type.equals("egret"))
                    egretWeb = webRule;
            }
        }

    }

    @Override
    public String toString() {
        return "SpeedConf{" +
                ", hookType='" + hookType + '\'' +
                ", initType='" + initType.toString() + '\'' +
                ", soName='" + soName + '\'' +
                ", v7aAddress=" + v7aAddress +
                ", v8aAddress=" + v8aAddress +
                ", webRulesFirst=" + webRulesFirst +
                ", ccWeb=" + ccWeb.toString() +
                ", layaWeb=" + layaWeb.toString() +
                ", cocosWeb=" + cocosWeb.toString() +
                ", egretWeb=" + egretWeb.toString() +
                '}';
    }

    public static class WebRule {
        public String type = "";
        public String changeWord = "";
        public String replaceWord = "";
        public String matchReg = "";

        public void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            type = json.optString("type");
            changeWord = json.optString("change_word");
            replaceWord = json.optString("replace_word");
            matchReg = json.optString("match_reg");
        }

        @Override
        public String toString() {
            return "{" +
                    ", type='" + type + '\'' +
                    ", changeWord='" + changeWord + '\'' +
                    ", replaceWord='" + replaceWord + '\'' +
                    ", matchReg=" + matchReg +
                    '}';
        }
    }

    public static class InitType {
        public int type;
        public String changeWord;
        public String replaceWord;
        public String fileName;

        public void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            type = json.optInt("type",0);
            changeWord = json.optString("change_word");
            replaceWord = json.optString("replace_word");
            fileName = json.optString("file_name");
        }

        @Override
        public String toString() {
            return "{" +
                    ", type='" + type + '\'' +
                    ", changeWord='" + changeWord + '\'' +
                    ", replaceWord='" + replaceWord + '\'' +
                    ", fileName=" + fileName +
                    '}';
        }
    }
}
