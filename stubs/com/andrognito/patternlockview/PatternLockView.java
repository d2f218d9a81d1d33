// Stand-in for the pattern-lock library's PatternLockView (the library is not served); written from its
// callers: a 3x3 dot grid that turns a drawn touch path into the list of dots and tells its listeners.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    public @interface PatternViewMode {
        int CORRECT = 0;
        int WRONG = 2;
    }

    /**
     * The grid is fixed at 3 by 3 in this stub; the library's view takes its dot count from a
     * layout attribute or from setDotCount.
     */
    private static final int DOT_COUNT = 3;

    public static class Dot {
        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        public int getId() {
            return row * DOT_COUNT + column;
        }
    }

    private final Dot[] dots = new Dot[DOT_COUNT * DOT_COUNT];
    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int viewMode = PatternViewMode.CORRECT;
    private boolean inStealthMode;
    private boolean tactileFeedback;
    private boolean inputEnabled = true;
    private boolean drawing;
    private float fingerX, fingerY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new Dot(i / DOT_COUNT, i % DOT_COUNT);
        }
    }

    public int getDotCount() {
        return DOT_COUNT;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        this.tactileFeedback = enabled;
    }

    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void removePatternLockListener(PatternLockViewListener listener) {
        listeners.remove(listener);
    }

    /** Clears the drawn dots without telling the listeners (a cancelled touch tells them: onCleared). */
    public void clearPattern() {
        pattern.clear();
        drawing = false;
        viewMode = PatternViewMode.CORRECT;
        invalidate();
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) DOT_COUNT;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) DOT_COUNT;
    }

    /**
     * In this stub a dot joins only when a touch sample falls within its radius. The library also
     * adds the dot lying straight between the last dot and the new one, so a fast stroke from 0 to
     * 2 that misses dot 1 gives "012" there but "02" here.
     */
    private void hitDot(float x, float y) {
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (Dot dot : dots) {
            if (Math.hypot(x - centerX(dot.column), y - centerY(dot.row)) <= radius && !pattern.contains(dot)) {
                if (pattern.isEmpty()) {
                    for (PatternLockViewListener l : new ArrayList<>(listeners)) {
                        l.onStarted();
                    }
                }
                pattern.add(dot);
                if (tactileFeedback) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                for (PatternLockViewListener l : new ArrayList<>(listeners)) {
                    l.onProgress(new ArrayList<>(pattern));
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                viewMode = PatternViewMode.CORRECT;
                drawing = true;
                // fall through
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    hitDot(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                hitDot(event.getX(), event.getY());
                fingerX = event.getX();
                fingerY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (!pattern.isEmpty()) {
                    for (PatternLockViewListener l : new ArrayList<>(listeners)) {
                        l.onComplete(new ArrayList<>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                for (PatternLockViewListener l : new ArrayList<>(listeners)) {
                    l.onCleared();
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(cellWidth(), cellHeight()) / 8f;
        boolean showPath = !inStealthMode;
        // The colours are fixed in this stub; the library takes the normal, correct and wrong
        // state colours from layout attributes.
        int pathColor = viewMode == PatternViewMode.WRONG ? 0xFFE02020 : 0xFF4583FF;
        paint.setStrokeWidth(radius / 2f);
        paint.setColor(pathColor);
        for (int i = 1; showPath && i < pattern.size(); i++) {
            Dot a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), paint);
        }
        if (showPath && drawing && !pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), fingerX, fingerY, paint);
        }
        for (Dot dot : dots) {
            boolean selected = showPath && pattern.contains(dot);
            paint.setColor(selected ? pathColor : 0xFFAEB5C2);
            canvas.drawCircle(centerX(dot.column), centerY(dot.row), selected ? radius * 1.5f : radius, paint);
        }
    }
}
