/*
 * Turns a list of Pai cards into Gallery views, each a CardImageView sized 101 by 169 dp. The face
 * drawable comes from the card's top and bottom values, and the view is opened or closed to follow
 * the card's opened flag. Unlike the other card adapters here, it sets no scale type, and getItem
 * and getItemId both return the position itself.
 */
package com.midevo.ieileen.app.divination.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.divination.widget.CardImageView;
import com.midevo.ieileen.app.divination.yapai.Pai;
import com.midevo.ieileen.app.gallery.util.MyUtils;

import java.util.List;

public class GalleryFlowAdapter3  extends BaseAdapter {
	private List<Pai> pais;
	private Context context;

	/**
	 * Looked up as [top - 1][bottom - 1]: top 1 and bottom 4 gives card_1_4. A top greater than
	 * its bottom lands on a 0 entry.
	 */
	private int[][] cardImgIds = {
			{ R.drawable.card_1_1, R.drawable.card_1_2, R.drawable.card_1_3,
					R.drawable.card_1_4, R.drawable.card_1_5,
					R.drawable.card_1_6 },
			{ 0, R.drawable.card_2_2, R.drawable.card_2_3,
					R.drawable.card_2_4, R.drawable.card_2_5,
					R.drawable.card_2_6 },
			{ 0, 0, R.drawable.card_3_3, R.drawable.card_3_4,
					R.drawable.card_3_5, R.drawable.card_3_6 },
			{ 0, 0, 0, R.drawable.card_4_4, R.drawable.card_4_5,
					R.drawable.card_4_6 },
			{ 0, 0, 0, 0, R.drawable.card_5_5, R.drawable.card_5_6 },
			{ 0, 0, 0, 0, 0, R.drawable.card_6_6 } };

	public GalleryFlowAdapter3(List<Pai> pais, Context context) {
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
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position beyond the list is mapped to the last card, e.g. position 8 with 3 cards
		// shows index 2.
		if (position >= pais.size()) {
			position = pais.size() - 1;//避免超出数量限制
		}
		Pai pai = pais.get(position);
		// A recycled view keeps its old settings, so layout, face and open state are all set again
		// here.
		CardImageView cardImageView =  convertView != null ? (CardImageView) convertView : new CardImageView(
				context);
		cardImageView.setVisibility(View.VISIBLE);
		Gallery.LayoutParams lp = new Gallery.LayoutParams(MyUtils.dip2px(context, 101),
				MyUtils.dip2px(context, 169));
		cardImageView.setLayoutParams(lp);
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
