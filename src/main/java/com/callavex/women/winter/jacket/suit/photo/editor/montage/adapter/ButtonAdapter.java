/*
 * Shows a row of labelled icon buttons from a list of ButtonModel, loading each icon with Glide
 * and tinting both the icon and its label. The selected row gets one colour and every other row
 * gets another. The selected index lives in a static field, so all ButtonAdapter instances share
 * it. Each new adapter resets it to none, and callers change it through the static setter.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ButtonModel;

import java.util.List;

public class ButtonAdapter extends RecyclerView.Adapter<ButtonAdapter.ButtonViewHolder> {

    private final List<ButtonModel> buttons;
    private final Activity activity;

    /**
     * -1 means no row is selected, since no adapter position is negative. Because it is static,
     * the value outlives any one adapter and is seen by all of them.
     */
    private static int selectedPosition = -1;

    public ButtonAdapter(Activity activity, List<ButtonModel> buttons) {
        this.activity = activity;
        this.buttons = buttons;
        // Clears any selection left over from an earlier adapter, which would otherwise carry over
        // through the static field.
        selectedPosition = -1;
    }

    /**
     * Only stores the index. Rows already on screen keep their colours until they are bound again,
     * for example after a notify call on this adapter.
     */
    public static void setSelectedPosition(int selectedPosition) {
        ButtonAdapter.selectedPosition = selectedPosition;
    }

    @Override
    public void onBindViewHolder(ButtonViewHolder holder, int position) {

        ButtonModel model = buttons.get(position);

        holder.title.setText(model.getName());

        Glide.with(activity).load(model.getIconId()).into(holder.icon);

        // Both branches set the colours because holders are recycled. A row last bound as selected
        // would otherwise keep the highlight colour.
        if (selectedPosition == position) {
            holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.textLightIndigo));
            holder.title.setTextColor(ContextCompat.getColor(activity, R.color.textLightIndigo));
        } else {
            holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.maincolor));
            holder.title.setTextColor(ContextCompat.getColor(activity, R.color.maincolor));
        }

    }

    @NonNull
    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wwjitem_first_header, parent, false);
        return new ButtonViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return buttons.size();
    }

    static class ButtonViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        LinearLayout container;

        ButtonViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_item);
            icon = itemView.findViewById(R.id.iv_item);
            container = itemView.findViewById(R.id.ll_item);
        }
    }
}
