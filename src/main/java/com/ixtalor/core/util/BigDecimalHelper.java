/*
 * Static helpers for decimal arithmetic, rounding, parsing and display of amounts. Each arithmetic
 * pair has a BigDecimal method that does the work and a double method that calls it and converts
 * the result back. Every operand goes through its double value and then BigDecimal.valueOf.
 * Parsing and formatting use a default-locale NumberFormat, and the currency helpers read symbols
 * from java.util.Currency.
 */
package com.ixtalor.core.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * 精确性运算工具类，java中double/float是双精度浮点型计算，不精确，BigDecimal精度高
 *
 * @Filename BigDecimalHelper.java
 */
public class BigDecimalHelper {
    private static final String AMOUNT = "^([-+])?\\d+(\\.\\d+)?$";

    /**
     * Looks up the symbol for the China locale. When it is the fullwidth yen sign, it is replaced
     * by the text TextHelper.fromHtml builds from the &yen entity; any other symbol is returned
     * unchanged.
     */
    public static String getCurrencySymbol() {
        String currency = getCurrencySymbol(Locale.CHINA);
        return currency.equals("￥") ? TextHelper.fromHtml("&yen").toString() : currency;
    }

    public static String getCurrencySymbol(Locale locale) {
        // Currency.getInstance throws IllegalArgumentException when the locale's country has no
        // supported ISO 3166 code.
        return Currency.getInstance(locale).getSymbol();
    }

    /**
     * 精度高的加法运算，可以避免四舍五入误差
     */
    public static double add(Number bigDecimal1, Number bigDecimal2) {
        return addOperation(bigDecimal1, bigDecimal2).doubleValue();
    }

    public static BigDecimal addOperation(Number bigDecimal1, Number bigDecimal2) {
        // BigDecimal.valueOf goes through Double.toString, so add(0.1, 0.2) sums the decimals 0.1
        // and 0.2 to exactly 0.3, where plain double addition gives 0.30000000000000004. The same
        // conversion is used by every operation below.
        BigDecimal b1 = BigDecimal.valueOf(bigDecimal1.doubleValue());
        BigDecimal b2 = BigDecimal.valueOf(bigDecimal2.doubleValue());
        return b1.add(b2);
    }

    /**
     * 精度高的减法
     */
    public static double subtract(Number bigDecimal1, Number bigDecimal2) {
        return subtractOperation(bigDecimal1, bigDecimal2).doubleValue();
    }

    public static BigDecimal subtractOperation(Number bigDecimal1, Number bigDecimal2) {
        BigDecimal b1 = BigDecimal.valueOf(bigDecimal1.doubleValue());
        BigDecimal b2 = BigDecimal.valueOf(bigDecimal2.doubleValue());
        return b1.subtract(b2);
    }

    /**
     * 精度高的乘法
     */
    public static double multiply(Number bigDecimal1, Number bigDecimal2) {
        return multiplyOperation(bigDecimal1, bigDecimal2).doubleValue();
    }

    public static BigDecimal multiplyOperation(Number bigDecimal1, Number bigDecimal2) {
        BigDecimal b1 = BigDecimal.valueOf(bigDecimal1.doubleValue());
        BigDecimal b2 = BigDecimal.valueOf(bigDecimal2.doubleValue());
        return b1.multiply(b2);
    }

    /**
     * 精度高的除法
     */
    public static double divide(Number bigDecimal1, Number bigDecimal2) {
        return divideOperation(bigDecimal1, bigDecimal2).doubleValue();
    }

    /**
     * 以DECIMAL128精度做除法
     */
    public static BigDecimal divideOperation(Number bigDecimal1, Number bigDecimal2) {
        BigDecimal b1 = BigDecimal.valueOf(bigDecimal1.doubleValue());
        BigDecimal b2 = BigDecimal.valueOf(bigDecimal2.doubleValue());
        // DECIMAL128 caps the quotient at 34 significant digits with HALF_EVEN rounding, so 1/3
        // returns 0.333… instead of throwing for a non-terminating expansion; a zero divisor still
        // throws ArithmeticException.
        return b1.divide(b2, MathContext.DECIMAL128);
    }

    /**
     * 将文本解析为数字，解析失败返回0
     */
    public static Number format(int value) {
        return format(String.valueOf(value));
    }

    public static Number format(String value) {
        // Text that TextHelper.isEmpty reports as empty becomes "0", and runs of spaces are
        // removed, so " 1 234" parses as 1234.
        String number = !TextHelper.isEmpty(value) ? value.replaceAll(" +", "") : "0";
        try {
            NumberFormat format = NumberFormat.getNumberInstance();
            // parse reads the longest valid prefix in the default locale and returns a Long or a
            // Double, so "12abc" gives 12; text with no leading number throws ParseException, and
            // the method then returns 0.
            return format.parse(number);
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * 获取精度高的数字，此功能解决金额的加减乘除，防止精度丢失
     *
     * @param bigDecimal 要格式化的数值
     * @param scale      保留几位小数
     * @param mode       舍入模式
     * @return 返回精度高的double的BigDecimal数
     */
    public static BigDecimal format(Number bigDecimal, int scale, RoundingMode mode) {
        BigDecimal b1 = BigDecimal.valueOf(bigDecimal.doubleValue());
        // setScale rounds with the given mode, e.g. 2.345 at scale 2 with HALF_UP gives 2.35;
        // RoundingMode.UNNECESSARY throws if digits would be dropped.
        return b1.setScale(scale, mode);
    }

    /**
     * 获取金额格式化后的字符串数值
     */
    public static String formatAmount(Number amount, int maxScale, RoundingMode roundingMode) {
        return formatAmount(amount, maxScale, true, roundingMode);
    }

    public static String formatAmount(Number amount, int maxScale, boolean isGroupingUsed, RoundingMode roundingMode) {
        // Setting the minimum and maximum fraction digits to the same value pads as well as
        // rounds: 1234.5 with maxScale 2 and grouping gives "1,234.50" in an English locale.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(maxScale);
        format.setMinimumFractionDigits(maxScale);
        format.setGroupingUsed(isGroupingUsed);
        format.setRoundingMode(roundingMode);
        return format.format(amount);
    }
}
