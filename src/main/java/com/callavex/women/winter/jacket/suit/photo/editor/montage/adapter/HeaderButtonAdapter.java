/*
 * Shows a row of labelled header buttons from a list of ButtonModel, loading each icon with Glide
 * and tinting the selected row differently from the rest. The selected index is a static field
 * shared by every instance. The constructor does not reset it, so a selection set earlier stays in
 * force for a new adapter. Errors thrown while binding, including OutOfMemoryError, are caught and
 * logged, and a toast is shown through AppUtils.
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
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ButtonModel;

import java.util.List;

public class HeaderButtonAdapter extends RecyclerView.Adapter<HeaderButtonAdapter.HeaderViewHolder> {

    private final List<ButtonModel> buttons;
    private final Activity activity;
    /**
     * Used only to show the toast when binding a row fails.
     */
    private final AppUtils messageHelper;

    /**
     * -1 stands for no selection. It changes only through setSelectedPosition, and because it is
     * static the value is the same for every HeaderButtonAdapter.
     */
    private static int selectedPosition = -1;

    public HeaderButtonAdapter(Activity activity, List<ButtonModel> buttons) {
        this.activity = activity;
        this.buttons = buttons;
        messageHelper = new AppUtils(activity);
    }

    /**
     * Stores the index only. The adapter is not told to redraw, so visible rows show the new
     * selection once they are bound again.
     */
    public static void setSelectedPosition(int selectedPos) {
        selectedPosition = selectedPos;
    }

    @Override
    public void onBindViewHolder(@NonNull HeaderViewHolder holder, int position) {
        try {
            ButtonModel model = buttons.get(position);
            holder.title.setText(model.getName());

            Glide.with(activity).load(model.getIconId()).into(holder.icon);

            // Each branch sets both the tint and the text colour, because a recycled holder may
            // still carry the colours of the other state.
            if (selectedPosition == position) {
                holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.textLightIndigo));
                holder.title.setTextColor(ContextCompat.getColor(activity, R.color.textLightIndigo));
            } else {
                holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.maincolor));
                holder.title.setTextColor(ContextCompat.getColor(activity, R.color.maincolor));
            }

        } catch (Exception | OutOfMemoryError ex) {
            messageHelper.showToast(activity.getString(R.string.something_went_wrong));
            ex.printStackTrace();
        }
    }

    @NonNull
    @Override
    public HeaderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        try {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wwjitem_first_header, parent, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new HeaderViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return buttons.size();
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        LinearLayout container;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_item);
            icon = itemView.findViewById(R.id.iv_item);
            container = itemView.findViewById(R.id.ll_item);
        }
    }
}
