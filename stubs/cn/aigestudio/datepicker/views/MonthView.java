// Stand-in for the AigeStudio DatePicker library's MonthView (not served by any registry): the
// day grid of one month, Sunday first, under a row of weekday initials. A tap on a day picks it.
package cn.aigestudio.datepicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.aigestudio.datepicker.R;
import cn.aigestudio.datepicker.bizs.decors.DPDecor;

public class MonthView extends View {
    private static final String WEEKDAYS = "SMTWTFS";
    int year;
    int month;
    DPDecor decor;
    DatePicker.OnDatePickedListener onDatePickedListener;
    private int firstColumn;
    private int dayCount;
    private final int cellHeight;
    private Set<String> daysWithDecorT = new HashSet<>();
    private String lastPickedDate;
    private String selectedDate;
    private OnCalendarRegionReady onCalendarRegionReady;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint decorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnCalendarRegionReady {
        void onReady();
    }

    public MonthView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        cellHeight = (int) (40 * density);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The picked day gets a ring, so a decor drawn inside it stays visible.
        selectedPaint.setColor(getResources().getColor(R.color.aigestudio_datepicker_aquamarine));
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(2 * density);
    }

    // The day cells are laid out anew, so the selection falls back to the last picked date.
    void showMonth(int year, int month) {
        this.year = year;
        this.month = month;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        firstColumn = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        dayCount = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        selectedDate = null;
        invalidate();
        if (onCalendarRegionReady != null) {
            onCalendarRegionReady.onReady();
        }
    }

    private String date(int day) {
        return year + "-" + month + "-" + day;
    }

    public void setDaysWithDecorT(List<String> dates) {
        daysWithDecorT = new HashSet<>(dates);
        invalidate();
    }

    public void setOnCalendarRegionReadyListener(OnCalendarRegionReady listener) {
        onCalendarRegionReady = listener;
    }

    public void restoreLastSelected() {
        selectedDate = lastPickedDate;
        invalidate();
    }

    public void setLastPickedDate(String date) {
        lastPickedDate = date;
        selectedDate = date;
        invalidate();
    }

    // Selects a day ("5") of the shown month without reporting it as picked.
    public void selectDay(String day) {
        setLastPickedDate(date(Integer.parseInt(day)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 7 * cellHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        float textOffset = -(textPaint.ascent() + textPaint.descent()) / 2;
        textPaint.setColor(Color.GRAY);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEKDAYS.substring(i, i + 1), (i + 0.5f) * cellWidth, cellHeight / 2f + textOffset, textPaint);
        }
        textPaint.setColor(Color.BLACK);
        for (int day = 1; day <= dayCount; day++) {
            int cell = firstColumn + day - 1;
            Rect rect = new Rect((int) (cell % 7 * cellWidth), (cell / 7 + 1) * cellHeight,
                    (int) ((cell % 7 + 1) * cellWidth), (cell / 7 + 2) * cellHeight);
            if (date(day).equals(selectedDate)) {
                canvas.drawCircle(rect.centerX(), rect.centerY(), cellHeight * 0.45f, selectedPaint);
            }
            if (decor != null && daysWithDecorT.contains(date(day))) {
                // The decor's area is a square strip along the top of the cell.
                int side = cellHeight / 4;
                decor.drawDecorT(canvas, new Rect(rect.centerX() - side / 2, rect.top, rect.centerX() + side / 2, rect.top + side), decorPaint);
            }
            canvas.drawText(String.valueOf(day), rect.centerX(), rect.centerY() + textOffset, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int column = (int) (event.getX() * 7 / getWidth());
            int row = (int) (event.getY() / cellHeight) - 1;
            int day = row * 7 + column - firstColumn + 1;
            if (row >= 0 && column < 7 && day >= 1 && day <= dayCount) {
                setLastPickedDate(date(day));
                if (onDatePickedListener != null) {
                    onDatePickedListener.onDatePicked(date(day));
                }
            }
        }
        return true;
    }
}
