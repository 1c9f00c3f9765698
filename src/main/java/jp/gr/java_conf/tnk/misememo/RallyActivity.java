/*
 * Shows one rally record, loaded in onCreate from the database by the id in extra "03", and fills
 * the screen in onResume: title, memo, visit progress, days left in a date range, photos and a
 * link button. Progress and photo unlocking both use the count of visited shops in the rally's
 * group. Photos are revealed in stages, each extra photo needing a visit count from the group's
 * comma list. Every view update in onResume is skipped when no record was found.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;

public class RallyActivity extends androidx.appcompat.app.AppCompatActivity
	implements android.view.View.OnClickListener, ButtonRowView.ButtonRowListener {
	private ConstraintLayout rootLayout;
	private LinearLayout photoContainer;
	private TextView memoText;
	private TextView daysLeftText;
	private TextView progressText;
	private TextView countText;
	private Button mapButton;
	private ShopDatabase.ShopRecord rally;
	private ShopDatabase database;
	private MiseApp app;

	private void showLoadError() {
		Snackbar.make(rootLayout, getString(R.string.no_find_alternative), Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * Returns the first photo plus each later one whose threshold is met, stopping at the first
	 * unmet one; it applies only when there is exactly one threshold per photo after the first.
	 * Example: photos "a,b,c", thresholds "3,6", 4 visited shops gives "a,b".
	 */
	private String getVisiblePhotoPath() {
		String[] photos = rally.photo.split(",");
		String[] thresholds = database.splitGroupTel(rally.groupId);

		if (thresholds != null && (thresholds.length == photos.length - 1)) {
			int shops = database.countVisitedShops(rally.groupId);
			StringBuilder photo  = new StringBuilder(photos[0]);

			for (int i = 0; i < thresholds.length; ++i) {
				if (Integer.parseInt(thresholds[i]) <= shops) {
					photo.append(",").append(photos[i + 1]);
				}
				else {
					break;
				}
			}
			return photo.toString();
		}
		return rally.photo;
	}

	/**
	 * Any failure to build or start the view intent, such as no app handling the URL, shows the
	 * load-error snackbar instead.
	 */
	private void openUrl(final String url) {
		try {
			final android.content.Intent intent = new android.content.Intent(Intent.ACTION_VIEW, Uri.parse(url));

			startActivity(intent);
		}
		catch(Exception e) {
			showLoadError();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == mapButton && rally != null) {
			// The button opens the value of the first item parsed from the dining field.
			openUrl(new WebItemList(rally.dining).getValue(0));
		}
	}

	@Override
	public void onItemClick(long row, int index) {
		android.content.Intent intent = new android.content.Intent(this, PhotoActivity.class);
		// The photo screen receives the unlocked list, so the tapped index matches the buttons
		// built from that same list.
		intent.putExtra("photo", getVisiblePhotoPath());
		intent.putExtra("rally", true);
		intent.putExtra("posi", index);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(long row, int index) {
		return false;
	}

	private void loadPhotos(String photo) {
		photoContainer.removeAllViews();

		String[] fileIds = app.filterValidIds(photo);

		// Buttons are built only when at least one valid id exists and the first is non-empty;
		// otherwise the container stays empty.
		if (fileIds != null && fileIds.length > 0 && !TextUtils.isEmpty(fileIds[0])) {
			ButtonRowView buttonRow = new ButtonRowView(this);

			buttonRow.setListener(this);
			buttonRow.createButtons(androidx.loader.app.LoaderManager.getInstance(this),
				0L, fileIds, app.getMaxCellSize());

			photoContainer.addView(buttonRow.getScrollView());
		}
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app          = (MiseApp)getApplication();
		database = app.getStore();

		android.os.Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			long id = bundle.getLong("03");
			rally = database.findShop(id);
		}
		// The theme is set after reading the extras but before setContentView, which is the step
		// that inflates views with it.
		setTheme(R.style.AppTheme_NoActionBar);
		setContentView(R.layout.rally);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.back);
		setSupportActionBar(toolbar);

		if (rally != null) {
			setTitle(rally.name);
		}

		rootLayout           = findViewById(R.id.rootLayout);
		photoContainer       = findViewById(R.id.photoLayout   );
		memoText             = findViewById(R.id.memoView      );
		daysLeftText         = findViewById(R.id.daysLeftView  );
		progressText         = findViewById(R.id.progressText  );
		countText            = findViewById(R.id.countText     );
		mapButton            = findViewById(R.id.dining        );
		mapButton.setOnClickListener(this);
		app.applyButtonBackground(new Button[]{mapButton});
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;

		if (item.getItemId() == android.R.id.home) {
			finish();
			processed = true;
		}
		else {
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}

	public void onResume() {
		super.onResume();

		if (rally != null) {
			rootLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(RallyActivity.this, R.color.colorPrimary));
			WebItemList tagString = new WebItemList(rally.dining);
			mapButton  .setText(tagString.getName(0));
			// Example: 13 shops in the group gives top 12; with 3 visited, progress shows 3 / 12 *
			// 100 = 25 percent and the bar runs 3 of 12.
			int top   = database.countShopsInGroup(rally.groupId) - 1;
			int step  = database.countVisitedShops(rally.groupId);
			progressText.setText(getString(R.string.progress, (int)((float) step / top * 100.0F)));
			countText  .setText(getString(R.string.shop_total, step, top));

			ProgressBar progressBar = findViewById(R.id.progressBar);
			progressBar.setMax(top);
			progressBar.setProgress(step);

			int left;

			// The first comma field of tel becomes the bar's secondary progress; a missing or
			// non-numeric field gives 0.
			try {
				left = Integer.parseInt(rally.tel.split(",")[0]);
			}
			catch(Exception ex) {
				left = 0;
			}
			setTextOrHide(memoText  , rally.memo  );
			progressBar.setSecondaryProgress(left);
			showDaysLeft(rally.holiday);
			loadPhotos(getVisiblePhotoPath());
		}
	}

	private void setTextOrHide(TextView view, String text) {
		if (TextUtils.isEmpty(text)) {
			view.setVisibility(View.GONE);
		}
		else {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}

	/**
	 * Expects "Y/M/D-Y/M/D". Months are reduced by one because Calendar months start at 0, and set
	 * changes only the date fields, so each Calendar keeps the time of day now() gave it and
	 * differences divide into whole days. Any parse failure hides the text.
	 */
	private void showDaysLeft(String dateRange) {
		if (!dateRange.isEmpty()) {
			try {
				String[] dateStrings = dateRange.split("-");
				String[] startDate = dateStrings[0].split("/");
				String[] endDate = dateStrings[1].split("/");

				Calendar today  = ShopTextUtils.now();
				Calendar start  = ShopTextUtils.now();
				start.set(Integer.parseInt(startDate[0]), Integer.parseInt(startDate[1]) - 1, Integer.parseInt(startDate[2]));
				Calendar end    = ShopTextUtils.now();
				end.set(Integer.parseInt(endDate[0]), Integer.parseInt(endDate[1]) - 1, Integer.parseInt(endDate[2]));
				String daysLeft = "";
				int    color;

				// Before the start, the text names the start date. On the start day it shows
				// today, and after it counts days to the end. Example: end 5 days away gives 5 in
				// red, since fewer than 7 days remain.
				int left = (int)((start.getTimeInMillis() - today.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
				if (left > 0) {
					daysLeft = getString(R.string.holidays_left, dateStrings[0]);
					color    = Color.BLACK;
				}
				else if (left == 0) {
					daysLeft = getString(R.string.holiday_today);
					color    = Color.BLACK;
				}
				else {
					left = (int)((end.getTimeInMillis() - today.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
					if (left > 0) {
						daysLeft = getString(R.string.holidays_till, left);
						color    = Color.BLACK;

						if (left < 7) {
							color = Color.RED;
						}
					}
					else if (left == 0) {
						daysLeft = getString(R.string.holidays_last);
						color    = Color.RED;
					}
					else {
						daysLeft = getString(R.string.holiday_end);
						color    = Color.RED;
					}
				}
				daysLeftText.setVisibility(View.VISIBLE);
				daysLeftText.setText(daysLeft);
				daysLeftText.setTextColor(color);
			}
			catch (Exception ignore) {
				daysLeftText.setVisibility(View.GONE);
			}
		}
		else {
			daysLeftText.setVisibility(View.GONE);
		}
	}
}
