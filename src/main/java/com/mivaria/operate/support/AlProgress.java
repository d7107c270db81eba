package com.mivaria.operate.support;

/**
 * A listener that is also told when work starts and how far it has got.
 */
public abstract class AlProgress<T> implements AlListener<T> {

    /**
     * Both bodies are empty, so a subclass overrides only what it uses.
     */
    public void onStart() {
    }

    /**
     * @param state progress values, e.g. bytes done and bytes in total
     */
    public void onProgress(long... state) {
    }
}
