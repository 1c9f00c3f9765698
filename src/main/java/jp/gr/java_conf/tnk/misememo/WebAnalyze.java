/*
 * Lets the user browse to a page in a WebView and hand its URL, title and text back to the calling
 * activity. onNewIntent reads the "mode" and "weburl" extras and loads the URL. While the page
 * loads, PageLoadClient shows a progress dialog. When loading ends, it injects a script that
 * passes the page HTML through the "activity" JavaScript bridge into webSource. Choosing the
 * decide menu item runs decide, which converts that HTML to text, or on Google pages uses a share
 * link from the clipboard. It then returns the data with RESULT_OK; until then the result stays
 * RESULT_CANCELED.
 */
package jp.gr.java_conf.tnk.misememo;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

public class WebAnalyze extends AppCompatActivity {

	private MenuItem menuDecide;
	private WebView mWebView;
	private String webSource = null;	// HTMLソース
	public enum WebSourceType {WEB, TABE, GNAVI, GOOGLE}
	/**
	 * Set from the "mode" extra; onPageFinished compares it with WEB to decide whether to close
	 * the progress dialog on titles containing "site:".
	 */
	private WebSourceType webMode;
	private ClipboardManager clipboardManager;
	private ProgressDialogFragment progressDialog;

	@Override
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MiseApp app = (MiseApp)getApplication();
		setTheme(app.getThemeRes());
		setContentView(R.layout.web_analyze);
		final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.arrow_left_alt_mono_white);
		setSupportActionBar(toolbar);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Any finish that does not go through a successful decide, such as back, home or a
		// cancelled dialog, returns a cancelled result.
		setResult(RESULT_CANCELED);

		mWebView = findViewById(R.id.webView1);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDisplayZoomControls(false);
		mWebView.setWebViewClient(new PageLoadClient());
		// Exposes this activity to page scripts as window.activity, which the script injected in
		// onPageFinished uses to call viewSource.
		mWebView.addJavascriptInterface(this, "activity");
		clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

		// Empties the clipboard so decide only accepts a Google share link copied after this
		// screen opened.
		final ClipData clipData = ClipData.newPlainText("copied_text", "");
		clipboardManager.setPrimaryClip(clipData);
		// The launching intent goes through the same handling as later intents.
		onNewIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
        // Clients are detached before destroy so no page callbacks reach this activity afterwards;
        // decide checks mWebView for null.
        mWebView.setVisibility(View.GONE);
        mWebView.clearCache(true);
        mWebView.stopLoading();
		mWebView.setWebChromeClient(null);
		mWebView.setWebViewClient(null);
		unregisterForContextMenu(mWebView);
        mWebView.destroy();
		mWebView = null;
        super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Back stops the load and closes the dialog, then normal key dispatch continues.
			mWebView.stopLoading();
			closeProgressDialog();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) {
		getMenuInflater().inflate(R.menu.empty, aMenu);
		// PageLoadClient hides this item while a page loads and shows it afterwards; it stays null
		// until the menu is created, which the client checks.
		menuDecide = aMenu.findItem(R.id.action_decide);
		return true;
}

	@SuppressLint("NonConstantResourceId")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_decide: {
				decide();
				break;
			}
			case android.R.id.home: {
				finish();
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Clearing the previous HTML makes onPageStarted show a fresh progress dialog for the new
		// URL.
		webSource = null;
		final Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// A missing mode finishes at once; a missing "weburl" leaves the WebView blank.
			webMode = (WebSourceType) bundle.get("mode");
			if (webMode == null) {
				finish();
			}
			else {
				String url = bundle.getString("weburl");
				if (url != null) {
					final String ampPrefix = "www.google.co.jp/amp/s/";			// AMPの処理
					if (url.indexOf(ampPrefix) > 0) {
						url = url.replace(ampPrefix, "");
						url = ShopTextUtils.stripAmpSuffix(url);
					}
					mWebView.loadUrl(url);
				}
			}
		} else {
			finish();
		}
	}

	private void decide() {
		String url = null;

		String webClip = null;
        if (clipboardManager != null) {
			if (clipboardManager.hasPrimaryClip()) {
				// Any failure while reading the clip, such as an item with no text, is caught and
				// leaves webClip null.
				try {
					final ClipData clipData = clipboardManager.getPrimaryClip();
             		webClip = clipData.getItemAt(0).getText().toString();
              	} catch (Exception e) {
              		e.printStackTrace();
              	}
			}
        }
        String source = null;
		if (mWebView != null && mWebView.getUrl() != null) {
			// For non-Google pages, the text comes from the HTML that viewSource stored for the
			// current page.
			if (!mWebView.getUrl().contains("google.co")) {
				url = mWebView.getUrl();
				source = ShopTextUtils.htmlToText(webSource);
			} else {
				// Googleのページではクリップボードにコピーされた共有URLを使う
				if (!TextUtils.isEmpty(webClip) && webClip.contains("//g.co")) {
					url = webClip;
					source = "";
				} else {
					// Without a usable share link, url stays null, so only the alert is shown and
					// the activity stays open.
					final ConfirmDialogFragment dialog = ConfirmDialogFragment.newAlert(getString(R.string.menu_confirm), getString(R.string.copied_nourl) + getString(R.string.copied_nourl2));
					dialog.setPositiveListener(WebAnalyze::onClick);
					dialog.show(getSupportFragmentManager(), "dialog");
				}
			}
		}

		// Result extras are "webname" (page title), "weburl" and "01" (page text, empty for Google
		// share links).
		if (!TextUtils.isEmpty(url)) {
			final Intent intent = new Intent();
			intent.putExtra("webname", mWebView.getTitle());
			intent.putExtra("weburl", url);
			intent.putExtra("01", source);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private static void onClick(final DialogInterface dialog, final int which) {
	}

	// Called by the page script in onPageFinished; keeps the page's HTML.
	@JavascriptInterface
	public void viewSource(String html) {
		webSource = html;
	}

	private void showErrorSnackbar() {
		Snackbar.make(mWebView, R.string.msg01_not_chrome, Snackbar.LENGTH_SHORT).show();
	}

	private void closeProgressDialog() {
		if (progressDialog != null && progressDialog.getDialog() != null) {
			progressDialog.getDialog().dismiss();
		}
	}

	// Webクライアント
	private class PageLoadClient extends WebViewClient {

		private void finishOnDialogClick(final DialogInterface dialog, final int which) {
			WebAnalyze.this.finish();
		}

		@Override
		public void onPageStarted(WebView webview, String url, Bitmap favicon) {
			super.onPageStarted(webview, url, favicon);
			// Hidden while loading so decide cannot run before the new page's HTML is captured.
			if (menuDecide != null) {
				menuDecide.setVisible(false);
			}
			// webSource is null only until the first viewSource call after onNewIntent, so later
			// in-page navigations show no dialog; cancelling the dialog finishes the activity.
			if (webSource == null) {
				if (progressDialog != null) {
					progressDialog.dismiss();	// 前のページの読み込み中ダイアログを閉じる
				}
				progressDialog = ProgressDialogFragment.newInstance(getString(R.string.msg06_loading_web), true);
				progressDialog.setCancelListener(this::finishOnDialogClick);
				progressDialog.showWith(getSupportFragmentManager().beginTransaction());
			}
		}
		@Override
		public void onPageFinished(WebView webview, String url) {
			super.onPageFinished(webview, url);
			if (menuDecide != null) {
				menuDecide.setVisible(true);
			}
			// 終了後タイトルバーに表示する。
			// タイトルに site: が含まれないとき、または webMode == WebSourceType.WEB のときのみダイアログを閉じる。
			final String title = mWebView.getTitle();
			setTitle(title);
			if (title != null) {
				if (!title.contains("site:") || webMode == WebSourceType.WEB) {
					closeProgressDialog();
				}
			}
			if (webview != null) {
				// Runs in the loaded page and sends its full outerHTML to viewSource via the
				// bridge registered in onCreate.
				webview.loadUrl("javascript:window.activity.viewSource(document.documentElement.outerHTML);");
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			// Only reports the error; the progress dialog is left to onPageFinished or back.
			showErrorSnackbar();
		}
	}
}
