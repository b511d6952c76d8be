// Stand-in for the support library's android.support.v7.widget.RecyclerView: a ViewGroup that
// creates and binds a view for every item of its adapter, lays them out in one vertical (or
// horizontal) line with the offsets its item decorations ask for, draws the decorations under the
// items and scrolls along the line when dragged.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub needs no LayoutManager and takes its direction from setOrientation, unlike the support
 * library's RecyclerView, where a LayoutManager decides the orientation and the layout of the
 * items.
 */
public class RecyclerView extends ViewGroup {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private final List<ItemDecoration> decorations = new ArrayList<ItemDecoration>();
	private final State state = new State();
	private final Rect offsets = new Rect();
	private final int touchSlop;
	private Adapter<?> adapter;
	private int orientation = VERTICAL;
	private int contentLength;
	private int lastTouch;
	private boolean dragging;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
		requestLayout();
	}

	/**
	 * Every item is created, bound and added as a child at once, and the scroll goes back to the
	 * start, unlike the support library's RecyclerView, which creates and binds only the views
	 * that fill its visible area and recycles them as it scrolls.
	 */
	public void setAdapter(Adapter<?> adapter) {
		if (this.adapter != null) {
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.recyclerView = this;
		}
		populate();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void addItemDecoration(ItemDecoration decoration) {
		decorations.add(decoration);
		requestLayout();
		invalidate();
	}

	public ViewHolder getChildViewHolder(View child) {
		return ((LayoutParams) child.getLayoutParams()).holder;
	}

	public int getChildLayoutPosition(View child) {
		return getChildViewHolder(child).position;
	}

	@SuppressWarnings("unchecked")
	private void populate() {
		removeAllViews();
		scrollTo(0, 0);
		if (adapter != null) {
			Adapter<ViewHolder> items = (Adapter<ViewHolder>) adapter;
			for (int i = 0, n = items.getItemCount(); i < n; i++) {
				ViewHolder holder = items.onCreateViewHolder(this, items.getItemViewType(i));
				holder.position = i;
				items.onBindViewHolder(holder, i);
				ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
				LayoutParams lp = params == null ? generateDefaultLayoutParams()
						: checkLayoutParams(params) ? (LayoutParams) params
						: generateLayoutParams(params);
				lp.holder = holder;
				addView(holder.itemView, lp);
			}
		}
	}

	private boolean isVertical() {
		return orientation == VERTICAL;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int length = 0;
		int breadth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			Rect decor = lp.decorInsets;
			decor.setEmpty();
			for (ItemDecoration decoration : decorations) {
				offsets.setEmpty();
				decoration.getItemOffsets(offsets, child, this, state);
				decor.left += offsets.left;
				decor.top += offsets.top;
				decor.right += offsets.right;
				decor.bottom += offsets.bottom;
			}
			int used = decor.left + decor.right + lp.leftMargin + lp.rightMargin
					+ getPaddingLeft() + getPaddingRight();
			int usedHeight = decor.top + decor.bottom + lp.topMargin + lp.bottomMargin
					+ getPaddingTop() + getPaddingBottom();
			if (isVertical()) {
				child.measure(getChildMeasureSpec(widthSpec, used, lp.width),
						getChildMeasureSpec(free, 0, lp.height));
				length += child.getMeasuredHeight() + usedHeight - getPaddingTop() - getPaddingBottom();
				breadth = Math.max(breadth, child.getMeasuredWidth() + used);
			} else {
				child.measure(getChildMeasureSpec(free, 0, lp.width),
						getChildMeasureSpec(heightSpec, usedHeight, lp.height));
				length += child.getMeasuredWidth() + used - getPaddingLeft() - getPaddingRight();
				breadth = Math.max(breadth, child.getMeasuredHeight() + usedHeight);
			}
		}
		contentLength = length;
		if (isVertical()) {
			setMeasuredDimension(
					resolveSize(Math.max(breadth, getSuggestedMinimumWidth()), widthSpec),
					resolveSize(length + getPaddingTop() + getPaddingBottom(), heightSpec));
		} else {
			setMeasuredDimension(
					resolveSize(length + getPaddingLeft() + getPaddingRight(), widthSpec),
					resolveSize(Math.max(breadth, getSuggestedMinimumHeight()), heightSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = getPaddingLeft();
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			Rect decor = lp.decorInsets;
			int left = x + decor.left + lp.leftMargin;
			int top = y + decor.top + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			if (isVertical()) {
				y = child.getBottom() + lp.bottomMargin + decor.bottom;
			} else {
				x = child.getRight() + lp.rightMargin + decor.right;
			}
		}
		scrollBy(0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (ItemDecoration decoration : decorations) {
			decoration.onDraw(canvas, this, state);
		}
	}

	/**
	 * This stub clamps the offset to between zero and contentLength minus the visible length and
	 * scrolls there, unlike the support library's RecyclerView, which ignores scrollTo and only
	 * logs a warning.
	 */
	@Override
	public void scrollTo(int x, int y) {
		int max = Math.max(0, contentLength - (isVertical()
				? getHeight() - getPaddingTop() - getPaddingBottom()
				: getWidth() - getPaddingLeft() - getPaddingRight()));
		int to = Math.max(0, Math.min(max, isVertical() ? y : x));
		super.scrollTo(isVertical() ? 0 : to, isVertical() ? to : 0);
	}

	private int touchPosition(MotionEvent event) {
		return (int) (isVertical() ? event.getY() : event.getX());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int position = touchPosition(event);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastTouch = position;
			dragging = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(position - lastTouch) > touchSlop) {
			lastTouch = position;
			dragging = true;
		}
		return dragging;
	}

	/**
	 * The content follows the finger only: lifting it starts no fling and no nested scroll, unlike
	 * the support library's RecyclerView.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int position = touchPosition(event);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			int delta = lastTouch - position;
			scrollBy(isVertical() ? 0 : delta, isVertical() ? delta : 0);
		}
		lastTouch = position;
		return true;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return isVertical()
				? new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				: new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
		return params instanceof MarginLayoutParams
				? new LayoutParams((MarginLayoutParams) params) : new LayoutParams(params);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
		return params instanceof LayoutParams;
	}

	public abstract static class Adapter<VH extends ViewHolder> {

		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		/** Creates and binds all item views again. */
		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				recyclerView.populate();
			}
		}
	}

	public abstract static class ViewHolder {

		public final View itemView;
		int position = -1;

		public ViewHolder(View itemView) {
			if (itemView == null) {
				throw new IllegalArgumentException("itemView may not be null");
			}
			this.itemView = itemView;
		}
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		ViewHolder holder;
		/** The sum of the decorations' offsets around the item. */
		final Rect decorInsets = new Rect();

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(MarginLayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	/** Passed to the decorations; carries nothing in this stand-in. */
	public static class State {
	}

	public abstract static class ItemDecoration {

		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
			outRect.set(0, 0, 0, 0);
		}

		public void onDraw(Canvas canvas, RecyclerView parent, State state) {
		}
	}
}
