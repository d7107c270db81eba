/*
 * Static helpers for the adapter that turn input the game supplies into values the payment and
 * role calls can use without throwing. Parsers fall back to a caller-given default, the money
 * methods convert yuan amounts to fen or to two-decimal text, dateUtils renders a seconds
 * timestamp, and checkRoleInfo fills empty role fields. No state is kept between calls; every
 * method only logs through the shared tag.
 */
package com.quicksdk.apiadapter.game3387;

import android.text.TextUtils;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 将BigDecimal、String对象转换为其他基本类型，防止App闪退
 * 将Double设置为小数点后两位，格式为0.00。
 *
 */
public class Utiles {
    private static final String TAG = ActivityAdapter.TAG; // 游戏客户端LOG区分标志

    /**
     * 如果对应的String为空或者无法解析，返回传入的默认值。
     * @param data
     * @return
     */
    public static long stringToLong(String data, long defaultData){
        // Null, non-numeric, decimal ("12.5") or out-of-range input ("9223372036854775808") throws
        // and is caught, so stringToLong("abc", 0) returns 0.
        try {
            return Long.valueOf(data);
        }catch (Exception e){
            Log.d(TAG , "stringToLong: "+e.toString());
            return defaultData;
        }
    }

    public static int stringToInt(String data, int defaultData){
        try {
            // Values beyond int range, e.g. "2147483648", also land in the catch and return the
            // default.
            return Integer.valueOf(data);
        }catch (Exception e){
            Log.d(TAG , "stringToLong: "+e.toString());
            return defaultData;
        }
    }

    public static float stringToFloat(String data, int defaultData){
        try {
            // Float.valueOf accepts forms such as "1e3" (1000.0) and throws on null; on failure
            // the int default is returned widened to float.
            return Float.valueOf(data);
        }catch (Exception e){
            Log.d(TAG , "stringToLong: "+e.toString());
            return defaultData;
        }
    }

    /**
     * @param amount 元类型，支付时输入金额
     * @return 分类型，格式为0.00
     */
    public static String dealMoneyToFen(double amount){
        // [1, 将支付项金额amount(币种为元类型)转换为分类型。]
        // [1.1, 创建BigDecimal对象，并将Double类型的amount设置为该对象值。]
        BigDecimal bigAmount = BigDecimal.valueOf(amount);
        // [1.2, 将该对象与 BigDecimal(100) 相乘。]
        BigDecimal bigDecimalMoney = bigAmount.multiply(new BigDecimal(100));

        // [2, 格式化为两位小数。]
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // BigDecimal.valueOf keeps the decimal form of the double, so 0.1 yuan becomes exactly
        // 10.00; DecimalFormat rounds half-even by default, so 0.12345 yuan gives 12.345 fen and
        // the text "12.34".
        String money = decimalFormat.format(bigDecimalMoney);

        Log.d(TAG, "pay: orderInfo.getAmount() == "+amount);
        Log.d(TAG, "pay: money == " + money);

        return money;
    }

    /**
     * @param amount 元类型，支付时输入金额
     */
    public static int dealMoneyToFenWithInteger(double amount){
        // [1, 将支付项金额amount(币种为元类型)转换为分类型。]
        // [1.1, 创建BigDecimal对象，并将Double类型的amount设置为该对象值。]
        BigDecimal bigAmount = BigDecimal.valueOf(amount);
        // [1.2, 将该对象与 BigDecimal(100) 相乘。]
        BigDecimal bigDecimal = bigAmount.multiply( new BigDecimal(100));

        // intValue drops any fraction, so 12.345 yuan gives 1234.5 and then 1234; products beyond
        // int range keep only the low-order 32 bits.
        int money = bigDecimal.intValue();

        Log.d(TAG, "pay: orderInfo.getAmount() == "+amount);
        Log.d(TAG, "pay: money == " + money);

        return money;
    }

    /**
     * @param amount 元类型，支付时输入金额
     */
    public static long dealMoneyToFenWithLong(double amount){
        // [1, 将支付项金额amount(币种为元类型)转换为分类型。]
        // [1.1, 创建BigDecimal对象，并将Double类型的amount设置为该对象值。]
        BigDecimal bigAmount = BigDecimal.valueOf(amount);
        // [1.2, 将该对象与 BigDecimal(100) 相乘。]
        BigDecimal bigDecimal = bigAmount.multiply( new BigDecimal(100));

        // longValue also truncates the fraction, e.g. 0.019 yuan gives 1.9 and then 1 fen.
        long money = bigDecimal.longValue();

        Log.d(TAG, "pay: orderInfo.getAmount() == "+amount);
        Log.d(TAG, "pay: money == " + money);

        return money;
    }

    /**
     * @param amount 元类型，支付时输入金额
     */
    public static float dealMoneyWithFloat(double amount){
        // The BigDecimal(double) constructor holds the exact binary value of amount, and
        // floatValue then narrows it to float precision.
        BigDecimal amountBig = new BigDecimal(amount);

        float money = amountBig.floatValue();

        Log.d(TAG, "pay: orderInfo.getAmount() == "+amount);
        Log.d(TAG, "pay: money == " + money);

        return money;
    }

    /**
     * @param amount 元类型，支付时输入金额
     */
    public static String dealMoney(double amount){
        // [1, 创建BigDecimal对象，并将Double类型的amount设置为该对象值。]
        BigDecimal bigDecimalMoney = BigDecimal.valueOf(amount);

        // [2, 格式化为两位小数。]
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // No scaling here: 5 gives "5.00", and 1.005 gives "1.00" because half-even rounding picks
        // the even digit 0.
        String money = decimalFormat.format(bigDecimalMoney);

        Log.d(TAG, "pay: orderInfo.getAmount() == "+amount);
        Log.d(TAG, "pay: money == " + money);

        return money;
    }

    /**
     * @param time 秒级时间戳
     */
    public static String dateUtils(String time){
        try {
            long time1 = Long.parseLong(time);

            // The input is in seconds and Date takes milliseconds, hence the factor 1000;
            // formatting uses the device's default time zone.
            Date date = new Date(time1 * 1000);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time_string = format.format(date);
            Log.d(TAG, "dateUtils: time == "+time_string);
            return time_string;
        }catch (Exception e){
            Log.e(TAG, "dateUtils: "+e.toString());
            return "";
        }
    }

    /**
     * roleInfo 用户角色信息
     * defaultValue 绑定的默认内容
     * return 充填之后的角色信息
     */
    public static GameRoleInfo checkRoleInfo(GameRoleInfo roleInfo, String defaultValue){
        Log.d(TAG, "checkRoleInfo: ");

        // TextUtils.isEmpty treats null and "" alike, but whitespace-only text counts as present;
        // a null roleInfo throws here. Fields are replaced one by one on the same object, which is
        // also returned.
        if(TextUtils.isEmpty(roleInfo.getServerID())){
            Log.e(TAG, "checkRoleInfo: getServerID is "+roleInfo.getServerID() );
            roleInfo.setServerID(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getServerName())){
            Log.e(TAG, "checkRoleInfo: getServerName is "+roleInfo.getServerName() );
            roleInfo.setServerName(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getGameRoleName())){
            Log.e(TAG, "checkRoleInfo: getGameRoleName is "+roleInfo.getGameRoleName() );
            roleInfo.setGameRoleName(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getGameRoleID())){
            Log.e(TAG, "checkRoleInfo: getGameRoleID is "+roleInfo.getGameRoleID() );
            roleInfo.setGameRoleID(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getGameBalance())){
            Log.e(TAG, "checkRoleInfo: getGameBalance is "+roleInfo.getGameBalance() );
            roleInfo.setGameBalance(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getVipLevel())){
            Log.e(TAG, "checkRoleInfo: getVipLevel is "+roleInfo.getVipLevel() );
            roleInfo.setVipLevel(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getGameRoleLevel())){
            Log.e(TAG, "checkRoleInfo: getGameRoleLevel is "+roleInfo.getGameRoleLevel() );
            roleInfo.setGameUserLevel(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getPartyName())){
            Log.e(TAG, "checkRoleInfo: getPartyName is "+roleInfo.getPartyName() );
            roleInfo.setPartyName(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getRoleCreateTime())){
            Log.e(TAG, "checkRoleInfo: getRoleCreateTime is "+roleInfo.getRoleCreateTime() );
            roleInfo.setRoleCreateTime(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getPartyId())){
            Log.e(TAG, "checkRoleInfo: getPartyId is "+roleInfo.getPartyId() );
            roleInfo.setPartyId(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getGameRoleGender())){
            Log.e(TAG, "checkRoleInfo: getGameRoleGender is "+roleInfo.getGameRoleGender() );
            roleInfo.setGameRoleGender(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getGameRolePower())){
            Log.e(TAG, "checkRoleInfo: getGameRolePower is "+roleInfo.getGameRolePower() );
            roleInfo.setGameRolePower(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getPartyRoleId())){
            Log.e(TAG, "checkRoleInfo: getPartyRoleId is "+roleInfo.getPartyRoleId() );
            roleInfo.setPartyRoleId(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getPartyRoleName())){
            Log.e(TAG, "checkRoleInfo: RoleCreateTime is "+roleInfo.getPartyRoleName() );
            roleInfo.setPartyRoleName(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getProfession())){
            Log.e(TAG, "checkRoleInfo: getProfession is "+roleInfo.getProfession() );
            roleInfo.setProfession(defaultValue);
        }

        if(TextUtils.isEmpty(roleInfo.getProfessionId())){
            Log.e(TAG, "checkRoleInfo: getProfessionId is "+roleInfo.getProfessionId() );
            roleInfo.setProfessionId(defaultValue);
        }

        // An empty friend list gets the literal "{}" instead of defaultValue.
        if(TextUtils.isEmpty(roleInfo.getFriendlist())){
            Log.e(TAG, "checkRoleInfo: getFriendlist is "+roleInfo.getFriendlist() );
            roleInfo.setFriendlist("{}");
        }

        return roleInfo;
    }
}
