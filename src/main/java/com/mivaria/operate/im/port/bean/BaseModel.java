package com.mivaria.operate.im.port.bean;

import com.mivaria.operate.im.message.PBThee;

/**
 * Base model holding an event with an id.
 */
public interface BaseModel {
  /**
   * Clear model content.
   */
  void clear();

  /**
   * Get model id.
   */
  long getId();

  /**
   * Get the event.
   */
  PBThee.Event getEvent();
}
