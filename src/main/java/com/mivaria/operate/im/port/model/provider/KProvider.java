/*
 * Groups the string and number constants that the IM code shares across processes and storage:
 * broadcast action names, intent extra names, preference and config keys, message type codes and a
 * set of defaults and limits. Senders in ServiceHelper and the receiver in IMWorker must use the
 * same constants for a broadcast to be recognized. The MEDIA keys name both stored preferences and
 * intent extras. Changing a key's value changes where data is written and read, so values already
 * stored under the old key would no longer be found.
 */
package com.mivaria.operate.im.port.model.provider;

import java.util.HashSet;
import java.util.Set;

public class KProvider {
    /**
     * String keys and int type codes for private, group and broadcast messages; the three type
     * codes are distinct, 1 to 3.
     */
    public static class MESSAGE {
        public static final String PRIVATE_MSG_INFO = "PRIVATE_MSG_INFO";
        public static final String GROUP_MSG_INFO = "GROUP_MSG_INFO";
        public static final String BROADCAST_MSG_INFO = "BROADCAST_MSG_INFO";
        public static final String BROADCAST_MSG_ID_KEY = "BROADCAST_MSG_ID_KEY";
        public static final String PRIVATE_MSG_ID_KEY = "PRIVATE_MSG_ID_KEY";
        public static final int PRIVATE_MSG_TYPE = 1;
        public static final int GROUP_MSG_TYPE = 2;
        public static final int BROADCAST_MSG_TYPE = 3;
    }

    /**
     * ServiceHelper sets these on its broadcasts, and IMWorker's actionReceiver drops any intent
     * whose action is not DAEMON_MESSAGE_ACTION.
     */
    public static class ACTION {
        // ACTION of sending messages from the daemon process to the host process
        public static final String HOST_MESSAGE_ACTION = "com.mivaria.im.action.HOST_MESSAGE";
        // ACTION of sending messages from the host process to the daemon process
        public static final String DAEMON_MESSAGE_ACTION = "com.mivaria.im.push.action.DAEMON_MESSAGE";
    }

    /**
     * Names of intent extras, plus the sub-action values carried in ACTION_EXTRA. IMWorker's
     * actionReceiver switches on that value and acts on client_id_changed, uid_changed and
     * restore; other values reach its default branch.
     */
    public static class INTENT {
        public static final String ACTION_EXTRA = "action";
        public static final String UID_CHANGED_ACTION = "uid_changed";
        public static final String CLIENT_ID_CHANGED_ACTION = "client_id_changed";
        // ACTION synchronization state
        public static final String TRACK_STATE_ACTION = "track_state";
        public static final String STATE_CHANGED_ACTION = "state_changed";
        /**
         * Carries State.name(), the enum constant's name, as set by
         * ServiceHelper.sendStateChanged.
         */
        public static final String STATE_EXTRA = "state";
        // ACTION wake up
        public static final String WAKE_UP_ACTION = "wake_up";
        // ACTION Send a message
        public static final String PUSH_MESSAGE_ACTION = "push_message";
        /**
         * Carries the ArrayList of NotifyModel that ServiceHelper.sendPushMessage puts as a
         * parcelable list.
         */
        public static final String NOTIFIES_EXTRA = "notifies";
        public static final String FROM_EXTRA = "from";
        public static final String TO_EXTRA = "to";
        public static final String SUB_PUSH_EXTRA = "sub_push";
        public static final String ID_EXTRA = "id";
        public static final String TIME_EXTRA = "time";
        /**
         * Sub-action values like those above. ServiceHelper sends both with the daemon action;
         * IMWorker acts only on restore, by sending a heartbeat.
         */
        public static final String RELEASE_ACTION = "release";
        public static final String RESTORE_ACTION = "restore";

    }

    /**
     * Keys for configuration values and stored preferences, followed by default and limit numbers.
     */
    public static class CONFIG {

        /**
         * Starts empty. final fixes only the reference, so the set itself can still be changed,
         * and HashSet gives no synchronization if several threads touch it.
         */
        public static final Set<String> KNOWN_KEYS_SET = new HashSet<>();
        // Config report enable
        public static final String IS_REPORT_ENABLED_KEY = "CONFIG_IS_REPORT_ENABLED_KEY";
        // Whether to synchronize the message after reconnection
        public static final String IS_SYNC_OFFLINE_MESSAGE_KEY = "CONFIG_IS_SYNC_OFFLINE_MESSAGE_KEY";

        // Address list of the gateway nodes
        public static final String CONFIG_NODES_KEY = "CONFIG_NODES_KEY";
        // Whether the key exists
        public static final String CONFIG_EXIST_KEY = "CONFIG_EXIST_KEY";
        // Minimum delay time for reconnection
        public static final String RETRY_MIN_DELAY_KEY = "CONFIG_RETRY_MIN_DELAY_KEY";
        // Maximum delay time for reconnection
        public static final String RETRY_MAX_DELAY_KEY = "CONFIG_RETRY_MAX_DELAY_KEY";
        // Base delay time for reconnection
        public static final String RETRY_BASE_DELAY_KEY = "CONFIG_RETRY_BASE_DELAY_KEY";
        public static final String RETRY_FACTOR_KEY = "CONFIG_RETRY_FACTOR_KEY";
        public static final String RETRY_JITTER_KEY = "CONFIG_RETRY_JITTER_KEY";
        // Heartbeat interval
        public static final String HEARTBEAT_KEY = "CONFIG_HEARTBEAT_KEY";
        public static final String HEARTBEAT_MAX_KEY = "CONFIG_HEARTBEAT_MAX_KEY";
        public static final String HEARTBEAT_STEP_KEY = "CONFIG_HEARTBEAT_STEP_KEY";

        public static final String LAST_UPDATE_TIME_KEY = "CONFIG_LAST_UPDATE_TIME_KEY";
        public static final String CACHE_MAX_AGE_KEY = "CONFIG_CACHE_MAX_AGE_KEY";
        public static final String REPORT_EXCLUDE_FIELDS_KEY = "CONFIG_REPORT_EXCLUDE_FIELDS_KEY";
        public static final String REPORT_OFFLINE_ENABLED_KEY = "CONFIG_REPORT_OFFLINE_ENABLED_KEY";
        public static final String REPORT_RUNTIME_LOG_ENABLED_KEY = "CONFIG_REPORT_RUNTIME_LOG_ENABLED_KEY";
        public static final String REPORT_RUNTIME_LOG_EVENT_LEVEL_KEY = "CONFIG_REPORT_RUNTIME_LOG_EVENT_LEVEL_KEY";
        public static final String REPORT_RUNTIME_LOG_INTERVAL_KEY = "CONFIG_REPORT_RUNTIME_LOG_INTERVAL_KEY";
        public static final String REPORT_RUNTIME_LOG_LIMIT_KEY = "CONFIG_REPORT_RUNTIME_LOG_LIMIT_KEY";
        public static final String REPORT_RUNTIME_LOG_COMPRESS_ENABLED_KEY = "CONFIG_REPORT_RUNTIME_LOG_COMPRESS_ENABLED_KEY";
        public static final String RUNTIME_LOG_COMPRESS_MIN_BYTES_KEY = "CONFIG_RUNTIME_LOG_COMPRESS_MIN_BYTES_KEY";
        public static final String SERVICE_STATUS_KEY = "CONFIG_SERVICE_STATUS_KEY";
        public static final String CONFIG_INFO_KEY = "CONFIG_INFO";
        public static final String GLOBAL_PERSIST_KEY = "GLOBAL_PERSIST_KEY";

        public static final String STORAGE_MAX_NUM_PREF = "storage_max_num";
        public static final String REPORT_OFFLINE_ENABLED_PREF = "reportOfflineEnabled";
        public static final String RECEIPT_ENABLED_PREF = "receiptEnabled";
        public static final String REPORT_LIMIT_PREF = "reportLimit";
        public static final String REPORT_INTERVAL_PREF = "reportInterval";
        public static final String LAST_UPDATE_TIME_PREF = "lastUpdateTime";
        public static final String REPORT_COMPRESS_MIN_BYTES_PREF = "reportCompressMinBytes";
        public static final String REPORT_COMPRESS_ENABLED_PREF = "reportCompressEnabled";
        public static final String LOG_ENABLED_PREF = "logEnabled";
        public static final String LOG_LEVEL_PREF = "logLevel";
        /**
         * Several defaults share a value yet stay separate constants. DEFAULT_ZERO and
         * DEFAULT_ZERO_B are both 0; DEFAULT_ONE, DEFAULT_ONE_B and DEFAULT_LEVEL_ONE are all 1;
         * the five booleans are all false. Editing one leaves the others unchanged.
         */
        public static final long DEFAULT_LONG = 0L;
        public static final int DEFAULT_ZERO = 0;
        public static final int DEFAULT_ZERO_B = 0;
        public static final int DEFAULT_ONE_B = 1;
        public static final int DEFAULT_TEN = 10;
        public static final int DEFAULT_ONE = 1;
        public static final int DEFAULT_TWO = 2;
        public static final boolean DEFAULT_FLAG_FALSE = false;
        public static final boolean FLAG_DISABLED = false;
        public static final boolean FLAG_OFF_A = false;
        public static final boolean FLAG_OFF_H = false;
        public static final boolean FLAG_OFF_D = false;
        public static final int MAX_LOG_BYTES = 1024;
        public static final int MAX_REPORT_RECORDS = 10000;
        /**
         * RETRY_COUNT_LIMIT and MAX_RETRY_COUNT are both 3, and MAX_REPORT_RECORDS equals
         * REPORT.REPORT_MAX_COUNT at 10000. Such pairs must be kept in step by hand if they are
         * meant to match.
         */
        public static final int RETRY_COUNT_LIMIT = 3;
        public static final int MAX_TIMEOUT_SECONDS = 300;
        public static final double HEARTBEAT_MAX_SECONDS = 240.0;
        public static final double HEARTBEAT_STEP_SECONDS = 60.0;
        public static final int MAX_RETRY_COUNT = 3;
        public static final float BACKOFF_MULTIPLIER = 1.8f;
        public static final double BACKOFF_BASE = 2.0;
        public static final float JITTER_RATIO = 0.3f;
        public static final int MAX_LOG_LINES = 500;
        public static final int DEFAULT_LEVEL_ONE = 1;
        public static final int MAX_BATCH_SIZE = 100;
    }

    /**
     * A PEM-formatted public key held as one string: a BEGIN line, base64 body lines joined with
     * newlines, and an END line.
     */
    public static class CIPHER {
        public static final String PUBLIC_KEY_PEM = "-----BEGIN PUBLIC KEY-----\n" +
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCj4XJd6rE0G6UxtOQFsc+SaM4Y\n" +
                "U/W0KyhHTZEFyIgR51AHC8D46PHk4SoAAxu0EU5Kxjf+VWVdjgMGQ3gdJnRIR+CV\n" +
                "JcBrN/W/vmui2BbifcFCno0cq4b7waW4rzs51fgUOttqiGF4ZYbuvhVIwq2QRKaw\n" +
                "kGG7saNvyELyPFdODQIDAQAB\n" +
                "-----END PUBLIC KEY-----";
    }

    /**
     * AUTHORITY_SUFFIX begins with a dot; the three codes are consecutive integers.
     */
    public static class OTHER {
        public static final String AUTHORITY_SUFFIX = ".TheePushProvider";
        public static final int FIRST_CODE = 135747;
        public static final int SECOND_CODE = 135748;
        public static final int THIRD_CODE = 135749;
    }

    /**
     * Used as preference keys by ServiceHelper.loadOptions and saveOptions and by
     * IMWorker.saveSession. CLIENT_ID_KEY and UID_KEY also name intent extras in the client-id and
     * uid broadcasts. TOKEN_KEY has the same value as the literal token extra those broadcasts
     * use.
     */
    public static class MEDIA {
        public static final String APP_ID_KEY = "appId";
        public static final String APP_SECRET_KEY = "appSecret";
        public static final String UID_KEY = "uid";
        public static final String TOKEN_KEY = "token";
        public static final String CLIENT_ID_KEY = "clientId";
        public static final String ENV_KEY = "env";
        public static final String DEBUGGABLE_KEY = "debuggable";
    }

    public static class PROCESS {
        public static final String PROCESS_TAG = "thee_push";
    }

    public static class PROTOCOL {
        public static final byte PROTOCOL_VERSION = 0x10;
    }

    public static class REPORT {
        public static final int REPORT_MAX_COUNT = 10000;
    }

}
