/*
 * Methods a touch processor needs from the floating ball view: scroll, tap and release events in;
 * screen size, ball size, position, posting and context out.
 */
package com.mivaria.operate.extension.fab;

import android.content.Context;

interface EventSource {

    void onScroll(final int dx, final int dy);

    void onRelease();

    void onTap();

    int getScreenWidth();

    int getScreenHeight();

    int getSize();

    int getPosX();

    int getPosY();

    boolean removeCallbacks(Runnable action);

    boolean post(Runnable action);

    boolean postDelayed(Runnable action, long delayMillis);

    void scrollBy(final int alpha);

    Context getContext();

    void onConfigChanged(Context newConfig, boolean isPortrait);
}
