/*
 * Feeds a list of Pai cards to an AdapterView, one CardImageView per card. getView picks each
 * card's face drawable from its top and bottom values, sizes the view to 96 by 160 dp, stretches
 * the image with FIT_XY, and opens or closes the view to match the card's opened flag. getItem and
 * getItemId don't read the list; they return null and 0.
 */
package com.midevo.ieileen.app.divination.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.divination.widget.CardImageView;
import com.midevo.ieileen.app.divination.yapai.Pai;
import com.midevo.ieileen.app.gallery.util.MyUtils;

import java.util.List;

/**
 * 适配器
 */
public class GalleryFlowAdapter extends BaseAdapter {
    private List<Pai> pais;
    private Context context;

    /**
     * Face drawables indexed [top - 1][bottom - 1] for values 1 to 6. Only top <= bottom has a
     * drawable: top 2 and bottom 5 gives card_2_5, while top 5 and bottom 2 gives 0.
     */
    private int[][] cardImgIds = {
            {R.drawable.card_1_1, R.drawable.card_1_2, R.drawable.card_1_3, R.drawable.card_1_4,
                    R.drawable.card_1_5, R.drawable.card_1_6},
            {0, R.drawable.card_2_2, R.drawable.card_2_3, R.drawable.card_2_4, R.drawable.card_2_5,
                    R.drawable.card_2_6},
            {0, 0, R.drawable.card_3_3, R.drawable.card_3_4, R.drawable.card_3_5,
                    R.drawable.card_3_6},
            {0, 0, 0, R.drawable.card_4_4, R.drawable.card_4_5, R.drawable.card_4_6},
            {0, 0, 0, 0, R.drawable.card_5_5, R.drawable.card_5_6},
            {0, 0, 0, 0, 0, R.drawable.card_6_6}
    };

    public GalleryFlowAdapter(List<Pai> pais, Context context) {
        this.pais = pais;
        Log.d("传入的牌", pais.toString());
        this.context = context;
    }


    @Override
    public int getCount() {
        return pais.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position past the end is clamped to the last card; with 4 cards, position 6 shows the
        // card at index 3.
        if (position >= pais.size()) {
            position = pais.size() - 1;//避免超出数量限制
        }
        Pai pai = pais.get(position);
        // A recycled view is reused as it is, so every property below is set again on each call to
        // clear the state of the card it showed before.
        CardImageView cardImageView = convertView != null ? (CardImageView) convertView : new CardImageView(context);
        cardImageView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(MyUtils.dip2px(context, 96),
                MyUtils.dip2px(context, 160));
        cardImageView.setLayoutParams(lp);
        cardImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        int imgId = cardImgIds[pai.getTop() - 1][pai.getBottom() - 1];
        cardImageView.setFrontImage(imgId);
        if (pais.get(position).isOpened()) {
            cardImageView.open();
        } else {
            cardImageView.close();
        }

        return cardImageView;
    }


}
