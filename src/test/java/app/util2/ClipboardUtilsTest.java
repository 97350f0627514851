/*
 * Checks ClipboardUtils helpers. formatText strips paired *, _ and ~ markers and puts bold, italic
 * and strikethrough spans over the enclosed text. LINK_PATTERN finds invitation links only on
 * their own host. formatTime renders a count of seconds with a pattern.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.util.regex.Matcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClipboardUtilsTest {

    @Test
    public void markupBecomesSpans() {
        // "*bold*" becomes a bold span over 0 to 4, "_it_" becomes italic and "~gone~" is struck
        // through. The stars in "2*3 * x*" stay as text, so not every pair of stars opens a span.
        Spanned text = (Spanned) ClipboardUtils.formatText("*bold* _it_ ~gone~ 2*3 * x*", Typeface.NORMAL);
        assertEquals("bold it gone 2*3 * x*", text.toString());

        StyleSpan[] styles = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(2, styles.length);
        assertEquals(Typeface.BOLD, styles[0].getStyle());
        assertEquals(0, text.getSpanStart(styles[0]));
        assertEquals(4, text.getSpanEnd(styles[0]));
        assertEquals(Typeface.ITALIC, styles[1].getStyle());
        StrikethroughSpan[] strikes = text.getSpans(0, text.length(), StrikethroughSpan.class);
        assertEquals(1, strikes.length);
        assertEquals("gone", text.subSequence(text.getSpanStart(strikes[0]), text.getSpanEnd(strikes[0])).toString());
    }

    @Test
    public void invitationLinksAndDurations() {
        Matcher matcher = ClipboardUtils.LINK_PATTERN.matcher("join https://invite.messenger.example/aB3-x now");
        assertTrue(matcher.find());
        assertEquals("https://invite.messenger.example/aB3-x", matcher.group());
        // A link of the same shape on a different host does not match.
        assertFalse(ClipboardUtils.LINK_PATTERN.matcher("https://example.com/aB3").find());

        // 75 seconds under "mm:ss" gives one minute and fifteen seconds, both zero-padded:
        // "01:15".
        assertEquals("01:15", ClipboardUtils.formatTime(75, "mm:ss"));
    }
}
