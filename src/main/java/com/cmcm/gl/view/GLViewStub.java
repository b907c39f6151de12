package com.cmcm.gl.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.RemotableViewMethod;
import android.widget.RemoteViews;

import com.cmcm.gl.res.ResourceIds;

import java.lang.ref.WeakReference;

@RemoteViews.RemoteView
public final class GLViewStub extends GLView {
	/**
	 * -1 means the inflated view keeps its own id.
	 */
	private int inflatedId = -1;
	/**
	 * 0 means no layout has been set; inflate() rejects it.
	 */
	private int layoutResource = 0;

	private WeakReference<GLView> inflatedView;
	private LayoutInflater layoutInflater;
	private OnInflateListener inflateListener;

	public GLViewStub(Context context) {
		init(context);
	}

	public GLViewStub(Context context, int layoutResId) {
		layoutResource = layoutResId;
		init(context);
	}

	public GLViewStub(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ViewStub, defStyle, defStyleRes);
		// Index 1 of the ViewStub styleable is the inflated id and index 0 is the layout.
		inflatedId = a.getResourceId(1, -1);
		layoutResource = a.getResourceId(0, 0);
		a.recycle();
		a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.View, defStyle, defStyleRes);
		id = a.getResourceId(0x09, -1);
		a.recycle();
		init(context);
	}

	public GLViewStub(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GLViewStub(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	private void init(Context context) {
		this.context = context;
		setVisibility(GONE);
		setWillNotDraw(true);
	}

	public int getInflatedId() {
		return inflatedId;
	}

	@RemotableViewMethod
	public void setInflatedId(int inflatedId) {
		this.inflatedId = inflatedId;
	}

	public int getLayoutResource() {
		return layoutResource;
	}

	@RemotableViewMethod
	public void setLayoutResource(int layoutResource) {
		this.layoutResource = layoutResource;
	}

	/**
	 * Specify a LayoutInflater to use when inflating the layout resource. If
	 * not set, the layout inflater used is the one returned by
	 * {@link LayoutInflater#from(android.content.Context)}.
	 * @param inflater
	 *            The LayoutInflater to use when inflating the layout resource.
	 */
	public void setLayoutInflater(LayoutInflater inflater) {
		layoutInflater = inflater;
	}

	/**
	 * @return The LayoutInflater that will be or was use to inflate this
	 *         ViewStub's layout resource.
	 * @see LayoutInflater#from(android.content.Context)
	 */
	public LayoutInflater getLayoutInflater() {
		return layoutInflater;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes no space while waiting to be inflated.
		setMeasuredDimension(0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {

	}

	@Override
	public void draw(Canvas canvas) {

	}

	/**
	 * When a view-stub is made visible, it is replaced by the inflated layout
	 * resource. Note that the view-stub ceases to exist after that and
	 * visibility change becomes a no-op.
	 */
	@Override
	@RemotableViewMethod
	public void setVisibility(int visibility) {
		// Once inflated, visibility is forwarded to the inflated view. Only a weak reference is
		// kept, so the stub does not keep that view alive, and a collected view throws.
		if (inflatedView != null) {
			GLView view = inflatedView.get();
			if (view != null) {
				view.setVisibility(visibility);
			} else {
				throw new IllegalStateException("setVisibility called on un-referenced view");
			}
		} else {
			super.setVisibility(visibility);
			if (visibility == VISIBLE || visibility == INVISIBLE) {
				inflate();
			}
		}
	}

	/**
	 * Inflates the layout resource identified by {@link #getLayoutResource()}
	 * and replaces this stub view in its parent by the inflated layout
	 * resource.
	 * @return The inflated layout resource.
	 */
	public GLView inflate() {
		final ViewParent viewParent = getParent();
		if (viewParent instanceof GLViewGroup) {
			if (layoutResource != 0) {
				final GLViewGroup parent = (GLViewGroup) viewParent;
				final LayoutInflater factory;
				if (layoutInflater != null) {
					factory = layoutInflater;
				} else {
					factory = LayoutInflater.from(context);
				}
				// The view is not attached here. Passing the parent lets the inflater build layout
				// params for it, and the stub's own params may replace them below.
				final GLView view = factory.inflate(layoutResource, parent, false);
				if (inflatedId != -1) {
					view.setId(inflatedId);
				}
				// The index is read before removal so the inflated view takes exactly the stub's
				// slot.
				final int index = parent.indexOfChild(this);
				parent.removeViewInLayout(this);
				// The stub's layout params win over those from the inflated layout.
				final GLViewGroup.LayoutParams layoutParams = getLayoutParams();
				if (layoutParams != null) {
					parent.addView(view, index, layoutParams);
				} else {
					parent.addView(view, index);
				}
				inflatedView = new WeakReference<GLView>(view);
				// The listener runs only after the view is already in the hierarchy.
				if (inflateListener != null) {
					inflateListener.onInflate(this, view);
				}
				return view;
			} else {
				throw new IllegalArgumentException("ViewStub must have a valid layoutResource");
			}
		} else {
			throw new IllegalStateException("ViewStub must have a non-null ViewGroup viewParent");
		}
	}

	/**
	 * Specifies the inflation listener to be notified after this ViewStub
	 * successfully inflated its layout resource.
	 * @param inflateListener
	 *            The OnInflateListener to notify of successful inflation.
	 */
	public void setOnInflateListener(OnInflateListener inflateListener) {
		this.inflateListener = inflateListener;
	}

	/**
	 * Listener used to receive a notification after a ViewStub has successfully
	 * inflated its layout resource.
	 */
	public interface OnInflateListener {
		/**
		 * Invoked after a ViewStub successfully inflated its layout resource.
		 * This method is invoked after the inflated view was added to the
		 * hierarchy.
		 * @param stub
		 *            The ViewStub that initiated the inflation.
		 * @param inflated
		 *            The inflated View.
		 */
		void onInflate(GLViewStub stub, GLView inflated);
	}

}
