/*
 * Stacks a player's views from top to bottom: top bar, optional switch-pane control, main view,
 * optional mixer space, optional hero bottom info bar, then bottom bar. The mixer space and hero
 * bar are added in code at construction, based on the isLayoutTablet resource and
 * CrossDJApplication.isCrossDJHero. onFinishInflate finds the inflated children by id. onMeasure
 * gives the bars fixed heights and the main view the leftover height, and onLayout places each
 * child below the previous one using its margins. The layout must provide the top, main and bottom
 * views, which are used without null checks.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdjfree.R;

public class PlayerViewGroup extends ViewGroup {

	private View mMixerSpace;
	/**
	 * A value of 0 puts the landscape top-bar margin on the right; any other value puts it on the
	 * left.
	 */
	private int mPlayerIdx;
	private View mHeroBottomBar;
	private View mSwitchPaneLayout;
	private View mTopBar;
	private View mMainView;
	private View mBottomBar;

	public PlayerViewGroup(Context context) {
		super(context);
		initOptionnalViews();
	}

	public PlayerViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initOptionnalViews();
	}

	public PlayerViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initOptionnalViews();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PlayerViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initOptionnalViews();
	}

	public void setPlayerIndex(int playerIdx) {
		mPlayerIdx = playerIdx;
	}

	private void initOptionnalViews() {

		boolean hasSeparatedPlayers = getResources().getBoolean(
				R.bool.isLayoutTablet);
		if (hasSeparatedPlayers) {
			mMixerSpace = new View(getContext());
			mMixerSpace.setId(R.id.mixer_space_player);
			MarginLayoutParams mixerLp = new MarginLayoutParams(
					LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.mixerSpace));
			// measureChild reads this exact height from the mixerSpace dimension.
			addView(mMixerSpace, mixerLp);
		}
		if (CrossDJApplication.isCrossDJHero) {
			mHeroBottomBar = ((LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.hero_bottom_info_bar, this, false);
			// Inflating with this group as root and attachToRoot false gives the bar
			// MarginLayoutParams from generateLayoutParams, which onMeasure casts.
			addView(mHeroBottomBar);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// These are null if the inflated layout lacks the id. Only the switch pane is checked for
		// null later.
		mTopBar = findViewById(R.id.player_top_bar);
		mMainView = findViewById(R.id.player_main_view);
		mBottomBar = findViewById(R.id.player_bottom_bar);
		mSwitchPaneLayout = findViewById(R.id.btn_switch_layout);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT,
				MarginLayoutParams.MATCH_PARENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Takes the full size offered by the parent regardless of measure mode.
		setMeasuredDimension(totalWidth, totalHeight);

		int remainingHeight = totalHeight;

		// First measure optionnal views to retrieve their total height
		if (mMixerSpace != null) {
			// measureChild ignores margins, so unlike the other optional views the mixer space's
			// margins are not subtracted.
			measureChild(mMixerSpace, widthMeasureSpec, heightMeasureSpec);
			remainingHeight -= mMixerSpace.getMeasuredHeight();
		}
		if (mHeroBottomBar != null) {
			measureChild(mHeroBottomBar, widthMeasureSpec, heightMeasureSpec);
			MarginLayoutParams marginlp = (MarginLayoutParams) mHeroBottomBar
					.getLayoutParams();
			remainingHeight -= (mHeroBottomBar.getMeasuredHeight()
					+ marginlp.topMargin + marginlp.bottomMargin);
		}
		if (mSwitchPaneLayout != null) {
			measureChildWithMargins(mSwitchPaneLayout, widthMeasureSpec, 0,
					heightMeasureSpec, 0);
			MarginLayoutParams marginlp = (MarginLayoutParams) mSwitchPaneLayout
					.getLayoutParams();
			remainingHeight -= (mSwitchPaneLayout.getMeasuredHeight()
					+ marginlp.topMargin + marginlp.bottomMargin);
		}

		int orientation = getResources().getConfiguration().orientation;
		// Control bars take 15% of the height, capped at control_bar_max_height. For example, 1000
		// px gives 150 unless the dimension is smaller.
		int sizeControlBars = (int) (totalHeight * 0.15f);
		int maxSizeBar = getResources().getDimensionPixelSize(
				R.dimen.control_bar_max_height);
		if (sizeControlBars > maxSizeBar)
			sizeControlBars = maxSizeBar;

		// In portrait the top bar has its own height; in landscape it keeps
		// the control bar height and gets a side margin
		int topControlBar = sizeControlBars;
		MarginLayoutParams topBarlp = (MarginLayoutParams) mTopBar
				.getLayoutParams();

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			topControlBar = getResources().getDimensionPixelSize(
					R.dimen.top_bar_height);
		} else {
			if (mPlayerIdx == 0) {
				// measurePlayerViews then narrows the top bar by this margin.
				topBarlp.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_end_top_bar);
			} else {
				topBarlp.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_end_top_bar);
			}

		}
		measurePlayerViews(mTopBar, topControlBar, widthMeasureSpec);
		measurePlayerViews(mBottomBar, sizeControlBars, widthMeasureSpec);

		// For example, 1000 px total with 150 px bars in landscape leaves 700 px for the main view
		// when no optional views or margins apply.
		remainingHeight -= (topControlBar + sizeControlBars);

		// The top bar's bottom margin pushes the main view down in onLayout, so it is also taken
		// out of the main view's height.
		remainingHeight -= topBarlp.bottomMargin;
		measurePlayerViews(mMainView, remainingHeight, widthMeasureSpec);

	}

	/*
	 * Measures a player view with an exact height and the full available
	 * width.
	 */
	private void measurePlayerViews(View playerView, int heightBar,
			int widthMeasureSpec) {
		// EXACTLY forces this height whatever the child's own layout params ask for.
		int barHeightSpec = MeasureSpec.makeMeasureSpec(heightBar,
				MeasureSpec.EXACTLY);
		// Width follows the parent spec minus this view's horizontal padding and the player view's
		// side margins, which layoutPlayerViews places it within.
		MarginLayoutParams lp = (MarginLayoutParams) playerView.getLayoutParams();
		int barWidthSpec = getChildMeasureSpec(widthMeasureSpec,
				getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin,
				LayoutParams.MATCH_PARENT);
		playerView.measure(barWidthSpec, barHeightSpec);
	}

	private int layoutPlayerViews(View playerView, int yOffset) {
		MarginLayoutParams lp = (MarginLayoutParams) playerView
				.getLayoutParams();
		// The child sits at its left margin and its top margin below yOffset. The returned offset
		// adds its bottom margin so the next child starts after it.
		int bottomView = lp.topMargin + yOffset
				+ playerView.getMeasuredHeight();
		playerView.layout(lp.leftMargin, lp.topMargin + yOffset,
				lp.leftMargin + playerView.getMeasuredWidth(), bottomView);
		return lp.bottomMargin + bottomView;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Children are stacked in this order, each starting where the previous one's bottom margin
		// ends. The bottom bar goes at the running offset rather than being pinned to the bottom
		// edge.
		int yOffset = layoutPlayerViews(mTopBar, 0);
		if (mSwitchPaneLayout != null)
			yOffset = layoutPlayerViews(mSwitchPaneLayout, yOffset);
		yOffset = layoutPlayerViews(mMainView, yOffset);
		if (mMixerSpace != null)
			yOffset = layoutPlayerViews(mMixerSpace, yOffset);
		if (mHeroBottomBar != null)
			yOffset = layoutPlayerViews(mHeroBottomBar, yOffset);
		layoutPlayerViews(mBottomBar, yOffset);
	}
}
