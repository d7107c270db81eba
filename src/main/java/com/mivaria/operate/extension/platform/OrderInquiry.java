package com.mivaria.operate.extension.platform;

import com.mivaria.operate.recharge.inquiry.Inquiry;
import com.mivaria.operate.support.AlListener;

/**
 * Inquiry of an order that a web page placed: the same backend call, without a channel.
 */
public class OrderInquiry extends Inquiry {

  public OrderInquiry(String orderId, AlListener<Void> listener) {
    // The channel is passed as an empty string.
    super(orderId, "", listener);
  }
}
