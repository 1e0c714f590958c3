/*
 * Lists PromoItems as rows with the item's name and a pulsing image that Picasso loads from the
 * item's photo, and opens the item's store page when a row is tapped. The list given to the
 * constructor goes to ArrayAdapter and is also kept in items, and getView, getItem and the click
 * handler all read from items by position.
 */
package com.jallera.demoeditor.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallera.photo.lab.cartoon.art.effect.editor.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * List adapter of promo items.
 */
public class PromoAdapter extends ArrayAdapter{
    Context context;
    List<PromoItem> items;

    public PromoAdapter(Context ctx, List<PromoItem> items){
        super(ctx,0, items);
        this.context = ctx;
        this.items = items;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent){

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView  = view;
        // A recycled row is reused as is; only when none is given is ad_layout inflated.
        if (view == null)
            rowView = layoutInflater.inflate(R.layout.ad_layout, null);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.adImage);
        // Fades from fully visible to invisible over 1.5 seconds and back, forever; a new
        // animation is made and started on every bind.
        Animation animation = new AlphaAnimation(1, 0); //to change visibility from visible to invisible
        animation.setDuration(1500); //1.5 second duration for each animation cycle
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE); //repeating indefinitely
        animation.setRepeatMode(Animation.REVERSE); //animation will start from end point once ended.
        imageView.startAnimation(animation);

        TextView textView = (TextView) rowView.findViewById(R.id.adText);
        // Marking the text selected is what lets a marquee-ellipsized TextView scroll.
        textView.setSelected(true);
        textView.setText(items.get(position).getName());
        Picasso.with(context).load(items.get(position).getPhoto()).into(imageView);

        // Each bind sets a new listener holding this row's position, which replaces any listener
        // from the row's earlier use.
        rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String appPackageName = items.get(position).getPackageName();
                try { //Open play store to the app.
                    // Appends the item's package name to the market details URI; if no activity
                    // can handle it, a long toast is shown instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) { //if play store not installed...
                    Toast.makeText(context, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });

        return rowView;
    }

    @Override
    public Object getItem(int position) {
        return getPromo(position);
    }
    public PromoItem getPromo(int position){

        return items.get(position);
    }

}
