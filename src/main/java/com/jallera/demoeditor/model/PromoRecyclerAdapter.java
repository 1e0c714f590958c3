/*
 * Shows PromoItems in a RecyclerView, each with a center-cropped, cross-faded photo loaded by
 * Glide and the item's name, and opens the item's store page on tap. onCreateViewHolder inflates
 * ad_item, and the holder looks up its two views once per created view. onBindViewHolder then
 * fills those views from the list passed to the constructor.
 */
package com.jallera.demoeditor.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jallera.photo.lab.cartoon.art.effect.editor.R;

import java.util.ArrayList;

/**
 * RecyclerView adapter of promo items.
 */
public class PromoRecyclerAdapter extends RecyclerView.Adapter<PromoRecyclerAdapter.PromoViewHolder>{

    /**
     * The constructor replaces this empty list with the caller's list itself.
     */
    ArrayList<PromoItem> items = new ArrayList<PromoItem>();
    Context context;
    public class PromoViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final ImageView thumbnail;

        PromoViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);
            title = (TextView) view.findViewById(R.id.txtTitle);

        }
    }

    public PromoRecyclerAdapter(Context context, ArrayList<PromoItem> items){

        this.items = items;
        this.context = context;

    }


    @Override
    public PromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself; the parent only
        // supplies layout params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ad_item, parent, false);

        return new PromoViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(final PromoViewHolder holder, final int position) {
        Glide.with(context).load(items.get(position).getPhoto()).centerCrop().crossFade().into(holder.thumbnail);
        holder.title.setText(items.get(position).getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String appPackageName = items.get(position).getPackageName();
                try { //Open play store to the app.
                    // If no activity can handle the market URI, a long toast is shown instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) { //if play store not installed...
                    Toast.makeText(context, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
