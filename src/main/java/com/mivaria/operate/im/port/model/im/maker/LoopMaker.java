/*
 * Retries a subclass's load() until it returns, sleeping a random 7 to 14 seconds after each
 * failure.
 */
package com.mivaria.operate.im.port.model.im.maker;

/**
 * description: 无限循环对象创建
 * <p>
 */
public abstract class LoopMaker<T> implements SimpleMaker<T> {

    @Override
    public T make() throws InterruptedException {
        do {
            try {
                return (T) load();
            } catch (Throwable t) {
                t.printStackTrace();
                double random = Math.random();
                // An interruption during this sleep is the only way to leave without a result.
                Thread.sleep((long) ((1 + random) * 7000));
            }
        } while (true);
    }

    public abstract Object load() throws Exception;
}
