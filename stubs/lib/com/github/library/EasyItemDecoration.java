// Stand-in for EasyItemDecoration (com.github.library), which no registry serves here: a
// RecyclerView.ItemDecoration that spaces the items by dividerWidth pixels and paints the
// dividers that are switched on, in light grey. Along the list (vertical unless a horizontal
// LinearLayoutManager): a gap between neighbouring rows always, painted when drawDivider is on;
// a painted divider before the first row with drawStartDivider and after the last with
// drawEndDivider. The _2 forms do the same across the list: a gap between the columns of a
// GridLayoutManager always, painted with drawDivider_2, and painted dividers on the outer start
// and end sides with drawStartDivider_2 and drawEndDivider_2. Start and end follow the layout
// direction.
package com.github.library;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EasyItemDecoration extends RecyclerView.ItemDecoration {

    private final int width;
    private final boolean drawDivider;
    private final boolean drawStartDivider;
    private final boolean drawEndDivider;
    private final boolean drawDivider2;
    private final boolean drawStartDivider2;
    private final boolean drawEndDivider2;
    private final Paint paint = new Paint();

    private EasyItemDecoration(Builder builder) {
        width = Math.round(builder.dividerWidth);
        drawDivider = builder.drawDivider;
        drawStartDivider = builder.drawStartDivider;
        drawEndDivider = builder.drawEndDivider;
        drawDivider2 = builder.drawDivider2;
        drawStartDivider2 = builder.drawStartDivider2;
        drawEndDivider2 = builder.drawEndDivider2;
        paint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
    }

    public static class Builder {
        private float dividerWidth = 1f;
        private boolean drawDivider = true;
        private boolean drawStartDivider;
        private boolean drawEndDivider;
        private boolean drawDivider2 = true;
        private boolean drawStartDivider2;
        private boolean drawEndDivider2;

        /** In pixels. */
        public Builder setDividerWidth(float dividerWidth) {
            this.dividerWidth = dividerWidth;
            return this;
        }

        public Builder setDrawDivider(boolean draw) {
            drawDivider = draw;
            return this;
        }

        public Builder setDrawStartDivider(boolean draw) {
            drawStartDivider = draw;
            return this;
        }

        public Builder setDrawEndDivider(boolean draw) {
            drawEndDivider = draw;
            return this;
        }

        public Builder setDrawDivider_2(boolean draw) {
            drawDivider2 = draw;
            return this;
        }

        public Builder setDrawStartDivider_2(boolean draw) {
            drawStartDivider2 = draw;
            return this;
        }

        public Builder setDrawEndDivider_2(boolean draw) {
            drawEndDivider2 = draw;
            return this;
        }

        public EasyItemDecoration build() {
            return new EasyItemDecoration(this);
        }
    }

    /**
     * The gaps around one item: {before along, after along, before across, after across}, each
     * the divider width or 0; painted[i] tells whether gap i is painted.
     */
    private int[] gaps(View view, RecyclerView parent, boolean[] painted) {
        int[] gaps = new int[4];
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (position == RecyclerView.NO_POSITION || adapter == null) {
            return gaps;
        }
        int count = adapter.getItemCount();
        int row = position;
        int lastRow = count - 1;
        int column = 0;
        int lastColumn = 0;
        int spanSize = 1;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) manager;
            GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
            row = lookup.getSpanGroupIndex(position, grid.getSpanCount());
            lastRow = lookup.getSpanGroupIndex(count - 1, grid.getSpanCount());
            column = lookup.getSpanIndex(position, grid.getSpanCount());
            spanSize = lookup.getSpanSize(position);
            lastColumn = grid.getSpanCount() - 1;
        }
        if (row > 0) {
            gaps[0] = width;
            painted[0] = drawDivider;
        } else if (drawStartDivider) {
            gaps[0] = width;
            painted[0] = true;
        }
        if (row == lastRow && drawEndDivider) {
            gaps[1] = width;
            painted[1] = true;
        }
        if (column > 0) {
            gaps[2] = width;
            painted[2] = drawDivider2;
        } else if (drawStartDivider2) {
            gaps[2] = width;
            painted[2] = true;
        }
        if (column + spanSize - 1 == lastColumn && drawEndDivider2) {
            gaps[3] = width;
            painted[3] = true;
        }
        return gaps;
    }

    private static boolean horizontal(RecyclerView parent) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        return manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).getOrientation() == RecyclerView.HORIZONTAL;
    }

    /** Puts the along/across values of gaps() on the screen's left, top, right and bottom. */
    private static int[] screenOrder(int[] gaps, RecyclerView parent) {
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        if (horizontal(parent)) {
            return rtl ? new int[]{gaps[1], gaps[2], gaps[0], gaps[3]}
                    : new int[]{gaps[0], gaps[2], gaps[1], gaps[3]};
        }
        return rtl ? new int[]{gaps[3], gaps[0], gaps[2], gaps[1]}
                : new int[]{gaps[2], gaps[0], gaps[3], gaps[1]};
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int[] side = screenOrder(gaps(view, parent, new boolean[4]), parent);
        outRect.set(side[0], side[1], side[2], side[3]);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            boolean[] painted = new boolean[4];
            int[] side = screenOrder(gaps(child, parent, painted), parent);
            int[] paintedOrder = screenOrder(new int[]{painted[0] ? 1 : 0, painted[1] ? 1 : 0,
                    painted[2] ? 1 : 0, painted[3] ? 1 : 0}, parent);
            boolean[] paint = {paintedOrder[0] == 1, paintedOrder[1] == 1, paintedOrder[2] == 1, paintedOrder[3] == 1};
            float left = child.getLeft() + child.getTranslationX();
            float top = child.getTop() + child.getTranslationY();
            float right = child.getRight() + child.getTranslationX();
            float bottom = child.getBottom() + child.getTranslationY();
            if (paint[0] && side[0] > 0) {
                canvas.drawRect(left - side[0], top - side[1], left, bottom + side[3], this.paint);
            }
            if (paint[1] && side[1] > 0) {
                canvas.drawRect(left - side[0], top - side[1], right + side[2], top, this.paint);
            }
            if (paint[2] && side[2] > 0) {
                canvas.drawRect(right, top - side[1], right + side[2], bottom + side[3], this.paint);
            }
            if (paint[3] && side[3] > 0) {
                canvas.drawRect(left - side[0], bottom, right + side[2], bottom + side[3], this.paint);
            }
        }
    }
}
