/*
 * Singly linked FIFO of PendingPosts joined through next, with every method synchronized on the
 * queue itself. head and tail are both null or both set. enqueue appends at tail and wakes
 * waiters, and poll unlinks head and clears tail when the queue empties.
 */
package com.mivaria.operate.support.xbus;

/**
 * 等待出站的Post，用于派发线程池中的事件。
 * <p>
 * PS: 这里我们并未使用{@link java.util.Queue}，而是用自己的数据链表省掉了一些内存。
 *
 */
final class PendingPostQueue {

    public PendingPost head;
    public PendingPost tail;

    /**
     * 加入队列
     *
     * @param pendingPost The pending post save.
     */
    public synchronized void enqueue(PendingPost pendingPost) {
        if (pendingPost == null) {
            throw new NullPointerException("null cannot be enqueued");
        }
        if (tail != null) {
            tail.next = pendingPost;
            tail = pendingPost;
        } else if (head == null) {
            head = tail = pendingPost;
        } else {
            throw new IllegalStateException("Head present, but no tail");
        }
        notifyAll();
    }


    /**
     * 执行出队操作。
     * <p>
     * 调用时无需在队列上阻塞等待，由执行器来处理。也许这个队列中还有其他的POST待处理。
     *
     * @return The first pending post in the queue
     */
    public synchronized PendingPost poll() {
        PendingPost pendingPost = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                tail = null;
            }
        }
        return pendingPost;
    }

    /**
     * Waits once, for at most maxMillisToWait, and returns null if the queue is still empty after
     * a timeout or early wake-up.
     */
    public synchronized PendingPost pollWait(int maxMillisToWait) throws InterruptedException {
        if (head == null) {
            wait(maxMillisToWait);
        }
        return poll();
    }
}
