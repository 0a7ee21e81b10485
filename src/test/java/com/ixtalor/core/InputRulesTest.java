/*
 * Pins down the TextHelper checks for mobile numbers, account names and passwords, ID card numbers
 * and real names, using pass and fail samples that include empty input and, where given, null.
 * Runs on the plain Robolectric runner, without the shared test base.
 */
package com.ixtalor.core;

import com.ixtalor.core.util.TextHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The input rules that the login, register, bind-mobile and real-name screens check before they
 * send anything (TextHelper).
 */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {

    @Test
    public void mobileNumberHasElevenDigits() {
        assertTrue(TextHelper.isMobile("13800138000"));
        // Spaces between digit groups still pass, while ten or twelve digits, letters, empty and
        // null all fail.
        assertTrue("spaces typed between groups", TextHelper.isMobile("138 0013 8000"));
        assertFalse(TextHelper.isMobile("1380013800"));
        assertFalse(TextHelper.isMobile("138001380001"));
        assertFalse(TextHelper.isMobile("abcdefghijk"));
        assertFalse(TextHelper.isMobile(""));
        assertFalse(TextHelper.isMobile(null));
    }

    @Test
    public void accountAndPasswordAreSixToFifteenLettersAndDigitsStartingWithALetter() {
        // "abc123" has six characters and "a12345678901234" has fifteen, the two length limits
        // that both checks accept.
        for (String good : new String[]{"abc123", "Player2024", "a12345678901234"}) {
            assertTrue(good, TextHelper.verifyAccount(good));
            assertTrue(good, TextHelper.verifyPassword(good));
        }
        // Each sample fails for one reason: five characters, sixteen characters, letters only, a
        // leading digit, an underscore, a space, empty, or null.
        for (String bad : new String[]{"abc12", "a123456789012345", "abcdefgh", "1abc234", "abc_123", "abc 123", "", null}) {
            assertFalse(bad, TextHelper.verifyAccount(bad));
            assertFalse(bad, TextHelper.verifyPassword(bad));
        }
    }

    @Test
    public void idCardHasFifteenOrEighteenCharactersEndingInADigitOrX() {
        // Eighteen characters ending in a digit or an X in either case pass, as do fifteen digits;
        // seventeen, nineteen, a final Y or a leading X fail.
        assertTrue(TextHelper.isIdCard("110101199003071234"));
        assertTrue(TextHelper.isIdCard("11010119900307123X"));
        assertTrue("lower-case x", TextHelper.isIdCard("11010119900307123x"));
        assertTrue(TextHelper.isIdCard("110101900307123"));
        assertFalse(TextHelper.isIdCard("11010119900307123"));
        assertFalse(TextHelper.isIdCard("1101011990030712345"));
        assertFalse(TextHelper.isIdCard("11010119900307123Y"));
        assertFalse(TextHelper.isIdCard("X10101199003071234"));
        assertFalse(TextHelper.isIdCard(""));
    }

    @Test
    public void realNameIsChineseWithAtMostOneMiddleDot() {
        assertTrue(TextHelper.isChinese("张三"));
        // Either of the two dot characters may join the parts of a name; a leading dot, a second
        // dot, Latin letters and spaces all fail.
        assertTrue(TextHelper.isChinese("买买提·艾力"));
        assertTrue(TextHelper.isChinese("买买提•艾力"));
        assertFalse(TextHelper.isChinese("张三a"));
        assertFalse(TextHelper.isChinese("张 三"));
        assertFalse(TextHelper.isChinese("John"));
        assertFalse(TextHelper.isChinese("·艾力"));
        assertFalse(TextHelper.isChinese("买买提·艾力·江"));
        assertFalse(TextHelper.isChinese(""));
    }
}
