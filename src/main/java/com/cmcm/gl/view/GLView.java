/*
 * A minimal view tree node, drawn through a RenderPipeline rather than the platform view system. A
 * parent calls measure, then layout, then draw, and passes touches through dispatchTouchEvent;
 * subclasses override onMeasure, onDraw and onTouchEvent. The parent link and the layout params
 * are set by GLViewGroup.addView. invalidate climbs the parents to the nearest view with a
 * pipeline and asks it for a frame.
 */
package com.cmcm.gl.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import com.cmcm.gl.engine.render.RenderPipeline;
import com.cmcm.gl.res.ResourceIds;

/**
 * A plain view drawn through a RenderPipeline: measured, laid out, drawn and touched by its parent.
 */
public class GLView {
    /**
     * These values match android.view.View's VISIBLE, INVISIBLE and GONE.
     */
    public static final int VISIBLE = 0;
    public static final int INVISIBLE = 4;
    public static final int GONE = 8;

    protected Context context;
    /** -1 means no id. */
    protected int id = -1;

    /**
     * These two fields are package-private so that GLViewGroup can set them when a child is added
     * or removed.
     */
    ViewParent mParent;
    GLViewGroup.LayoutParams mLayoutParams;
    private RenderPipeline mRenderPipeline;
    private int mVisibility = VISIBLE;
    private boolean mWillNotDraw;
    private int mMeasuredWidth;
    private int mMeasuredHeight;
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;

    public GLView() {
    }

    public GLView(Context context) {
        this.context = context;
    }

    public GLView(Context context, AttributeSet attrs) {
        this(context);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.View);
        // Index 0x09 of ResourceIds.Styleable.View is android:id; a layout without an id leaves
        // -1.
        id = a.getResourceId(0x09, -1);
        a.recycle();
    }

    public Context getContext() {
        return context;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setVisibility(int visibility) {
        mVisibility = visibility;
    }

    public int getVisibility() {
        return mVisibility;
    }

    public void setWillNotDraw(boolean willNotDraw) {
        mWillNotDraw = willNotDraw;
    }

    /**
     * measure only calls onMeasure; it does not cache results or compare against earlier specs.
     */
    public final void measure(int widthMeasureSpec, int heightMeasureSpec) {
        onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec's size is taken whatever its mode, so an AT_MOST 480 spec measures as 480.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    protected final void setMeasuredDimension(int measuredWidth, int measuredHeight) {
        mMeasuredWidth = measuredWidth;
        mMeasuredHeight = measuredHeight;
    }

    public int getMeasuredWidth() {
        return mMeasuredWidth;
    }

    public int getMeasuredHeight() {
        return mMeasuredHeight;
    }

    /**
     * Only the bounds are stored; getWidth and getHeight come from them, e.g. layout(10, 0, 110,
     * 50) gives a width of 100 and a height of 50.
     */
    public void layout(int l, int t, int r, int b) {
        mLeft = l;
        mTop = t;
        mRight = r;
        mBottom = b;
    }

    public int getWidth() {
        return mRight - mLeft;
    }

    public int getHeight() {
        return mBottom - mTop;
    }

    protected void onDraw(Canvas canvas) {
    }

    public void draw(Canvas canvas) {
        // INVISIBLE and GONE both skip drawing; neither one affects measuring or layout here.
        if (mVisibility == VISIBLE && !mWillNotDraw) {
            onDraw(canvas);
        }
    }

    public ViewParent getParent() {
        return mParent;
    }

    public GLViewGroup.LayoutParams getLayoutParams() {
        return mLayoutParams;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // There is no listener or interception here; the view itself decides whether it consumes
        // the event, and by default it does not.
        return onTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Asks the pipeline that draws this view for a frame; a view under none is not drawn.
     */
    public void invalidate() {
        RenderPipeline pipeline = getRenderPipeline();
        if (pipeline != null) {
            pipeline.requestRender();
        }
    }

    public void setRenderPipeline(RenderPipeline pipeline) {
        mRenderPipeline = pipeline;
    }

    /**
     * The pipeline set on this view, else its parent's.
     */
    public RenderPipeline getRenderPipeline() {
        // The lookup climbs the parents until it finds a view with its own pipeline; if the root
        // has none either, the result is null.
        if (mRenderPipeline == null && mParent != null) {
            return mParent.getRenderPipeline();
        }
        return mRenderPipeline;
    }

    public interface ScreenshotListener {
        void onStart();

        Bitmap.Config getBitmapConfig();

        void onCaptured(Bitmap bitmap);

        void onFinish();
    }
}
