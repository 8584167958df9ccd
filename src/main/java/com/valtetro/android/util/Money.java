/*
 * Static helpers for money arithmetic on BigDecimal with two-decimal, half-even rounding, plus
 * shared price formats and an InputFilter that keeps an edit field holding a valid non-negative
 * amount. The methods build on each other: the average uses the sum, the percentage change uses
 * the difference, and the percentage helpers use rounded. Only rounded, the percentage helpers and
 * the average fix the scale of their result; sums, differences and products keep the scale of
 * their inputs.
 */
package com.valtetro.android.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Contains a number of convenience functions for dealing with monetary
 * amounts.
 * 
 */
public class Money
{

    // Characters for decimal representation of the amounts.
    private static final int DECIMALS = 2;
    // Extra decimals for calculations
    private static final int EXTRA_DECIMALS = DECIMALS + 2;
    // Rounding mode
    private static final int ROUNDING_MODE = BigDecimal.ROUND_HALF_EVEN;
    // Symbols
    private static final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
    // Formats
    public static final DecimalFormat FORMAT_PRICE = new DecimalFormat("$0.00", new DecimalFormatSymbols(Locale.ENGLISH));
    /**
     * Plain two-decimal format without the dollar sign. Both formats use English symbols, so the
     * decimal separator is a period whatever the device locale.
     */
    public static final DecimalFormat FORMAT_AMOUNT = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH));
    // Special numbers.
    private static final BigDecimal TWO = new BigDecimal("2");
    private static final BigDecimal HUNDRED = new BigDecimal("100");
    /**
     * Multiplier that turns a whole-number percent into a fraction, so 15 becomes 0.15.
     */
    private static final BigDecimal PERCENT = new BigDecimal("0.01");

    public static BigDecimal getSum(BigDecimal m1, BigDecimal m2)
    {
        return m1.add(m2);
    }
    
    /**
     * Returns m2 minus m1, so the second argument is the later or larger value: getDifference(80,
     * 100) is 20.
     */
    public static BigDecimal getDifference(BigDecimal m1, BigDecimal m2)
    {
        return m2.subtract(m1);
    }
    
    /**
     * Divides at the sum's own scale with half-even rounding. For example, 1.00 and 2.01 average
     * to 1.50, because 1.505 rounds to the even neighbour.
     */
    public static BigDecimal getAverage(BigDecimal m1, BigDecimal m2)
    {
        return getSum(m1, m2).divide(TWO, ROUNDING_MODE);
    }
    
    /**
     * percent is a whole-number percent: 20.00 at 15 gives 3.00. A null percent returns the amount
     * unchanged and unrounded.
     */
    public static BigDecimal getPercentage(BigDecimal amount, BigDecimal percent)
    {
        return percent != null ? 
               rounded(amount.multiply(percent.multiply(PERCENT))) :
               amount;
    }
    
    /**
     * Change from low to high in percent, divided at four decimals before scaling. For example, 80
     * to 100 gives 20/80 = 0.2500, times 100, rounded to 25.00. A zero low throws
     * ArithmeticException.
     */
    public static BigDecimal getPercentageChange(BigDecimal low, BigDecimal high)
    {
        return rounded(getDifference(low, high).divide(low, EXTRA_DECIMALS, ROUNDING_MODE).multiply(HUNDRED));
    }
    
    /**
     * Forces two decimals with half-even rounding, so 2.345 becomes 2.34 and 2.355 becomes 2.36.
     */
    public static BigDecimal rounded(BigDecimal value)
    {
        return value.setScale(DECIMALS, ROUNDING_MODE);
    }
    
    public static BigDecimal asBigDecimal(double value)
    {
        // This takes the double's decimal text, so 0.1 becomes 0.1.
        return BigDecimal.valueOf(value);
    }
    
    /**
     * Not rounded; the result keeps the unit price's scale, so 1.25 times 3 is 3.75.
     */
    public static BigDecimal getProduct(BigDecimal unitPrice, int quantity)
    {
        return unitPrice.multiply(new BigDecimal(quantity));
    }
    
    /**
     * Filter for limiting user input to valid amounts of money.
     * 
     */
    public static class AmountInputFilter implements InputFilter
    {

        // Either a single digit or a number without a leading zero,
        // then optionally a "." with up to DECIMALS digits.
        private static final String AMOUNT_REG_EXP = "^" +
                /* */"(([1-9][0-9]*)|[0-9])" +
                /* */"(\\.[0-9]{0,"+ DECIMALS +"})?$";

        /**
         * Accepts an edit by returning null. It rejects an edit by returning the text that would
         * have been replaced, so the field keeps what it had.
         */
        @Override
        public CharSequence filter(CharSequence source, int sstart, final int send,
                final Spanned dest, int dstart, final int dend)
        {
            // Pure deletions carry no new characters and are always accepted, even when the
            // remaining text would not match, such as deleting 1 from 105 to leave 05.
            if (sstart == send)
            {
                return null;
            }
            
            // Builds the text the field would hold after the edit: the part before the change, the
            // inserted characters, then the part after.
            final CharSequence newAmount = TextUtils.concat(TextUtils.substring(dest, 0, dstart),
                                                  TextUtils.substring(source, sstart, send),
                                                  TextUtils.substring(dest, dend, dest.length()));
            
            // For example, 12.3 plus 4 gives 12.34 and is kept. A further 5 gives 12.345, which
            // has too many decimals and is rejected, as is a leading zero such as 05.
            return Pattern.matches(AMOUNT_REG_EXP, newAmount) ? null : TextUtils.substring(dest, dstart, dend);
        }
    }
}
