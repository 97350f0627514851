package app.util2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text, time and image helpers shared by the screens: message markup, link pattern, clipboard,
 * layout direction and bitmap decoding.
 */
public final class ClipboardUtils {

    /**
     * Invitation links, which the platform's web URL pattern does not take. The match includes its
     * scheme, so it is used as the URL unchanged.
     */
    public static final Pattern LINK_PATTERN = Pattern.compile("https?://invite\\.messenger\\.example/[^\\s]+");

    /**
     * Message markup: *bold*, _italic_ and ~strike~ around text of one line that starts and ends
     * with a non-space character. A marker touching a letter or digit outside, as in 2*3, is text.
     */
    private static final Pattern MARKUP_PATTERN = Pattern.compile("(?<![\\p{L}\\p{N}])([*_~])(\\S(?:.*?\\S)?)\\1(?![\\p{L}\\p{N}])");

    private ClipboardUtils() {
    }

    /**
     * Applies the message markup: the markers are dropped and their text gets a bold, italic or
     * strike-through span. A style other than Typeface.NORMAL is applied to the whole text.
     */
    @NonNull
    public static CharSequence formatText(@Nullable CharSequence text, int style) {

        final SpannableStringBuilder builder = new SpannableStringBuilder();
        if (text == null) {
            return builder;
        }

        final Matcher matcher = MARKUP_PATTERN.matcher(text);
        int last = 0;
        while (matcher.find()) {
            builder.append(text, last, matcher.start());
            final int start = builder.length();
            builder.append(matcher.group(2));
            final Object span;
            switch (matcher.group(1).charAt(0)) {
                case '*':
                    span = new StyleSpan(Typeface.BOLD);
                    break;

                case '_':
                    span = new StyleSpan(Typeface.ITALIC);
                    break;

                default:
                    span = new StrikethroughSpan();
                    break;
            }
            builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = matcher.end();
        }
        builder.append(text, last, text.length());

        if (style != Typeface.NORMAL) {
            builder.setSpan(new StyleSpan(style), 0, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return builder;
    }

    /**
     * Title text in upper case, in the user's locale.
     */
    @NonNull
    public static String formatTitle(@NonNull String title) {

        return title.toUpperCase(Locale.getDefault());
    }

    /**
     * A time of today shows as the time of day, an older one as the date.
     */
    @NonNull
    public static String formatTimestamp(@NonNull Context context, long timestamp) {

        final Date date = new Date(timestamp);
        if (DateUtils.isToday(timestamp)) {
            return DateFormat.getTimeFormat(context).format(date);
        }
        return DateFormat.getDateFormat(context).format(date);
    }

    /**
     * Formats a duration in seconds with a date pattern such as "mm:ss".
     */
    @NonNull
    public static String formatTime(int seconds, @NonNull String pattern) {

        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000L));
    }

    public static boolean isLayoutRtl() {

        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static void copyToClipboard(@NonNull Context context, @NonNull String text) {

        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    @Nullable
    public static Bitmap decodeBitmap(@NonNull Resources resources, int resourceId) {

        return BitmapFactory.decodeResource(resources, resourceId);
    }

    /**
     * Decodes the image file at the smallest power-of-two sample size that makes it fit in
     * maxWidth by maxHeight. Returns null when the file cannot be decoded.
     */
    @Nullable
    public static BitmapDrawable loadScaledDrawable(@NonNull Context context, @NonNull String path, int maxWidth, int maxHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
