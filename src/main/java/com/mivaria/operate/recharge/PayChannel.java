/*
 * Groups the named pay channel code strings and channel type numbers as constants.
 */
package com.mivaria.operate.recharge;

public class PayChannel {

  public static final String CHANNEL_CODE_54  = "54";
  public static final String CHANNEL_CODE_77  = "77";
  public static final int CHANNEL_TYPE_2      = 2;
  public static final int CHANNEL_TYPE_6      = 6;
}
