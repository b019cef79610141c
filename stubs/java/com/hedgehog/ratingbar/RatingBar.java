// Stand-in for hedgehog's RatingBar: five drawn stars (child views), a float rating, tap to rate.
package com.hedgehog.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RatingBar extends LinearLayout {
    public interface OnRatingChangeListener {
        void onRatingChange(float ratingCount);
    }

    private OnRatingChangeListener listener;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The bar always has five stars, and the XML attributes reach only LinearLayout here,
        // whereas the library reads its own star attributes, such as the star count and images,
        // from them.
        for (int i = 0; i < 5; i++) {
            final int count = i + 1;
            Star star = new Star(context);
            star.setOnClickListener(v -> {
                setStar(count);
                if (listener != null) listener.onRatingChange(count);
            });
            addView(star, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public void setStar(float starCount) {
        for (int i = 0; i < getChildCount(); i++) {
            ((Star) getChildAt(i)).setFill(Math.max(0f, Math.min(1f, starCount - i)));
        }
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    private static class Star extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private float fill;

        Star(Context context) {
            super(context);
            int min = (int) (16 * context.getResources().getDisplayMetrics().density);
            setMinimumWidth(min);
            setMinimumHeight(min);
        }

        void setFill(float fill) {
            this.fill = fill;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float r = Math.min(getWidth(), getHeight()) * 0.45f;
            path.reset();
            for (int i = 0; i < 10; i++) {
                double angle = -Math.PI / 2 + i * Math.PI / 5;
                float radius = i % 2 == 0 ? r : r * 0.4f;
                float x = cx + (float) (radius * Math.cos(angle)), y = cy + (float) (radius * Math.sin(angle));
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            path.close();
            paint.setColor(Color.LTGRAY);
            canvas.drawPath(path, paint);
            if (fill > 0) {
                canvas.save();
                canvas.clipRect(cx - r, 0, cx - r + 2 * r * fill, getHeight());
                paint.setColor(0xFFFFB300);
                canvas.drawPath(path, paint);
                canvas.restore();
            }
        }
    }
}
