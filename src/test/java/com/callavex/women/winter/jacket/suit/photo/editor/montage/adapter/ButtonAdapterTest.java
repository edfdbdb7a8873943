/*
 * Checks under Robolectric that ButtonAdapter colours the selected entry's title differently from
 * the others. Two entries are bound one at a time, and their text colours are compared with the
 * app's colour resources.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ButtonModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ButtonAdapterTest {

    @Test
    public void selectedEntryIsHighlightedAndOthersAreNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ButtonModel> buttons = Arrays.asList(
                new ButtonModel("Move", "", R.drawable.wwjno_image),
                new ButtonModel("Erase", "", R.drawable.wwjno_image));
        ButtonAdapter adapter = new ButtonAdapter(activity, buttons);
        // The selection is set on the class, not on this adapter instance, before any row is
        // bound.
        ButtonAdapter.setSelectedPosition(1);
        FrameLayout parent = new FrameLayout(activity);

        int highlight = ContextCompat.getColor(activity, R.color.textLightIndigo);
        int plain = ContextCompat.getColor(activity, R.color.maincolor);
        // Position 0 is not selected, so it must get maincolor; position 1, the selected one, must
        // get textLightIndigo.
        assertEquals(plain, titleColor(adapter, parent, 0));
        assertEquals(highlight, titleColor(adapter, parent, 1));
    }

    /**
     * Creates a fresh holder on every call, so each check sees only what onBindViewHolder sets for
     * that position and never a recycled row's state.
     */
    private static int titleColor(ButtonAdapter adapter, FrameLayout parent, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder((ButtonAdapter.ButtonViewHolder) holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.tv_item)).getCurrentTextColor();
    }
}
