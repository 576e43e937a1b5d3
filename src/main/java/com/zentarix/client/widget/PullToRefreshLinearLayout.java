/*
 * Vertical layout that keeps a header container above a scrollable child and turns a downward drag
 * at the child's top into a growing header and a refresh state machine. dispatchTouchEvent decides
 * on each move whether the gesture pulls the header or goes to the child. updateRefreshView sizes
 * the header and picks PULL or RELEASE. Lifting the finger in RELEASE enters LOADING, otherwise
 * IDLE, and completeRefresh returns to IDLE; the listener hears of every change.
 */
package com.zentarix.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import ru.obratec.camera.R;

public class PullToRefreshLinearLayout<T extends ViewGroup> extends LinearLayout {

  public static final int STATE_IDLE = 0;
  public static final int STATE_PULL = 1;
  public static final int STATE_RELEASE = 2;
  public static final int STATE_LOADING = 3;

  private static final int MIN_HEIGHT = 0;

  /**
   * Static, so shared by all instances: set on finger up to whether the gesture pulled the header,
   * and cleared only by resetItemClickLocked.
   */
  private static boolean sItemClickLock = false;

  public interface OnChangeStateListener {
    public void onChangeState(PullToRefreshLinearLayout<?> pullToRefreshLayout, int newState);
  }

  private OnChangeStateListener mOnChangeStateListener;

  private int mPullToRefreshViewHeight = 68;
  /**
   * Starts non-zero, so the reset to 0 in init differs from it and really applies layout params to
   * the header container.
   */
  private int mCurRefreshViewHeight = mPullToRefreshViewHeight;
  private int mState;
  private boolean mScrollingList = true;
  public View mHeaderView;
  private LinearLayout mHeaderContainer;
  private T mList;


  /**
   * Y of the previous touch event, compared with the current one to detect a downward move.
   */
  private float mInterceptY;


  private int mLastMotionY;

  public PullToRefreshLinearLayout(final Context context) {
    super(context);
    init(context);
  }

  public PullToRefreshLinearLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    init(context);
  }

  public PullToRefreshLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    init(context);
  }

  private void init(final Context context) {
    mState = STATE_IDLE;
    mPullToRefreshViewHeight = (int) context.getResources().getDimension(R.dimen.pull_to_refresh_view_height);

    setVerticalFadingEdgeEnabled(false);
    setVerticalScrollBarEnabled(false);
    setOrientation(LinearLayout.VERTICAL);

    mHeaderContainer = new LinearLayout(context);
    addView(mHeaderContainer);
    resetRefreshViewHeight();
  }

  private void resetRefreshViewHeight() {
    setRefreshViewHeight(MIN_HEIGHT);
  }
  public static boolean isItemClickLocked(){
      return sItemClickLock;
  }
  public static void resetItemClickLocked(){
    sItemClickLock=false;
  }

  private boolean canStartPulling() {
    if ((mHeaderView == null) || (mList == null)) {
      return false;
    }

    // if list is not at first position, cannot pull
    try {
      // Children that are not ListViews skip this position check through the caught cast failure
      // and rely on the scroll checks below.
      ListView listView = (ListView)mList;
      if (listView.getFirstVisiblePosition() != 0) {
        return false;
      }
    }
    catch (ClassCastException cze) {
      // swallow
    }

    // the first item's top == 0?
    if ((mList.getScrollY() == 0)
        && ((mList.getChildCount() == 0) || (mList.getChildAt(0).getTop() == 0))) {
      return true;
    }
    return false;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    boolean consume = true;
    final float oldLastY = mInterceptY;

    mInterceptY = ev.getY();

    // While loading, touches go straight to the children and the header stays at full height.
    if (mState == STATE_LOADING) {
        return super.dispatchTouchEvent(ev);
    }

    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        mLastMotionY = (int) ev.getY();
        mScrollingList = true;
        consume = super.dispatchTouchEvent(ev);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (mState == STATE_RELEASE) {
          refresh();
        }
        else {
          changeState(STATE_IDLE);
        }

        consume = !mScrollingList;
        // Records whether this gesture pulled the header; the event still reaches the children.
        sItemClickLock = consume;
        consume = super.dispatchTouchEvent(ev);

        break;
      case MotionEvent.ACTION_MOVE:
        if (canStartPulling()) {
          // A pull starts when the finger moves more than 5 px down between two events, and goes
          // on once in PULL or RELEASE.
          if ((mInterceptY - oldLastY > 5) || (mState == STATE_PULL)
              || (mState == STATE_RELEASE)) {
            if (mScrollingList) {
              // On the first pulling move the previous y becomes the start, so the header grows
              // from zero rather than from the down position.
              mLastMotionY = (int) oldLastY;
            }
            mScrollingList = false;
            // While pulling, the move is not passed to the children and the method returns true.
            applyHeaderHeight(ev);
          }
          else {
            mScrollingList = true;
            consume = super.dispatchTouchEvent(ev);
          }
        }
        else {
          if (mScrollingList) {
            consume = super.dispatchTouchEvent(ev);
          }
          else {
            consume = super.dispatchTouchEvent(ev);
          }
        }
        break;
      default:
        consume = super.dispatchTouchEvent(ev);
        break;
    }

    return consume;
  }

  private void applyHeaderHeight(MotionEvent ev) {
    final int histSize = ev.getHistorySize();
    if (histSize > 0) {
      for (int i = 0; i < histSize; i++) {
        final int height = (int) ev.getHistoricalY(i);
        // Header height is the finger's distance from the y where the pull began. When history
        // exists, the historical samples are applied before the current one.
        updateRefreshView(height - mLastMotionY);
      }
      updateRefreshView((int) ev.getY() - mLastMotionY);
    }
    else {
      final int height = (int) ev.getY();
      updateRefreshView(height - mLastMotionY);
    }
  }

  private void updateRefreshView(final int height) {
    // Zero or negative heights, from dragging back above the start, leave the header unchanged.
    if (height > 0) {
      // The band comes from the current height, before this update: under a quarter of the
      // threshold only the height changes, up to the threshold the state becomes PULL, at or past
      // it RELEASE.
      if ((mPullToRefreshViewHeight / 4 <= mCurRefreshViewHeight)
          && (mCurRefreshViewHeight < mPullToRefreshViewHeight)) {
        setRefreshViewHeight(height);
        changeState(STATE_PULL);
      }
      else if (mCurRefreshViewHeight >= mPullToRefreshViewHeight) {
        // Past the threshold P the extra is damped to P + (h - P) * P / h; with P = 100, a drag of
        // 200 gives 150 and 400 gives 175, never reaching 2P.
        setRefreshViewHeight(height > mPullToRefreshViewHeight ? (int) (mPullToRefreshViewHeight + 1.0f
            * (height - mPullToRefreshViewHeight)
            * mPullToRefreshViewHeight / height)
            : height);
        changeState(STATE_RELEASE);
      }
      else {
        setRefreshViewHeight(height);
      }
    }
  }

  private void setRefreshViewHeight(final int height) {
    if (mCurRefreshViewHeight != height) {
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
      p.topMargin = 0;
      mHeaderContainer.setLayoutParams(p);
      mCurRefreshViewHeight = height;
    }
  }

  private void changeState(final int state) {
    // IDLE collapses the header and LOADING pins it at the threshold height; other states keep the
    // height. The listener is told even when the state is unchanged.
    switch (state) {
      case STATE_RELEASE:
        break;
      case STATE_IDLE:
        resetRefreshViewHeight();
        break;
      case STATE_LOADING:
        setRefreshViewHeight(mPullToRefreshViewHeight);
        break;
    }
    mState = state;

    notifyStateChanged();
  }

  /**
   * Set viewgroup who can scroll vertically.
   */
  public void setList(final T list) {
    // Replaces any earlier list and detaches the new one from its parent before adding it below
    // the header.
    if (mList != null) {
      removeView(mList);
    }
    mList = list;
    if (mList.getParent() != null) {
      final ViewGroup parent = (ViewGroup) mList.getParent();
      parent.removeView(mList);
    }
    mList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    addView(mList);
  }

  public T getList() {
    return mList;
  }

  public void setRefreshHeader(final View header) {
    if (mHeaderView != null) {
      mHeaderContainer.removeView(mHeaderView);
    }
    if (header == null) {
      throw new RuntimeException("Please supply a non-null header container.");
    }

    mHeaderContainer.addView(header, 0);
    mHeaderView = header;
  }


  public void refresh() {
    changeState(STATE_LOADING);
  }

  /**
   * Call when refresh job is done, usually called to change UI state.
   */
  public void completeRefresh() {
    changeState(STATE_IDLE);
  }

  private void notifyStateChanged() {
    if (mOnChangeStateListener != null) {
      mOnChangeStateListener.onChangeState(this, mState);
    }
  }

  public void setOnChangeStateListener(final OnChangeStateListener listener) {
    mOnChangeStateListener = listener;
  }
}
