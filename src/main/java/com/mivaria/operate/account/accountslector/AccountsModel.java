/*
 * A list of accounts that fills itself from the account query. parse appends one AccountEntity for
 * each object in "list", and each entity reads its own fields and roles. Helpers scan the list for
 * the first default account and for the most recent login. The entity flags expanded, lastEntered
 * and checked are not read from JSON; they are UI state, set after parsing and read by
 * AccountSelectorAdapter.
 */
package com.mivaria.operate.account.accountslector;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查询账号-数据实体
 */
public class AccountsModel extends ArrayList<AccountsModel.AccountEntity> implements ResponseModel {

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Entries are appended to whatever the list already holds, and entries that are not
        // objects are skipped.
        JSONArray arr = json.optJSONArray("list");
        if (arr != null && arr.length() > 0) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj != null) add(new AccountEntity(obj));
            }
        }
    }

    /**
     * 存在默认账号对象
     *
     * @return 默认账号实体对象
     */
    public AccountEntity containDefaultAccountEntity() {
        // Returns the first account flagged as default in list order, or null when there is none.
        AccountEntity accountEntity = null;
        for (AccountEntity entity : this) {
            if (entity.isDefault()) {
                accountEntity = entity;
                break;
            }
        }
        return accountEntity;
    }

    /**
     * 查询最后一次登录对象
     *
     * @return 最后一次登录对象
     */
    public AccountEntity findLastLoginEntity() {
        // Starting at Long.MIN_VALUE means any entry beats it, so null comes back only for an
        // empty list. The strict greater-than keeps the first of equal times: for times 5, 9, 9
        // the second entry is returned.
        long loginAt = Long.MIN_VALUE;
        AccountEntity accountEntity = null;
        for (AccountsModel.AccountEntity entity : this) {
            if (entity.getLastLoginAt() > loginAt) {
                loginAt = entity.getLastLoginAt();
                accountEntity = entity;
            }
        }
        return accountEntity;
    }

    /**
     * 账号实体类
     */
    public static class AccountEntity {
        public final String label;// 封号理由
        public final long   lastLoginAt;// 最后一次登录时间
        public final String account;// 账号
        public final String alias;// 账号别名
        public final long   createAt;
        public final boolean enabled;// 是否可用
        public final boolean registered;// 是否注册
        public final boolean defaultAccount;// 是否是默认账号
        /**
         * Filled once in the constructor, and getRoles returns this same list.
         */
        public final List<Role> roles = new ArrayList<>();// 扮演的角色
        /**
         * The adapter's expand control toggles this flag.
         */
        public boolean expanded;// 是否展开
        public boolean lastEntered;// 是否是上一个进入
        public boolean checked;// 是否选中 (新账号显示)

        /**
         * A missing key falls back to an empty string or to 0. Each flag is true only when its
         * value reads as 1.
         */
        public AccountEntity(JSONObject object) {
            account = object.optString("account");
            alias = object.optString("alias");
            label = object.optString("label");
            enabled = object.optInt("enable") == 1;
            createAt = object.optLong("create_at");
            lastLoginAt = object.optLong("last_login_at");
            registered = object.optInt("register") == 1;
            defaultAccount = object.optInt("default") == 1;
            JSONArray roles = object.optJSONArray("roles");
            if (roles != null && roles.length() > 0) {
                for (int i = 0; i < roles.length(); i++) {
                    JSONObject jsonObject = roles.optJSONObject(i);
                    // Entries in "roles" that are not objects are skipped, so the role count can
                    // be lower than the array length.
                    if (jsonObject != null) {
                        Role role = new Role();
                        role.parse(jsonObject);
                        this.roles.add(role);
                    }
                }
            }
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public void setLastEntered(boolean lastEntered) {
            this.lastEntered = lastEntered;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public String getLabel() {
            return label;
        }

        public long getLastLoginAt() {
            return lastLoginAt;
        }

        public List<Role> getRoles() {
            return roles;
        }

        public boolean isDefault() {
            return defaultAccount;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public boolean isLastEntered() {
            return lastEntered;
        }

        public boolean isChecked() {
            return checked;
        }

        public boolean isRegistered() {
            return registered;
        }

        public String getAccount() {
            return account;
        }

        public String getAlias() {
            return alias;
        }

        public long getCreateAt() {
            return createAt;
        }
    }

    /**
     * 角色
     */
    public static class Role {
        public String serve; // 服务器
        public String nick;  // 角色

        /**
         * A missing key becomes an empty string through optString.
         */
        public void parse(JSONObject object) {
            nick = object.optString("nick");
            serve = object.optString("serve");
        }

        public String getServe() {
            return serve;
        }

        public String getNick() {
            return nick;
        }
    }
}
