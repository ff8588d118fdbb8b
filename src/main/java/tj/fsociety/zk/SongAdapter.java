/*
 * Builds one list row per track from a String array: indexes 0 and 1 fill two text lines, index 3
 * is an image URL loaded with Glide and index 4 fills a third text view. The host must be PlanA.
 * Its radioMode hides each row's menu button, and its playlistMode picks the first menu label.
 * Menu choices call PlanA's playlist and download methods with the row position, and the row at
 * selectedPosition is drawn with AdConfig's highlight colour.
 */
package tj.fsociety.zk;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import new2.zk.fm.R;

public class SongAdapter extends BaseAdapter {

    private final PlanA activity;
    private final List<String[]> tracks;
    /**
     * Starts at 0, so the first row is highlighted until a caller selects another.
     */
    public int selectedPosition = 0;

    /**
     * Casts the given activity to PlanA, so any other host throws ClassCastException at
     * construction.
     */
    public  SongAdapter(Activity activity, List<String[]> tracks) {
        this.activity = (PlanA) activity;
        this.tracks = tracks;
    }

    /**
     * Only stores the position; unlike TrackAdapter it doesn't notify the list, so the caller must
     * refresh it for the highlight to move.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Item 1 toggles playlist membership and reads 'Delete' in playlist mode or 'Add to playlist'
     * otherwise; items 2 and 3, 'Download UA' and 'Download RU', go to downloadTrack and
     * downloadTrackWithProgress.
     */
    public void showPopupMenu(ImageView anchor, final int position) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor);

        if (activity.playlistMode) {
            popupMenu.getMenu().add(Menu.FIRST, 1, Menu.NONE, "Удалить");
        } else {
            popupMenu.getMenu().add(Menu.FIRST, 1, Menu.NONE, "Добавить в плейлист");
        }
        popupMenu.getMenu().add(Menu.FIRST, 2, Menu.NONE, "Скачать UA");
        popupMenu.getMenu().add(Menu.FIRST, 3, Menu.NONE, "Скачать RU");

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        if (activity instanceof PlanA) {
                            activity.toggleInPlaylist(position);
                        }
                        return true;
                    case 2:
                        if (activity instanceof PlanA) {
                            activity.downloadTrack(position);
                        }
                        return true;
                    case 3:
                        if (activity instanceof PlanA) {
                            activity.downloadTrackWithProgress(position);
                        }
                        return true;

                }
                return onMenuItemClick(item);
            }
        });
        popupMenu.show();
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    /**
     * Inflates a fresh row on every call, ignoring the passed view, so every listener and colour
     * below is set anew for each row.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.rowtrack, null, true);

        final ImageView popupButton = (ImageView) rowView.findViewById(R.id.pop);

        // Radio mode hides the menu button; its click listener is still attached but can't be
        // reached.
        if (activity.radioMode) {
            popupButton.setVisibility(View.GONE);
        }

        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(popupButton, position);
            }
        });

        TextView radius = (TextView) rowView.findViewById(R.id.radius);
        TextView name = (TextView) rowView.findViewById(R.id.name);
        TextView address = (TextView) rowView.findViewById(R.id.address);
        // All three texts get the base colour first; the selected row then overrides them with
        // white on the highlight background.
        name.setTextColor(AdConfig.rowTextColor);
        address.setTextColor(AdConfig.rowTextColor);
        radius.setTextColor(AdConfig.rowTextColor);
        if (position == selectedPosition) {
            rowView.setBackgroundColor(AdConfig.selectedRowColor);
            name.setTextColor(Color.WHITE);
            address.setTextColor(Color.WHITE);
            radius.setTextColor(Color.WHITE);
        }
        name.setText(tracks.get(position)[0]);
        address.setText(tracks.get(position)[1]);

        ImageView img = (ImageView) rowView.findViewById(R.id.img);
        // Shows the launcher icon as a placeholder until the image at index 3 has loaded.
        Glide.with(activity)
                .load(tracks.get(position)[3])
                .placeholder(R.mipmap.ic_launcher)
                .into(img);

        radius.setText(tracks.get(position)[4]);
        return rowView;
    }
}
