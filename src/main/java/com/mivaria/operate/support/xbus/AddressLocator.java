/*
 * Hands out integer bases so that event ids from different classes do not collide, plus a running
 * counter for subscription ids. A class keeps its segment once assigned. Names containing
 * "PublicEvent" get 0, and each other class gets (current map size + 1) * 100 + 1000, so the first
 * such class into an empty map gets 1100 and the next gets 1200.
 */
package com.mivaria.operate.support.xbus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 地址定位
 * 
 * 为class分配不同的局部地址区域。
 * 说明：Event和Subscription都具有唯一的地址来定位。
 * 起始部分代表根事件，然后，每个子类的遍历与迭代的计算都采用公式：[index+1}*100+1000.
 */
public class AddressLocator {
    public static final Map<String, Integer> segmentsByName = new ConcurrentHashMap<>();
    public static final AtomicInteger objectIdCounter = new AtomicInteger(0);

    /**
     * Allocate class segment
     *
     * @param clazz class
     * @return segment id
     */
    public static int allocClassSegment(final Class<?> clazz) {
        final String name = clazz.getName();
        // Locking makes the lookup, the size read and the insert one step, so two new classes
        // cannot compute the same segment.
        synchronized (segmentsByName) {
            Integer segmentId = segmentsByName.get(name);
            if (segmentId != null) {
                return segmentId;
            }
            if (name.contains("PublicEvent")) {
                segmentId = 0;
            } else {
                segmentId = (segmentsByName.size() + 1) * 100 + 1000;
            }
            segmentsByName.put(name, segmentId);
            return segmentId;
        }
    }

    /**
     * Allocate object (subscription) id
     *
     * @return object id
     */
    public static int allocObjectId() {
        synchronized (objectIdCounter) {
            // Ids start at 0 and rise by one per Subscription.
            return objectIdCounter.getAndAdd(1);
        }
    }
}
