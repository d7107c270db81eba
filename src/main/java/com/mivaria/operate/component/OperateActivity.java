/*
 * Concrete AbsActivity with no added members; all behavior is inherited.
 */
package com.mivaria.operate.component;

import com.mivaria.operate.support.app.AbsActivity;

public class OperateActivity extends AbsActivity {
}
