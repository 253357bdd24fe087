package util;

public final class Strings {
    // Null-safe equality of two character sequences by their text.
    public static boolean areEqual(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }
}
