/*
 * Checks QTUtil's rules with no screen open. It covers the saved-account table, the input checks,
 * each of which refuses with its own toast, and password encryption that reverses.
 */
package com.galrifen.sdk.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The rules the screens rest on: saved accounts and the input checks. */
@RunWith(RobolectricTestRunner.class)
public class QTUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedAccountsKeepOneRowPerNameMostRecentFirstAndAtMostTen() throws Exception {
        QTUtil util = QTUtil.getInstance();
        // The test expects a cap of ten, so the loop saves eleven names, user0 to user10, and the
        // oldest, user0, must drop out.
        for (int i = 0; i < QTSQLiteHelper.MAX_COUNT + 1; i++) {
            util.saveUserData(context, "user" + i, "pass" + i, true);
            // Pauses so each save comes later than the one before, keeping the newest-first order
            // the assertions read.
            Thread.sleep(2);
        }
        List<QTUserData> list = util.getUserDataList(context);
        assertEquals(QTSQLiteHelper.MAX_COUNT, list.size());
        assertEquals("user10", list.get(0).userName);
        assertEquals(null, util.getUserData(context, "user0"));

        // Saving an existing name replaces its row instead of adding one, so the count stays at
        // ten. It moves the row to the front, and this three-argument call leaves it not logged
        // in.
        util.saveUserData(context, "user1", "changed1");
        list = util.getUserDataList(context);
        assertEquals(QTSQLiteHelper.MAX_COUNT, list.size());
        assertEquals("user1", list.get(0).userName);
        assertEquals("changed1", list.get(0).GetSrcPassword());
        assertFalse(list.get(0).isLogin);

        // Deleting a row leaves nine, and nothing refills the gap.
        util.deleteUserData(context, "user1");
        assertEquals(null, util.getUserData(context, "user1"));
        assertEquals(QTSQLiteHelper.MAX_COUNT - 1, util.getUserDataList(context).size());
    }

    @Test
    public void checksAcceptGeneratedNamesAndPhonesAndNameEachFault() {
        // A name shaped like a fast-registration name, "y" plus seven digits, passes with a
        // six-digit password.
        assertTrue(QTUtil.checkNameAndPassword(context, "y" + QTUtil.randNumberStr(7), QTUtil.randNumberStr(6)));
        assertTrue(QTUtil.checkNameAndPassword(context, "13800000000", "secret1"));
        assertRefused(QTUtil.checkNameAndPassword(context, "", "secret1"), "帐号不能为空");
        // The toast names the first rule broken: "ab" is under four characters and "12345" under
        // six.
        assertRefused(QTUtil.checkNameAndPassword(context, "ab", "secret1"), "帐号为4-20位字母、数字或下划线");
        assertRefused(QTUtil.checkNameAndPassword(context, "player1", "12345"), "密码为6-20位字母、数字或符号");

        assertTrue(QTUtil.checkPhoneName(context, "13800000000"));
        // A phone must be eleven digits starting with 1, so a leading 2 fails and so do ten
        // digits.
        assertRefused(QTUtil.checkPhoneName(context, "23800000000"), "请输入11位手机号");
        assertRefused(QTUtil.checkPhoneName(context, "1380000000"), "请输入11位手机号");
        assertRefused(QTUtil.checkPhoneNameAndPassword(context, "13800000000", ""), "密码不能为空");

        // A code must be exactly six digits, and a leading zero still counts.
        assertTrue(QTUtil.checkCode(context, "012345"));
        assertRefused(QTUtil.checkCode(context, "12345"), "请输入6位验证码");
        assertRefused(QTUtil.checkCode(context, ""), "验证码不能为空");
        assertEquals(7, QTUtil.randNumberStr(7).length());
    }

    @Test
    public void passwordsEncryptedForOldAndroidDecryptBack() {
        String stored = QTEncryptDecrypt.encrypt("secret密码1");
        assertNotEquals("secret密码1", stored);
        assertEquals("secret密码1", QTEncryptDecrypt.decrypt(stored));
    }

    /**
     * Holds only when the check refused and the latest toast is exactly the expected text.
     */
    private static void assertRefused(boolean accepted, String toast) {
        assertFalse(accepted);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
