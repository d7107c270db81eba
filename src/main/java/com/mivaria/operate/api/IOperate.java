/*
 * Describes a generic operation call: the caller fills an Args request with a method name plus an
 * optional activity, JSON arguments and callback, then passes it to invoke. invoke returns an
 * Object and may also report through the Callback.
 */
package com.mivaria.operate.api;

import android.app.Activity;

import org.json.JSONObject;

public interface IOperate {
    /**
     * Mutable request holder. Each chained setter returns the same instance, so new
     * Args(m).activity(a).args(json) fills one object. Only method is fixed at construction.
     */
    class Args {
        public final String method;
        public Activity activity;
        public JSONObject args;
        public Callback callback;

        public Args(String method) {
            this.method = method;
        }

        public Activity activity() {
            return activity;
        }

        public Args activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public JSONObject args() {
            return args;
        }

        public Args args(JSONObject args) {
            this.args = args;
            return this;
        }

        public Callback callback() {
            return callback;
        }

        public Args callback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public String method() {
            return method;
        }

        @Override
        public String toString() {
            return "Args{" +
                    "method='" + method + '\'' +
                    ", activity=" + activity +
                    ", args=" + args +
                    ", callback=" + callback +
                    '}';
        }
    }

    interface Callback {
        /**
         * 操作结果
         *
         * @param result the result
         */
        void onResult(Object result);
    }

    Object invoke(Args args);
}
