/*
 * Holds the speedup section of the tool config along with the accelerator's live state, and keeps
 * the rate inside [speedDown, speedup]. The constructor reads and repairs both limits before it
 * sets the rate, because setRate clamps against them. Speedup then changes running, minimalMode
 * and the rate at run time.
 */
package com.mivaria.operate.impl.speedup;

import org.json.JSONObject;

/**
 * tool-conf 中的 "speedup" 部分与加速器的当前状态。
 * 倍率 1 为原速；大于 1 为加速（上限 speedup），小于 1 为减速（下限 speedDown）。
 */
public class SpeedupConfig {

    public static final double NORMAL_RATE = 1.0;
    /**
     * 默认的加速上限与减速下限，与网页加速脚本（WebEngineConf.jsSpeedScript）一致
     */
    public static final double DEFAULT_SPEEDUP = 10.0;
    public static final double DEFAULT_SPEED_DOWN = 0.5;

    public String name;
    public boolean switched;
    /**
     * 启动时是否开启加速
     */
    public boolean running;
    /**
     * 极简模式
     */
    public boolean minimalMode;
    /**
     * 当前倍率
     */
    public double speedupRate;
    /**
     * 加速上限
     */
    public double speedup;
    /**
     * 减速下限
     */
    public double speedDown;
    /**
     * 当前倍率是否为加速（不小于 1）
     */
    public boolean speedUp;

    public SpeedupConfig(JSONObject json) {
        name = json.optString("name");
        switched = json.optBoolean("switched", false);
        running = json.optBoolean("running", false);
        minimalMode = json.optBoolean("minimal_mode", false);
        speedup = json.optDouble("speedup", DEFAULT_SPEEDUP);
        speedDown = json.optDouble("speed_down", DEFAULT_SPEED_DOWN);
        // The negated test also replaces NaN, which optDouble returns for a non-numeric value. A
        // limit below 1 would clamp normal speed away.
        if (!(speedup >= NORMAL_RATE)) speedup = DEFAULT_SPEEDUP;
        // For example, speed_down 0 or 2 becomes 0.5, and 0.25 is kept.
        if (!(speedDown > 0 && speedDown <= NORMAL_RATE)) speedDown = DEFAULT_SPEED_DOWN;
        // Set before setRate so that an invalid speedup_rate leaves 1.0 rather than 0.
        speedupRate = NORMAL_RATE;
        setRate(json.optDouble("speedup_rate", NORMAL_RATE));
    }

    /**
     * 设置倍率：非正数或非数字不生效；其余限制在 [speedDown, speedup] 内，并据此确定加速/减速
     *
     * @return 生效的倍率
     */
    public double setRate(double rate) {
        if (rate > 0) {
            // With limits 0.5 and 10: a rate of 20 gives 10, 0.2 gives 0.5, and 3 stays 3. NaN
            // fails rate > 0 and keeps the old rate.
            speedupRate = Math.max(speedDown, Math.min(speedup, rate));
        }
        // Recomputed even when the rate was refused, so the flag always matches speedupRate.
        speedUp = speedupRate >= NORMAL_RATE;
        return speedupRate;
    }

    @Override
    public String toString() {
        return "SpeedupConfig{" +
                "switched=" + switched +
                ", running=" + running +
                ", minimalMode=" + minimalMode +
                ", speedupRate=" + speedupRate +
                ", speedup=" + speedup +
                ", speedDown=" + speedDown +
                '}';
    }
}
