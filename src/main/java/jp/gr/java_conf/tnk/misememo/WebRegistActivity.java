/*
 * Edits the name and URL of a shop's web link and returns them to the caller. The keyword and
 * place from the launching intent build a web search query: the Web button opens WebAnalyze on
 * that query page and takes its name, URL and page text back through onActivityResult, while the
 * Tabelog and Gnavi buttons load the results page through DataLoadTask, keep hits for that site,
 * then fill the fields directly or through a pick-list. Accepting a result, whether from the OK
 * item, a single hit, a list pick or a "//g.co" analysis result, calls saveResult, which returns
 * the position, a tag string and the page text and closes the activity.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class WebRegistActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Their current text, not any separate state, is what saveResult turns into the returned tag.
     */
    private EditText nameEdit, urlEdit;
    private Button webButton, tabelogButton, gnaviButton, openButton, clearButton;
    /**
     * Place and keyword come from the launching intent; pageText holds text from a WebAnalyze
     * result, or an empty string once a site search picks a page.
     */
    private String placeWide = null, placeLocal = null, searchKeyword = null, pageText = null;
    /**
     * List position given by the caller, echoed back unchanged so it knows which entry to update.
     */
    private int position = 0;
    /**
     * Base URL of the web search behind the Web, Tabelog and Gnavi buttons; the words follow it.
     */
    static String searchUrl = "https://www.google.co.jp/search?q=";

    /**
     * One search hit: the display title and link target as read from the results page.
     */
    static class SearchResult {
        final String title;
        final String url;
        SearchResult(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    /**
     * Used by filterResults to keep only URLs with the expected path depth.
     */
    private int countSlashes(@NonNull String s) {
        int cnt = 0;
        for(char c: s.toCharArray()) if(c == '/') ++cnt;
        return cnt;
    }

    /**
     * Collects each hit's title and href from div.yuRUbf blocks, filters them for the chosen site,
     * and acts on how many remain: none shows a toast, one is saved at once, several open a list
     * dialog. Load failures are ignored.
     */
    private void searchSite(@NonNull WebAnalyze.WebSourceType wt, @NonNull String url) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        new DataLoadTask(this, ft, url, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                Document htmlDoc = (Document) result;
                ArrayList<SearchResult> resultList = new ArrayList<>();
                for(Element e: htmlDoc.select("div.yuRUbf")) {
                    String title = e.text();
                    // When "›" appears, only the text before its first occurrence is kept as the
                    // title, so trailing link text is dropped.
                    String[] split = title.split("›");
                    if(1 < split.length) title = split[0];
                    resultList.add(new SearchResult(title, e.select("a").attr("href")));
                }
                ArrayList<SearchResult> filtered = filterResults(wt, resultList);
                if(filtered.size() == 0)
                    Toast.makeText(getApplicationContext(), getString(R.string.toast1), Toast.LENGTH_SHORT).show();
                else if(filtered.size() == 1) {
                    nameEdit.setText(filtered.get(0).title);
                    urlEdit.setText(filtered.get(0).url);
                    // A page picked from search results brings no page text, so an empty string
                    // replaces any text left by an earlier WebAnalyze result.
                    pageText = "";
                    WebRegistActivity.this.saveResult();
                } else {
                    // Titles are placed in the same order as filtered, so the dialog's index which
                    // maps back to the matching entry.
                    String[] titleArray = new String[filtered.size()];
                    for(int i = 0; i < filtered.size(); ++i) titleArray[i] = filtered.get(i).title;
                    ListDialogFragment frag = ListDialogFragment.newInstance(getString(R.string.alertdlg7), titleArray, -1);
                    frag.setItemListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            frag.dismiss();
                            nameEdit.setText(filtered.get(which).title);
                            urlEdit.setText(filtered.get(which).url);
                            pageText = "";
                            saveResult();
                        }
                    });
                    frag.setNegativeListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling leaves the fields as they were and only shows a toast.
                            frag.dismiss();
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.toast6), Toast.LENGTH_LONG).show();
                        }
                    });
                    frag.show(getSupportFragmentManager(), "sort_dialog");
                }
            }
            @Override
            public void onFailure(Exception exception) {
                // 何もせずに終了
            }
        }).execute();
    }

    /**
     * Sends back the position received at start, the tag string under "tabe" and pageText under
     * "01", then closes. pageText is null if no search or analysis set it.
     */
    private void saveResult() {
        Intent intent = new Intent();

        // 事前にnamePlaceholderにHintが設定されているが、このままだと
        // new WebItem()した時に空文字が入ってしまうためここで入れる
        if((TextUtils.isEmpty(nameEdit.getText())) && !TextUtils.isEmpty(urlEdit.getText()))
            nameEdit.setText(nameEdit.getHint());

        // The tag is built from whatever the fields hold now, including the hint copied in above.
        WebItem tag = new WebItem(nameEdit.getText().toString(), urlEdit.getText().toString());
        intent.putExtra("position", position);
        intent.putExtra("tabe", tag.toTagString());
        intent.putExtra("01", pageText);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Does nothing when the keyword is null or empty. WEB hands the plain query URL to WebAnalyze;
     * Tabelog and Gnavi append "+site:" and the site domain and search here instead.
     */
    private void startSearch(@NonNull WebAnalyze.WebSourceType wt) {
        final String startQuoteSite = "+" + "site:";
        if(!TextUtils.isEmpty(searchKeyword)) {
            if(wt == WebAnalyze.WebSourceType.WEB) {
                String searchUrl = buildSearchUrl(new StringBuilder()); // "...search?q=" + "キーワード" + "市区町村名"
                launchAnalyzer(wt, searchUrl, false);

            }
            else {
                String query = ((wt == WebAnalyze.WebSourceType.TABE)) ?
                        startQuoteSite + "tabelog.com" :
                        startQuoteSite + "gnavi.co.jp";
                String searchUrl = buildSearchUrl(new StringBuilder(query)); // "...search?q=" + "キーワード" + "市区町村名" + "+site:" + "ドメイン"
                searchSite(wt, searchUrl);
            }
        }
    }

    /**
     * Request code 0 is the one onActivityResult handles; mode, URL and the site flag travel as
     * extras.
     */
    private void launchAnalyzer(@NonNull WebAnalyze.WebSourceType wt, @NonNull String url, boolean isWeb) {
        Intent intent = new Intent(this, WebAnalyze.class);
        intent.putExtra("mode", wt);
        intent.putExtra("weburl", url);
        intent.putExtra("site", isWeb);
        startActivityForResult(intent,0);
    }

    /**
     *
     * @param wt ウェブサイトの種類
     * @param resultList 検索結果ページから取り出した結果リスト
     * @return お店のidを含むurlを持つ、種類ごとの検索結果リスト
     */
    private ArrayList<SearchResult> filterResults(@NonNull WebAnalyze.WebSourceType wt, ArrayList<SearchResult> resultList) {
        // rankName marks where the site's own suffix begins in a title, alternateSite must appear
        // in a kept URL, and slashCnt is the slash count a kept URL must have.
        String rankName, alternateSite = null; // 点数などを削るキーワード
        int slashCnt = 0;

        if(wt == WebAnalyze.WebSourceType.TABE) {
            rankName = " " + getString(R.string.tabelog_header);
            alternateSite = "tabelog.com";
            slashCnt = 6;
        } else if(wt == WebAnalyze.WebSourceType.GNAVI) {
            rankName = " ぐるなび";
            alternateSite = "r.gnavi";
            slashCnt = 3;
        } else {
            // Any other type is returned unfiltered.
            return resultList;
        }
        ArrayList<SearchResult> filtered = new ArrayList<>();
        for(SearchResult res: resultList) {
            if(res.url.contains(alternateSite)) {
                // Example: title "Foo | Bar" with rankName " Bar" cuts at index 5 to "Foo |", the
                // trailing "|" is dropped and trim gives "Foo". A cut position of 0 or -1 keeps
                // the whole title.
                int cutPos = res.title.indexOf(rankName);
                String title = (0 < cutPos) ? res.title.substring(0, cutPos) : res.title;
                if(title.endsWith("|") || title.endsWith("-")) // "お店略称名 | 価格帯帯 | ..." "お店略称名 - ..."への対応
                    title = title.replaceFirst(".$", ""); // 末尾の1字を削除
                int sPos = res.url.indexOf("http");
                int ePos = res.url.lastIndexOf("/");
                if((0 <= sPos) && (0 < ePos) && (sPos < ePos)) {
                    String url = res.url.substring(sPos, ePos);
                    if(countSlashes(url) == slashCnt)
                        filtered.add(new SearchResult(title.trim(), url));
                }
            }
        }
        return filtered;
    }

    private String buildSearchUrl(@NonNull StringBuilder builder) {
        // Example: keyword "ramen", empty placeLocal, placeWide "Tokyo" and builder
        // "+site:tabelog.com" give searchUrl + "ramen+Tokyo+site:tabelog.com". The local place
        // wins when set; keyword and place are URI-encoded, the suffix is not.
        StringBuilder url = new StringBuilder(searchUrl);
        String place = TextUtils.isEmpty(placeLocal) ? placeWide : placeLocal;
        url.append(Uri.encode(searchKeyword));
        if(!TextUtils.isEmpty(place))
            url.append("+").append(Uri.encode(place));
        url.append(builder);
        return url.toString();
    }

    private void showInvalidToast() {
        Toast.makeText(this.getApplicationContext(), getString(R.string.toast3), Toast.LENGTH_SHORT).show();
    }

    // 登録済みURLが選んだサイトのものならトーストを出し、そうでなければ検索する
    private void checkAndSearch(@NonNull WebAnalyze.WebSourceType wt, @NonNull String regUrl) {
        // A search runs unless the field already holds a URL of the chosen site; WEB matches none
        // of these cases, so it always searches.
        if(!(
                (wt == WebAnalyze.WebSourceType.TABE && regUrl.contains("tabelog.com"))
                || (wt == WebAnalyze.WebSourceType.GNAVI && regUrl.contains("gnavi.co.jp"))
                || (wt == WebAnalyze.WebSourceType.GOOGLE && regUrl.contains("google.co"))
                || (wt == WebAnalyze.WebSourceType.GOOGLE && regUrl.contains("//g.co"))
        ))
            startSearch(wt);
        else
            showInvalidToast();
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
        super.onActivityResult(reqCode, resultCode, intent);

        // A cancelled or failed analysis leaves the fields untouched.
        if(resultCode != RESULT_OK) return;

        Bundle extras = intent.getExtras();
        if(extras != null) {
            // Only request code 0, sent by launchAnalyzer, carries data to apply.
            switch(reqCode) {
                case 0:
                    nameEdit.setText(extras.getString("webname"));
                    urlEdit.setText(extras.getString("weburl"));
                    pageText = extras.getString("01");
                    // A result URL containing "//g.co" is saved and returned at once; other
                    // results wait for the user to confirm with the OK item.
                    if(extras.getString("weburl").contains("//g.co")) saveResult();
                    break;
                default: break;
            }
        }
    }

    @Override
    public void onClick(@NonNull View v) {
        // Read once per click, so every branch sees the field's current text.
        String regUrl = urlEdit.getText().toString();

        if(v == webButton) {
            checkAndSearch(WebAnalyze.WebSourceType.WEB, regUrl);
        } else if(v == tabelogButton) {
            checkAndSearch(WebAnalyze.WebSourceType.TABE, regUrl);
        } else if(v == gnaviButton) {
            checkAndSearch(WebAnalyze.WebSourceType.GNAVI, regUrl);
        } else if(v == openButton) {
            // An empty field does nothing; any exception from starting the viewer shows a toast.
            if(!TextUtils.isEmpty(regUrl))
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(regUrl)));
                } catch(Exception e) {
                    Toast.makeText(this, getString(R.string.alertdlg1), Toast.LENGTH_SHORT).show();
                }
        } else if(v == clearButton) {
            ConfirmDialogFragment alertFragment =
                    ConfirmDialogFragment.newWithCheckbox(getString(R.string.webpage_clear_dialog_negativ_msg), getString(R.string.tag_add_hex), false);
            // Confirming clears both fields; pageText is left as it was.
            alertFragment.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    nameEdit.setText(""); urlEdit.setText("");
                }
            });
            alertFragment.show(getSupportFragmentManager(), "clear_fragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiseApp app = (MiseApp)getApplication();
        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(app.getDialogTheme());
        setContentView(R.layout.activity_web_regist);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(getString(R.string.url_fragment_title));

        nameEdit = findViewById(R.id.web_name_edt);
        urlEdit = findViewById(R.id.web_url_edt);
        webButton = findViewById(R.id.web_web_btn);
        tabelogButton = findViewById(R.id.web_tabelog_btn);
        gnaviButton = findViewById(R.id.web_gnavi_btn);
        openButton = findViewById(R.id.web_open_btn);
        clearButton = findViewById(R.id.web_clear_btn);

        Button[] buttons = new Button[] {webButton, tabelogButton, gnaviButton, openButton, clearButton};
        app.applyButtonBackground(buttons);

        for(Button button: buttons)
            button.setOnClickListener(this);

        nameEdit.setWidth(nameEdit.getWidth());
        urlEdit.setWidth(urlEdit.getWidth());

        Bundle args = getIntent().getExtras();
        if(args != null) {
            // A missing "tabe" extra falls back to WebItem.EMPTY_TAG; missing place and keyword
            // extras become empty strings, which startSearch and buildSearchUrl treat as absent.
            WebItem tag = new WebItem(args.getString("tabe", WebItem.EMPTY_TAG));
            nameEdit.setText(tag.getName());
            urlEdit.setText(tag.getValue());
            position = args.getInt("position");
            placeWide = args.getString("placewide", "");
            placeLocal = args.getString("placelocal", "");
            searchKeyword =  args.getString("name", "");
            // The keyword doubles as the name hint, which saveResult copies into an empty name
            // when a URL is present.
            nameEdit.setHint(searchKeyword);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dialog, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // OK returns the result via saveResult; the home button finishes with no result set, which
        // the caller sees as cancelled.
        switch(id) {
            case R.id.item_ok:
                saveResult();
                break;
            case android.R.id.home:
                finish();
                break;
            default: break;
        }
        // Every item is reported as handled, unknown ones included.
        return true;
    }
}
