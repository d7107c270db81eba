/*
 * Pairs User-Agent text with its insertion position, HEAD (0) or TAIL (1). The one-argument
 * constructor uses TAIL.
 */
package com.mivaria.operate.support.network;

/**
 * <p>  支持的User-Agent插入方式 </p>
 */
public class UserAgent {
	public static final int HEAD = 0;
	public static final int TAIL = 1;

	public final int position;
	public final String text;

	public UserAgent(int position, String text) {
		this.position = position;
		this.text = text;
	}

	public UserAgent(String text) {
		this.position = TAIL;
		this.text = text;
	}
}
