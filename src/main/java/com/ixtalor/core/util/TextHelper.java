/*
 * Stateless string and text helpers: blank checks, regex-based format validators, masking of phone
 * numbers, names and ID numbers for display, hex and MD5 formatting, span builders for TextViews,
 * clipboard access and query-string parsing. Most validators reuse isEmpty, so blank input is
 * rejected before any regex runs. Every clipboard method goes through getClipboardManager, which
 * takes its context from ApplicationProvider, so that provider must be ready before they are
 * called.
 */
package com.ixtalor.core.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.provider.ApplicationProvider;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHelper {

    /**
     * 判断字符串不为空。
     * <p>
     * null或去除空格后长度为0，都算为空。
     *
     * @param str 字符串
     * @return 结果
     */
    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * 判断字符串为空。
     * <p>
     * null或去除空格后长度为0，都算为空。
     *
     * @param str 字符串
     * @return 结果
     */
    public static boolean isEmpty(CharSequence str) {
        // Only runs of ASCII spaces are removed, so "   " counts as empty while "\t" or "\n" does
        // not.
        return str == null || str.toString().replaceAll(" +", "").length() == 0;
    }

    /**
     * 判断字符串为空
     * <p>
     * 字符串"null" "＂＂(0个长度)，都算为空。
     *
     * @param str 字符串
     * @return 结果
     */
    public static boolean isEmptyOrNull(String str) {
        // The "null" test is exact, case-sensitive and applied to the untrimmed string, so " null"
        // and "NULL" are not treated as empty.
        return str == null || str.replaceAll(" +", "").length() == 0 || str.equals("null");
    }

    /**
     * 生成随机字符串（数字开头，中间为小写字母和数字，字母结尾）
     *
     * @param length 中间随机部分的长度
     * @return 字符串
     */
    public static String getRandomCode(int length) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        String letters = "abcdefghijklmnopqrstuvwxyz";
        // head is drawn with Math.random while the leading digit uses ThreadLocalRandom. The
        // result is a digit 0–8, then length characters from [a-z0-9], then head, so length 4
        // gives 6 characters.
        char head = letters.charAt((int) (Math.random() * letters.length()));

        // A negative length throws NegativeArraySizeException here; length 0 yields just the digit
        // and head.
        char[] buf = new char[length];
        for (int i = 0; i < length; ) {
            // 生成一个0~123的随机数，只保留小写字母和数字
            int n = (int) (Math.random() * 0x7c);
            // i advances only on an accepted value. Of the 124 possible draws 36 are kept, so the
            // loop averages about 3.4 draws per character.
            if (n >= 'a' && n <= 'z' || n >= '0' && n <= '9') {
                buf[i++] = (char) n;
            }
        }
        String prefixStr = random.nextInt(9) + new String(buf);
        return prefixStr + head;
    }

    /**
     * 拼接List<String>
     *
     * @param stringList 字符串列表
     * @return String
     */
    public static String joinString(List<String> stringList) {
        return joinString(",", stringList);
    }

    /**
     * 分隔符拼接List<String>
     *
     * @param delimiter 分隔符
     * @param stringList 字符串列表
     * @return String
     */
    public static String joinString(CharSequence delimiter, List<String> stringList) {
        if (stringList == null || stringList.isEmpty()) return "";
        final StringBuilder builder = new StringBuilder();

        // Null elements are appended as the text null. For example, [a, b, c] with "," gives
        // a,b,c, and a single element is returned on its own.
        for (int i = 0; i < stringList.size(); i++) {
            if (i < stringList.size() - 1) {
                builder.append(stringList.get(i)).append(delimiter);
            } else {
                builder.append(stringList.get(i));
            }
        }

        return builder.toString();
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY keeps the behaviour of the older overload, separating block
            // elements with blank lines.
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(source);
    }

    /**
     * 高亮显示部分文字
     *
     * @param textString 文字
     * @param color      高亮字体颜色
     * @param regexes    需要高亮显示的字符串（正则）
     * @return span spanText
     */
    public static SpannableString setTextSpannable(String textString, int color, String... regexes) {
        // Each entry is compiled as a regex, so characters like "." or "(" must be escaped to
        // match literally. Every match gets its own color span.
        SpannableString span = new SpannableString(textString);

        // An empty regexes array returns the text unstyled. Matches from different patterns may
        // overlap, and then both spans apply.
        for (String regex : regexes) {
            Matcher m = Pattern.compile(regex).matcher(textString);
            while (m.find()) {
                ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(color);
                span.setSpan(mForegroundColorSpan, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return span;
    }

    /**
     * 邮箱正则
     */
    private static final Pattern EMAIL_ADDRESS
            = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"
    );


    /**
     * 验证是否是邮箱
     *
     * @param email 字符串
     * @return boolean
     */
    public static boolean isEmail(String email) {
        boolean isValid = false;
        if (email == null || email.length() <= 0) {
            return false;
        }
        email = email.replaceAll(" +", "");

        // matches() requires the whole space-stripped string to fit the pattern: a local part of
        // 1–256 allowed characters, @, a domain label of up to 65 characters, then one or more
        // dot-led labels of up to 26 characters each.
        Matcher matcher = EMAIL_ADDRESS.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }


    /**
     * 验证是否是手机号（11位）
     *
     * @param mobiles 手机号
     * @return boolean
     */
    public static boolean isMobile(String mobiles) {
        return isMobile(mobiles, 11);
    }


    /**
     * 验证是否是手机号（自定义长度）
     *
     * @param mobiles 手机号
     * @return boolean
     */
    public static boolean isMobile(String mobiles, int length) {
        boolean isValid = false;
        if (mobiles == null || mobiles.length() <= 0) {
            return false;
        }
        mobiles = mobiles.replaceAll(" +", "");
        Matcher m = Patterns.PHONE.matcher(mobiles);
        // Patterns.PHONE also accepts +, -, dots and parentheses, and the length test runs on the
        // space-stripped text, so those separators count toward length.
        if (m.matches() && mobiles.length() == length) {
            isValid = true;
        }

        return isValid;
    }


    /**
     * 判断真实姓名格式是否正确
     *
     * @param realName 真实姓名
     * @return boolean
     */
    public static boolean isChinese(String realName) {
        // 判断字符串不为空
        if (isEmpty(realName)) {
            return false;
        }
        if (realName.contains("·") || realName.contains("•")) {
            String chineseNameRegex = "^[\\u4e00-\\u9fa5]+[·•][\\u4e00-\\u9fa5]+$";
            return realName.matches(chineseNameRegex);
        } else {
            String chineseNameRegex = "^[\\u4e00-\\u9fa5]+$";
            return realName.matches(chineseNameRegex);
        }
    }

    /**
     * 判断身份证合法性
     *
     * @return boolean
     */
    public static boolean isIdCard(String idCard) {
        // 判断字符串不为空
        if (isEmpty(idCard)) {
            return false;
        }
        // 注：该正则无法判断大月小月合法性
        String IDCardRegex = "(^\\d{15}$)|(^\\d{17}([0-9]|X)$)";
        // Upper-casing lets a trailing x pass as X; only the length and the character pattern are
        // checked.
        CharSequence inputStr = idCard.toUpperCase(Locale.getDefault());

        return inputStr.toString().matches(IDCardRegex);
    }


    /**
     * 验证账号格式
     *
     * @param account 账号
     * @return boolean
     */
    public static boolean verifyAccount(String account) {
        // The first character must be a letter. The lookahead rejects a remainder made only of
        // letters, and 5–14 alphanumerics follow, so the total length is 6–15. abc123 passes,
        // abcdef fails because it has no digit, and 1abc23 fails because it starts with a digit.
        String accountRegex = "^([a-zA-Z])(?![a-zA-Z]+$)[0-9A-Za-z]{5,14}$";
        if (isEmpty(account)) {
            return false;
        } else {
            return account.matches(accountRegex);
        }
    }

    /**
     * 验证密码格式
     *
     * @param password 密码
     * @return boolean
     */
    public static boolean verifyPassword(String password) {

        // Same rule as verifyAccount: a password must start with a letter and contain at least one
        // digit after it.
        String passwordRegex = "^([a-zA-Z])(?![a-zA-Z]+$)[0-9A-Za-z]{5,14}$";
        if (isEmpty(password)) {
            return false;
        } else {
            return password.matches(passwordRegex);
        }
    }

    /**
     * 隐藏手机号中间数字（保留前3位和后2位）
     *
     * @param phone String mobileNumber
     * @return String
     */
    public static String hideMobileNumber(String phone) {
        // phone must be non-null. Five or fewer characters are returned unmasked. Otherwise the
        // first 3 and last 2 characters stay, e.g. 12345678901 becomes 123******01, with 11 − 3 −
        // 2 = 6 stars.
        phone = phone.replaceAll(" +", "");
        if (phone.isEmpty()) {
            return "";
        }
        if (phone.length() <= 5) {
            return phone;
        }
        StringBuilder stringBuilder = new StringBuilder(phone.length());
        int length = phone.length();
        String prefix = phone.substring(0, 3);
        String suffix = phone.substring(length - 2, length);
        stringBuilder.append(prefix);
        int count = length - prefix.length() - suffix.length();
        for (int i = 0; i < count; i++) {
            stringBuilder.append("*");
        }
        stringBuilder.append(suffix);
        return stringBuilder.toString();
    }

    /**
     * 真实名字
     *
     * @param realName realName
     * @return String
     */
    public static String hideRealName(String realName) {
        // realName must be non-null. Every character after the first is masked, so abc becomes a**
        // and a single character is returned as is.
        realName = realName.replaceAll(" +", "");
        if (realName.isEmpty()) {
            return "";
        }
        int length = realName.length();
        String prefix = realName.substring(0, 1);
        StringBuilder stringBuilder = new StringBuilder(length);
        stringBuilder.append(prefix);
        for (int i = 1; i < length; i++) {
            stringBuilder.append("*");
        }
        return stringBuilder.toString();
    }

    /**
     * 真实身份证号码
     *
     * @param idCardNumber idCardNumber
     * @return String
     */
    public static String hideIdCardNumber(String idCardNumber) {
        if (idCardNumber == null) {
            return "";
        }
        idCardNumber = idCardNumber.replaceAll(" +", "");
        if (idCardNumber.isEmpty()) {
            return "";
        }
        // Up to 7 characters are returned unmasked. Longer input keeps the first 5 and last 2
        // characters, so an 18-character number shows 5 characters, 11 stars and 2 characters.
        if (idCardNumber.length() <= 7) {
            return idCardNumber;
        }
        int length = idCardNumber.length();
        StringBuilder stringBuilder = new StringBuilder(length);
        String prefix = idCardNumber.substring(0, 5);
        String suffix = idCardNumber.substring(length - 2, length);
        stringBuilder.append(prefix);
        int count = length - prefix.length() - suffix.length();
        for (int i = 0; i < count; i++) {
            stringBuilder.append("*");
        }
        stringBuilder.append(suffix);
        return stringBuilder.toString();
    }

    /**
     * 获取editText
     *
     * @param editText editText
     * @return String
     */
    public static String getEditText(EditText editText) {
        Editable text = editText.getText();
        return text != null ? text.toString() : "";
    }

    /**
     * 将字节数组格式化为冒号分隔的大写十六进制字符串
     *
     * @param sha1 byte[]
     * @return String
     */
    public static String byte2HexFormatted(byte[] sha1) {
        StringBuilder hexString = new StringBuilder(sha1.length * 2);
        for (int i = 0; i < sha1.length; i++) {
            // toHexString sign-extends negative bytes: -85 gives ffffffab, of which the last two
            // digits ab are kept. 10 gives a, which is padded to 0a. The result is upper-cased and
            // colon-joined, so {10, -85} becomes 0A:AB, and an empty array gives an empty string.
            String hexStringOfByte = Integer.toHexString(sha1[i]);
            int length = hexStringOfByte.length();
            if (length == 1)
                hexStringOfByte = "0" + hexStringOfByte;
            if (length > 2)
                hexStringOfByte = hexStringOfByte.substring(length - 2, length);
            hexString.append(hexStringOfByte.toUpperCase(Locale.getDefault()));
            if (i < sha1.length - 1) {
                hexString.append(':');
            }
        }
        return hexString.toString();
    }

    public static void setTextCurrencyAmount(TextView textView, String amount) {
        int textSize = (int) textView.getTextSize();
        // Uses integer division: a 45 px text size gives 15 * 2 = 30 px for the currency symbol,
        // while the amount keeps 45 px. A blank amount is shown as 0.00.
        int changeTextSize = (textSize / 3) * 2;
        String currencySymbol = BigDecimalHelper.getCurrencySymbol();
        String amountString = currencySymbol + (isEmpty(amount) ? "0.00" : amount);
        SpannableString spannableString = new SpannableString(amountString);
        AbsoluteSizeSpan changeAbsoluteSizeSpan = new AbsoluteSizeSpan(changeTextSize);
        spannableString.setSpan(changeAbsoluteSizeSpan, 0, currencySymbol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AbsoluteSizeSpan absoluteSizeSpanTextSize = new AbsoluteSizeSpan(textSize);
        spannableString.setSpan(absoluteSizeSpanTextSize, currencySymbol.length(), amountString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }

    /**
     * getClipboardManager returns this value when it is set, and otherwise falls back to the
     * system service.
     */
    private static final AtomicReference<ClipboardManager> CLIPBOARD_MANAGER = new AtomicReference<>();


    public static void plainText(CharSequence text) {
        plainText("", text, null);
    }

    public static void plainText(CharSequence text, Runnable callback) {
        plainText("", text, callback);
    }

    public static void plainText(CharSequence clipLabel, CharSequence clipText) {
        plainText(clipLabel, clipText, null);
    }

    public static void plainText(CharSequence clipLabel, CharSequence clipText, Runnable callback) {
        // Blank text (per isEmpty) returns without touching the clipboard or running the callback.
        // Otherwise the callback runs synchronously after setPrimaryClip.
        if (isEmpty(clipText)) {
            return;
        }
        ClipData clipData = ClipData.newPlainText(clipLabel == null ? "" : clipLabel, clipText);
        ClipboardManager clipboardManager = getClipboardManager();
        clipboardManager.setPrimaryClip(clipData);
        if (callback != null) {
            callback.run();
        }
    }

    public static CharSequence getClipboardText() {
        ClipboardManager clipboardManager = getClipboardManager();
        ClipData clipData = clipboardManager.getPrimaryClip();
        // Only the first item of a plain-text clip is read, and coerceToText covers items that
        // have no direct text. Any other clip type returns an empty string.
        if (clipData != null && clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData.Item clipDataItem = clipData.getItemAt(0);
            if (clipDataItem != null && clipDataItem.getText() != null) {
                return clipDataItem.getText();
            }
            if (clipDataItem != null) {
                return clipDataItem.coerceToText(ApplicationProvider.context());
            }
        }
        return "";
    }

    public static boolean hasPrimaryClip() {
        ClipboardManager clipboardManager = getClipboardManager();
        return clipboardManager.hasPrimaryClip();
    }

    public static void clearClipboard() {
        if (!hasPrimaryClip()) {
            return;
        }
        final ClipboardManager clipboardManager = getClipboardManager();
        // On P and later the platform clear is used; older builds instead overwrite the clip on a
        // background thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboardManager.clearPrimaryClip();
        } else {
            new Thread(() -> {
                ClipData clipData = clipboardManager.getPrimaryClip();
                List<ClipData> clipDataList = new ArrayList<>();
                // For each item, the description's MIME types add empty placeholder clips in the
                // order URI list, intent, plain text, HTML. Setting them in turn leaves the last
                // one added as the primary clip.
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    if (clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST))
                        clipDataList.add(ClipData.newRawUri("", null));
                    if (clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_INTENT))
                        clipDataList.add(ClipData.newIntent("", null));
                    if (clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        clipDataList.add(ClipData.newPlainText("", ""));
                    if (clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
                        clipDataList.add(ClipData.newHtmlText("", "", ""));
                }
                for (ClipData data : clipDataList) {
                    if (data != null) {
                        clipboardManager.setPrimaryClip(data);
                    }
                }
            }).start();
        }
    }

    public static ClipboardManager getClipboardManager() {
        Context context = ApplicationProvider.context();
        if (CLIPBOARD_MANAGER.get() != null) {
            return CLIPBOARD_MANAGER.get();
        }
        // Without a held manager, the service is looked up from the application context on each
        // call.
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @SuppressWarnings("WeakerAccess")
    public static Map<String, String> getUriParameters(Uri rawUri) {
        // Parses the encoded query by hand. Pairs are split on &, each name and value are split on
        // the first = inside the pair, and both are decoded with Uri.decode. For example,
        // a=1&b=&c&=x&a=2 gives {a=2, b=, c=}: =x has an empty name and is skipped, and the later
        // a overwrites the value but keeps its first position in the LinkedHashMap.
        String query = rawUri.getEncodedQuery();
        if (query == null) return Collections.emptyMap();

        Map<String, String> result = new LinkedHashMap<>();
        int start = 0;

        do {
            int nextAmpersand = query.indexOf('&', start);
            int end = nextAmpersand != -1 ? nextAmpersand : query.length();

            int separator = query.indexOf('=', start);
            // indexOf may find an = that belongs to a later pair. Clamping to end treats the
            // current pair as a name with an empty value.
            if (separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            if (!TextHelper.isEmpty(name)) {
                String value = separator == end ? "" : query.substring(separator + 1, end);
                result.put(Uri.decode(name), Uri.decode(value));
            }

            // Move start past the ampersand.
            if (nextAmpersand != -1) {
                start = nextAmpersand + 1;
            } else {
                break;
            }
        } while (true);
        return Collections.unmodifiableMap(result);
    }

    public static String toMD5(String text) {
        final byte[] hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashes the UTF-8 bytes of text; either checked exception yields an empty string
            // instead of throwing.
            hash = digest.digest(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return "";
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking with 0xFF avoids sign extension, and the 0 pad keeps two digits per byte, so
            // the result is always 32 lowercase hex characters.
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString((b & 0xFF)));
        }
        return hex.toString();
    }


}
