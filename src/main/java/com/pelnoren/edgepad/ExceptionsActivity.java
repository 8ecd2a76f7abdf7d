/*
 * Shows installed apps in a multiple-choice list, with checks seeded from the stored exception
 * set. Each tap toggles that package in a working set, writes the whole set to Config, and makes
 * EdgeService rebuild. Leaving the screen saves and refreshes once more. The items, labels and
 * list positions share one index order.
 */
package com.pelnoren.edgepad;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 应用例外：在已安装应用里勾选，进入这些应用时手柄隐藏。 */
public class ExceptionsActivity extends AppCompatActivity {

    /**
     * Position p in the list always refers to items.get(p).
     */
    private final List<Apps.Item> items = new ArrayList<>();

    /**
     * Working copy of the excepted packages. Stored packages that are no longer installed stay in
     * it and are saved back.
     */
    private final Set<String> selected = new HashSet<>();

    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), 0);

        TextView header = new TextView(this);
        header.setText("应用例外");
        header.setTextSize(20);
        header.setTypeface(null, Typeface.BOLD);
        root.addView(header);

        TextView tip = new TextView(this);
        tip.setText("勾上的应用里，手柄会隐藏、手势不生效。适合游戏、视频和输入法场景。");
        tip.setTextSize(12);
        tip.setTextColor(ContextCompat.getColor(this, R.color.muted));
        tip.setPadding(0, dp(4), 0, dp(8));
        root.addView(tip);

        list = new ListView(this);
        root.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The stored set is loaded before the rows are built, so the initial checks can be taken
        // from it.
        selected.addAll(Config.exceptions(this));
        items.addAll(Apps.installed(this));

        List<String> labels = new ArrayList<>();
        // Each row shows the label on one line and the package name on the next.
        for (Apps.Item it : items) labels.add(it.label + "\n" + it.pkg);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, labels) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Keeps the stock row with its checkbox, changing only text size and padding.
                View v = super.getView(position, convertView, parent);
                TextView t = v.findViewById(android.R.id.text1);
                t.setTextSize(13);
                t.setPadding(dp(4), dp(8), dp(4), dp(8));
                return v;
            }
        };
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for (int i = 0; i < items.size(); i++) {
            // Initial check state comes from the working set, matched by package.
            list.setItemChecked(i, selected.contains(items.get(i).pkg));
        }

        list.setOnItemClickListener((parent, view, position, id) -> {
            String pkg = items.get(position).pkg;
            // The set is the source of truth: the check is then forced to match it, whatever the
            // ListView toggled by itself.
            if (selected.contains(pkg)) selected.remove(pkg);
            else selected.add(pkg);
            list.setItemChecked(position, selected.contains(pkg));
            // Saved and the service rebuilt on every tap, so hiding takes effect while still on
            // this screen.
            Config.setExceptions(this, selected);
            EdgeService.refresh(this);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves again on leaving, so the last state is stored even if the screen closes
        // mid-change.
        Config.setExceptions(this, selected);
        EdgeService.refresh(this);
    }

    private int dp(int v) {
        // Same dp rounding as EdgeService.dp.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
