/*
 * Shows memo cards for one shop, or for every shop when the shop id is -1, and lets the user copy,
 * edit or delete a memo. onCreate reads the arguments, onCreateView builds the views and wires the
 * scroll listeners, and onResume sets allShops and reloads the list if needsReload was set.
 * reloadMemos queries the repository into memos and picks a start index, and addPage renders the
 * half-open window [renderedStart, renderedEnd) as cards, growing it at either edge on scroll.
 * Card and thumbnail clicks go through the shared mode field: a long press or beginAction sets it,
 * and performPendingAction runs the action once and resets it to normal.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * メモ一覧を表示するフラグメント。
 * 各メモは {@link ButtonRowView} で添付写真のサムネイル行を表示する。
 *
 * <ul>
 *   <li><b>{@link #shopId}</b> が -1 の場合は全店舗のメモを表示し、項目クリックでその店へ遷移する。</li>
 *   <li>具体の店 ID が指定された場合、その店のメモのみ表示しメモ追加が可能。</li>
 *   <li>メモ項目の長押し → 編集 / 削除 / コピー のアクションを選択可能（{@link Mode} で状態管理）。</li>
 *   <li>画面スクロールで上下に表示件数を拡張するページング（{@link #addPage}）。</li>
 * </ul>
 */
public class DailyMemoFragment extends Fragment
        implements View.OnClickListener, View.OnLongClickListener, ButtonRowView.ButtonRowListener {

    /** メモに対する操作モード */
    public enum Mode {
        /**
         * Any value other than normal makes the next card or thumbnail click run that action on
         * the clicked memo instead of navigating.
         */
        normal, copy, edit, delete
    }

    // 初回表示件数とスクロール時の追加件数
    private final int SCROLL_RENDER_NUM = 10;
    /**
     * SCROLL_RENDER_NUM sizes the first window after each reload, and SCROLL_RENDER_SKIP is the
     * number of cards added each time the scroll view reaches its top or bottom.
     */
    private final int SCROLL_RENDER_SKIP = 2;

    // メモ内容を店名・日付と共にクリップボードへコピーする
    private void copyToClipboard(long uniq) {
        // Searches the loaded memos for the id, so an id not in memos leaves msg null and shows no
        // snackbar. The clip holds the shop name, the date with weekday and the memo text, joined
        // by LINE_SEPARATOR, and any exception shows the abnormal snackbar instead.
        try {
            String msg = null;
            for (ShopDatabase.MemoRecord memo : memos) {
                if (memo.memoId == uniq) {
                    if (!TextUtils.isEmpty(memo.memo)) {
                        // In all-shops mode each memo carries its own shop id; otherwise every
                        // memo belongs to the fragment's shopId.
                        long shopid = allShops ? memo.shopUniq : shopId;

                        // 店情報 (名前) を取得
                        ShopDatabase.ShopRecord shop = memoRepository
                                .findShopByUniq(shopid);

                        ClipboardManager manager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("simple text",
                                shop.name +
                                ShopTextUtils.LINE_SEPARATOR +
                                ShopTextUtils.formatDateWithWeekday(memo.date) +
                                ShopTextUtils.LINE_SEPARATOR +
                                memo.memo);
                        manager.setPrimaryClip(clip);
                        msg = getString(R.string.copy) +
                                getString(R.string.copied);
                    } else {
                        msg = getString(R.string.daily_no_memo_exist);
                    }
                    // Stops at the first memo with a matching id.
                    break;
                }
            }
            if (msg != null) {
                Snackbar.make(layout, msg, Snackbar.LENGTH_SHORT).show();
            }
        } catch(Exception e) {
            e.printStackTrace();
            Snackbar.make(layout, getString(R.string.abnormal), Snackbar.LENGTH_LONG).show();
        }
    }

    private MiseApp app;
    /**
     * Both values are read back in onCreate under the same keys, and a shopUniq of -1 makes the
     * fragment list every shop's memos.
     */
    public static DailyMemoFragment newInstance(long shopUniq, boolean highlighted) {
        DailyMemoFragment fragment = new DailyMemoFragment();

        // フラグメントへのパラメータ設定
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate.
        args.putLong("0", shopUniq);
        args.putBoolean(HIGHLIGHTED_KEY, highlighted);
        fragment.setArguments(args);

        return(fragment);
    }

    // 背景色切り替え指定の引数キー
    private static final String HIGHLIGHTED_KEY = "1";

    // インテントのリクエスタの判定
    private final int REQ_ADDNEW_CODE = 1;

    // 対象とするお店の識別子 (-1 は全店舗)
    private long shopId;
    // すべてのお店のメモを対象とするかの判定
    private boolean allShops;
    // 背景色の選択
    private boolean highlighted;
    // アクション要求の状態
    private Mode mode;
    // 直近の読み込み以降にメモの状態が変更されたかどうかの判定
    private boolean needsReload;

    // メモリスト
    private List<ShopDatabase.MemoRecord> memos;
    // 画面表示場所
    private ConstraintLayout layout;
    // アプリから取得したデータ操作
    private ShopDatabase memoRepository;
    // メモ情報を表示する入れ物
    private LinearLayout memoList;
    // メモ追加操作
    private FloatingActionButton fab;
    // 開始位置
    private int renderedStart;
    // 終了位置
    private int renderedEnd;
    // コンテキスト
    private Context context;
    // メモが空の場合の表示
    private TextView empty;
    // 店の名称
    private TextView shopName;

    /**
     * Without arguments the fragment falls back to all shops. needsReload starts false, so
     * onResume loads nothing until requestReload, openShop or an input result sets it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        app = (MiseApp) getActivity().getApplication();

        memoRepository = app.getStore();
        if (getArguments() != null) {
            shopId = getArguments().getLong("0");
            highlighted = getArguments().getBoolean(HIGHLIGHTED_KEY);
        } else {
            shopId = -1;
        }
        needsReload = false;
        mode = Mode.normal;
    }
    /**
     * {@link ButtonRowView} からのアイテムクリックを受ける。
     * 通常モード中に allShops が true なら対応する店の詳細へ遷移、
     * 特定店のみなら写真を表示する Photo ビューへ遷移する。
     */
    @Override
    public void onItemClick(long memoId, int position) {
        // position is passed on as the starting photo. In single-shop normal mode a thumbnail tap
        // opens the photo viewer with the memo's whole photo string.
        if(mode == Mode.normal) {
            if(allShops) {
                openShop(memoId);
            } else {
                openPhoto(findMemoPhoto(memoId), position);
            }
        } else {
            performPendingAction(memoId);
        }
    }
    /** {@link ButtonRowView} からのアイテム長押しを受ける。 */
    @Override
    public boolean onItemLongClick(long memoId, int position) {
        // Delegates to beginMenu, so a long press on a thumbnail behaves the same as one on its
        // card.
        return(beginMenu(memoId));
    }
    // 編集・削除・コピーのアクション選択ダイアログを表示する。
    private void showActionDialog(long memoId) {
        // 項目の設定
        String[] items = {getString(R.string.action_name_copy),
                          getString(R.string.action_name_edit),
                          getString(R.string.action_name_delete)};

        // ダイアログ表示
        ListDialogFragment fragment = ListDialogFragment.newInstance(
                                            "", items, -1);
        // The index follows the order of items: 0 copy, 1 edit, 2 delete. The mode is applied at
        // once to the long-pressed memo, so no second tap is needed.
        fragment.setItemListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                if(index == 0) {
                    mode = Mode.copy;
                } else if(index == 1) {
                    mode = Mode.edit;
                } else if(index == 2) {
                    mode = Mode.delete;
                }
                performPendingAction(memoId);
            }
        });
        fragment.show(getActivity().getSupportFragmentManager(), "edit_dialog_fragment");
    }
    /**
     * アイテムの長押しでアクション選択ダイアログを開く（通常モード時のみ）。
     *
     * @return 処理が実行された場合 true
     */
    private boolean beginMenu(long memoId) {
        // Returns false while an action is pending, which leaves the long press unconsumed and
        // opens no second dialog.
        boolean result = (mode == Mode.normal);
        if(result) {
            showActionDialog(memoId);
        }
        return(result);
    }
    // 写真が1枚以上存在した場合に、サムネイル行を表示する
    private void showPhotos(ShopDatabase.MemoRecord orgRecord,
                            LinearLayout mphotos) {
        mphotos.removeAllViews();

        // The row appears only when the filtered id array has a non-empty first element; otherwise
        // the container is GONE so an empty card takes no space.
        String[] photoArray = app.filterValidIds(orgRecord.photo);
        if((photoArray != null) && (photoArray.length > 0) && !TextUtils.isEmpty(photoArray[0])) {
            mphotos.setVisibility(View.VISIBLE);
            ButtonRowView buttonRow = new ButtonRowView(getActivity());
            buttonRow.setListener(this);
            // Thumbnails load through this fragment's LoaderManager, and the memo id is passed so
            // that clicks come back to onItemClick and onItemLongClick with that id.
            buttonRow.createButtons(LoaderManager.getInstance(this), orgRecord.memoId, photoArray, app.getCellSize());
            mphotos.addView(buttonRow.getScrollView());
        } else {
            mphotos.setVisibility(View.GONE);
        }
    }
    /**
     * 表示範囲 (renderedStart / renderedEnd) を next に応じて後方または
     * 前方へ num 件広げ、メモの View を追加する。
     */
    private void addPage(boolean next, int num) {
        // Forward example: with 25 memos, renderedEnd 20 and num 10, posi starts at 20,
        // renderedEnd is clamped from 30 to 25, and cards 20 to 24 are appended. An empty list
        // only shows the empty label.
        int length = memos.size();
        if(length > 0) {
            empty.setVisibility(View.GONE);
            if(next) {
                if(renderedEnd < length) {
                    int posi = renderedEnd;
                    renderedEnd += num;
                    if(length < renderedEnd) {
                        renderedEnd = length;
                    }
                    for(; posi < renderedEnd; posi++) {
                        memoList.addView(createMemoView(posi));
                    }
                }
            } else {
                // Backward example: with renderedStart 3 and num 2, posi is 2 and renderedStart
                // becomes 1. Card 2 and then card 1 are each inserted at index 0, which keeps them
                // in list order above the existing cards.
                if(renderedStart > 0) {
                    int posi = renderedStart - 1;
                    renderedStart -= num;
                    if(renderedStart < 0) {
                        renderedStart = 0;
                    }
                    for(; renderedStart <= posi; posi--) {
                        memoList.addView(createMemoView(posi), 0);
                    }
                }
            }
        } else {
            empty.setVisibility(View.VISIBLE);
        }
    }
    /**
     * 指定されたメモを削除する確認ダイアログを表示する。
     */
    private void confirmDelete(long memoId) {
        ConfirmDialogFragment fragment = ConfirmDialogFragment
                                         .newWithCheckbox(
                                         getString(R.string.action_name_delete),
                                         getString(R.string.delete_confirm_message),
                                         false);
        fragment.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After deleting, the list is reloaded from the first memo, since an editDate of 0
                // leaves renderedStart at 0.
                memoRepository.deleteMemo(memoId);
                reloadMemos(0);
            }
        });
        fragment.show(getActivity().getSupportFragmentManager(), "delete_dialog_fragment");
    }
    // 選択中のモードに応じた処理を行い、通常モードに戻す
    private void performPendingAction(long memoId) {
        // The mode is reset after the switch whatever the outcome, so each chosen action applies
        // to exactly one memo; normal mode does nothing here.
        switch(mode) {
        case copy:
            copyToClipboard(memoId);
            break;
        case edit:
            // 編集モード ... メモ入力画面表示
            openEditMemo(memoId);
            break;
        case delete:
            // 削除モード ... 削除確認ダイアログの表示
            confirmDelete(memoId);
            break;
        default:
            break;
        }
        // 対象となるメモの操作終了
        mode = Mode.normal;
    }
    // 1件分のメモの View を作成して返す。
    private LinearLayout createMemoView(int posi) {
        // Inflated without a parent because addPage decides where the card is inserted.
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout memoView = (LinearLayout)inflater.inflate(R.layout.daily_memoitem_layout, null);
        // 全体を選択可能にしてタッチ応答を実現
        CardView cardView = memoView.findViewById(R.id.memoCardRoot);
        // タグでメモの識別子を受け渡す
        cardView.setTag(memos.get(posi).memoId);
        cardView.setOnClickListener(this);
        cardView.setOnLongClickListener(this);
        // 日付の表示
        TextView memoDate = memoView.findViewById(R.id.memoDate);
        memoDate.setText(
            ShopTextUtils.formatDateWithWeekday(memos.get(posi).date)
        );
        // ランクの表示
        LinearLayout memoTags = memoView.findViewById(R.id.memoTags);
        app.showTagChips(memos.get(posi).rank, memoTags);
        // 店の名称の表示設定
        shopName = memoView.findViewById(R.id.memoShop);
        if(allShops) {
            // 表示時に店の名称を見つける
            shopName.setText(memoRepository.findShopName(
                                        memos.get(posi).shopUniq));
            shopName.setVisibility(View.VISIBLE);
        } else {
            shopName.setVisibility(View.GONE);
        }
        // メモ内容の表示設定
        TextView memoText = memoView.findViewById(R.id.memoMemo);
        memoText.setText(memos.get(posi).memo);
        // 写真の表示
        LinearLayout memoPhoto = memoView.findViewById(R.id.memoPhoto);
        showPhotos(memos.get(posi), memoPhoto);
        return(memoView);
    }
    // 指定メモの写真情報を取得する
    private String findMemoPhoto(long memoId) {
        // Returns an empty string when no loaded memo has the id.
        String photo = "";
        for(ShopDatabase.MemoRecord onemo : memos) {
            if(onemo.memoId == memoId) {
                photo = onemo.photo;
                break;
            }
        }
        return(photo);
    }
    // 新規メモの入力画面を表示する
    private void openNewMemo() {
        // A uniqid of -1 marks a new memo for this shop. The result returns to onActivityResult
        // under REQ_ADDNEW_CODE.
        Intent intent = new Intent(context, DailyMemoInputActivity.class);
        intent.putExtra("shopuniq", shopId);
        intent.putExtra("46", true);
        intent.putExtra("47", false);
        intent.putExtra("uniqid", -1L);
        // メモ入力画面表示
        startActivityForResult(intent, REQ_ADDNEW_CODE);
    }
    // 既存メモの編集画面を表示する
    private void openEditMemo(long memoId) {
        // Only the memo id is sent, with no shop id. The result is handled by the same
        // REQ_ADDNEW_CODE branch as a new memo.
        Intent intent = new Intent(context, DailyMemoInputActivity.class);
        // メモ入力画面に対して、メモの識別子と編集であることを通知
        intent.putExtra("uniqid", memoId);
        intent.putExtra("46", true);
        // メモ入力画面表示
        startActivityForResult(intent, REQ_ADDNEW_CODE);
    }
    // 写真を表示する画面へ遷移する
    private void openPhoto(String ids, int pos) {
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra("photo", ids);
        intent.putExtra("posi", pos);

        // Request code 0 matches no branch in onActivityResult, so the viewer's result is ignored.
        startActivityForResult(intent, 0);
    }
    // メモに対応するお店の画面を表示する
    private void openShop(long memoId) {
        // メモからお店の検索
        long shopuniq = memoRepository.findRowIdByMemo(memoId);
        if(memoRepository.hasShopRow(shopuniq)) {
            Intent shopIntent = new Intent(context, ShopActivity.class);
            shopIntent.putExtra("03", shopuniq);
            startActivity(shopIntent);
            // Marks the list stale so that the next onResume refreshes it after the shop screen
            // closes.
            needsReload = true;
        } else {
            Snackbar.make(layout, getString(R.string.shop_does_not_exist), Snackbar.LENGTH_SHORT).show();
        }
    }
    /**
     * 次にクリックされたメモに対する操作モードを設定し、ユーザーに通知する。
     */
    public void beginAction(DailyMemoFragment.Mode mode) {
        // Copy mode is set without any snackbar; only edit and delete show a message.
        this.mode = mode;
        String actionName = "";
        if(mode == Mode.edit) {
            actionName = getString(R.string.action_name_edit);
        } else if(mode == Mode.delete) {
            actionName = getString(R.string.action_name_delete);
        }
        if(!TextUtils.isEmpty(actionName)) {
            String msg = actionName + getString(R.string.indicate_clipboard) +
                         getString(R.string.copy) + getString(R.string.disabled);
            Snackbar.make(layout, msg, Snackbar.LENGTH_SHORT).show();
        }
    }
    /**
     * このフラグメントに対してメモがあるかどうかを返す。
     */
    public boolean hasMemos() {
        boolean result;
        // memos is null until the first reload, and the resulting exception is caught and reported
        // as false.
        try {
            result = memos.size() > 0;
        } catch (Exception e) {
            result = false;
        }
        return(result);
    }
    /**
     * 外部からのメモ再取得要求をマークする。次回 onResume で反映される。
     */
    public void requestReload() {
        needsReload = true;
    }
    /**
     * メモ入力画面と日付選択の結果を処理する。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle = null;
        try {
            // data is null when the called screen returns without an intent; the caught exception
            // leaves bundle null and nothing is processed.
            bundle = data.getExtras();
        } catch (NullPointerException e) {
            /* pass */
        }
        if(bundle != null) {
            if((requestCode == REQ_ADDNEW_CODE) && (resultCode == AppCompatActivity.RESULT_OK)) {
                if(bundle.getBoolean("42")) {
                    long memoUniq = bundle.getLong("uniqid");
                    // If the returned record's memoId is -1, the id from the result is written
                    // into it before the fields are copied.
                    ShopDatabase.MemoRecord descData = memoRepository.findMemo(memoUniq);
                    if(descData.memoId == -1) {
                        descData.memoId = memoUniq;
                    }
                    // Setting needsReload here lets the following onResume, which runs after
                    // onActivityResult, show the saved changes.
                    needsReload = bundle.getBoolean("42");
                    if(needsReload) {
                        String oldPhoto;
                        String newPhoto = bundle.getString("photo");
                        if(descData.memoId == -1) {
                            descData.memoId = memoUniq;
                        } else {
                            oldPhoto = descData.photo;
                            // 写真が変更された場合は古い写真を整理する
                            if(!newPhoto.equals(oldPhoto)) {
                                // Receives both the new and the old photo strings when they
                                // differ, and the record then takes the new value.
                                memoRepository.deletePhotosNotIn(true, newPhoto, oldPhoto);
                                descData.photo = newPhoto;
                            }
                        }
                    }
                    // 入力画面の結果をメモに反映して保存する
                    descData.shopUniq = bundle.getLong("shopuniq");
                    descData.date = bundle.getLong("date");
                    descData.memo = bundle.getString("memo");
                    descData.rank = bundle.getInt("rank");

                    memoRepository.saveMemo(descData);
                }
            } else if((requestCode == 2) && (resultCode == AppCompatActivity.RESULT_OK)) {
                // Request code 2 is the target code set in showDatePicker; the list is reloaded so
                // that it starts near the picked date.
                reloadMemos(bundle.getLong("date"));
            }
        }
    }
    /**
     * メモ追加ボタンとメモカードのクリックを処理する。
     */
    @Override
    public void onClick(View view) {
        try {
            if(view == fab) {
                // For free users the limit is checked against the size of the loaded list, which
                // here is capped at 2.
                if(app.isFree() && (memos.size() >= 2)) {
                    // メモ数限界に到達
                    String msg = String.format(getString(R.string.daily_recorded_max_message),
                                               2);
                    Snackbar.make(layout, msg, Snackbar.LENGTH_SHORT).show();
                } else {
                    openNewMemo();
                }
            } else if(view instanceof CardView) {
                // In single-shop normal mode a card click does nothing; only all-shops mode
                // navigates to the shop.
                long memoId = (long)view.getTag();
                if(mode == Mode.normal) {
                    if(allShops) {
                        openShop(memoId);
                    }
                } else {
                    performPendingAction(memoId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(layout, getString(R.string.abnormal), Snackbar.LENGTH_LONG).show();
        }
    }
    /**
     * 画面復帰時に表示モードを設定し、必要に応じてメモを再読み込みする。
     */
    @Override
    public void onResume() {
        super.onResume();
        // allShops is set only here, so reloadMemos and the click handlers depend on onResume
        // having run. The highlight color applies only to single-shop lists.
        if(shopId == -1) {
            fab.hide();
            allShops = true;
        } else {
            fab.show();
            // 背景色の設定
            layout.setBackgroundColor(ContextCompat.getColor(context,
                            highlighted ? R.color.colorLightPattern : R.color.colorGrayLightPattern));
            allShops = false;
        }
        if(needsReload) {
            reloadMemos(0);
            needsReload = false;
        }
    }
    /**
     * Opens a date picker that targets this fragment with request code 2, so the chosen date
     * arrives in onActivityResult.
     */
    public void showDatePicker() {
        DatePickerFragment fragment = new DatePickerFragment();
        // 受け渡しパラメータ設定
        Bundle bundle = new Bundle();
        bundle.putInt("34", 0);
        bundle.putInt("38", 0);
        bundle.putInt("39", 0);
        fragment.setArguments(bundle);
        fragment.setTargetFragment(this, 2);

        fragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    // メモリストの取得と表示
    public void reloadMemos(long editDate) {
        // The old cards are removed before memos is replaced, so cards and list cannot get out of
        // step.
        memoList.removeAllViews();

        if(allShops) {
            memos = memoRepository.queryAllMemos(true);
        } else {
            // 指定店のメモ取得
            memos = memoRepository.memosOfShop(shopId);
        }
        // 編集対象の日付位置の検索
        renderedStart = 0;
        // renderedStart counts memos dated at least one day after editDate. For example, with
        // memos on D+2, D+1, D and D-1 and editDate D, the first two qualify and rendering starts
        // at index 2.
        if(editDate != 0) {
            for(ShopDatabase.MemoRecord memo : memos) {
                // 指定日の翌日以降のメモの数だけ開始位置をずらす。
                if((editDate + DateUtils.DAY_IN_MILLIS) <= memo.date) {
                    renderedStart++;
                }
            }
        }
        // An empty window makes the addPage call below render up to SCROLL_RENDER_NUM cards
        // forward from the start.
        renderedEnd = renderedStart;
        // 以下にて初回の描画一式をまず登録する。
        addPage(true, SCROLL_RENDER_NUM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // メモＵＩ表示
        View fragmentWindow = inflater.inflate(R.layout.daily_memolist_activity, container, false);
        layout = fragmentWindow.findViewById(R.id.daily_memoList);
        memoList = fragmentWindow.findViewById(R.id.daily_linearMemos);
        fab = fragmentWindow.findViewById(R.id.floatingActionButton);
        fab.setOnClickListener(this);
        empty = fragmentWindow.findViewById(R.id.daily_memoEmpty);

        // Reaching the top prepends earlier cards and reaching the bottom appends later ones,
        // SCROLL_RENDER_SKIP at a time.
        TnkScrollView scrollView = fragmentWindow.findViewById(R.id.daily_memoScroll);
        scrollView.setScrollToTopListener(
            new TnkScrollView.TopListener() {
                @Override
                public void onScrollToTop(TnkScrollView scrollView) {
                    addPage(false, SCROLL_RENDER_SKIP);
                }
            });
        scrollView.setScrollToBottomListener(
            new TnkScrollView.BottomListener() {
                @Override
                public void onScrollToBottom(TnkScrollView scrollView) {
                    addPage(true, SCROLL_RENDER_SKIP);
                }
            });
        return(fragmentWindow);
    }

    /**
     * Long presses on cards use the same memo-id tag and dialog path as long presses on
     * thumbnails.
     */
    @Override
    public boolean onLongClick(View v) {
        // アクション選択ダイアログを表示する。
        return(beginMenu((long)v.getTag()));
    }
}
