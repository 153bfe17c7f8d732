package app.net.http;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsavex.bucketcode.R;

import java.util.List;

import app.devicekey.ClickHandler;
import app.devicekey.ViewFactory;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;

/**
 * The main screen's bottom bar: one cell (icon over label) per (icon, label) item. Selecting a
 * cell marks it in the accent colour and hands its index to onSelect.
 */
public final class TabBar {
    public final ViewFactory ui;
    public final Function1 onSelect;
    public final LinearLayout view;
    /** -1 until a tab is selected. */
    public int selectedIndex = -1;

    public TabBar(ViewFactory ui, List<Pair<Integer, String>> items, Function1 onSelect) {
        this.ui = ui;
        this.onSelect = onSelect;
        view = new LinearLayout(ui.getContext());
        view.setBackgroundColor(ui.getContext().getColor(R.color.surface));
        for (int i = 0; i < items.size(); i++) {
            LinearLayout cell = new LinearLayout(ui.getContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, ui.toPx(8f), 0, ui.toPx(8f));
            cell.addView(ui.createIcon(items.get(i).getFirst(), R.color.ink_muted, 22f));
            // Wrap-content width, so the cell's centre gravity puts the label under its icon.
            cell.addView(ui.createTextView(items.get(i).getSecond(), 12f, R.color.ink_muted, false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setOnClickListener(new ClickHandler(this, i));
            view.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public final void selectTab(int index) {
        selectedIndex = index;
        for (int i = 0; i < view.getChildCount(); i++) {
            ViewGroup cell = (ViewGroup) view.getChildAt(i);
            int color = ui.getContext().getColor(i == index ? R.color.accent : R.color.ink_muted);
            ((ImageView) cell.getChildAt(0)).setImageTintList(ColorStateList.valueOf(color));
            ((TextView) cell.getChildAt(1)).setTextColor(color);
        }
        onSelect.invoke(index);
    }
}
