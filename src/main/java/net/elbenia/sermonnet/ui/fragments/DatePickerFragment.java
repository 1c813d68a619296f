/*
 * Wraps a themed DatePickerDialog that reports the picked date to the given listener, opening on
 * initDate or today and bounded by optional minimum and maximum dates.
 */
package net.elbenia.sermonnet.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Calendar;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.ui.BaseDialogFragment;

public class DatePickerFragment extends BaseDialogFragment {

    private DatePickerDialog.OnDateSetListener listener;
    private long initDate;
    private long maxDate;
    private long minDate;

    // The framework recreates the dialog with this constructor after rotation or process restore.
    public DatePickerFragment() {
    }

    public DatePickerFragment(DatePickerDialog.OnDateSetListener listener, long initDate) {
        this.listener = listener;
        this.initDate = initDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // 0 means "not set", so the calendar keeps the current date.
        if (initDate != 0) {
            c.setTimeInMillis(initDate);
        }
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), the same convention DatePickerDialog uses.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(getActivity(), R.style.Dialog_Theme, listener, year, month, day);
        // Limits of 0 are not applied; setMaxDate and setMinDate take effect only if called before
        // the dialog is created.
        if (maxDate != 0) {
            dpd.getDatePicker().setMaxDate(maxDate);
        }
        if (minDate != 0) {
            dpd.getDatePicker().setMinDate(minDate);
        }
        return dpd;
    }
}
