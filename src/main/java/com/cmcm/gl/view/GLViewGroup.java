/*
 * A GLView holding an ordered list of children. addView records the child's parent and layout
 * params. onMeasure gives each child a spec derived from its layout params and the group's
 * measured size. layout puts every child at 0,0 with its measured size, and draw paints the group
 * and then each child in list order, so later children draw on top.
 */
package com.cmcm.gl.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * A view holding a list of children, each measured by its layout params and laid out at the
 * group's top-left.
 */
public class GLViewGroup extends GLView implements ViewParent {
    /**
     * List order is both the drawing order and the index order used by addView and getChildAt.
     */
    private final List<GLView> mChildren = new ArrayList<GLView>();
    private GLViewActions mViewActions;

    public GLViewGroup(Context context) {
        super(context);
    }

    public GLViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds and removes this group's children.
     */
    public GLViewActions getViewActions() {
        // The actions helper is created on first use and bound to this group.
        if (mViewActions == null) {
            mViewActions = new GLViewActions(context, this);
        }
        return mViewActions;
    }

    public int getChildCount() {
        return mChildren.size();
    }

    public GLView getChildAt(int index) {
        return mChildren.get(index);
    }

    public int indexOfChild(GLView child) {
        return mChildren.indexOf(child);
    }

    /**
     * Appends the child, keeping its existing params or giving it WRAP_CONTENT ones.
     */
    void addChild(GLView child) {
        addView(child, -1);
    }

    void removeChild(GLView child) {
        removeViewInLayout(child);
    }

    /**
     * An index of -1 appends.
     */
    public void addView(GLView child, int index) {
        addView(child, index, null);
    }

    /**
     * Null params keep the child's own, else default ones are generated.
     */
    public void addView(GLView child, int index, LayoutParams params) {
        if (params == null) {
            // A child added a second time without params keeps the ones from its earlier add.
            params = child.mLayoutParams != null ? child.mLayoutParams : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        child.mLayoutParams = params;
        child.mParent = this;
        // An index of -1 or any other negative value appends; an index past the end throws from
        // ArrayList.add.
        mChildren.add(index < 0 ? mChildren.size() : index, child);
    }

    public void removeViewInLayout(GLView child) {
        // The parent is cleared only when the child was in the list, so removing a view that is
        // not a child changes nothing.
        if (mChildren.remove(child)) {
            child.mParent = null;
        }
    }

    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (GLView child : mChildren) {
            LayoutParams lp = child.getLayoutParams();
            // Children are measured against the group's own measured size, set just above by
            // super.onMeasure.
            child.measure(childSpec(lp.width, getMeasuredWidth()), childSpec(lp.height, getMeasuredHeight()));
        }
    }

    /**
     * With a parent size of 480: a width of 120 gives EXACTLY 120, MATCH_PARENT gives EXACTLY 480,
     * and WRAP_CONTENT gives AT_MOST 480.
     */
    private static int childSpec(int size, int parentSize) {
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(parentSize, size == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        for (GLView child : mChildren) {
            // Child bounds are relative to the group, so each child sits at the top-left whatever
            // l and t are.
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    /**
     * Draws itself, then its visible children in order.
     */
    @Override
    public void draw(Canvas canvas) {
        // The group's visibility is checked here too, because a willNotDraw group still draws its
        // children.
        if (getVisibility() != VISIBLE) {
            return;
        }
        super.draw(canvas);
        for (GLView child : mChildren) {
            // Each child checks its own visibility and willNotDraw flag in its draw.
            child.draw(canvas);
        }
    }

    public static class LayoutParams {
        public static final int MATCH_PARENT = -1;
        public static final int WRAP_CONTENT = -2;

        public int width;
        public int height;

        public LayoutParams(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Reads android:layout_width and android:layout_height; a missing one wraps its content.
         */
        public LayoutParams(Context context, AttributeSet attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.layout_width, android.R.attr.layout_height});
            // getLayoutDimension accepts both a size and match_parent or wrap_content, and falls
            // back to WRAP_CONTENT when the attribute is absent.
            width = a.getLayoutDimension(0, WRAP_CONTENT);
            height = a.getLayoutDimension(1, WRAP_CONTENT);
            a.recycle();
        }
    }
}
