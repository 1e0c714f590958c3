/*
 * Shows a grid of image files, each cell holding the file's name and a square thumbnail built from
 * the file at that path. The constructor's list of paths becomes the list that getCount, getItem
 * and getView all index into. getView reuses a recycled cell through the holder kept in its tag,
 * and inflates a new cell only when none is given.
 */
package com.jallera.demoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallera.photo.lab.cartoon.art.effect.editor.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter for grid view which shows image thumbnails with their file names.
 */
public class ImageGridAdapter extends BaseAdapter{

    /**
     * The constructor replaces this empty list with the caller's list itself, so the caller's
     * later edits to that list change what the grid counts and shows.
     */
    ArrayList<String> items = new ArrayList<>();
    LayoutInflater inflater;
    /**
     * Width and height in pixels of the square each thumbnail is cut to.
     */
    final int thumbnailSize = 128;
    Context context;

    public ImageGridAdapter(Context context, ArrayList<String> files){
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        items = files;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getPath(position);
    }
    public String getPath(int position){

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id follows the position, not the file, when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View cellView  = view;
        // Only a fresh cell gets a holder here; a recycled cell already carries one in its tag,
        // which is read below in both cases.
        if (view == null) {
            GridViewHolder holder = new GridViewHolder();
            cellView = inflater.inflate(R.layout.custom_gallery_grid,
                    null);
            holder.title = (TextView) cellView.findViewById(R.id.tv_android);
            holder.thumbnail = (ImageView) cellView.findViewById(R.id.grid_item);
            holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
            cellView.setTag(holder);
        }


        GridViewHolder holder = (GridViewHolder) cellView.getTag();
        // The whole file is decoded on every bind and only then reduced to thumbnail size.
        final Bitmap originalPhoto = BitmapFactory.decodeFile(items.get(position));
        File imageFile = new File("" + items.get(position));
        holder.title.setText(imageFile.getName());

        try{
            // extractThumbnail crops the center and scales it to 128 by 128, and FIT_XY then
            // stretches that square to the view's bounds; any exception is only printed, and the
            // cell keeps its previous image.
            holder.thumbnail.setImageBitmap(ThumbnailUtils.extractThumbnail(originalPhoto, thumbnailSize, thumbnailSize));
        }
        catch (Exception ex){
            ex.printStackTrace();
        }


        return cellView;
    }

    /**
     * Holder to keep views of an image item.
     */
    class GridViewHolder {

        TextView title;
        ImageView thumbnail;
    }

}
