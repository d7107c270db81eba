package com.mivaria.operate.account.onekey.main;

/**
 * Result codes of the one-key login module. 0 is success; the carriers' own codes and the one-key service's codes
 * are passed on as they come.
 */
public class StatusCode {
    /**
     * Any other code, whatever its source, is a failure.
     */
    public static final long SUCCESS = 0L;
    /** The client config lacks a carrier's id, key or api. */
    public static final long CONFIG_MISS = 180L;
    /** init has not run, or did not keep a carrier service. */
    public static final long NOT_INIT = 80103L;
}
