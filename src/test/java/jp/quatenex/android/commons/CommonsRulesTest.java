/*
 * Pins the rules of shared helpers: which strings count as blank or empty and how they are
 * trimmed, Base64 and MD5 output, how the help-page language falls back for unsupported locales,
 * when a statistics session expires, and which phases allow statistics to be sent. Several of
 * these rules live in static state, so the tests that change a default or a phase set it back at
 * the end.
 */
package jp.quatenex.android.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import android.os.Looper;

import jp.quatenex.android.commons.lang.JapaneseUtils;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.util.Base64Utils;
import jp.quatenex.android.commons.util.LocaleFlag;
import jp.quatenex.android.commons.util.LocaleSelector;
import jp.quatenex.android.commons.util.MD5;
import jp.quatenex.common.android.bbshelp.LanguageConfig;
import jp.quatenex.pick.android.nstat.NStatSession;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonsRulesTest {

    @Test
    public void stringChecksTreatFullWidthSpaceAsBlank() {
        assertTrue(StringUtils.isBlank(null));
        // The full-width space U+3000 counts as blank, along with ASCII whitespace.
        assertTrue(StringUtils.isBlank(" \u3000\t\r\n"));
        assertFalse(StringUtils.isBlank(" a "));
        assertTrue(StringUtils.isEmpty(""));
        // isEmpty is true only for a zero-length string, unlike isBlank.
        assertFalse(StringUtils.isEmpty(" "));
        // trimToNull gives null when nothing but whitespace is left, and otherwise trims only the
        // ends.
        assertNull(StringUtils.trimToNull(" \t "));
        assertEquals("x y", StringUtils.trimToNull("  x y "));
        // The login screens trim the typed id and password with it.
        assertEquals("user@example.com", JapaneseUtils.trim("\u3000 user@example.com\u3000\n"));
    }

    @Test
    public void base64AndMd5() {
        assertEquals("YWJj", Base64Utils.encodeUTF8("abc"));
        // A pipe-separated, login-cookie-like value with non-ASCII characters must survive an
        // encode and decode round trip unchanged.
        final String loginCookie = "OK|openid|\u30c8\u30fc\u30af\u30f3|hash";
        assertEquals(loginCookie, Base64Utils.decodeUTF8(Base64Utils.encodeUTF8(loginCookie)));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getMD5("abc"));
        // Digests are lowercase hex, and even an empty input gives a full 32-character digest.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.getMD5(""));
    }

    @Test
    public void helpLanguageFallsBackToTheDefaultForUnsupportedLocales() {
        final LocaleSelector selector = LanguageConfig.getLocaleSelector();
        selector.setDefault(LocaleFlag.en);

        LanguageConfig.setLocale(Locale.JAPAN);
        assertSame(LocaleFlag.ja, LanguageConfig.getLanguage());
        // helpStr is a field that setLocale updates along with the language.
        assertEquals("\u30d8\u30eb\u30d7", LanguageConfig.helpStr);

        LanguageConfig.setLocale(Locale.TAIWAN);
        assertSame(LocaleFlag.zh_TW, LanguageConfig.getLanguage());
        // The language string uses a hyphen, not the underscore in the flag's name.
        assertEquals("zh-TW", LanguageConfig.getLanguageString());

        // Spanish has a flag but is not supported by the help pages.
        LanguageConfig.setLocale(new Locale("es", "ES"));
        assertSame(LocaleFlag.en, LanguageConfig.getLanguage());
        assertEquals("Help", LanguageConfig.helpStr);

        // Changing the default changes the fallback, so an unsupported German locale now resolves
        // to ko.
        selector.setDefault(LocaleFlag.ko);
        LanguageConfig.setLocale(Locale.GERMANY);
        assertSame(LocaleFlag.ko, LanguageConfig.getLanguage());
        // The selector is shared static state, so the default is put back to en.
        selector.setDefault(LocaleFlag.en);
    }

    @Test
    public void statisticsSessionEndsAfterItsTimeoutOfDisuse() {
        NStatSession.setAppId("pick");
        final NStatSession first = NStatSession.getInstance(RuntimeEnvironment.getApplication());
        // The cast reads the app id the session was created with, which must be the one set just
        // before.
        assertEquals("pick", ((jp.quatenex.android.commons.nstat.Session) first).appId);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertSame(first, NStatSession.getInstance(RuntimeEnvironment.getApplication()));
        // Each use starts the 30 minutes again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertSame(first, NStatSession.getInstance(RuntimeEnvironment.getApplication()));

        // 29 + 29 = 58 minutes have passed in all, but each getInstance restarted the timer; only
        // this 31-minute idle exceeds 30, so a new session is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertNotSame(first, NStatSession.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void statisticsAreSentOnlyOnceAPhaseOtherThanLocalIsSet() {
        AppConfig.setNstatPhase(null);
        assertFalse(AppConfig.isNstatSendable());
        AppConfig.setNstatPhase(Phase.LOCAL);
        assertFalse(AppConfig.isNstatSendable());
        AppConfig.setNstatPhase(Phase.BETA);
        assertTrue(AppConfig.isNstatSendable());
        // Resets the static phase so that other tests see none set.
        AppConfig.setNstatPhase(null);
    }
}
