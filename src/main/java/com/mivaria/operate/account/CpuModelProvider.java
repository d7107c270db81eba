package com.mivaria.operate.account;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CpuModelProvider {

    /**
     * Returns "" when /proc/cpuinfo cannot be read or has no line containing "hardware". Only the
     * first such line is parsed.
     */
    public static String getCpuModel() {
        String cpumodel = "";
        try {
            BufferedReader mbufferedReader = new BufferedReader(
                new FileReader(new File("/proc/cpuinfo")));
            String strArray;
            while ((strArray = mbufferedReader.readLine()) != null) {
                if (strArray.toLowerCase().contains("hardware")) {
                    String[] aheadArray = strArray.split(":");
                    // The line must split into exactly two parts on ':'; otherwise the result
                    // stays "", though the loop still stops.
                    if (aheadArray != null && aheadArray.length == 2) {
                        if (!aheadArray[1].contains(",")) {
                            cpumodel = aheadArray[1].trim();
                        } else {
                            // With exactly one comma, e.g. " Vendor, Inc ModelX", only the part
                            // after it is kept and a leading "Inc" is dropped, giving "ModelX".
                            String[] tempArray = aheadArray[1].split(",");
                            if (tempArray.length != 2) {
                                cpumodel = aheadArray[1].trim();
                            } else {
                                String temp = tempArray[1].trim();
                                if (temp.contains("Inc") && temp.startsWith("Inc")) {
                                    cpumodel = temp.substring(3).trim();
                                } else {
                                    cpumodel = temp;
                                }
                            }
                        }
                    }
                    break;
                }
            }
            mbufferedReader.close();
        } catch (IOException e) {
        }
        return cpumodel;
    }

}
