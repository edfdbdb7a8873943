/*
 * Lists typefaces as preview rows, each showing the same sample string drawn in that row's
 * typeface. A tap on a row passes that row's Typeface to the listener set through
 * setOnFontClickListener. The click handler is attached once per holder when the holder is
 * created. It reaches the adapter's fonts and listener because the holder is an inner class.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;

import java.util.List;

public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {

    private final Context context;
    private final List<Typeface> fonts;
    /**
     * Optional. It is null until setOnFontClickListener is called, and taps do nothing while it is
     * null.
     */
    private OnFontClickListener listener;

    public FontAdapter(Context context, List<Typeface> fonts) {
        this.context = context;
        this.fonts = fonts;
    }

    public interface OnFontClickListener {
        void onFontSelected(Typeface typeface);
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {
        Typeface typeface = fonts.get(position);
        // Every row gets the same text resource and only the typeface differs, so each row works
        // as a preview of its font.
        holder.label.setText(context.getResources().getString(R.string.abc));
        holder.label.setTypeface(typeface);
    }

    @NonNull
    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wwjitem_typeface_font, parent, false);
        return new FontViewHolder(view);
    }

    /**
     * Can be called after rows already exist, because the click handler reads this field at tap
     * time. Passing null stops taps from being reported.
     */
    public void setOnFontClickListener(OnFontClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    /**
     * Not static, so it can read fonts and listener from the enclosing adapter.
     */
    class FontViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        FontViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_font);
            itemView.setOnClickListener(this::onItemClicked);
        }

        /**
         * The position is read at tap time rather than saved at bind time, so it follows rows that
         * have moved. Taps are ignored until a listener is set, and on a row that has no position
         * (being removed or rebound).
         */
        private void onItemClicked(View v) {
            if (listener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onFontSelected(fonts.get(getBindingAdapterPosition()));
            }
        }
    }
}
