/*
 * Gives the device a lasting id that is generated locally. obtainUdid returns the value in memory.
 * Failing that, it uses the one stored in SdkPreference if its checksum verifies, and otherwise
 * generates and saves a new one. An id has 62 characters: a 48-character payload followed by a
 * 14-character checksum cut from a salted md5 of the payload.
 */
package com.mivaria.operate.provider;

import android.text.TextUtils;

import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.support.security.Sign;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

class LocalUdidProvider {

    public final UDIDPersistenceDelegation persistence;

    /**
     * Empty means the id has not been obtained yet.
     */
    public String udid = "";

    public LocalUdidProvider() {
        persistence = new UDIDPersistenceDelegation();
    }

    /**
     * Synchronized, so concurrent first calls cannot generate and save two different ids.
     */
    public synchronized String obtainUdid() {
        if (TextUtils.isEmpty(udid)) {
            udid = persistence.load();

            // Covers both cases: nothing stored, or a stored value that failed validation.
            if (TextUtils.isEmpty(udid)) {
                udid = UDIDGenerator.generateUdid();
                persistence.save(udid);
            }
        }

        return udid;
    }

    public interface UDIDPersistence {
        void save(String udid);

        String load();

        void clear();
    }

    public static class PreferenceUDIDPersistence implements UDIDPersistence {

        public static final String PREF_KEY = "local_udid";

        private PreferenceUDIDPersistence() {}

        @Override
        public void save(String udid) {
            SdkPreference.set(PREF_KEY, udid);
        }

        @Override
        public String load() {
            // A missing or invalid stored value comes back as "", so callers see only a valid id
            // or "".
            String udid = SdkPreference.get(PREF_KEY, "");
            if (UDIDGenerator.isValid(udid)) {
                return udid;
            }
            return "";
        }

        @Override
        public void clear() {
            SdkPreference.rm(PREF_KEY);
        }
    }

    public static class UDIDPersistenceDelegation implements UDIDPersistence {

        public final PreferenceUDIDPersistence preference;

        private UDIDPersistenceDelegation() {
            preference = new PreferenceUDIDPersistence();
        }

        @Override
        public void save(String udid) {
            // The stored value is removed first, then the new one is written.
            clear();
            preference.save(udid);
        }

        @Override
        public String load() {
            String pref = preference.load();
            String udid = UDIDGenerator.isValid(pref) ? pref : "";
            if (!udid.equals(pref)) {
                preference.save(udid);
            }
            return udid;
        }

        @Override
        public void clear() {
            preference.clear();
        }
    }

    public static class UDIDGenerator {

        public static final String UDID_SALT = "cn.thee.uuid";

        public static final int PAYLOAD_LENGTH = 48;
        public static final int CHECKSUM_LENGTH = 14;
        public static final int UDID_LENGTH = PAYLOAD_LENGTH + CHECKSUM_LENGTH;

        public static String generateUdid() {
            // The pattern yields 14 digits in the device's local time.
            String ts = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // Payload length 48 is 14 timestamp digits, the md5 text and "00". The md5 text must
            // therefore be 32 characters for isValid to accept the id.
            String payload = ts + Sign.md5(UUID.randomUUID().toString()) + "00";
            return payload + checksum(payload);
        }

        public static String checksum(String payload) {
            // The salt is prefixed before hashing, and only the first 14 characters of the hash
            // are kept.
            return Sign.md5(UDID_SALT + payload).substring(0, CHECKSUM_LENGTH);
        }

        public static boolean isValid(String udid) {
            // The length is checked first, so the substrings below stay in range.
            if (udid == null || udid.length() != UDID_LENGTH) {
                return false;
            }

            String payload = udid.substring(0, PAYLOAD_LENGTH);
            String expect = udid.substring(PAYLOAD_LENGTH);
            String checksum = checksum(payload);

            return expect.equals(checksum);
        }
    }
}
