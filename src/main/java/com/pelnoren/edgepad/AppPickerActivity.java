/*
 * Shows the launchable apps in a list that can be searched, and returns the one the user taps to
 * the caller. The activity loads the full list once, and the adapter draws from a second list,
 * `shown`. Each keystroke rebuilds `shown` from `all`, and a tap reads from `shown`, so the row
 * positions always match the filtered list. The result Intent carries "pkg" and "label" with
 * RESULT_OK. Pressing back returns without setting a result.
 */
package com.pelnoren.edgepad;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** 简单应用选择列表：点哪个选哪个 */
public class AppPickerActivity extends AppCompatActivity {

    /**
     * The full list, loaded once in onCreate and never changed afterward.
     */
    private final List<Apps.Item> all = new ArrayList<>();
    /**
     * The adapter's own backing list, changed in place; replacing it with a new list object would
     * detach it from the adapter.
     */
    private final List<Apps.Item> shown = new ArrayList<>();
    private ArrayAdapter<Apps.Item> adapter;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), 0);

        TextView title = new TextView(this);
        title.setText("选一个应用");
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);

        EditText search = new EditText(this);
        search.setHint("搜索应用名");
        search.setSingleLine(true);
        root.addView(search);

        ListView list = new ListView(this);
        root.addView(list, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        all.addAll(Apps.launchable(this));
        shown.addAll(all);
        // Uses the two-line system row; text1 gets the app label and text2 the package name in
        // small, muted text.
        adapter = new ArrayAdapter<Apps.Item>(this,
                android.R.layout.simple_list_item_2, android.R.id.text1, shown) {
            @Override public View getView(int pos, View cv, ViewGroup p) {
                View v = super.getView(pos, cv, p);
                TextView t1 = v.findViewById(android.R.id.text1);
                TextView t2 = v.findViewById(android.R.id.text2);
                Apps.Item it = getItem(pos);
                t1.setText(it.label);
                t2.setText(it.pkg);
                t2.setTextSize(11);
                t2.setTextColor(ContextCompat.getColor(AppPickerActivity.this, R.color.muted));
                return v;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, v, pos, id) -> {
            // Reads from `shown`, not `all`, because pos is a position in the filtered list.
            Apps.Item it = shown.get(pos);
            Intent out = new Intent();
            out.putExtra("pkg", it.pkg);
            out.putExtra("label", it.label);
            setResult(RESULT_OK, out);
            finish();
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {
                // The query is trimmed and lowercased and compared against the lowercased label
                // and package name. A query of "cam" matches both a label containing "Cam" and a
                // package such as "com.x.camera"; an empty query restores every app.
                String q = s.toString().trim().toLowerCase();
                shown.clear();
                for (Apps.Item it : all) {
                    if (q.isEmpty()
                            || it.label.toLowerCase().contains(q)
                            || it.pkg.toLowerCase().contains(q)) {
                        shown.add(it);
                    }
                }
                // The adapter must be told after `shown` is changed, or the ListView keeps drawing
                // stale rows.
                adapter.notifyDataSetChanged();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Converts dp to pixels with the screen density, rounded; 16 dp on a 2.75 density screen gives
     * 44 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
