/*
 * Builds a readme dialog from a raw text resource. The opening part of the file is shown at once,
 * and the rest appears after a tap on a trailing "-- and more --" text. onCreateDialog reads every
 * line, drops lines starting with "//" and splits the rest into two lists. addItemViews then turns
 * each line into a horizontal row inside the items layout. The close button dismisses the dialog.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ReadmeDialogFragment extends DialogFragment {
    private Context context;
    private LinearLayout itemsLayout;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getActivity();
        LayoutInflater inflater = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_readme, null);
        InputStream inputStream = this.getResources().openRawResource(R.raw.msm_readme);
        BufferedReader bufferedReader = null;
        ArrayList firstItems = new ArrayList();
        ArrayList moreItems = new ArrayList();

        try {
            // Counts the "Ver" lines seen so far, including the current one.
            int versionSince = 0;
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            // Lines up to the third "Ver" section are shown first, the rest on demand
            for (String str = bufferedReader.readLine(); str != null; str = bufferedReader.readLine()) {
                // The count rises before the split below, so the fourth "Ver" line itself already
                // goes to moreItems.
                if (str.startsWith("Ver")) {
                    ++versionSince;
                }

                if (!str.startsWith("//")) {
                    if (versionSince <= 3) {
                        firstItems.add(str);
                    } else {
                        moreItems.add(str);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        itemsLayout = view.findViewById(R.id.readme_items);
        ImageButton closeButton = view.findViewById(R.id.readme_close_button);
        closeButton.setOnClickListener((view1) -> {
            dismissView(view1);
        });
        // A 20 px spacer always sits at the top of the items, before any text rows.
        View spacerView = new View(context);
        spacerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
        itemsLayout.addView(spacerView);
        // moreItems can only be shown through this link, so it never appears when firstItems is
        // empty.
        if (firstItems.size() > 0) {
            addItemViews(firstItems);
            TextView moreText = new TextView(context);
            moreText.setText("-- and more --");
            moreText.setTextSize(20.0F);
            moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removing the link first means it works only once. The remaining lines are
                    // then appended at the end, where the link was.
                    itemsLayout.removeView(moreText);
                    addItemViews(moreItems);
                }
            });
            itemsLayout.addView(moreText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        return builder.create();
    }

    private void addItemViews(ArrayList items) {
        // The color resets to black on each call and
        // carries over between lines within a call.
        int color = Color.BLACK;
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        for (String item : (ArrayList<String>) items) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(wrapParams);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Lines starting with "・" become two views, the mark and the rest of the line. Both
            // are always black, whatever color an earlier "#" line set.
            if (item.length() > 0) {
                if (item.charAt(0) == "・".charAt(0)) {
                    TextView bulletView = new TextView(context);
                    bulletView.setTextColor(Color.BLACK);
                    bulletView.setLayoutParams(wrapParams);
                    bulletView.setText("・");
                    TextView bulletTextView = new TextView(context);
                    bulletTextView.setTextColor(Color.BLACK);
                    bulletTextView.setLayoutParams(wrapParams);
                    bulletTextView.setText(item.substring(1));
                    linearLayout.addView(bulletView);
                    linearLayout.addView(bulletTextView);
                } else {
                    TextView textView = new TextView(context);
                    textView.setLayoutParams(wrapParams);
                    // A line starting with '#' sets the color of the following lines
                    if (item.charAt(0) == '#') {
                        try {
                            // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB",
                            // and an unparsable line falls back to black. The color line adds no
                            // text, but its empty row is still added below.
                            color = Color.parseColor(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                            color = Color.BLACK;
                        }
                    } else {
                        textView.setTextColor(color);
                        textView.setText(item);
                        linearLayout.addView(textView);
                    }
                }
            } else {
                // An empty line becomes a row holding an empty TextView, which shows as a blank
                // line.
                TextView textView = new TextView(context);
                textView.setLayoutParams(wrapParams);
                textView.setText(item);
                linearLayout.addView(textView);
            }

            itemsLayout.addView(linearLayout);
        }

    }

    /**
     * The clicked view is ignored; the close button just dismisses the fragment.
     */
    private void dismissView(View view) {
        super.dismiss();
    }
}
