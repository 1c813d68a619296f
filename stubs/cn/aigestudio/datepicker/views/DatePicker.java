// Stand-in for the AigeStudio DatePicker library's DatePicker (not served by any registry): a
// month title between two arrow buttons above a MonthView. Months are 1-based, dates "y-m-d"
// without zero padding.
package cn.aigestudio.datepicker.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import cn.aigestudio.datepicker.R;
import cn.aigestudio.datepicker.bizs.decors.DPDecor;
import cn.aigestudio.datepicker.cons.DPMode;

public class DatePicker extends LinearLayout {
    private final TextView title;
    private final MonthView monthView;
    private OnMonthChangeListener onMonthChangeListener;

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnDatePickedListener {
        void onDatePicked(String date);
    }

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = arrow(R.drawable.ic_arrow_back_black_24dp, "Previous month", -1);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(18);
        ImageView forward = arrow(R.drawable.ic_arrow_forward_black_24dp, "Next month", 1);
        bar.addView(back);
        bar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(forward);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        monthView = new MonthView(context);
        addView(monthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Calendar today = Calendar.getInstance();
        setDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1);
    }

    private ImageView arrow(int drawable, String description, final int step) {
        ImageView arrow = new ImageView(getContext());
        arrow.setImageResource(drawable);
        arrow.setContentDescription(description);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        arrow.setPadding(pad, pad, pad, pad);
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(monthView.year, monthView.month + step);
            }
        });
        return arrow;
    }

    // Shows the month; a month outside 1..12 rolls over into the next or previous year.
    public void setDate(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        monthView.showMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(c.getTime()));
        if (onMonthChangeListener != null) {
            onMonthChangeListener.onMonthChange(monthView.year, monthView.month);
        }
    }

    // Only single-day picking exists here.
    public void setMode(DPMode mode) {
    }

    public void setDPDecor(DPDecor decor) {
        monthView.decor = decor;
        monthView.invalidate();
    }

    // Festivals, holidays and deferred days are not drawn by this stand-in, so these change nothing.
    public void setFestivalDisplay(boolean display) {
    }

    public void setHolidayDisplay(boolean display) {
    }

    public void setDeferredDisplay(boolean display) {
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        onMonthChangeListener = listener;
    }

    public void setOnDatePickedListener(OnDatePickedListener listener) {
        monthView.onDatePickedListener = listener;
    }

    public MonthView getMonthView() {
        return monthView;
    }
}
