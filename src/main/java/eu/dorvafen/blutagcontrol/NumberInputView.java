/*
 * Horizontal row of NumberPicker wheels, one per digit, with an optional sign wheel, decimal point
 * and suffix label, used to enter a number as a string. Callers configure it through chained
 * setters and then call build(). build parses the initial value into per-digit values and creates
 * the child views from them. getText later reads the wheels back into a string, so it must not be
 * called before build.
 */
package eu.dorvafen.blutagcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public class NumberInputView extends LinearLayout {
    private final Context context;

    protected String value;
    protected String defaultValue;
    /**
     * Number of digit wheels, including the digits after the decimal point.
     */
    protected int digitCount = 1;
    protected boolean signed = false;
    protected String suffix = null;
    private NumberPicker signPicker = null;

    private NumberPicker[] digitPickers;
    private int[] digits;
    private boolean negative;

    /**
     * How many of the digitCount wheels follow the decimal point; 0 means an integer.
     */
    protected int decimalPlaces = 0;

    public NumberInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        setOrientation(HORIZONTAL);
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        setLayoutParams(params);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public NumberInputView setValue(String value) {
        this.value = value;
        return this;
    }

    public NumberInputView setDefaultValue(String value) {
        this.defaultValue = value;
        return this;
    }

    /**
     * How many digits does this number picker has
     * @param digitCount Number of digits cannot be less than 1
     * @return this
     */
    public NumberInputView setDigitCount(int digitCount) {
        this.digitCount = digitCount;
        return this;
    }

    public NumberInputView setSigned(boolean signed) {
        this.signed = signed;
        return this;
    }

    public NumberInputView setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public NumberInputView setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
        return this;
    }

    public String getText() {
        final StringBuilder sb = new StringBuilder();
        // Sign wheel position 1 shows "-", as set up in build.
        if (signed && signPicker.getValue() == 1) {
            sb.append('-');
        }
        boolean leadingZeroes = true;
        for (int i = 0; i < digitCount; i++) {
            // The point goes before the first fractional digit. For example, with digitCount 4 and
            // decimalPlaces 1 it goes before index 3, so wheels 0,1,2,5 read as "12.5". Leading
            // zeros are dropped only before the point.
            if (i == digitCount - decimalPlaces && decimalPlaces > 0) {
                sb.append('.');
                leadingZeroes = false; // no longer leading zeroes
            }
            final NumberPicker numberPicker = digitPickers[i];
            if (!(numberPicker.getValue() == 0 && leadingZeroes)) {
                leadingZeroes = false;
                sb.append(numberPicker.getValue());
            }
        }
        // All-zero input with no decimal places leaves the builder empty, or only the sign, which
        // is reported as "0".
        if (sb.length() == 0 || sb.toString().equals("-"))
            return "0";
        return sb.toString();
    }

    /**
     * Fills digits from the right-hand end, skipping '-', '.' and ','. For example, "-12.5" with 4
     * digits gives [0,1,2,5] and negative=true. The position of the point in the string is
     * ignored, so the value must already carry exactly decimalPlaces fractional digits. A null
     * value leaves all digits at 0. Any other non-digit character makes parseInt throw
     * NumberFormatException, which is not caught here.
     */
    protected void parseValue() {
        try {
            digits = new int[digitCount];
            if (value == null)
                return;

            negative = (Character.valueOf('-').equals(Character.valueOf(value.charAt(0))));
            int currentIndex = digitCount - 1;
            for(int scanIndex = value.length() - 1; scanIndex >= 0; scanIndex--) {
                if (value.charAt(scanIndex) == '-' || value.charAt(scanIndex) == '.' || value.charAt(scanIndex) == ',')
                    continue;
                digits[currentIndex--] = Integer.parseInt(Character.toString(value.charAt(scanIndex)));
            }
        } catch (IndexOutOfBoundsException ex) {
            // Too many digits, or an empty value: the default (or "0") is parsed instead.
            if(defaultValue != null && !defaultValue.equals("")) {
                value = defaultValue;
            }else {
                value = "0";
            }
            // The retry uses the replacement value; "0" always fits, because at least one digit
            // wheel exists.
            parseValue();
        }
    }

    public void build() {
        parseValue();

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // When more than four wheels are shown in total, each is narrowed to 50 pixels so the row
        // stays compact.
        if (digitCount + (signed ? 1 : 0) > 4)
            params.width = 50;

        if (signed) {
            signPicker = new NumberPicker(context);
            signPicker.setLayoutParams(params);

            final String[] displayValues = new String[]{"+", "-"};
            signPicker.setMaxValue(displayValues.length - 1);
            signPicker.setMinValue(0);
            signPicker.setDisplayedValues(displayValues);
            if (negative)
                signPicker.setValue(1);
            addView(signPicker);
        }

        digitPickers = new NumberPicker[digitCount];
        for (int i = 0; i < digitCount; i++) {
            if(i == digitCount - decimalPlaces && decimalPlaces > 0) {
                final TextView comma = new TextView(context);
                final LayoutParams tParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                comma.setLayoutParams(tParams);
                comma.setGravity(Gravity.CENTER_VERTICAL);
                comma.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                comma.setText(".");
                comma.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                addView(comma);
            }

            final NumberPicker picker = new NumberPicker(context);
            picker.setLayoutParams(params);
            picker.setMinValue(0);
            // With a suffix ending in "F" and more than three digits, the first wheel is limited
            // to 0–2.
            if (this.suffix != null && this.suffix.endsWith("F") && digitCount > 3 && i == 0) {
                picker.setMaxValue(2);
            } else {
                picker.setMaxValue(9);
            }
            picker.setValue(digits[i]);
            // Blocking descendant focus keeps each picker's inner edit field from taking focus, so
            // digits change only by scrolling the wheel.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            digitPickers[i] = picker;
            addView(picker);
        }

        if (this.suffix != null) {
            final TextView suffixView = new TextView(context);
            final LayoutParams tParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            suffixView.setLayoutParams(tParams);
            suffixView.setGravity(Gravity.CENTER_VERTICAL);
            suffixView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            suffixView.setText(this.suffix);
            suffixView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            addView(suffixView);
        }
    }
}
