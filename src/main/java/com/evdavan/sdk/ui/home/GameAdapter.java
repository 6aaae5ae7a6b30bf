/*
 * Supplies one image row per game to an AdapterView. Each row reuses the gallery row layout, hides
 * its delete mark and makes its image a square of the given size. getView inflates a row only when
 * no recycled one is offered, and caches the row's views in a ViewHolder stored as its tag. It
 * then resets the icon to the default drawable before asking ImageLoader for the game's icon.
 */
package com.evdavan.sdk.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Game;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.util.ArrayList;

/**
 * Icons of the account's games for the image strip of the person home. Each icon is shown as a
 * square of itemSize pixels; the picture loads in the background and refreshes this adapter.
 */
public class GameAdapter extends BaseAdapter {

    private Context mContext;
    private int mItemSize;
    private ArrayList<Game> mGameList;

    public GameAdapter(Context context, int itemSize, ArrayList<Game> gameList) {
        mContext = context;
        mItemSize = itemSize;
        // The list is kept by reference; a null list becomes an empty one, so getCount and getView
        // never see null.
        mGameList = gameList != null ? gameList : new ArrayList<Game>();
    }

    @Override
    public int getCount() {
        return mGameList.size();
    }

    @Override
    public Game getItem(int position) {
        return mGameList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a game only while the list order
        // is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(Constant.getResLayoutId(mContext, "lib_item_gallery"), null);
            vh = new ViewHolder();
            ViewMappingUtil.mapView(vh, convertView);
            // The row is the gallery item; its delete mark has no use for games.
            vh.mDeleteImageView.setVisibility(View.GONE);
            // The size is set only on a newly inflated row; a recycled row already carries it on
            // the image view its holder points to.
            ViewGroup.LayoutParams lp = vh.mImageView.getLayoutParams();
            lp.width = mItemSize;
            lp.height = mItemSize;
            // Storing the holder as the tag lets the else branch cast it back without looking the
            // views up again.
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        Game game = mGameList.get(position);
        // A reused row keeps the last icon, so the default is set before loading.
        vh.mImageView.setImageResource(Constant.getResDrawableId(mContext, "icon"));
        // Every call asks the loader again, including for a recycled row whose icon was just
        // reset.
        ImageLoader.getInstance(mContext).loadGameImage(vh.mImageView, game.getIcon(), this);
        return convertView;
    }

    private static class ViewHolder {
        @ViewMapping(str_ID = "lib_image", type = "id")
        private ImageView mImageView;

        @ViewMapping(str_ID = "lib_delete", type = "id")
        private ImageView mDeleteImageView;
    }
}
