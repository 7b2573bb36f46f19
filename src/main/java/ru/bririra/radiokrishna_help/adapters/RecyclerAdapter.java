/*
 * Shows one row per entry of the artists list. Each row has an image and the artist text. The
 * image file name is the last path segment of the images entry at the same position, read from the
 * app's files/art folder. Both lists are read by the same index, so they must match in length and
 * order. A tap reports the row's current adapter position to the listener given at construction.
 */
package ru.bririra.radiokrishna_help.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.bririra.radiokrishna_help.R;

/**
 * Horizontal row of tracks: art from files/art and the artist. A tap hands the position to the
 * listener.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

    public interface OnStateClickListener {
        void onStateClick(int position);
    }

    private Context context;
    /**
     * The size of this list sets the item count, and images is indexed by the same position.
     */
    private ArrayList<String> artists;
    private ArrayList<String> images;
    private OnStateClickListener onClickListener;

    public RecyclerAdapter(Context cont, ArrayList<String> track_ids, ArrayList<String> art, ArrayList<String> ima,
                           ArrayList<String> ur, OnStateClickListener listener) {
        context = cont;
        artists = art;
        images = ima;
        onClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_recycler, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        String alisImg = images.get(position);
        // Keeps only the part after the last slash, so "a/b/c.jpg" gives "c.jpg". A value with no
        // slash stays whole, because lastIndexOf returns -1 and the substring then starts at 0.
        alisImg = alisImg.substring(alisImg.lastIndexOf('/') + 1);
        // Drawable.createFromPath returns null when the file is missing or can't be decoded, and
        // the ImageView is then left empty.
        holder.image.setImageDrawable(Drawable.createFromPath(context.getFilesDir() + "/art/" + alisImg));
        holder.artist.setText(artists.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than captured at bind time, so
                // it stays right after rows move. It can be RecyclerView.NO_POSITION while a
                // layout change is pending.
                onClickListener.onStateClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    /**
     * Looks up the two views once per inflated row, so rebinding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView artist;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.imageViewIcon);
            artist = view.findViewById(R.id.textChild);
        }
    }
}
