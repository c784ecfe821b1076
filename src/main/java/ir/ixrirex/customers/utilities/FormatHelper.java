package ir.ixrirex.customers.utilities;

/**
 * Writes numbers for display: Persian digits, optionally grouped in threes with commas.
 */
public class FormatHelper {
    private static final char[] PERSIAN_DIGITS = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};

    public static String toPersianNumber(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray())
            sb.append(c >= '0' && c <= '9' ? PERSIAN_DIGITS[c - '0'] : c);
        return sb.toString();
    }

    public static String toPersianNumberWithComma(String text) {
        // groups the first run of digits (the integer part) in threes
        int start = 0;
        while (start < text.length() && !Character.isDigit(text.charAt(start)))
            start++;
        int end = start;
        while (end < text.length() && Character.isDigit(text.charAt(end)))
            end++;
        StringBuilder sb = new StringBuilder(text.substring(0, start));
        for (int i = start; i < end; i++) {
            if (i > start && (end - i) % 3 == 0)
                sb.append(',');
            sb.append(text.charAt(i));
        }
        return toPersianNumber(sb.append(text.substring(end)).toString());
    }
}
