package com.mivaria.operate.dll.CocosJs;

import org.json.JSONObject;

/**
 * Server-provided hook settings parsed from the "result" object of the feature reply.
 */
public class CocosSpeedConf {

    public int hookType;
    public InitType initType;
    public String soName;
    public String v7aAddress;
    public String v8aAddress;
    public float multiple;

    public CocosSpeedConf(JSONObject conf) {
        soName = conf.optString("so_name");
        hookType = conf.optInt("hook_type",0);
        initType = new InitType();
        initType.parse(conf.optJSONObject("init_type"));
        // The address fields default to "0" when the key is missing.
        v7aAddress = conf.optString("v7a_address","0");
        v8aAddress = conf.optString("v8a_address","0");
        JSONObject ext = conf.optJSONObject("ext");
        // Without "ext", multiple stays 0.0. A non-numeric value throws NumberFormatException out
        // of the constructor.
        if (ext != null){
            multiple = Float.parseFloat(ext.optString("multiple","1.0"));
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
                '}';
    }

    public static class InitType {
        public int type;
        public String changeWord;
        public String replaceWord;
        public String fileName;

        /**
         * A null object leaves type at 0 and all strings null. Missing keys otherwise become ""
         * via optString.
         */
        public void parse(JSONObject initType) {
            if(initType == null){
                return;
            }
            this.type = initType.optInt("type", 0);
            this.changeWord = initType.optString("change_word");
            this.replaceWord = initType.optString("replace_word");
            this.fileName = initType.optString("file_name");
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
