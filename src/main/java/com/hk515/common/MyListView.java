/*
 * A ListView whose header row grows as the user drags down at the top of the list and whose footer
 * row starts loading more. onTouchEvent turns finger movement into header height through
 * updateHeaderHeight, and on release decides whether to call onRefresh; resetHeaderHeight then
 * settles the header. mPullRefreshing and mPullLoading block repeat calls until stopRefresh and
 * stopLoadMore clear them.
 */
package com.hk515.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A pull-to-refresh ListView. It holds one header view (so data rows start at position 1) that
 * pulling down at the top of the list reveals; released when pulled out further than its own
 * height, it calls onRefresh and stays open until stopRefresh(). The footer (mFooterView), shown
 * or hidden by the screen, calls onLoadMore when tapped, once per load until stopLoadMore(), and
 * only while pull-load is enabled.
 */
public class MyListView extends ListView {

	/** Pulling moves the header by the finger's distance divided by this. */
	private final static float OFFSET_RADIO = 1.8f;

	/**
	 * -1 marks "no last position", set again when a gesture ends so the next one starts fresh.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	private LinearLayout mHeaderView;
	private TextView mHeaderHintView;
	private TextView mHeaderTimeView;
	private int mHeaderViewHeight;
	private boolean mPullRefreshing = false;

	public FooterView mFooterView;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 60 dp in pixels: at density 2 the full header is 120 px.
		float density = context.getResources().getDisplayMetrics().density;
		mHeaderViewHeight = (int) (60 * density);

		// The header is a container whose height is the pulled-out part; its content keeps its
		// full height and sits at the container's bottom.
		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.BOTTOM);
		LinearLayout headerContent = new LinearLayout(context);
		headerContent.setOrientation(LinearLayout.VERTICAL);
		headerContent.setGravity(Gravity.CENTER);
		mHeaderHintView = new TextView(context);
		mHeaderHintView.setText("下拉刷新");
		mHeaderTimeView = new TextView(context);
		headerContent.addView(mHeaderHintView);
		headerContent.addView(mHeaderTimeView);
		// The content keeps 60 dp while the container's height starts at 0, so only the pulled-out
		// part shows.
		mHeaderView.addView(headerContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mHeaderViewHeight));
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 0));
		// Added as a non-selectable row, so the header takes position 0.
		addHeaderView(mHeaderView, null, false);

		mFooterView = new FooterView(context);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mFooterView.show();
		} else {
			mFooterView.hide();
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/** Closes the header after a refresh. */
	public void stopRefresh() {
		// Does nothing unless a refresh is in progress, so repeat calls are harmless.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderHintView.setText("下拉刷新");
			resetHeaderHeight();
		}
	}

	/** Lets the footer start the next load. */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.mHintView.setText("加载更多");
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTimeView.setText("最近更新：" + time);
	}

	private int getHeaderVisibleHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeaderView.getLayoutParams();
		lp.height = height;
		mHeaderView.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		// Never below 0; a negative delta pushes the header back closed.
		setHeaderVisibleHeight(Math.max(0, (int) delta + getHeaderVisibleHeight()));
		if (!mPullRefreshing) {
			// The hint changes at the same threshold the release test uses, so "松开刷新" shows
			// exactly when letting go would refresh.
			if (getHeaderVisibleHeight() > mHeaderViewHeight) {
				mHeaderHintView.setText("松开刷新");
			} else {
				mHeaderHintView.setText("下拉刷新");
			}
		}
		// Keeps the header row in view while it grows.
		setSelection(0);
	}

	/** Closed, or fully open while refreshing (left as it is when pushed partly back). */
	private void resetHeaderHeight() {
		if (mPullRefreshing && getHeaderVisibleHeight() <= mHeaderViewHeight) {
			return;
		}
		// When not refreshing the header always closes; while refreshing, one pulled past full
		// height snaps back to 60 dp.
		setHeaderVisibleHeight(mPullRefreshing ? mHeaderViewHeight : 0);
	}

	private void startLoadMore() {
		if (mEnablePullLoad && !mPullLoading
				&& mFooterView.mHintView.getVisibility() == View.VISIBLE) {
			mPullLoading = true;
			mFooterView.mHintView.setText("正在加载...");
			if (mListViewListener != null) {
				mListViewListener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Covers a gesture whose DOWN event this view never saw, so the first move has a baseline.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only the change since the last event is used, so the header follows the finger step
			// by step.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Pulling works only with the header row at the top, and with a closed header only
			// downward movement opens it.
			if (getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// A 90 px drag moves the header 90 / 1.8 = 50 px.
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			}
			break;
		// Reached on release and on cancel alike.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// Releasing with the header taller than 60 dp starts one refresh; a second release
				// while refreshing only settles the header.
				if (!mPullRefreshing && getHeaderVisibleHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					mHeaderHintView.setText("正在刷新...");
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			break;
		}
		// The list still handles every event, so scrolling and taps keep working alongside the
		// pull.
		return super.onTouchEvent(ev);
	}

	/** The list's last row: "加载更多", collapsed to nothing while hidden. */
	public static class FooterView extends LinearLayout {
		private TextView mHintView;

		public FooterView(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			mHintView = new TextView(context);
			mHintView.setText("加载更多");
			mHintView.setGravity(Gravity.CENTER);
			addView(mHintView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					(int) (50 * context.getResources().getDisplayMetrics().density)));
		}

		public void show() {
			mHintView.setVisibility(View.VISIBLE);
		}

		public void hide() {
			mHintView.setVisibility(View.GONE);
		}
	}

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
