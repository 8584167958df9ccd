package com.valtetro.android.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an edit only when the whole text after it matches the pattern; otherwise the text stays
 * as it was. The pattern is checked on every keystroke, so it must accept partial input.
 */
public class RegexpPatternInputFilter implements InputFilter {

    private final Pattern mPattern;

    public RegexpPatternInputFilter(String regex) {
        mPattern = Pattern.compile(regex);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (mPattern.matcher(result).matches()) {
            return null;
        }
        // Putting back what the edit would replace leaves the text unchanged.
        return dest.subSequence(dstart, dend);
    }
}
