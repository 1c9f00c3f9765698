/*
 * Presents a settings screen whose sections open one at a time. Display options are picked from
 * list dialogs, and each choice is stored as an int in the app's SharedPreferences; the screen
 * also starts group, tag and backup screens. A click on a file or backup control records a
 * FileAction in pendingAction and asks for storage permission; the permission callback then either
 * opens a document picker or starts a backup or restore screen directly. Picker results come back
 * through fileLauncher to onFileChosen, which keeps the URI and runs FileActionTask to write a CSV
 * header or import a CSV on a worker thread, then shows the outcome on the main thread.
 * pendingAction survives recreation through the saved instance state, and app.dataChanged is
 * cleared on creation and set when the sort order or the groups change.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

/**
 * 表示設定画面
 */
public class PreferenceActivity extends StoragePermissionActivity implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Opened in onCreate with app.getPrefsName(). Every chooser writes its index here under its
	 * own string key and uses apply, which updates memory at once and writes to disk in the
	 * background.
	 */
	private SharedPreferences prefs; // 各種設定値の保存先

	private MiseApp app; // アプリケーションオブジェクト
	/**
	 * Obtained from app.getStore(). It is used to count groups, save new groups, feed the CSV
	 * import and check whether any shop exists.
	 */
	private ShopDatabase tagRepository; // データリポジトリ
	/**
	 * Set in onCreate to the negation of app.isFree(). When true it enables group rename, the tag
	 * filter section, the text file buttons and the order and axis rows, and it hides the pro-save
	 * button.
	 */
	private boolean isFreeVersion; // false:有料版

	/**
	 * These and the two fields below each hold View.VISIBLE or View.GONE for one section; onClick
	 * sets at most one of them to VISIBLE, and updateVisibility applies them all together.
	 */
	private int optionRowVisibility, groupButtonVisibility, tagButtonVisibility;
	private int tagRowVisibility, cloudRowVisibility;
	private int filterRowVisibility;
	/**
	 * Current selection for each list dialog, loaded from preferences in onCreate. Each is an
	 * index into the matching names array, so a stored value must stay inside that array's range.
	 */
	private int cardIndex, sizeIndex, sortIndex, colorIndex, iconIndex,
			infoIndex, orderIndex, axisIndex;
	/**
	 * URI from the last accepted picker result; written on the main thread in onFileChosen and
	 * read by FileActionTask on its worker thread.
	 */
	private Uri pickedUri;

	/**
	 * Starts as an empty result in onCreate and is replaced by each CSV import.
	 */
	private MemoArchive.ImportResult backupData; // 読み込み結果の一時記憶域

	/**
	 * Registered as a field initializer so it exists before the activity starts, as the Activity
	 * Result API requires. Only pickTextFile and createHeaderFile launch it, and every result goes
	 * to onFileChosen.
	 */
	private final ActivityResultLauncher<Intent> fileLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		result -> onFileChosen(result));

	/**
	 * Names which file or backup operation a click asked for. It is held in pendingAction while
	 * storage permission is obtained and, for the picker-based actions, while the picker is open;
	 * enum constants are Serializable, so onSaveInstanceState can store one.
	 */
	private enum FileAction {
		LoadFileText, MakeHeaderFile, CloudBackup,
		CloudRestore, FileLoadZip, FileSaveZip,
		FileRestoreZip, SaveFileZip, SaveFileToPro,
	}

	/**
	 * Set by onClick or onLongClick just before ensureStoragePermission, then read by
	 * onStoragePermissionGranted and again by onFileChosen, so it must still hold the same action
	 * when the picker returns.
	 */
	private FileAction pendingAction;

	/**
	 * Rows matched by identity in onClick and onLongClick to decide which handler runs.
	 */
	private LinearLayout snackbarAnchor,
			colorRow, cardRow, sortRow, sizeRow, orderRow, axisRow,
			iconRow, infoRow, changeRow, tagSetRow, filterRow,
			cloudBackupRow, cloudRestoreRow;
	private TextView sectionOneButton, sectionTwoButton,
			sectionThreeButton, sectionFourButton, sectionFiveButton,
			sectionSixButton,
			groupZeroButton, groupOneButton, groupTwoButton,
			groupThreeButton, renameGroupButton,
			tagButtonOne, tagButtonTwo, tagButtonThree,
			fileLoadZipButton, fileSaveZipButton,
			loadTextButton, makeHeaderButton, saveProButton;
	private TextView cardTitleView, orderTitleView, axisTitleView;
	private View divider;

	/**
	 * Groups of views shown or hidden together by updateVisibility and given this activity as
	 * listener in onCreate; fileButtons gets listeners only when isFreeVersion is true.
	 */
	private LinearLayout[] optionRows, tagRows, cloudRows;
	private TextView[] fileButtons, groupButtons, tagButtons;

	private TextView colorValueLabel, cardValueLabel, orderValueLabel,
			sizeValueLabel, sortValueLabel, iconValueLabel, infoValueLabel,
			axisValueLabel;

	/**
	 * Display strings for each list dialog, built in onCreate before the stored indexes are read,
	 * because every update*Label method indexes into them.
	 */
	private String[] sortNames, sizeNames, colorNames, cardNames, orderNames,
			iconNames, infoNames, axisNames;

	/**
	 * 指定されたファイル処理をバックグラウンドで実行します。
	 *
	 * @param action 実行する処理内容の種類
	 */
	private void runAction(FileAction action) {
		// A new task object is made per call because an AsyncTask instance can be executed only
		// once.
		new FileActionTask(action).execute();
	}

	/**
	 * タグ操作画面を開きます。
	 *
	 * @param dialogCommandId  操作内容を示すリソースID
	 */
	private void startTagOperation(int dialogCommandId) {
		// Any exception while building or starting the tag operation screen shows a short snackbar
		// instead. Request code 0 sends the result to the first case of onActivityResult.
		try {
			Intent intent = new Intent(this, TagOperationActivity.class);
			intent.putExtra("65", dialogCommandId);
			startActivityForResult(intent, 0);

		} catch (Exception e) {

			Snackbar.make(snackbarAnchor,
					getString(R.string.gt_mega_control_with_katakana),
					Snackbar.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles every fileLauncher result. A cancelled picker, or a result without a data intent,
	 * leaves pickedUri unchanged and starts nothing.
	 */
	private void onFileChosen(ActivityResult result) {

		if (result.getResultCode() != RESULT_OK) { return; }

		Intent data = result.getData();

		if (data != null) {
			pickedUri = data.getData();
			// Runs whatever pendingAction holds; since fileLauncher is launched only for
			// LoadFileText and MakeHeaderFile, those are the two actions that reach here.
			runAction(pendingAction);
		}
	}

	/**
	 * No-op given to the color warning as its positive-button listener, so that button triggers
	 * nothing further.
	 */
	private static void doNothing(
		DialogInterface dialog,
		int which) {
		// 今のところなにもしない
	}

	/**
	 * All list choosers follow this pattern: only a different index is stored, persisted and
	 * shown, and the dialog is dismissed either way. Example: axisIndex is 0 and item 1 is tapped,
	 * so key "76" becomes 1 and the label shows axisNames[1]; tapping item 0 only closes the
	 * dialog.
	 */
	private void onAxisChosen(ListDialogFragment dialog,
		DialogInterface d,
		int which) {

		if (axisIndex != which) {
			axisIndex = which;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("76", axisIndex);
			editor.apply();
			updateAxisLabel();
		}
		dialog.dismiss();
	}

	private void onColorChosen(ListDialogFragment dialog,
		DialogInterface d,
		int which) {

		if (colorIndex != which) {
			colorIndex = which;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("18", colorIndex);
			editor.apply();
			updateColorLabel();

			// Only a changed color is followed by this warning alert; choosing the color already
			// selected shows nothing.
			ConfirmDialogFragment warnDialog = ConfirmDialogFragment.newAlert(
				getString(R.string.gt_warning),
				getString(R.string.gt_change_default_icon_color));
			warnDialog.setPositiveListener((shownDialog, button) -> doNothing(shownDialog, button));
			warnDialog.show(getSupportFragmentManager(), "agree_dialog");
		}
		dialog.dismiss();
	}

	private void onSortChosen(ListDialogFragment dialog,
		DialogInterface d,
		int which) {

		if (sortIndex != which) {
			// Of the list choosers only the sort order sets this flag; onCreate resets it to
			// false.
			app.dataChanged = true;
			sortIndex = which;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("16", sortIndex);
			editor.apply();
			updateSortLabel();
		}
		dialog.dismiss();
	}

	private void onIconChosen(ListDialogFragment dialog,
		DialogInterface d,
		int which) {

		if (iconIndex != which) {
			iconIndex = which;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("26", iconIndex);
			editor.apply();
			updateIconLabel();
		}
		dialog.dismiss();
	}

	private void onInfoChosen(ListDialogFragment dialog,
		DialogInterface d,
		int which) {

		if (infoIndex != which) {
			infoIndex = which;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("40", infoIndex);
			editor.apply();
			updateInfoLabel();
		}
		dialog.dismiss();
	}

	private void onSizeChosen(ListDialogFragment dialog,
		DialogInterface d,
		int which) {

		if (sizeIndex != which) {
			sizeIndex = which;
			// The app's cell size is reset before the new size index is stored.
			app.resetCellSize();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("20", sizeIndex);
			editor.apply();
			updateSizeLabel();
		}
		dialog.dismiss();
	}

	/**
	 * 入力されたグループ名でグループを作成します。
	 *
	 * @param text  入力されたテキストのウィジェット
	 * @param dialog  入力を記録するダイアログ
	 * @param which  ユーザが選択した操作
	 */
	private void onTextEntered(EditText text,
		DialogInterface dialog,
		int which) {
		// Empty input creates nothing. Otherwise a new group is saved and refreshButtons runs,
		// because reaching two or more groups enables the group buttons.
		String inputText = text.getText().toString();
		if (!TextUtils.isEmpty(inputText)) {
			app.dataChanged = true;
			ShopDatabase.GroupRecord group =
				new ShopDatabase.GroupRecord(true, inputText);
			tagRepository.saveGroup(group);
			refreshButtons();
		}
	}

	/**
	 * カード表示の設定値をプリファレンスに記録します。
	 *
	 * @param dialog  選択ダイアログ
	 * @param d  ダイアログ (使用せず)
	 * @param which  ユーザが選択した設定値のインデックス値
	 */
	private void onCardChosen(ListDialogFragment dialog,
		DialogInterface d,
		int which) {

		if (cardIndex != which) {
			cardIndex = which;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("67", cardIndex);
			editor.apply();
			updateCardLabel();
		}
		dialog.dismiss();
	}

	// 順序タイプをプリファレンスに記録します。
	private void onOrderChosen(ListDialogFragment dialog,
		DialogInterface d,
		int which) {

		if (orderIndex != which) {
			orderIndex = which;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("75", orderIndex);
			editor.apply();
			updateOrderLabel();
		}
		dialog.dismiss();
	}

	/**
	 * 選択された保存先にヘッダファイルを書き出します。
	 */
	private void writeHeaderFile() {
		// Runs on FileActionTask's worker thread and writes to the URI chosen through
		// createHeaderFile.
		MemoArchive.writeCsvHeader(this, pickedUri);
	}

	/**
	 * ヘッダファイルの保存先を選択する画面を開きます。
	 */
	private void createHeaderFile() {
		// ACTION_CREATE_DOCUMENT lets the user choose where a new plain-text file is created,
		// offering EXTRA_TITLE as the default name. CATEGORY_OPENABLE asks for a URI that can be
		// opened as a stream, and the result arrives in onFileChosen.
		Intent intent =
			new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TITLE, "MeseMemoHeader.txt");
		fileLauncher.launch(intent);
	}

	/**
	 * 読み込むテキストファイルを選択する画面を開きます。
	 */
	private void pickTextFile() {
		// ACTION_GET_CONTENT with a text/plain type asks for an existing text file; its URI
		// reaches onFileChosen and then the CSV import.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("text/plain");
		fileLauncher.launch(intent);
	}

	// 色ラベルに現在の設定値を表示します。
	private void updateColorLabel() {
		// Every value label shows a shared colon prefix followed by the name at the current index;
		// for example, colorIndex 2 appends colorNames[2].
		colorValueLabel.setText(
			getString(R.string.gt_colon_with_katakana) +
				colorNames[colorIndex]);
	}

	// カード表示ラベルに現在の設定値を表示します。
	private void updateCardLabel() {
		cardValueLabel.setText(
			getString(R.string.gt_colon_with_katakana) +
				cardNames[cardIndex]);
	}

	/**
	 * グループ構成に合わせてグループボタンを設定します。
	 */
	private void refreshButtons() {
		// Rename is enabled only when isFreeVersion is true; black text marks an enabled button
		// and silver a disabled one.
		final int makeColor = ContextCompat.getColor(this,
			isFreeVersion ? R.color.gt_black : R.color.gt_silver);
		renameGroupButton.setEnabled(isFreeVersion);
		renameGroupButton.setTextColor(makeColor);

		// More than one group is needed, so with exactly one group the all-groups, two and three
		// buttons are disabled.
		final boolean hasGroups =
			1 < tagRepository.listGroups().size();
		final int groupColor = ContextCompat.getColor(this,
			hasGroups ? R.color.gt_black : R.color.gt_silver);
		groupZeroButton.setEnabled(hasGroups);
		groupZeroButton.setTextColor(groupColor);
		groupTwoButton.setEnabled(hasGroups);
		groupTwoButton.setTextColor(groupColor);
		groupThreeButton.setEnabled(hasGroups);
		groupThreeButton.setTextColor(groupColor);

		// The group one button needs both conditions; for example, isFreeVersion true with a
		// single group still leaves it disabled.
		final boolean isPremium = isFreeVersion && hasGroups;
		final int premiumColor = ContextCompat.getColor(this,
			isPremium ? R.color.gt_black : R.color.gt_silver);
		groupOneButton.setEnabled(isPremium);
		groupOneButton.setTextColor(premiumColor);
	}

	/**
	 * 表示アイコンラベルを更新します。
	 */
	private void updateIconLabel() {
		iconValueLabel.setText(
			getString(R.string.gt_colon_with_katakana) +
				iconNames[iconIndex]);
	}

	/**
	 * 情報表示ラベルに現在の設定値を表示します。
	 */
	private void updateInfoLabel() {
		infoValueLabel.setText(
			getString(R.string.gt_colon_with_katakana) +
				infoNames[infoIndex]);
	}

	// 座標軸表示ラベルに現在の設定値を表示します。
	private void updateAxisLabel() {
		axisValueLabel.setText(
			getString(R.string.gt_colon_with_katakana) +
				axisNames[axisIndex]);
	}

	// 並び順設定ラベルに現在の設定値を表示します。
	private void updateOrderLabel() {
		orderValueLabel.setText(
			getString(R.string.gt_colon_with_katakana) +
				orderNames[orderIndex]);
	}

	/**
	 * 各設定枠の表示を切り替えます。
	 */
	private void updateVisibility() {
		// 各設定枠の表示を切り替える。
		for (LinearLayout row : optionRows) {
			row.setVisibility(optionRowVisibility);
		}

		for (TextView button : groupButtons) {
			button.setVisibility(groupButtonVisibility);
		}

		for (TextView button : tagButtons) {
			button.setVisibility(tagButtonVisibility);
		}

		for (LinearLayout row : tagRows) {
			row.setVisibility(tagRowVisibility);
		}

		for (LinearLayout row : cloudRows) {
			row.setVisibility(cloudRowVisibility);
		}

		filterRow.setVisibility(filterRowVisibility);

		// These run after the loops, so they override the section settings. With isFreeVersion
		// true the pro-save button and divider are hidden; otherwise the color row is hidden even
		// when its section is open.
		if (this.isFreeVersion) {
			saveProButton.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} else {
			colorRow.setVisibility(View.GONE);
		}

		// The negation of app.isFree() equals isFreeVersion, so the zip save button is hidden in
		// the same case as the pro-save button.
		if (!app.isFree()) {
			fileSaveZipButton.setVisibility(View.GONE);
		}
	}

	// 表示アイコンサイズラベルを更新します。
	private void updateSizeLabel() {
		sizeValueLabel.setText(
			getString(R.string.gt_colon_with_katakana) +
				sizeNames[sizeIndex]);
	}

	/**
	 * 表示順序ラベルを更新します。
	 */
	private void updateSortLabel() {
		sortValueLabel.setText(
			getString(R.string.gt_colon_with_katakana) +
				sortNames[sortIndex]);
	}

	/**
	 * タグ操作ボタンの有効・無効を切り替えます。
	 */
	private void updateTagButtons() {
		// The first button is enabled while fewer than 16 tags exist and the other two while at
		// least one exists. Example: 0 tags enables only the first, 16 tags enables only the
		// second and third, and 5 tags enables all three.
		final int tagNum = app.getTagCount();
		final boolean isFreeHead = (tagNum < 16);
		final boolean isFreeTail = (0 < tagNum);
		final int[] btnColors = new int[]{
			ContextCompat.getColor(this,
				isFreeHead ? R.color.gt_black : R.color.gt_silver),
			ContextCompat.getColor(this,
				isFreeTail ? R.color.gt_black : R.color.gt_silver),
			ContextCompat.getColor(this,
				isFreeTail ? R.color.gt_black : R.color.gt_silver),
		};

		tagButtonOne.setEnabled(isFreeHead);
		tagButtonOne.setTextColor(btnColors[0]);
		tagButtonTwo.setEnabled(isFreeTail);
		tagButtonTwo.setTextColor(btnColors[1]);
		tagButtonThree.setEnabled(isFreeTail);
		tagButtonThree.setTextColor(btnColors[2]);
	}

	/**
	 * 読み込み結果を表示します。
	 */
	private void showImportResult() {
		// Shows the backupData left by the most recent import.
		ShopTextUtils.showFileDialog(this, backupData);
	}

	// 復元画面を開きます。
	private void startDriveRestore(boolean isOverwrite, boolean isSelect) {

		// isOverwrite and isSelect are passed as extras, and the third flag is always false for
		// restores.
		Intent intent = new Intent(this, DriveRestoreActivity.class);

		intent.putExtra("50", isOverwrite);
		intent.putExtra("70", isSelect);
		intent.putExtra("69", false);

		startActivity(intent);
	}

	// バックアップ画面を開きます。
	private void startDriveBackupPrompt() {
		// Reached only for the FileSaveZip action.
		Intent intent = new Intent(this, DriveBackupActivity.class);
		intent.putExtra("71", true);
		startActivity(intent);
	}

	/**
	 * バックアップ画面を開きます。
	 */
	private void startDriveBackup(boolean toRestoreFolder, boolean isPackageConvert) {
		// Called for CloudBackup with (true, false), SaveFileZip with (false, false) and
		// SaveFileToPro with (false, true).
		Intent intent = new Intent(this, DriveBackupActivity.class);
		intent.putExtra("50", toRestoreFolder);
		intent.putExtra("69", isPackageConvert);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode,
		int resultCode,
		Intent data) {
		// For RESULT_OK only request code 0 does anything, and both the tag operation screen and
		// the all-groups screen use code 0, so either returning OK refreshes the tag buttons. OK
		// results with codes 1 to 3 are ignored, and any other result code refreshes the group
		// buttons.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 0: // Tag Operation
					updateTagButtons();
					return;
				default:
					// 不明な対応は無視
					break;
			}
		} else {
			// グループ編集～元の画面に戻ってきたらボタンを更新する。
			refreshButtons();
		}
	}

	/**
	 * ボタンがクリックされた場合の処理を行います。
	 */
	@Override
	public void onClick(View view) {
		// Each list row opens a ListDialogFragment preselected at the current index and routes the
		// tapped item to its chooser.
		if (view == colorRow) {
			final ListDialogFragment dialog =
				ListDialogFragment.newInstance(
					getString(R.string.gt_default_icon_color),
					colorNames, colorIndex);
			dialog.setItemListener(
				(d, which) -> onColorChosen(dialog, d, which));
			dialog.show(getSupportFragmentManager(), "color_dialog");

		} else if (view == sortRow) {
			final ListDialogFragment dialog =
				ListDialogFragment.newInstance(
					getString(R.string.gt_sort_order),
					sortNames,
					sortIndex);
			dialog.setItemListener((d, which) -> onSortChosen(dialog, d, which));
			dialog.show(getSupportFragmentManager(), "sort_dialog");

		} else if (view == iconRow) {
			final ListDialogFragment dialog =
				ListDialogFragment.newInstance(
					getString(R.string.gt_change_icon_table),
					iconNames,
					iconIndex);
			dialog.setItemListener((d, which) -> onIconChosen(dialog, d, which));
			dialog.show(getSupportFragmentManager(), "icon_dialog");

		} else if (view == infoRow) {
			final ListDialogFragment dialog =
				ListDialogFragment.newInstance(
					getString(R.string.gt_info_level),
					infoNames,
					infoIndex);
			dialog.setItemListener((d, which) -> onInfoChosen(dialog, d, which));
			dialog.show(getSupportFragmentManager(), "Info_dialog");

		} else if (view == sizeRow) {
			final ListDialogFragment dialog =
				ListDialogFragment.newInstance(
					getString(R.string.gt_icon_size),
					sizeNames,
					sizeIndex);
			dialog.setItemListener((d, which) -> onSizeChosen(dialog, d, which));
			dialog.show(getSupportFragmentManager(), "size_dialog");

		} else if (view == groupZeroButton) {
			// Each group button passes the same number as both the extra and the request code.
			Intent intent = new Intent(this, GroupActivity.class);
			intent.putExtra("15", 0);
			startActivityForResult(intent, 0);

		} else if (view == renameGroupButton) {
			// The EditText is made here and captured by the listener, so onTextEntered reads the
			// typed text when the positive button is pressed.
			final EditText text = ShopTextUtils.newInputEditText(this);
			EditTextDialog inputDialog = EditTextDialog.newInstance(
				getString(R.string.gt_group_make_error),
				getString(R.string.gt_input_group_name));
			inputDialog.setPositiveListener((d, which) -> onTextEntered(text, d, which));
			inputDialog.setEditText(text);
			inputDialog.show(getSupportFragmentManager(), "edit_dialog_fragment");

		} else if (view == groupOneButton) {
			Intent intent = new Intent(this, GroupActivity.class);
			intent.putExtra("15", 1);
			startActivityForResult(intent, 1);

		} else if (view == groupTwoButton) {
			Intent intent = new Intent(this, GroupActivity.class);
			intent.putExtra("15", 2);
			startActivityForResult(intent, 2);

		} else if (view == groupThreeButton) {
			Intent intent = new Intent(this, GroupActivity.class);
			intent.putExtra("15", 3);
			startActivityForResult(intent, 3);

		} else if (view == fileLoadZipButton) {
			// File and backup controls only record the action and ask for permission; the work
			// starts in onStoragePermissionGranted.
			pendingAction = FileAction.FileLoadZip;
			ensureStoragePermission();

		} else if (view == fileSaveZipButton) {
			pendingAction = FileAction.FileSaveZip;
			ensureStoragePermission();

		} else if (view == loadTextButton) {
			pendingAction = FileAction.LoadFileText;
			ensureStoragePermission();

		} else if (view == makeHeaderButton) {
			pendingAction = FileAction.MakeHeaderFile;
			ensureStoragePermission();

		} else if (view == cloudBackupRow) {
			pendingAction = FileAction.CloudBackup;
			ensureStoragePermission();

		} else if (view == cloudRestoreRow) {
			pendingAction = FileAction.CloudRestore;
			ensureStoragePermission();

		} else if (view == saveProButton) {
			pendingAction = FileAction.SaveFileToPro;
			ensureStoragePermission();

		} else if (view == changeRow) {
			startActivity(new Intent(PreferenceActivity.this, ChangeActivity.class));

		} else if (view == tagSetRow) {
			// Forwards the long array under key "14" from the intent that opened this screen, so
			// that intent must carry those extras.
			Intent source = getIntent();
			Bundle param = source.getExtras();
			long[] shopIds = param.getLongArray("14");
			Intent intent = new Intent(this, TagSetActivity.class);
			intent.putExtra("14", shopIds);
			startActivity(intent);

		} else if (view == tagButtonOne) {
			// Each tag button passes its own fixed command id to startTagOperation.
			startTagOperation(2131821052);

		} else if (view == tagButtonTwo) {
			startTagOperation(2131821050);

		} else if (view == tagButtonThree) {
			startTagOperation(2131821049);

		} else if (view == cardRow) {
			final ListDialogFragment dialog =
				ListDialogFragment.newInstance(
					getString(R.string.gt_input_shape_desc), cardNames, cardIndex);
			dialog.setItemListener((d, which) -> onCardChosen(dialog, d, which));
			dialog.show(getSupportFragmentManager(), "size_dialog");

		} else if (view == orderRow) {
			final ListDialogFragment dialog =
				ListDialogFragment.newInstance(
					getString(R.string.gt_order_by_screen), orderNames, orderIndex);
			dialog.setItemListener((d, which) -> onOrderChosen(dialog, d, which));
			dialog.show(getSupportFragmentManager(), "size_dialog");

		} else if (view == axisRow) {
			final ListDialogFragment dialog =
				ListDialogFragment.newInstance(
					getString(R.string.gt_info_by_screen), axisNames, axisIndex);
			dialog.setItemListener((d, which) -> onAxisChosen(dialog, d, which));
			dialog.show(getSupportFragmentManager(), "axis_dialog");

		} else {
			// Any other clicked view is treated as a section header. All sections are hidden first
			// and then only the matching one is shown, so at most one section is open, and
			// clicking an open header keeps it open.
			optionRowVisibility = View.GONE;
			groupButtonVisibility = View.GONE;
			tagButtonVisibility = View.GONE;
			tagRowVisibility = View.GONE;
			cloudRowVisibility = View.GONE;
			filterRowVisibility = View.GONE;

			if (view == sectionOneButton) {
				optionRowVisibility = View.VISIBLE;
			} else if (view == sectionTwoButton) {
				groupButtonVisibility = View.VISIBLE;
			} else if (view == sectionThreeButton) {
				tagButtonVisibility = View.VISIBLE;
			} else if (view == sectionFourButton) {
				tagRowVisibility = View.VISIBLE;
			} else if (view == sectionFiveButton) {
				cloudRowVisibility = View.VISIBLE;
			} else if (view == sectionSixButton) {
				filterRowVisibility = View.VISIBLE;
			}
			updateVisibility();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		// The theme is set before setContentView so that the inflated layout uses it.
		super.onCreate(savedInstanceBundle);
		app = (MiseApp) getApplication();
		setTheme(app.getThemeRes());
		setContentView(R.layout.activity_preference);

		Toolbar toolbar =
			findViewById(R.id.option_toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_close);
		setSupportActionBar(toolbar);
		setTitle(R.string.gt_option); // 画面タイトルを設定

		tagRepository = app.getStore();
		backupData = new MemoArchive.ImportResult();
		if (savedInstanceBundle != null) {
			// A recreation while the picker or the permission request is open keeps the action.
			pendingAction = (FileAction) savedInstanceBundle.getSerializable("pendingAction");
		}

		snackbarAnchor =
			findViewById(R.id.top_linear_layout);
		sectionOneButton =
			findViewById(R.id.view_menu);
		sectionTwoButton =
			findViewById(R.id.group_settings_button);
		sectionFourButton =
			findViewById(R.id.tag_view_menu);
		sectionFiveButton =
			findViewById(R.id.cloud_menu);
		sectionSixButton =
			findViewById(R.id.filter_menu);
		groupZeroButton =
			findViewById(R.id.view_all_groups);
		renameGroupButton =
			findViewById(R.id.rename_group_button);
		groupOneButton =
			findViewById(R.id.group_button_one);
		groupTwoButton =
			findViewById(R.id.group_button_two);
		groupThreeButton =
			findViewById(R.id.group_button_three);
		fileLoadZipButton =
			findViewById(R.id.cloud_backup_restore);
		fileSaveZipButton =
			findViewById(R.id.cloud_backup);
		loadTextButton =
			findViewById(R.id.file_load_text);
		makeHeaderButton =
			findViewById(R.id.make_header_str);
		sectionThreeButton =
			findViewById(R.id.view_shape_filter);
		tagButtonOne =
			findViewById(R.id.delete_tags_one);
		tagButtonTwo =
			findViewById(R.id.delete_tags_two);
		tagButtonThree =
			findViewById(R.id.delete_tags_three);
		saveProButton =
			findViewById(R.id.file_save_pro_button);
		cardTitleView =
			findViewById(R.id.show_card_label);
		orderTitleView =
			findViewById(R.id.order_label);
		axisTitleView =
			findViewById(R.id.axis_label);
		colorRow =
			findViewById(R.id.color_control);
		cardRow =
			findViewById(R.id.card_control);
		sortRow =
			findViewById(R.id.sort_control);
		sizeRow =
			findViewById(R.id.size_control);
		orderRow =
			findViewById(R.id.order_control);
		axisRow =
			findViewById(R.id.axis_control);
		iconRow =
			findViewById(R.id.icon_control);
		infoRow =
			findViewById(R.id.info_control);
		changeRow =
			findViewById(R.id.tag_change_control);
		tagSetRow =
			findViewById(R.id.tag_set_control);
		filterRow =
			findViewById(R.id.filter_control);
		cloudBackupRow =
			findViewById(R.id.sub_menu_backup);
		cloudRestoreRow =
			findViewById(R.id.sub_menu_restore);
		sortValueLabel =
			findViewById(R.id.sort_value);
		sizeValueLabel =
			findViewById(R.id.size_value);
		colorValueLabel =
			findViewById(R.id.color_value);
		iconValueLabel =
			findViewById(R.id.icon_value);
		infoValueLabel =
			findViewById(R.id.info_value);
		cardValueLabel =
			findViewById(R.id.card_value);
		orderValueLabel =
			findViewById(R.id.order_value);
		axisValueLabel =
			findViewById(R.id.axis_value);
		divider =
			findViewById(R.id.divider);

		// 各セクションボタンのリスナーを登録する。
		sectionOneButton.setOnClickListener(this);
		// isFreeVersion must be set before the listener wiring below, which depends on it. The
		// group section also opens when more than one group exists; section buttons left without a
		// listener are only grayed out.
		isFreeVersion = !(app.isFree());
		if (isFreeVersion || (1 < tagRepository.listGroups().size())) {
			sectionTwoButton.setOnClickListener(this);
		} else {
			sectionTwoButton.setTextColor(Color.GRAY);
		}
		if (isFreeVersion) {
			sectionThreeButton.setOnClickListener(this);
		} else {
			sectionThreeButton.setTextColor(Color.GRAY);
		}
		sectionFourButton.setOnClickListener(this);
		sectionFiveButton.setOnClickListener(this);
		sectionSixButton.setOnClickListener(this);

		// 各種設定変更ボタンのリスナーを登録する。
		optionRows = new LinearLayout[]{colorRow,
			sortRow,
			sizeRow,
			iconRow,
			infoRow};

		groupButtons = new TextView[]{
			groupZeroButton,
			renameGroupButton,
			groupOneButton,
			groupTwoButton,
			groupThreeButton};

		tagButtons = new TextView[]{
			tagButtonOne,
			tagButtonTwo,
			tagButtonThree};

		tagRows = new LinearLayout[]{
			changeRow,
			tagSetRow};

		cloudRows = new LinearLayout[]{
			cloudBackupRow,
			cloudRestoreRow};

		fileButtons = new TextView[]{loadTextButton, makeHeaderButton};

		// クリックリスナーを設定します。
		for (LinearLayout row : optionRows) {
			row.setOnClickListener(this);
		}

		for (TextView button : groupButtons) {
			button.setOnClickListener(this);
		}

		for (LinearLayout row : tagRows) {
			row.setOnClickListener(this);
		}

		// Cloud rows take both a click and a long click, which map to different FileActions in
		// onClick and onLongClick.
		for (LinearLayout row : cloudRows) {
			row.setOnClickListener(this);
			row.setOnLongClickListener(this);
		}

		for (TextView button : tagButtons) {
			button.setOnClickListener(this);
		}

		// The zip load and save buttons are wired whatever isFreeVersion is.
		fileLoadZipButton.setOnClickListener(this);
		fileSaveZipButton.setOnClickListener(this);
		for (TextView button : fileButtons) {
			if (isFreeVersion) {
				button.setOnClickListener(this);
			} else {
				button.setTextColor(Color.GRAY);
			}
		}
		saveProButton.setOnClickListener(this);

		// getExternalFilesDirs returns one entry per storage volume, so the card row needs
		// isFreeVersion and at least two volumes; otherwise its title and value are grayed and it
		// gets no listener.
		File[] ext_files = getExternalFilesDirs(null);
		if ((isFreeVersion) && (1 < ext_files.length)) {
			cardRow.setOnClickListener(this);
		} else {
			cardTitleView.setTextColor(Color.GRAY);
			cardValueLabel.setTextColor(Color.GRAY);
		}
		if (isFreeVersion) {
			orderRow.setOnClickListener(this);
			axisRow.setOnClickListener(this);
		} else {
			orderTitleView.setTextColor(Color.GRAY);
			orderValueLabel.setTextColor(Color.GRAY);
			axisTitleView.setTextColor(Color.GRAY);
			axisValueLabel.setTextColor(Color.GRAY);
		}

		// 各設定値の選択肢を用意します。
		sortNames = new String[]{getString(R.string.gt_ascending),
			getString(R.string.gt_descending),
			getString(R.string.gt_sort_by) + getString(R.string.gt_ascending),
			getString(R.string.gt_sort_by) + getString(R.string.gt_descending),};

		sizeNames = new String[]{
			getString(R.string.gt_large),
			getString(R.string.gt_medium),
			getString(R.string.gt_small)};

		colorNames = new String[]{
			getString(R.string.gt_blue),
			getString(R.string.gt_green),
			getString(R.string.gt_yellow),
			getString(R.string.gt_red),
			getString(R.string.gt_purple),
			getString(R.string.gt_shrimp),
			getString(R.string.gt_sky),
			getString(R.string.gt_gray)};

		iconNames = new String[]{
			getString(R.string.gt_fixed),
			getString(R.string.gt_default)};

		infoNames = new String[]{
			getString(R.string.gt_nothing),
			getString(R.string.gt_some),
			getString(R.string.gt_full),
			getString(R.string.gt_admin)};

		cardNames = new String[]{getString(R.string.gt_auto), getString(R.string.gt_manual)};

		orderNames = new String[]{
			getString(R.string.gt_columnar),
			getString(R.string.gt_row_first)};

		axisNames = new String[]{
			getString(R.string.gt_fixed),
			getString(R.string.gt_default)};

		// Preferences are read only after the names arrays exist. Sort and size default to index 1
		// and the others to 0.
		prefs = getSharedPreferences(app.getPrefsName(), MODE_PRIVATE);
		sortIndex = prefs.getInt("16", 1);
		updateSortLabel();

		sizeIndex = prefs.getInt("20", 1);
		updateSizeLabel();

		iconIndex = prefs.getInt("26", 0);
		updateIconLabel();

		infoIndex = prefs.getInt("40", 0);
		updateInfoLabel();

		cardIndex = prefs.getInt("67", 0);
		updateCardLabel();

		orderIndex = prefs.getInt("75", 0);
		updateOrderLabel();

		axisIndex = prefs.getInt("76", 0);
		updateAxisLabel();

		colorIndex = prefs.getInt("18", 0);
		updateColorLabel();
		// Button states depend on the group and tag counts, so they are set here and again when
		// other screens return.
		refreshButtons();
		updateTagButtons();

		// 各設定枠を非表示にします。
		optionRowVisibility = View.GONE;
		groupButtonVisibility = View.GONE;
		tagButtonVisibility = View.GONE;
		tagRowVisibility = View.GONE;
		cloudRowVisibility = View.GONE;
		filterRowVisibility = View.GONE;
		// Applies the all-hidden state together with the version-based overrides.
		updateVisibility();
		// Cleared at the end of setup so that only changes made on this screen leave it true.
		app.dataChanged = false;
	}

	@Override
	public boolean onLongClick(View view) {
		// Long clicks on the cloud rows pick alternative backup and restore actions. Returning
		// true consumes the event, while false leaves other views to their normal handling.
		if (view == cloudBackupRow) {
			pendingAction = FileAction.SaveFileZip;
			ensureStoragePermission();

		} else if (view == cloudRestoreRow) {
			pendingAction = FileAction.FileRestoreZip;
			ensureStoragePermission();

		} else {
			return false;
		}
		return true;
	}

	/**
	 * ツールバーのボタンが選択された場合の処理を記述します。
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The toolbar navigation icon, set to a close icon in onCreate, reports android.R.id.home
		// and finishes the screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the backup row follows the current data: with no shop stored,
		// its click listener is removed and both cloud labels turn gray. The long-click listeners
		// and the restore row's click listener stay as set in onCreate.
		TextView cloudMessage = findViewById(R.id.cloud_label);
		TextView restoreMessage = findViewById(R.id.cloud_restore_label);
		if (tagRepository.hasAnyShop()) {
			cloudBackupRow.setOnClickListener(this);
			cloudMessage.setTextColor(Color.BLACK);
			restoreMessage.setTextColor(Color.BLACK);
		} else {
			// 空の場合はボタンを押せないようにする。
			cloudBackupRow.setOnClickListener(null);
			cloudMessage.setTextColor(Color.GRAY);
			restoreMessage.setTextColor(Color.GRAY);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending action so that a recreation during the picker or permission request
		// does not lose it; onCreate reads it back.
		outState.putSerializable("pendingAction", pendingAction);
	}

	@Override
	protected void onStoragePermissionGranted() {
		// Dispatches the action from the last click. LoadFileText and MakeHeaderFile open a
		// picker; every other action opens a backup or restore screen directly with positional
		// flags.
		switch (pendingAction) {
			case LoadFileText:
				pickTextFile();
				break;
			case MakeHeaderFile:
				createHeaderFile();
				break;
			case CloudBackup:
				startDriveBackup(true, false);
				break;
			case CloudRestore:
				startDriveRestore(true, true);
				break;
			case FileLoadZip:
				startDriveRestore(false, false);
				break;
			case FileSaveZip:
				startDriveBackupPrompt();
				break;
			case FileRestoreZip:
				startDriveRestore(false, true);
				break;
			case SaveFileZip:
				startDriveBackup(false, false);
				break;
			case SaveFileToPro:
				startDriveBackup(false, true);
				break;
			default:
		}
	}

	@Override
	protected void showPermissionRationale() {
		// Uses snackbarAnchor, which onCreate assigns before any click can request permission.
		Snackbar.make(snackbarAnchor, getString(R.string.gt_storage_tag_permit), Snackbar.LENGTH_SHORT)
			.show();
	}

	/**
	 * Runs one picker-based file action: the progress dialog appears in onPreExecute on the main
	 * thread, the file work runs in doInBackground on a worker thread, and results show in
	 * onPostExecute on the main thread. As an inner class it uses the activity's fields and
	 * methods directly.
	 */
	private class FileActionTask extends AsyncTask<Void, Void, Void> {

		private final FileAction action;
		/**
		 * Set in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialogFragment progressDialog = null;

		FileActionTask(FileAction action) {
			this.action = action;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Only MakeHeaderFile and LoadFileText do any work; any other action returns at once.
			switch (action) {
				case MakeHeaderFile:
					writeHeaderFile();
					break;
				case LoadFileText:
					// backupData is replaced on the worker thread and read on the main thread by
					// showImportResult in onPostExecute. The last argument equals isFreeVersion.
					backupData = MemoArchive.importCsv(
						getApplicationContext(),
						tagRepository,
						pickedUri,
						!app.isFree());
					break;
				default:
					break;
			}
			return null;
		}


		@Override
		protected void onPreExecute() {
			int messageId;
			switch (action) {
				case MakeHeaderFile:
					// ファイルに保存します。
					messageId = R.string.gt_header_message;
					break;
				case LoadFileText:
					messageId = R.string.gt_import_type_text;
					break;
				default:
					messageId = 0;
					break;
			}
			// プログレスバーを表示する。
			this.progressDialog = ProgressDialogFragment.newInstance(
				getString(messageId), false);
			progressDialog.showWith(getSupportFragmentManager().beginTransaction());
		}


		@Override
		protected void onPostExecute(Void x) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Any exception while showing results is printed and swallowed, so a failure here does
			// not end the activity.
			try {
				if (action == FileAction.LoadFileText) {
					// refreshButtons runs first because the import is given tagRepository, whose
					// group count drives those buttons; then the import summary is shown.
					refreshButtons();
					showImportResult();
				} else if (action == FileAction.MakeHeaderFile) {
					// Once the header file is written, an alert with the follow-up message is
					// shown.
					final String message =
						getString(R.string.gt_import_standby_desc);
					ConfirmDialogFragment dialog =
						ConfirmDialogFragment.newAlert(
							getString(R.string.gt_warning), message);
					dialog.show(getSupportFragmentManager(), "makefile_dialog");
				}
				if (progressDialog != null) {
					progressDialog.getDialog().dismiss();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
