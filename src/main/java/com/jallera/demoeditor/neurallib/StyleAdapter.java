/*
 * Binds an array of styles to a RecyclerView, one inflated row per style with its image and title.
 * A tap stores the row's position as the selection, rebinds every row so only that row gets the
 * selected background colour, and then passes the index to the listener. The array is used as
 * given, so its order is the list's order.
 */
package com.jallera.demoeditor.neurallib;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallera.photo.lab.cartoon.art.effect.editor.R;

/**
 * The list of styles: each one's picture and title; the tapped one shows selected.
 */
public class StyleAdapter extends RecyclerView.Adapter<StyleAdapter.StyleViewHolder> {

    public interface OnStyleClickListener {
        void onStyleSelected(int index);
    }

    private final NeuralActivity.FilterStyle[] styles;
    private final OnStyleClickListener listener;
    private final int normalColor;
    private final int selectedColor;
    /**
     * -1 means no row is selected, so every row starts with normalColor.
     */
    private int selectedIndex = -1;

    public StyleAdapter(NeuralActivity.FilterStyle[] styles, OnStyleClickListener listener,
                        int normalColor, int selectedColor) {
        this.styles = styles;
        this.listener = listener;
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
    }

    class StyleViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        StyleViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.style_image);
            title = (TextView) view.findViewById(R.id.style_title);
        }
    }

    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StyleViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.style_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final StyleViewHolder holder, int position) {
        holder.image.setImageResource(styles[position].getResId());
        holder.title.setText(styles[position].getTitle());
        // The colour is set on every bind, not only on selection, because a recycled view keeps
        // the colour of the row it showed before.
        holder.itemView.setBackgroundColor(position == selectedIndex ? selectedColor : normalColor);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position the holder has at tap time rather than the one captured at
                // bind time, since items can move without the holder being rebound.
                selectedIndex = holder.getAdapterPosition();
                // Rebinding all rows clears the old highlight as well as drawing the new one.
                notifyDataSetChanged();
                listener.onStyleSelected(selectedIndex);
            }
        });
    }

    @Override
    public int getItemCount() {
        return styles.length;
    }
}
