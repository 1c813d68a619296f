package net.elbenia.sermonnet.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * View animations used by the screens: fade-in, and folding a view open or shut by its height.
 */
public class AnimationUtils {
    /**
     * Milliseconds.
     */
    private static final int FOLD_DURATION = 300;

    /**
     * Makes the view visible and fades it in from transparent over durationMs.
     */
    public static void showViewWithDuration(View view, long durationMs) {
        // Alpha is 0 before the view turns visible, so no fully opaque frame shows first.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(durationMs).start();
    }

    /**
     * Unfolds the view from height 0 to its wrap-content height; it is VISIBLE from the start.
     */
    public static void expand(View view) {
        View parent = (View) view.getParent();
        // This is the width the parent gives its content: a parent 1080 wide with 16 padding on
        // each side measures at 1048. Before the parent is laid out the width is 0, and wrapping
        // text is then measured with no width limit.
        int width = parent == null ? 0 : parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Height 0 is set before VISIBLE, so the view never appears at full size for a frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 0, view.getMeasuredHeight(), false);
    }

    /**
     * Folds the view down to height 0 and leaves it GONE.
     */
    public static void collapse(View view) {
        // This starts from the laid-out height. A view not yet laid out has height 0 and just
        // turns GONE.
        animateHeight(view, view.getHeight(), 0, true);
    }

    private static void animateHeight(final View view, int from, int to, final boolean goneAtEnd) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(FOLD_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame sets the height and requests layout, so the parent moves its other
                // children along.
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (goneAtEnd) {
                    view.setVisibility(View.GONE);
                }
                // Back to wrap-content, so the next expand measures the full height again.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.start();
    }

    /**
     * Number of lines the text takes at the TextView's width, with its paint and padding. Before
     * the view is measured the display width is used instead.
     */
    public static int howManyStringCanBePlaced(TextView textView, String text) {
        int width = textView.getWidth();
        if (width <= 0) {
            width = textView.getResources().getDisplayMetrics().widthPixels;
        }
        // For example, 1080 with 24 padding on each side gives 1032. The floor of 1 keeps
        // StaticLayout from getting a width of 0 or less when padding exceeds the width.
        width = Math.max(1, width - textView.getPaddingLeft() - textView.getPaddingRight());
        StaticLayout layout = new StaticLayout(text, textView.getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                textView.getLineSpacingMultiplier(), textView.getLineSpacingExtra(), textView.getIncludeFontPadding());
        return layout.getLineCount();
    }
}
