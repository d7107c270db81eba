/*
 * Checks a JSONObject against rules added through chained builder calls, each naming a key path.
 * on resolves every path to the object that holds its last key and runs the rule's check on it, in
 * the order the rules were added, and stops at the first failure.
 */
package com.mivaria.operate.support.network.toolbox;

import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONLint {

	public final List<Rule> rules = new ArrayList<>();

	/**
	 * Follows every key but the last. For ("data","user","id") it returns src.data.user, and the
	 * rule then reads "id" there. One key returns src itself, and no keys or a missing step give
	 * null.
	 */
	public final JSONObject getNested(JSONObject src, String... keys) {
		if (keys == null || keys.length <= 0) return null;
		JSONObject obj = src;
		for (int i = 0; i < keys.length - 1; i++) {
			if (obj == null) {
				return null;
			}
			obj = obj.optJSONObject(keys[i]);
		}
		return obj;
	}

	public JSONLint exist(String... keys) {
		rules.add(new Exist(keys));
		return this;
	}

	public JSONLint notEmpty(String... keys) {
		rules.add(new NotEmpty(keys));
		return this;
	}

	public boolean on(JSONObject src) {
		// With no rules added, any src passes.
		if (!rules.isEmpty()) {
			for (Rule rule : rules) {
				JSONObject data = getNested(src, rule.path);
				if (data == null) {
					AlLog.e("Retrieve '%s' on src failed", Arrays.toString(rule.path));
					return false;
				}
				if (!rule.check(data)) {
					AlLog.e("Check '%s' not passed, expect %s", Arrays.toString(rule.path),
					        rule.getClass().getSimpleName());
					return false;
				}
			}
		}
		return true;
	}

	public JSONLint same(Object value, String... keys) {
		rules.add(new Equal(value, keys));
		return this;
	}

	public JSONLint type(Class<?> clazz, String... keys) {
		rules.add(new Type(clazz, keys));
		return this;
	}

	public static abstract class Rule {

		public final String[] path;

		public Rule(String[] path) {
			this.path = path;
		}

		/**
		 * Paths are never empty here, since getNested returns null for empty keys and on stops
		 * before check.
		 */
		public String getKey() {
			return path[path.length - 1];
		}

		public abstract boolean check(JSONObject src);
	}

	public static class Exist extends Rule {

		public Exist(String[] keys) {
			super(keys);
		}

		@Override public boolean check(JSONObject src) {
			// opt returns null for a missing key, but JSONObject.NULL for an explicit JSON null,
			// which therefore passes.
			return src.opt(getKey()) != null;
		}
	}

	public static class NotEmpty extends Rule {

		public NotEmpty(String[] keys) {
			super(keys);
		}

		@Override public boolean check(JSONObject src) {
			Object data = src.opt(getKey());
			if (data == null) {
				return false;
			} else if (data instanceof String) {
				// Strings must be non-empty and arrays non-zero length; any other present value,
				// including numbers and JSONObject.NULL, passes.
				return ! TextUtils.isEmpty(String.valueOf(data));
			} else if (data instanceof JSONArray) {
				return ((JSONArray) data).length() > 0;
			} else {
				return true;
			}
		}
	}

	public static class Equal extends Rule {

		public final Object expected;

		public Equal(Object expected, String... keys) {
			super(keys);
			this.expected = expected;
		}

		@Override public boolean check(JSONObject src) {
			Object data = src.opt(getKey());
			if (data instanceof String) {
				// String values match the text of expected, so same(5, "k") matches "5".
				return data.equals(String.valueOf(expected));
			} else {
				// Other values use equals, so Integer 5 does not match Long 5; a missing key
				// matches only null.
				return (expected == null && data == null) ||
				       (expected != null && (expected.equals(data)));
			}
		}
	}

	public static class Type extends Rule {

		public final Class<?> expectedType;

		public Type(Class<?> clazz, String[] keys) {
			super(keys);
			this.expectedType = clazz;
		}

		@Override public boolean check(JSONObject src) {
			Object value = src.opt(getKey());
			// A missing key gives null, which is never an instance.
			return this.expectedType.isInstance(value);
		}
	}
}
