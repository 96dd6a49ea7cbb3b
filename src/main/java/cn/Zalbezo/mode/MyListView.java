/*
 * Expandable list with pull-to-refresh: a header is inflated, measured and hidden above the first
 * row by a negative top padding equal to its height. onTouchEvent follows a drag that starts at
 * the top, reveals the header by a third of the finger's travel, and moves state among DONE,
 * PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING through setState. setState sets the arrow,
 * spinner, text and padding for each state. Releasing past the header's height calls the listener,
 * and the header then stays shown until the caller runs onRefreshComplete.
 */
package cn.Zalbezo.mode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.Zalbezo.R;

import java.text.SimpleDateFormat;
import java.util.Date;

// 下拉刷新的分组列表
public class MyListView extends ExpandableListView {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// 手指移动距离与头部露出距离之比
	private static final int RATIO = 3;

	private final View headView;
	private final ImageView arrowImageView;
	private final ProgressBar progressBar;
	private final TextView tipsTextView;
	private final TextView lastUpdatedTextView;
	/**
	 * Natural height of the header content, measured once in the constructor; it serves both as
	 * the hidden offset and as the pull needed to release.
	 */
	private final int headContentHeight;
	private int state = DONE;
	private float startY = -1;//-1表示未在列表顶部按下
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.devicelist_head, this, false);
		LinearLayout contentLayout = headView.findViewById(R.id.head_contentLayout);
		arrowImageView = headView.findViewById(R.id.head_arrowImageView);
		progressBar = headView.findViewById(R.id.head_progressBar);
		tipsTextView = headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = headView.findViewById(R.id.head_lastUpdatedTextView);
		// A spec of 0 is UNSPECIFIED for both sides, which gives the content's natural size before
		// any layout.
		contentLayout.measure(0, 0);
		headContentHeight = contentLayout.getMeasuredHeight();
		// The null data and false keep the header from being selectable as an item.
		addHeaderView(headView, null, false);
		setState(DONE);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Position 0 is the header, so a press arms the pull only when the list is at its top.
			startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A press made lower down starts the pull once the list scrolls back to the top during
			// the same gesture.
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = event.getY();
			}
			if (startY >= 0 && state != REFRESHING) {
				// With a header 80 pixels high, a press at y 10 pulled to 250 gives (250-10)/3 =
				// 80, just enough to release; the padding runs from -80 when hidden to 0 when
				// fully shown.
				float pulled = (event.getY() - startY) / RATIO;
				if (pulled > 0) {
					setState(pulled >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					headView.setPadding(0, (int) pulled - headContentHeight, 0, 0);
				} else {
					// Moving back above the starting point hides the header again.
					setState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a release past the threshold refreshes; a short pull just hides the header.
			if (state == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				setState(DONE);
			}
			startY = -1;
			break;
		}
		// Always passed on, so ordinary scrolling and item clicks still work.
		return super.onTouchEvent(event);
	}

	private void setState(int state) {
		this.state = state;
		arrowImageView.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		arrowImageView.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case RELEASE_TO_REFRESH:
			tipsTextView.setText("松开刷新");
			break;
		case REFRESHING:
			tipsTextView.setText("正在刷新...");
			headView.setPadding(0, 0, 0, 0);
			break;
		case DONE:
			// DONE falls through to share the default text; PULL_TO_REFRESH sets no padding here
			// because onTouchEvent sets it.
			headView.setPadding(0, -headContentHeight, 0, 0);
		default:
			tipsTextView.setText("下拉刷新");
			break;
		}
	}

	public void onRefreshComplete() {
		setState(DONE);
		lastUpdatedTextView.setText("最近更新：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}
}
