/*
 * Loads the forum statistics for one module and shows them as one card, with a row for each count
 * the service returns. onActivityCreated reads the module id and the stored account, hides both
 * the card and the empty view, and starts a LoadStatisticsTask. The refresh menu item and a result
 * for request code 111 start further loads. The task logs in if the account has no session,
 * fetches the statistics, and turns every non-null count into a ForumStatistic. It hands that list
 * to a new StatisticsCard, then fades the progress bar out through HideProgressListener. A theme
 * PrimaryBgColor of exactly "DARK" picks the dark layouts and colours; any other value picks the
 * light ones.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.common.ColorUtils;
import com.wellaren.common.ErrorLogger;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.ForumStatistic;
import com.wellaren.entity.forum.ForumAccount;
import com.wellaren.entity.forum.ForumStatisticsData;
import com.wellaren.manager.forum.ServiceResult;
import com.wellaren.util.AsyncTaskBase;
import com.entertainment.news247.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
	private TextView emptyView;

	private CardViewNative statisticsCard;
	/**
	 * Holds the most recent task; refresh starts a new one only when this is null or its status is
	 * FINISHED.
	 */
	private LoadStatisticsTask loadTask;

	/**
	 * Looked up once per onActivityCreated; fetchStatistics reads its session to decide whether a
	 * login is needed first.
	 */
	private ForumAccount forumAccount;

	protected long moduleId;
	protected ApplicationContext appContext;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Must run before onCreateView and the card callbacks, which all read the theme through
		// appContext.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The comparison is exact and case-sensitive, so "dark" or a missing word falls through to
		// the light layout.
		if (appContext.configManager.theme.PrimaryBgColor.equals("DARK")) {
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_statistics_light, null);
		}
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Bundle bundle = getArguments();
		// Arguments must be set, or getArguments returns null and this line throws; an absent key
		// yields 0.
		moduleId = bundle.getLong("ARG_MODULE_ID");

		forumAccount = appContext.sessionManager.getForumAccount(moduleId);

		// Views are found through the activity rather than getView, so these ids must be unique in
		// the activity's whole hierarchy.
		statisticsCard = (CardViewNative) getActivity().findViewById(
				R.id.card_statistics_stats);
		// Both stay hidden until the first load finishes, so only the progress bar shows while
		// loading.
		statisticsCard.setVisibility(View.GONE);

		emptyView = (TextView) this.getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		loadTask = new LoadStatisticsTask();
		loadTask.execute();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);
		try {
			final MenuItem item = menu.findItem(R.id.menu_refresh);
			// The icon colour comes from the contrast colour of the action bar background. A
			// malformed colour string makes parseColor throw; the catch logs it and leaves the
			// menu's own icon.
			if (ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.theme.ActionBarBgColor))==Color.WHITE)
				item.setIcon(R.drawable.ic_refresh_white_24dp);
			else
				item.setIcon(R.drawable.ic_refresh_black_24dp);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Taps are ignored while a load is still running, so two tasks never race to replace
			// the card.
			if (loadTask == null || loadTask.status==AsyncTaskBase.TaskStatus.FINISHED) {
				loadTask = new LoadStatisticsTask();
				loadTask.execute();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads for request code 111 whatever the resultCode, and without the running-task check
		// that refresh uses.
		if (requestCode == 111) {
			loadTask = new LoadStatisticsTask();
			loadTask.execute();
		}
	}

	private final class LoadStatisticsTask extends AsyncTaskBase {

		@Override
		protected final void onPreExecute() {
			try {
				// getView may be null here; the resulting exception is only logged, and the bar is
				// simply not shown.
				ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
				progress.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected final Object doInBackground() {
			return fetchStatistics();
		}

		/**
		 * Returns null on any exception, including a failed login; onPostExecute treats null as a
		 * failed load with no toast.
		 */
		private ServiceResult<ForumStatisticsData> fetchStatistics() {
			try {
				// Log in first when the forum has no session yet
				if (forumAccount.session == null) {
					// A login that fails without throwing still lets getStatistics run, and its
					// result decides what is shown.
					appContext.sessionManager.login(moduleId);
				}

				return appContext.sessionManager.getStatistics(moduleId);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected final void onPostExecute(Object result) {
			ServiceResult<ForumStatisticsData> r = (ServiceResult<ForumStatisticsData>) result;

			// Skips all UI work once the fragment is detached, since getString and the views need
			// an attached fragment.
			if (isAdded()) {

				if (r != null && r.success && r.data != null) {

					// Uses the default locale's grouping; in a US locale 1234567 becomes
					// "1,234,567".
					DecimalFormat formatter = new DecimalFormat();

					// Rows keep this fixed order: threads, posts, members, active members, online,
					// guests. For example, if only totalPosts and totalOnline are non-null, the
					// list holds exactly those two, in that order.
					List<ForumStatistic> list = new ArrayList<ForumStatistic>();
					if (r.data.totalThreads != null) {
						ForumStatistic item = new ForumStatistic();
						item.label = getString(R.string.total_threads);
						item.value = formatter.format(r.data.totalThreads);
						list.add(item);
					}
					if (r.data.totalPosts != null) {
						ForumStatistic item = new ForumStatistic();
						item.label = getString(R.string.total_posts);
						item.value = formatter.format(r.data.totalPosts);
						list.add(item);
					}
					if (r.data.totalMembers != null) {
						ForumStatistic item = new ForumStatistic();
						item.label = getString(R.string.total_members);
						item.value = formatter.format(r.data.totalMembers);
						list.add(item);
					}
					if (r.data.activeMembers != null) {
						ForumStatistic item = new ForumStatistic();
						item.label = getString(R.string.active_members);
						item.value = formatter.format(r.data.activeMembers);
						list.add(item);
					}
					if (r.data.totalOnline != null) {
						ForumStatistic item = new ForumStatistic();
						item.label = getString(R.string.total_online);
						item.value = formatter.format(r.data.totalOnline);
						list.add(item);
					}
					if (r.data.guestOnline != null) {
						ForumStatistic item = new ForumStatistic();
						item.label = getString(R.string.guest_online);
						item.value = formatter.format(r.data.guestOnline);
						list.add(item);
					}

					// A successful result with no counts shows the empty view like a failure does,
					// but raises no toast.
					if (list.size() > 0) {

						// A new card is built on every load, so each refresh rebuilds every row
						// from the latest list.
						StatisticsCard card = new StatisticsCard(appContext);
						// initChildren() builds its rows from items, so items is assigned right after
						// construction, before anything else is called on the card.
						card.items = list;
						card.init();

						// The first load attaches the card; later loads swap in the new one.
						if (statisticsCard.getCard() == null) {
							statisticsCard.setCard(card);
						} else {
							statisticsCard.replaceCard(card);
						}
						statisticsCard.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					} else {
						statisticsCard.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}

				} else {// loading failed

					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);

					// A toast appears only for a non-empty server message; a null result or blank
					// message fails silently.
					if (r != null && r.message != null && r.message.length() > 0) {
						Toast.makeText(getActivity(), r.message, Toast.LENGTH_LONG).show();
					}

				}

				try
				{
					// The bar fades out rather than vanishing; HideProgressListener sets it to
					// GONE when the fade ends.
					if (getView()!=null)
					{
						final ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
	
						final Animation animation = AnimationUtils.loadAnimation(getActivity(),
								R.anim.fade_out_fast);
						animation.setAnimationListener(new HideProgressListener(progress));
						progress.startAnimation(animation);
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Hides the bar only at the end of the fade; start and repeat need no action.
	 */
	final class HideProgressListener implements Animation.AnimationListener {

		private ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

	}

	public final class StatisticsCard extends CardWithList {

		/**
		 * Package-private so onPostExecute can fill it before init(); initChildren iterates it
		 * directly, so it must not be null.
		 */
		List<ForumStatistic> items;
		private List<ListObject> rows;

		public StatisticsCard(Context context) {
			super(context);
		}

		@Override
		protected final List<ListObject> initChildren() {

			// All rows share one icon; only the label and value vary.
			rows = new ArrayList<ListObject>();
			for (ForumStatistic item : items) {
				StatisticsRow row = new StatisticsRow(this);

				row.label = item.label;
				row.value = item.value;
				row.iconResId = R.drawable.ic_view_list_grey600_18dp;
				rows.add(row);
			}

			return rows;
		}

		@Override
		protected final void initCard() {

			// The card's own empty view is off because the fragment shows emptyView instead when
			// there are no rows.
			setUseEmptyView(false);

		}

		@Override
		protected final CardHeader initCardHeader() {

			StatisticsCardHeader header = new StatisticsCardHeader(getContext());
			header.setTitle(getString(R.string.statistics));
			return header;
		}

		@Override
		public final View setupChildView(ListObject listObject, View view) {
			TextView label = (TextView) view.findViewById(R.id.row_label);
			TextView value = (TextView) view.findViewById(R.id.row_value);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);

			StatisticsRow row = (StatisticsRow) listObject;

			label.setText(row.label);

			// Values longer than 20 characters keep the first 19 plus "...". A 25-character value
			// shows 22 characters, and one of exactly 20 shows in full. Tapping the row toasts the
			// untruncated value.
			if (row.value.length() > 20) {
				value.setText(row.value.substring(0, 19) + "...");
			} else {
				value.setText(row.value);
			}

			icon.setImageResource(row.iconResId);
			// Tints the icon a fixed translucent blue (alpha 200), whatever the theme.
			icon.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		@Override
		public final int getChildLayoutId() {
			if (appContext.configManager.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		public final class StatisticsCardHeader extends CardHeader {
            
			public String imageUrl;

			public StatisticsCardHeader(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public final void setupInnerViewElements(View view) {
				if (view == null) {
					return;
				}

				SimpleDraweeView headerIcon = (SimpleDraweeView) view
						.findViewById(R.id.card_header_ico);
				if (headerIcon != null) {

					// A null or empty imageUrl hides the icon, so the header shows only the title.
					if (TextUtils.isEmpty(imageUrl)) {
						headerIcon.setVisibility(View.GONE);
					} else {
						try
						{
							PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build());
							// Animated images are loaded but do not start playing on their own.
							builder.setAutoPlayAnimations(false);
							// Passing the old controller lets the drawee view reuse it when
							// rebinding.
							headerIcon.setController(builder
									.setOldController(headerIcon.getController()).build());
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}
				}

				TextView headerTitle = (TextView) view.findViewById(R.id.card_header_title);
				if (headerTitle != null) {
					// mTitle holds the text given to setTitle in initCardHeader.
					headerTitle.setText(this.mTitle);
	                if (appContext.configManager.theme.PrimaryBgColor.equals("DARK")) {
	                	headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
	                } else {
	                	headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
	                }
				}

			}
		}

		public final class StatisticsRow extends DefaultListObject {

			public int iconResId;
			public String label;
			public String value;

			public StatisticsRow(Card parent) {
				super(parent);

				// Each row toasts its full value on tap, which reveals text that setupChildView
				// truncated.
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public final void onItemClick(ListObject listObject) {
						StatisticsRow row = (StatisticsRow) listObject;
						Toast.makeText(appContext, row.value, Toast.LENGTH_LONG)
								.show();
					}
				});
			}

		}

	}
}
