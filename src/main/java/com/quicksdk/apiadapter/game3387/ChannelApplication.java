/*
 * Application subclass for the channel that adds no behavior of its own.
 */
package com.quicksdk.apiadapter.game3387;

import android.app.Application;

public class ChannelApplication extends Application{

}
