/*
 * Lets the user change the edge handle's width, height, inset, opacity and vertical offset with
 * five sliders. The current values are read from Config into fields when the page opens. Each
 * slider shows its value in a label while being dragged. Only when the finger lifts does it write
 * its field, store all five values through Config.setGeometry and call EdgeService.refresh so the
 * change shows at once.
 */
package com.pelnoren.edgepad;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/** 外观页：滑块旁用数字标签显示当前值 */
public class AppearanceActivity extends AppCompatActivity {

    /**
     * The working copy of the geometry; save() always writes all five together, so these must hold
     * the current values from Config before any slider is released.
     */
    private int w, h, inset, alpha, off;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        w = Config.widthDp(this);
        h = Config.heightPct(this);
        inset = Config.insetDp(this);
        alpha = Config.alphaPct(this);
        off = Config.offsetPct(this);

        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(20), dp(18), dp(28));
        sv.addView(root);
        setContentView(sv);

        TextView h1 = new TextView(this);
        h1.setText("手柄外观");
        h1.setTextSize(24);
        h1.setTypeface(null, Typeface.BOLD);
        root.addView(h1);

        TextView sub = new TextView(this);
        sub.setText("改完立刻生效。手柄越大越好按，但挡住的内容也越多。");
        sub.setTextSize(12);
        sub.setTextColor(ContextCompat.getColor(this, R.color.muted));
        sub.setPadding(0, dp(6), 0, dp(18));
        root.addView(sub);

        // Each slider's range: width 8–32 dp, height 20–90 %, inset 0–120 dp, opacity 10–100 %,
        // offset −40 to 40 %.
        root.addView(slider("宽度", "手柄横向有多粗", 8, 32, w, "dp",
                v -> { w = v; }));
        root.addView(slider("高度", "占屏幕高度的比例", 20, 90, h, "%",
                v -> { h = v; }));
        root.addView(slider("离边缘", "往屏幕里缩多少；默认 40dp 避开系统返回手势", 0, 120, inset, "dp",
                v -> { inset = v; }));
        root.addView(slider("透明度", "数值越大越显眼", 10, 100, alpha, "%",
                v -> { alpha = v; }));
        root.addView(slider("垂直位置", "负数往上，正数往下", -40, 40, off, "%",
                v -> { off = v; }));

        TextView tip = new TextView(this);
        tip.setText("全面屏手势下，屏幕边缘约 20~30dp 是系统返回的地盘，第三方盖不掉。"
                + "手柄贴边会被系统抢走，所以默认离边缘 40dp。改成三键导航后可以把离边缘"
                + "调到 0，贴边使用。");
        tip.setTextSize(12);
        tip.setTextColor(ContextCompat.getColor(this, R.color.muted));
        tip.setPadding(0, dp(16), 0, 0);
        root.addView(tip);
    }

    /**
     * Callback that hands the released slider value back to its own field.
     */
    private interface OnVal { void set(int value); }

    /**
     * Builds one rounded white card holding a title with the live value on the right, a hint line,
     * and a SeekBar. The SeekBar starts at zero, so the range is shifted by min. For the offset
     * slider (−40 to 40, current −10), the bar gets a max of 80 and a progress of 30.
     */
    private ViewGroup slider(String title, String sub, int min, int max, int cur,
                             String unit, OnVal cb) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(1), 0x1F000000);
        card.setBackground(bg);

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextSize(15);
        head.addView(t, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView val = new TextView(this);
        val.setText(cur + unit);
        val.setTextSize(15);
        val.setTextColor(ContextCompat.getColor(this, R.color.brand));
        head.addView(val);
        card.addView(head);

        TextView s = new TextView(this);
        s.setText(sub);
        s.setTextSize(11);
        s.setTextColor(ContextCompat.getColor(this, R.color.muted));
        s.setPadding(0, dp(2), 0, dp(4));
        card.addView(s);

        SeekBar sb = new SeekBar(this);
        sb.setMax(max - min);
        sb.setProgress(cur - min);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean u) {
                // The shown value is min plus progress; for the offset slider, a progress of 55
                // shows "15%".
                val.setText((min + p) + unit); // 拖动只更新标签，松手才保存
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {
                // The field is set before save() because save() reads every field.
                cb.set(min + b.getProgress());
                save();
            }
        });
        card.addView(sb);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10);
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Writes all five values at once and then asks the running handle service to redraw with them.
     */
    private void save() {
        Config.setGeometry(this, w, h, inset, alpha, off);
        EdgeService.refresh(this);
    }

    /**
     * Rounds dp to pixels with the screen density.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
