/*
 * Edits one shop memo (text, date, a stamp bitmask in rank, and a comma-separated list of photo
 * ids) and returns it to the caller through the activity result. onCreate builds originalMemo from
 * the launch extras and derives the working copy memo from it; the buttons, dialogs and pickers
 * change memo, and hasChanges compares it with originalMemo. Adding photos runs from the photo
 * button through the storage permission step and launchPhotoPicker to one of three result
 * handlers, then addPhotos, appendPhotoPath and refreshPhotoList. The memo.photo string, the
 * changed flag and photoPosition are the state shared by these paths.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DailyMemoInputActivity extends StoragePermissionActivity
		implements View.OnClickListener, View.OnLongClickListener, ButtonRowView.ButtonRowListener {
	private LinearLayout rootLayout;
	private LinearLayout photoContainer;
	private TextView dateText;
	private EditText memoEdit;
	private Button dateButton;
	private Button stampButton;
	private Button photoButton;
	private Button speechButton;
	private LinearLayout stampContainer;
	private MiseApp app;
	private ShopDatabase repository;
	/**
	 * Working copy that every edit changes; originalMemo is the baseline that hasChanges compares
	 * against and that onDiscardConfirmed uses to find photos added in this session.
	 */
	private ShopDatabase.MemoRecord memo;
	private ShopDatabase.MemoRecord originalMemo;
	private TagFilterList stampSelector;
	private PhotoSource photoSource;
	/**
	 * Index of the photo last tapped in the row, set in onItemClick and read by the move, rotate,
	 * delete and replace actions.
	 */
	private int photoPosition;
	/**
	 * Copied from app.isFree() in onCreate; it turns off multiple selection in the pickers, stops
	 * the photo button at two photos and hides the replace option.
	 */
	private boolean singleSelect;
	/**
	 * Raised by photo and record changes and by some load paths in onCreate; it decides whether
	 * back or home send result data and whether onResume rebuilds the photo row.
	 */
	private boolean changed = false;
	/**
	 * All four launchers are registered as fields, so registration happens while the activity is
	 * being constructed, before it starts, which registerForActivityResult requires.
	 */
	ActivityResultLauncher<Intent> photoReplaceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onReplacePhotoResult);
	ActivityResultLauncher<Intent> documentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onDocumentResult);
	ActivityResultLauncher<Intent> photoSelectLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPhotoSelectResult);
	ActivityResultLauncher<Intent> imagesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onImagesPickResult);

	/**
	 * Used by addPhotos when more than one uri was picked: ids are resolved off the main thread
	 * while a progress dialog shows, then appended on the main thread in onPostExecute.
	 */
	private class ResolvePathsTask extends AsyncTask<Void, Void, String> {
		private final Uri[] uris;
		private ProgressDialogFragment progressDialog;

		ResolvePathsTask(Uri[] uris) {
			this.uris = uris;
		}

		@Override
		protected String doInBackground(Void... params) {
			return MemoArchive.collectImageIds(repository, uris);
		}

		@Override
		protected void onPostExecute(String result) {
			// Errors while appending are printed and swallowed so that the dialog below is still
			// dismissed.
			try {
				if(!TextUtils.isEmpty(result)) {
					appendPhotoPath(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(progressDialog != null) {
				progressDialog.getDialog().dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialogFragment.newInstance(getString(R.string.processing_data), false);
			progressDialog.showWith(getSupportFragmentManager().beginTransaction());
		}
	}

	/**
	 * Splits a comma-separated list of file paths and skips empty segments, so "a.jpg,,b.jpg"
	 * yields two uris; a path with no MediaStore row and no file on disk gives a null entry.
	 */
	private Uri[] parsePhotoPaths(String paths) {
		List<Uri> uris = new ArrayList<>();
		if(!TextUtils.isEmpty(paths)) {
			String[] files = paths.split(",");
			if (files.length > 0) {
				for (String filePath : files) {
					if (!TextUtils.isEmpty(filePath)) {
						Uri uri = findOrInsertMediaUri(new File(filePath));
						uris.add(uri);
					}
				}
			}
		}
		return uris.toArray(new Uri[0]);
	}

	private void showErrorSnackbar() {
		Snackbar.make(rootLayout, getString(R.string.operation_failed), Snackbar.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_chapter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home with unsaved edits asks for confirmation; otherwise the activity finishes, with
		// RESULT_CANCELED data attached only when changed is set.
		switch(item.getItemId()) {
		case android.R.id.home: {
			if(hasChanges()) {
				confirmDiscard();
			} else {
				if(changed) {
					setResultData();
				}
				finish();
			}
			return true;
		}
		// Done always returns RESULT_OK with the boolean extra "42"; the full memo fields are
		// added only when hasChanges reports an edit.
		case R.id.menu_done: {
			Intent intent = new Intent();
			boolean hasChanges = hasChanges();
			intent.putExtra("42", hasChanges);
			if(hasChanges) {
				intent.putExtra("uniqid", memo.memoId);
				intent.putExtra("shopuniq", memo.shopUniq);
				intent.putExtra("date", memo.date);
				intent.putExtra("memo", memo.memo);
				intent.putExtra("photo", memo.photo);
				intent.putExtra("rank", memo.rank);
			}
			setResult(Activity.RESULT_OK, intent);
			finish();
			return super.onOptionsItemSelected(item);
		}
		default:
			return super.onOptionsItemSelected(item);
	}
	}

	/**
	 * Copies the edit text into memo.memo first, so callers see the current text afterwards; if
	 * any compared field throws, result stays true and the memo is treated as changed.
	 */
	private boolean hasChanges() {
		boolean result = true;
		try {
			memo.memo = memoEdit.getText().toString();
			if(originalMemo.date == memo.date && originalMemo.memo.equals(
					memo.memo) && originalMemo.photo.equals(memo.photo) && originalMemo.rank == memo.rank) {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true keeps the activity open while the discard dialog decides.
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			if(hasChanges()) {
				confirmDiscard();
				return true;
			}
			// With no unsaved edits, back still goes through super, after setting result data when
			// changed is set.
			if(changed) {
				setResultData();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void confirmDiscard() {
		ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newWithCheckbox("", getString(R.string.the_content_was_changed), false);
		confirmDialogFragment.setPositiveListener(this::onDiscardConfirmed);
		confirmDialogFragment.show(getSupportFragmentManager(), "finish_dialog_fragment");
	}

	/**
	 * Rebuilds the list without the given index; for example "5,7,9" with index 0 gives "7,9".
	 */
	private String removePhotoAt(int index) {
		ArrayList<String> photoList = new ArrayList<>(Arrays.asList(memo.photo.split(",")));
		photoList.remove(index);
		return ShopTextUtils.joinWithComma(photoList);
	}

	private void confirmDeletePhoto() {
		ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newWithCheckbox("", getString(R.string.delete_the_photo), false);
		confirmDialogFragment.setPositiveListener(this::onDeleteConfirmed);
		confirmDialogFragment.show(getSupportFragmentManager(), "dialog_fragment");
	}

	/**
	 * FROM_IN uses the system photo picker on API 33 and above and PhotoSelectActivity below it;
	 * FROM_OUT opens the document picker.
	 */
	private void launchPhotoPicker() {
		switch(photoSource) {
		case FROM_IN: //Inside
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				launchImagePicker();
			} else {
				launchPhotoSelect();
			}
			break;
		case FROM_OUT: //Outside
			launchDocumentPicker();
			break;
		default:
			break;
		}
	}

	/**
	 * A single uri is resolved on the calling thread; several go to ResolvePathsTask. An empty
	 * array, or an empty id string from a single uri, shows the not-found snackbar; an empty
	 * result from the task is ignored silently.
	 */
	private void addPhotos(Uri[] uris) {
		if(uris.length > 0) {
			if(1 < uris.length) {
				new ResolvePathsTask(uris).execute();
				return;
			} else {
				String ids = MemoArchive.collectImageIds(repository, uris);
				if (!TextUtils.isEmpty(ids)) {
					appendPhotoPath(ids);
					return;
				}
			}
		}
		Snackbar.make(rootLayout, getString(R.string.picture_not_found), Snackbar.LENGTH_LONG).show();
	}

	/**
	 * Looks up the MediaStore image row whose DATA column equals the absolute path and returns its
	 * content uri with the id appended. If no row matches but the file exists, it inserts a row
	 * holding only the path and returns the new uri; otherwise it returns null. The cursor is
	 * closed on every path.
	 */
	private static Uri findOrInsertMediaUri(File file) {
		String absolutePath = file.getAbsolutePath();
		String[] selectionArgs = new String[]{absolutePath};
		Context context = MiseApp.getInstance();
		ContentResolver resolver = context.getContentResolver();
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media._ID},
				MediaStore.Images.ImageColumns.DATA + "=? ", selectionArgs, null);
		Uri output = null;
		if(null != cursor && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int id = cursor.getInt(columnIndex);
			output = Uri.withAppendedPath(uri, "" + id);
		} else if(file.exists()) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.Images.ImageColumns.DATA, absolutePath);
			output = context.getContentResolver().insert(uri, contentValues);
		}
		if(null != cursor) {
			cursor.close();
		}
		return output;
	}

	/**
	 * Requests openable images, allowing several unless singleSelect is set; a failure to launch
	 * shows the error snackbar.
	 */
	private void launchDocumentPicker() {
		try {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			if(!singleSelect) {
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			}
			documentLauncher.launch(intent);
		} catch (Exception e) {
			showErrorSnackbar();
		}
	}

	private void launchPhotoSelect() {
		try {
			// Clears the shared app.notice value, which launchPhotoReplace instead fills with the
			// current photo list.
			app.notice = "";
			Intent intent = new Intent(this, PhotoSelectActivity.class);
			photoSelectLauncher.launch(intent);
		} catch (Exception e) {
			showErrorSnackbar();
		}
	}

	/**
	 * Allows up to 100 images when multiple selection is on; unlike the other launch methods, this
	 * one has no try block.
	 */
	private void launchImagePicker() {
		Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
		intent.setType("image/*");
		if(!singleSelect) {
			intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 100);
		}
		imagesLauncher.launch(intent);
	}

	/**
	 * Deletes from the repository each id in memo.photo that is absent from originalMemo.photo,
	 * that is, photos stored during this session; for example, original "5,7" and current "5,7,12"
	 * deletes 12. It then sets RESULT_CANCELED data and finishes.
	 */
	private void onDiscardConfirmed(DialogInterface dialog, int which) {
		if(!TextUtils.isEmpty(memo.photo)) {
			String[] photoIds = memo.photo.split(",");
			List<String> originalIds = Arrays.asList(originalMemo.photo.split(","));
			for(String photoId : photoIds) {
				if(!originalIds.contains(photoId)) {
					repository.deletePhoto(Long.parseLong(photoId));
				}
			}
		}
		setResultData();
		finish();
	}

	/**
	 * Acts on the photoPosition recorded when the photo was tapped, not on a position passed by
	 * the dialog.
	 */
	private void onDeleteConfirmed(DialogInterface dialog, int which) {
		memo.photo = removePhotoAt(photoPosition);
		changed = true;
		refreshPhotoList(memo.photo);
	}

	/**
	 * The selection activity returns a comma-separated path list under "photo"; changed is set
	 * before the paths are resolved and added.
	 */
	private void onPhotoSelectResult(ActivityResult result) {
		if(result.getResultCode() == Activity.RESULT_OK) {
			Intent data = result.getData();
			Bundle bundle = null;
			try {
				bundle = data.getExtras();
			} catch (NullPointerException ignore) {
			}
			if(null != bundle) {
				try {
					changed = true;
					Uri[] uris = parsePhotoPaths(bundle.getString("photo"));
					addPhotos(uris);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A single selection arrives as getData and a multiple selection as ClipData.
	 */
	private void onImagesPickResult(ActivityResult result) {
		if(result.getResultCode() == Activity.RESULT_OK) {
			Intent data = result.getData();
			Uri[] uris;
			if(null != data.getData()) { // for single selection
				uris = new Uri[]{data.getData()};
			} else {
				int count = data.getClipData().getItemCount();
				uris = new Uri[count];
				for(int i = 0; i < count; ++i) {
					uris[i] = data.getClipData().getItemAt(i).getUri();
				}
			}
			addPhotos(uris);
			changed = true;
		}
	}

	/**
	 * Replaces the whole photo list with the returned one; the row is not redrawn here but in
	 * onResume, which runs after the result and sees changed set.
	 */
	private void onReplacePhotoResult(ActivityResult result) {
		if(result.getResultCode() == Activity.RESULT_OK) {
			Intent data = result.getData();
			Bundle bundle = null;
			try {
				bundle = data.getExtras();
			} catch (NullPointerException ignore) {
			}
			if(null != bundle) {
				try {
					memo.photo = bundle.getString("photo");
					changed = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Unlike the other pickers, this does not set changed; appendPhotoPath redraws the row
	 * directly. ClipData items that are null stay as null entries.
	 */
	private void onDocumentResult(ActivityResult result) {
		if(result.getResultCode() == Activity.RESULT_OK) {
			Intent data = result.getData();
			Uri[] uris;
			Uri uri = data.getData();
			if(null != uri) { // for single selection
				uris = new Uri[]{uri};
			} else { // for multiple selection
				ClipData clip = data.getClipData();
				uris = new Uri[clip.getItemCount()];
				for(int j = 0; j < uris.length; ++j) {
					ClipData.Item item = clip.getItemAt(j);
					uris[j] = (null != item ? item.getUri() : null);
				}
			}
			addPhotos(uris);
		}
	}

	/**
	 * Records each toggle in stampSelector; memo.rank is only updated when the dialog is
	 * confirmed.
	 */
	private void onStampChecked(DialogInterface dialog, int which, boolean isChecked) {
		stampSelector.setChecked(which, isChecked);
	}

	/**
	 * checkedMask folds the ticked stamps into one int; the chips are redrawn only when the mask
	 * differs from the current rank.
	 */
	private void onStampConfirmed(DialogInterface dialog, int which) {
		int flag = stampSelector.checkedMask();
		if(memo.rank != flag) {
			memo.rank = flag;
			app.showTagChips(flag, stampContainer);
		}
	}

	/**
	 * Nothing to undo: the next time the dialog opens, applyFilter resets the selector from
	 * memo.rank.
	 */
	private static void onStampCancelled(DialogInterface dialog, int which) {
	}

	private void onMoveLeftClicked(Dialog dialog, View v) {
		memo.photo = swapPhotos(photoPosition, -1);
		dialog.dismiss();
		refreshPhotoList(memo.photo);
	}

	private void onMoveRightClicked(Dialog dialog, View v) {
		memo.photo = swapPhotos(photoPosition, 1);
		dialog.dismiss();
		refreshPhotoList(memo.photo);
	}

	private void onRotate270Clicked(Dialog dialog, View v) {
		// The row is redrawn even if the rotation failed, in which case memo.photo is unchanged.
		rotatePhoto(photoPosition, 270);
		dialog.dismiss();
		refreshPhotoList(memo.photo);
	}

	private void onRotate90Clicked(Dialog dialog, View v) {
		rotatePhoto(photoPosition, 90);
		dialog.dismiss();
		refreshPhotoList(memo.photo);
	}

	private void onDeleteOptionClicked(Dialog dialog, View v) {
		dialog.dismiss();
		confirmDeletePhoto();
	}

	private void onReplaceOptionClicked(Dialog dialog, View v) {
		dialog.dismiss();
		launchPhotoReplace();
	}

	/**
	 * Each button gets its own branch; the date picker gets year, a zero-based Calendar month and
	 * day under "34", "38" and "39", plus request code 4, which the date branch in
	 * onActivityResult handles.
	 */
	@Override
	public void onClick(View v) {
		if(v == dateButton) {
			DatePickerFragment datePicker = new DatePickerFragment();
			Bundle args = new Bundle();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(memo.date);
			args.putInt("34", calendar.get(Calendar.YEAR));
			args.putInt("38", calendar.get(Calendar.MONTH));
			args.putInt("39", calendar.get(Calendar.DAY_OF_MONTH));
			datePicker.setArguments(args);
			datePicker.setTargetFragment(null, 4);
			datePicker.show(getSupportFragmentManager(), "datePicker");
		} else if(v == stampButton) {
			stampSelector.applyFilter(memo.rank);
			MultiChoiceDialogFragment stampDialog = MultiChoiceDialogFragment.createMultiChoice(
					getString(R.string.choose_the_stamp),
					stampSelector.getLabels(), stampSelector.getCheckedStates());
			stampDialog.setMultiChoiceListener(this::onStampChecked);
			stampDialog.setPositiveListener(this::onStampConfirmed);
			stampDialog.setNegativeListener(DailyMemoInputActivity::onStampCancelled);
			stampDialog.show(getSupportFragmentManager(), "stamp_dialog_fragment");
		} else if(v == photoButton) {
			// An empty list "" splits to one element, so in singleSelect mode adding is blocked
			// only once two ids exist, as in "5,7"; the -1 duration is Snackbar.LENGTH_SHORT.
			if (memo.photo.split(",").length >= 2 && singleSelect) {
				Snackbar.make(rootLayout, String.format(getString(R.string.free_version_limitation), 2), -1).show();
			} else {
				photoSource = PhotoSource.FROM_IN;
				ensureStoragePermission();
			}
		} else if(v == speechButton) {
			try {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));
				// Request code 1 is the speech branch in onActivityResult.
				startActivityForResult(intent, 1);
			} catch (ActivityNotFoundException e) {
				Snackbar.make(rootLayout, getString(R.string.speech_not_available), Snackbar.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Long press on the photo button selects the document picker and returns true to consume the
	 * press.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean result = false;
		if(v == photoButton) {
			photoSource = PhotoSource.FROM_OUT;
			ensureStoragePermission();
			result = true;
		}
		return result;
	}

	/**
	 * Called by ButtonRowView when a photo is tapped; the position is stored before the menu opens
	 * because the menu actions read it.
	 */
	@Override
	public void onItemClick(long id, int position) {
		photoPosition = position;
		showPhotoMenu();
	}

	@Override
	public boolean onItemLongClick(long id, int position) {
		return false;
	}

	/**
	 * Builds a new filtered bitmap through a rotation matrix; for 90 or 270 degrees the output
	 * width and height are swapped.
	 */
	private Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/**
	 * Decodes the stored bytes for the id at position, rotates and recompresses them, saves the
	 * result under a new id, calls deleteIcon on the old id and puts the new id in the same slot.
	 * A null compression result is turned into an exception, so memo.photo stays unchanged and the
	 * failure snackbar shows.
	 */
	private void rotatePhoto(int position, int degrees) {
		try {
			ArrayList<String> photoList = new ArrayList<>(Arrays.asList(memo.photo.split(",")));
			long id = Long.parseLong(photoList.get(position));
			byte[] imageData = repository.loadPhoto(id);
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
			bitmap = rotateBitmap(bitmap, degrees);
			byte[] fileData = ShopTextUtils.compressBitmap(bitmap);
			bitmap.recycle();
			if (null == fileData) {
				throw new Exception();
			}
			long newId = repository.saveNewPhoto(fileData);
			repository.deleteIcon(id);
			photoList.set(position, Long.toString(newId));
			memo.photo = ShopTextUtils.joinWithComma(photoList);
			changed = true;
		} catch (Exception e) {
			Snackbar.make(rootLayout, getString(R.string.the_rotate_failed), Snackbar.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uses RESULT_CANCELED but still carries the changed flag, the memo id and the photo list, so
	 * the caller can see photo changes even when the text edits are discarded.
	 */
	private void setResultData() {
		Intent intent = new Intent();
		intent.putExtra("42", changed);
		intent.putExtra("uniqid", memo.memoId);
		intent.putExtra("photo", memo.photo);
		setResult(Activity.RESULT_CANCELED, intent);
	}

	/**
	 * Only ids accepted by app.filterValidIds are shown, and the row is built only when the first
	 * one is non-empty; "" leaves the container empty.
	 */
	private void refreshPhotoList(String photoIds) {
		photoContainer.removeAllViews();
		String[] filteredIds = app.filterValidIds(photoIds);
		if(null != filteredIds && filteredIds.length > 0 && !TextUtils.isEmpty(filteredIds[0])) {
			ButtonRowView buttonRow = new ButtonRowView(this);
			buttonRow.setListener(this);
			LoaderManager loaderManager = LoaderManager.getInstance(this);
			buttonRow.createButtons(loaderManager, 0L, filteredIds, app.getCellSize());
			photoContainer.addView(buttonRow.getScrollView());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 1 inserts the first speech match at the cursor; request 4 reads the "date" long,
		// and if that fails, the old date is shown again.
		if(resultCode == Activity.RESULT_OK) {
			Bundle bundle = null;
			try {
				bundle = intent.getExtras();
			} catch (NullPointerException ignore) {
			}
			if(requestCode == 1) {
				ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if(matches.size() > 0) { // if any result is found
					ShopTextUtils.insertTextAtCursor(memoEdit, matches.get(0));
				}
			} else if(requestCode == 4) {
				try {
					memo.date = bundle.getLong("date");
				} catch (Exception e) {
					e.printStackTrace();
				}
				dateText.setText(ShopTextUtils.formatDateWithWeekday(memo.date));
			}
		}
	}

	/**
	 * Appends the new ids with appendWithComma and redraws the row.
	 */
	private void appendPhotoPath(String photoPaths) {
		memo.photo = ShopTextUtils.appendWithComma(memo.photo, photoPaths);
		refreshPhotoList(memo.photo);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		app = (MiseApp)getApplication();
		singleSelect = app.isFree();
		// The theme is set before setContentView so that the layout inflates with it.
		setTheme(app.getThemeRes());
		setContentView(R.layout.daily_memo_input_layout);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_back_black);
		setSupportActionBar(toolbar);
		stampSelector = new TagFilterList(app.loadTagArray());
		rootLayout = findViewById(R.id.root_layout);
		photoContainer = findViewById(R.id.photo_scroll_view);
		dateText = findViewById(R.id.date_text);
		memoEdit = findViewById(R.id.edit_text);
		dateButton = findViewById(R.id.date_button);
		stampButton = findViewById(R.id.stamp_button);
		photoButton = findViewById(R.id.photo_button);
		speechButton = findViewById(R.id.speech_button);
		stampContainer = findViewById(R.id.stamp_scroll_view);
		// Only the photo button has a long-press action; all four buttons share onClick.
		photoButton.setOnLongClickListener(this);
		Button[] buttons = { dateButton, stampButton, photoButton, speechButton };
		app.applyButtonBackground(buttons);
		for(Button button : buttons) {
			button.setOnClickListener(this);
		}
		int buttonResId = app.getButtonBackground(false);
		dateText.setBackgroundResource(buttonResId);
		repository = app.getStore();
		Bundle bundle = getIntent().getExtras();
		if(null != bundle) {
			long uniqId = bundle.getLong("uniqid");
			// When "46" is set, the memo is a stored record with date controls; a uniqid of -1
			// starts a new record for "shopuniq", and any other value loads that record.
			if(bundle.getBoolean("46")) {
				if(uniqId != -1) {
					originalMemo = repository.findMemo(uniqId);
					memoEdit.setText(originalMemo.memo);
					changed = true;
				} else {
					long shopUniq = bundle.getLong("shopuniq");
					originalMemo = new ShopDatabase.MemoRecord(shopUniq);
				}
				dateButton.setVisibility(View.VISIBLE);
				dateText.setVisibility(View.VISIBLE);
				dateText.setText(ShopTextUtils.formatDateWithWeekday(originalMemo.date));
			} else {
				// Otherwise the fields come straight from the extras, the date is set to now, the
				// date controls are hidden and changed is set.
				originalMemo = new ShopDatabase.MemoRecord();
				originalMemo.shopUniq = bundle.getLong("shopuniq");
				originalMemo.memo = bundle.getString("memo");
				originalMemo.photo = bundle.getString("photo");
				originalMemo.rank = bundle.getInt("rank");
				originalMemo.date = System.currentTimeMillis();
				dateButton.setVisibility(View.INVISIBLE);
				dateText.setVisibility(View.GONE);
				changed = true;
			}
			// memo is built from originalMemo with the MemoRecord constructor and receives all
			// edits, while originalMemo remains the baseline.
			memo = new ShopDatabase.MemoRecord(originalMemo);
			setTitle(repository.findShopName(memo.shopUniq));
			app.showTagChips(memo.rank, stampContainer);
			memoEdit.setText(memo.memo);
		}
	}

	/**
	 * Move-left is hidden at the first position and move-right at the last, which keeps swapPhotos
	 * inside the list.
	 */
	private void showPhotoMenu() {
		Dialog menuDialog = new Dialog(this);
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout root = (LinearLayout)inflater.inflate(R.layout.authors_button_menu, null);
		LinearLayout menuLayout = root.findViewById(R.id.menu_container);
		TextView moveLeft = menuLayout.findViewById(R.id.move_left_component);
		moveLeft.setOnClickListener(view -> onMoveLeftClicked(menuDialog, view));
		TextView moveRight = menuLayout.findViewById(R.id.move_right_component);
		moveRight.setOnClickListener(view -> onMoveRightClicked(menuDialog, view));
		TextView rotate270 = menuLayout.findViewById(R.id.rotate_270_component);
		rotate270.setOnClickListener(view -> onRotate270Clicked(menuDialog, view));
		TextView rotate90 = menuLayout.findViewById(R.id.rotate_90_component);
		rotate90.setOnClickListener(view -> onRotate90Clicked(menuDialog, view));
		TextView deleteOption = menuLayout.findViewById(R.id.delete_option_component);
		deleteOption.setOnClickListener(view -> onDeleteOptionClicked(menuDialog, view));
		TextView replaceOption = menuLayout.findViewById(R.id.replace_option_component);
		replaceOption.setOnClickListener(view -> onReplaceOptionClicked(menuDialog, view));
		View option1 = menuLayout.findViewById(R.id.option_1_divider_bottom);
		View option2 = menuLayout.findViewById(R.id.option_2_divider_bottom);
		boolean hasLeft = photoPosition != 0;
		int visibility = (hasLeft ? View.VISIBLE : View.GONE);
		moveLeft.setVisibility(visibility);
		option1.setVisibility(visibility);
		boolean hasRight = photoPosition != memo.photo.split(",").length - 1;
		visibility = (hasRight ? View.VISIBLE : View.GONE);
		moveRight.setVisibility(visibility);
		option2.setVisibility(visibility);
		if(1 == memo.photo.split(",").length || singleSelect) { // only one photo, or single-select mode
			View section3Top = menuLayout.findViewById(R.id.section_3_top);
			View section3Bottom = menuLayout.findViewById(R.id.section_3_bottom);
			section3Top.setVisibility(View.GONE);
			section3Bottom.setVisibility(View.GONE);
			replaceOption.setVisibility(View.GONE);
		}
		// The window feature is requested before setContentView, which Android requires.
		menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		menuDialog.setContentView(menuLayout);
		menuDialog.show();
	}

	/**
	 * offset is -1 or +1, for example "5,7,9" with position 1 and offset 1 gives "5,9,7". The range is
	 * guarded only by the menu hiding the end moves.
	 */
	private String swapPhotos(int position, int offset) {
		ArrayList<String> photoList = new ArrayList<>(Arrays.asList(memo.photo.split(",")));
		String temp = photoList.get(position);
		int newPosition = position + offset;
		photoList.set(position, photoList.get(newPosition));
		photoList.set(newPosition, temp);
		changed = true;
		return ShopTextUtils.joinWithComma(photoList);
	}

	/**
	 * Resets app.lastTagId to -1 and puts the current photo list in app.notice before opening
	 * PhotoSelectActivity; the result replaces the whole list.
	 */
	private void launchPhotoReplace() {
		try {
			app.lastTagId = -1;
			app.notice = memo.photo;
			Intent intent = new Intent(this, PhotoSelectActivity.class);
			photoReplaceLauncher.launch(intent);
		} catch (Exception e) {
			showErrorSnackbar();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// After onCreate, changed is already set for a loaded record or for fields passed in, so
		// the first resume draws the photo row for those cases.
		if(changed) {
			refreshPhotoList(memo.photo);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * photoSource was set by the click or long click just before the permission request, and it
	 * selects the picker here.
	 */
	@Override
	protected void onStoragePermissionGranted() {
		launchPhotoPicker();
	}

	@Override
	protected void showPermissionRationale() {
		Snackbar.make(rootLayout, getString(R.string.permission_read_for_importing), Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * FROM_IN comes from a short press on the photo button and FROM_OUT from a long press.
	 */
	private enum PhotoSource {
		FROM_IN,
		FROM_OUT
	}
}
