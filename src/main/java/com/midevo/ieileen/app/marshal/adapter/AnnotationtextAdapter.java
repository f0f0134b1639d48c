/*
 * A list adapter over the notes of a single UnderLine. Each row shows the note's text and date
 * along with share, edit and delete buttons. Share opens ShareActivity with the note, the
 * underline's letters and a generated image. Edit passes the row position to the OnEditListener.
 * Delete removes the note from the UnderLine's own list, refreshes the list and asks ActivityMain
 * to update the underline.
 */
package com.midevo.ieileen.app.marshal.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.marshal.ailin.ActivityMain;
import com.midevo.ieileen.app.marshal.avosModel.UnderLine;

public class AnnotationtextAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private OnEditListener onEditListener;
	/**
	 * A single field reused by every getView call. It always points to the holder of the row bound
	 * most recently.
	 */
	private ViewHolder viewHolder;
	private UnderLine underLine;

	public void setOnEditListener(OnEditListener onEditListener) {
		this.onEditListener = onEditListener;
	}

	public AnnotationtextAdapter(Context context, UnderLine underLine,
			int resource) {
		this.context = context;
		 this.underLine=underLine;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null notes list counts as empty, so the list shows no rows.
		return underLine.getNotes()==null ? 0 : underLine.getNotes().size();
	}

	@Override
	public Object getItem(int position) {
		return underLine.getNotes().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when there is no recycled view; a recycled view brings its holder
		// back through the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.marshal_add_annotation,
					null);
			viewHolder = new ViewHolder();
			viewHolder.annotationText = (TextView) convertView
					.findViewById(R.id.annotation_text);
			viewHolder.annotationdate = (TextView) convertView
					.findViewById(R.id.timeText);
			viewHolder.annotation_share = (TextView) convertView
					.findViewById(R.id.annotation_share);
			viewHolder.annotation_edit = (TextView) convertView
					.findViewById(R.id.annotation_edit);
			viewHolder.annotation_delete = (TextView) convertView
					.findViewById(R.id.annotation_delete);
			viewHolder.share = (RelativeLayout) convertView
					.findViewById(R.id.share);
			viewHolder.edit = (RelativeLayout) convertView
					.findViewById(R.id.edit);
			viewHolder.delete = (RelativeLayout) convertView
					.findViewById(R.id.delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 当前条目的ViewHolder，供点击事件使用
		final ViewHolder holder = viewHolder;
		viewHolder.annotationText.setText(underLine.getNotes().get(position).getNote());
		viewHolder.annotationdate.setText(underLine.getNotes().get(position).getDate());
		// 分享按钮的点击事件
		viewHolder.share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				Intent intent = new Intent(ActivityMain.getInstance(),
						ShareActivity.class);
				// The image slot is cleared first and filled again after the bitmap is built from
				// the note text and the underline letters.
				ShareActivity.setShareImg(null);
				intent.putExtra("tag", "marshal");
				String annotation = holder.annotationText.getText()
						.toString();
				String unline = underLine.getLetters();
				intent.putExtra("annotationText", annotation);
				intent.putExtra("unlineText", unline);
				ShareActivity.setShareImg(BitmapUtils.createMarshalShareBitmap(context,
						annotation, unline));
				ActivityMain.getInstance().startActivity(intent);
			}
		});
		// 编辑第position项
		viewHolder.edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// setOnEditListener must be called before any edit tap reaches this line.
				onEditListener.onItemClick(position);
			}
		});
		// 删除第position项
		viewHolder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// remove(int) shifts later notes down by one. notifyDataSetChanged rebinds the
				// rows, so every listener captures the new positions. For example, after deleting
				// note 1 of 3, the old note 2 is bound as position 1.
				underLine.getNotes().remove(position);
				notifyDataSetChanged();
				ActivityMain.getInstance().updateUnderLine();
			}
		});

		return convertView;
	}

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		TextView annotationText;
		TextView annotationdate;
		TextView annotation_share;
		TextView annotation_edit;
		TextView annotation_delete;
		RelativeLayout share;
		RelativeLayout edit;
		RelativeLayout delete;
	}

	/**
	 * Implemented by the screen that owns the list to open an editor for a note.
	 */
	public interface OnEditListener {
		/**
		 * 条目编辑回调
		 * 
		 * @param index
		 *            第几条
		 */
		void onItemClick(int index);
	}
}
