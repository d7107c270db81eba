/*
 * Reads /proc/cpuinfo line by line and returns the value of the first line whose lowercased text
 * contains "hardware", or an empty string if no such line is found or reading fails.
 */
package com.mivaria.operate.account;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CpuModelProvider {

    public static String getCpuModel() {
        String cpuModel = "";
        try {
            BufferedReader reader = new BufferedReader(
                new FileReader(new File("/proc/cpuinfo")));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.toLowerCase().contains("hardware")) {
                    String[] keyValue = line.split(":");
                    // The value is used only when the line splits into exactly two parts. A line
                    // with more than one colon still ends the scan through the break below, but
                    // the result stays empty.
                    if (keyValue != null && keyValue.length == 2) {
                        if (!keyValue[1].contains(",")) {
                            cpuModel = keyValue[1].trim();
                        } else {
                            // With exactly one comma, only the part after it is kept, minus a
                            // leading "Inc". For example, " Abc, Inc X1" gives "Inc X1" and then
                            // "X1". With two or more commas, the whole trimmed value is kept.
                            String[] tempArray = keyValue[1].split(",");
                            if (tempArray.length != 2) {
                                cpuModel = keyValue[1].trim();
                            } else {
                                String temp = tempArray[1].trim();
                                if (temp.contains("Inc") && temp.startsWith("Inc")) {
                                    cpuModel = temp.substring(3).trim();
                                } else {
                                    cpuModel = temp;
                                }
                            }
                        }
                    }
                    break;
                }
            }
            reader.close();
        } catch (IOException e) {
        }
        return cpuModel;
    }

}
