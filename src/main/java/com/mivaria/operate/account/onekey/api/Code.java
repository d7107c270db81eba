/*
 * Adds nothing to StatusCode; only makes that type reachable from the api package.
 */
package com.mivaria.operate.account.onekey.api;

import com.mivaria.operate.account.onekey.main.StatusCode;

public final class Code extends StatusCode {
}
