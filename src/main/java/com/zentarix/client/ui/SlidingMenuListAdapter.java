/*
 * Supplies one row per SlidingMenuItem, creating each row in code on first use and reusing
 * recycled rows afterwards. Every row is tagged with a ViewHolder of its three child views, so
 * getView rebinds icon, title and counter without searching the view tree. Because the item list
 * is held by reference, any count or visibility change reaches the screen only on the next getView
 * after notifyDataSetChanged. The item at a position is also its id, so ids shift when items are
 * inserted or removed.
 */
package com.zentarix.client.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer: icon, title and an optional counter badge. The items are shared
 * with SlidingMenu, which changes them in place and then calls notifyDataSetChanged. Rows are
 * built in code; the checked row (ListView.setItemChecked) is drawn highlighted.
 */
public class SlidingMenuListAdapter extends BaseAdapter {

	/**
	 * Only the count text and the counter visibility can change after construction; title and icon
	 * are fixed.
	 */
	public static class SlidingMenuItem {
		private final String mTitle;
		private final int mIconResId;
		private boolean mCounterVisible;
		private String mCount;

		/**
		 * An icon id of -1 or 0 means no icon.
		 */
		public SlidingMenuItem(String title, int iconResId) {
			this(title, iconResId, false, 0);
		}

		public SlidingMenuItem(String title, int iconResId, boolean counterVisible, int count) {
			mTitle = title;
			mIconResId = iconResId;
			mCounterVisible = counterVisible;
			// The count is kept as text, so setCount can show any label; the default 0 becomes
			// "0", hidden unless counterVisible is true.
			mCount = Integer.toString(count);
		}

		public void setCount(String count) {
			mCount = count;
		}

		public void setCounterVisibility(boolean visible) {
			mCounterVisible = visible;
		}
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView counter;
	}

	private final Context mContext;
	private final ArrayList<SlidingMenuItem> mItems;

	public SlidingMenuListAdapter(Context context, ArrayList<SlidingMenuItem> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a slot, not a particular item.
		return position;
	}

	private int dp(int value) {
		// Converts density-independent pixels to rounded physical pixels; on a density of 2.0,
		// dp(48) gives 96.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics()));
	}

	private View createRow() {
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(dp(48));
		row.setPadding(dp(16), 0, dp(16), 0);
		row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		StateListDrawable background = new StateListDrawable();
		// A StateListDrawable uses the first state that matches, so an activated row keeps its
		// stronger highlight even while pressed.
		background.addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(0x33808080));
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x1A808080));
		row.setBackgroundDrawable(background);

		ViewHolder holder = new ViewHolder();
		holder.icon = new ImageView(mContext);
		LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(24), dp(24));
		iconLp.rightMargin = dp(24);
		row.addView(holder.icon, iconLp);

		holder.title = new TextView(mContext);
		holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		holder.title.setTypeface(Typefaces.getRobotoRegular(mContext));
		holder.title.setSingleLine(true);
		// Zero width with weight 1 gives the title all space left between icon and badge, so a
		// long title is cut on its single line instead of pushing the badge out.
		row.addView(holder.title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		holder.counter = new TextView(mContext);
		holder.counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		holder.counter.setTypeface(Typefaces.getRobotoMedium(mContext));
		holder.counter.setTextColor(Color.WHITE);
		holder.counter.setGravity(Gravity.CENTER);
		holder.counter.setMinWidth(dp(20));
		holder.counter.setPadding(dp(6), dp(1), dp(6), dp(1));
		GradientDrawable badge = new GradientDrawable();
		badge.setColor(0xFFE53935);
		// A radius of half the badge's minimum width gives it rounded ends.
		badge.setCornerRadius(dp(10));
		holder.counter.setBackgroundDrawable(badge);
		row.addView(holder.counter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// getView reads this tag back from recycled rows, so each row must come from createRow.
		row.setTag(holder);
		return row;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : createRow();
		ViewHolder holder = (ViewHolder) row.getTag();
		SlidingMenuItem item = mItems.get(position);

		// Any id that is not positive counts as no icon.
		if (item.mIconResId > 0) {
			holder.icon.setImageResource(item.mIconResId);
			holder.icon.setVisibility(View.VISIBLE);
		} else {
			// The drawable is cleared because a recycled row may still show the icon of the item
			// it last displayed.
			holder.icon.setImageDrawable(null);
			// INVISIBLE keeps the icon's slot, so titles of rows with and without icons stay
			// aligned.
			holder.icon.setVisibility(View.INVISIBLE);
		}
		holder.title.setText(item.mTitle);
		holder.counter.setText(item.mCount);
		// GONE frees the badge's space for the weighted title.
		holder.counter.setVisibility(item.mCounterVisible ? View.VISIBLE : View.GONE);
		return row;
	}
}
