// Stand-in for the AigeStudio DatePicker library's DPDecor (not served by any registry): draws the
// mark above a day given to MonthView.setDaysWithDecorT.
package cn.aigestudio.datepicker.bizs.decors;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class DPDecor {
    public abstract void drawDecorT(Canvas canvas, Rect rect, Paint paint);
}
