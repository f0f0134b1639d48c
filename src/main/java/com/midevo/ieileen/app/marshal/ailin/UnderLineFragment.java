/*
 * Shows a bottom sheet with two tabs, one listing bookmarks and one listing underlines with their
 * notes, and lets the user jump to an entry or delete a bookmark. It holds no data of its own:
 * both adapters and every listener read and change the lists kept on the ActivityMain singleton.
 * The scan mode picks which list is used, with the VerticalEN lists in that mode and the other
 * lists in every other mode. The open tab is stored on ActivityMain, and initType redraws the tab
 * headers and panels from it each time it changes.
 */
package com.midevo.ieileen.app.marshal.ailin;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.ScreenUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.marshal.avosModel.BookMark;
import com.midevo.ieileen.app.marshal.avosModel.UnderLine;
import com.midevo.ieileen.app.marshal.model.NovelReadProgress;
import com.midevo.ieileen.app.marshal.uilib.swipelistview.SwipeMenu;
import com.midevo.ieileen.app.marshal.uilib.swipelistview.SwipeMenuCreator;
import com.midevo.ieileen.app.marshal.uilib.swipelistview.SwipeMenuItem;
import com.midevo.ieileen.app.marshal.uilib.swipelistview.SwipeMenuListView;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * A frameless DialogFragment anchored to the bottom of the screen, whose panels and lists are
 * built in onCreateView and whose window is shaped in onCreateDialog.
 */
public class UnderLineFragment extends DialogFragment {

    private TextView tv_mark, tv_notation, tv_windows_close;
    private LinearLayout ll_mark, ll_notation;
    private SwipeMenuListView listViewBookMarks;
    private SwipeMenuListView listViewAnnotation;
    /**
     * Both adapters are kept as fields so that the swipe-delete handler can call
     * notifyDataSetChanged after it changes the activity's list.
     */
    private AdapterBookMark adapterBookMarks;
    private AdapterAnnotation adapterAnnotation;
    /**
     * Tab codes stored through ActivityMain.setUnderLineFragmentType and compared in initType; the
     * choice lives on the activity, so the sheet reopens on the tab last chosen.
     */
    public static final int TYPE_BOOKMARKS = 1;
    public static final int TYPE_UNDERLINE = 2;

    /**
     * Inflates the sheet with no parent, looks up every view, and then wires tabs, close button
     * and lists in order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater
                .inflate(R.layout.marshal_activity_pop_listview, null);
        tv_mark = (TextView) root.findViewById(R.id.tv_mark);
        tv_notation = (TextView) root.findViewById(R.id.tv_notation);
        tv_windows_close = (TextView) root
                .findViewById(R.id.tv_windows_close);
        ll_mark = (LinearLayout) root.findViewById(R.id.ll_mark);
        ll_notation = (LinearLayout) root.findViewById(R.id.ll_notation);
        listViewBookMarks = (SwipeMenuListView) root.findViewById(R.id.lv_mark);
        listViewAnnotation = (SwipeMenuListView) root.findViewById(R.id.lv_notation);

        // initType runs first and uses tv_mark, tv_notation, ll_mark and ll_notation, so the
        // lookups above must come before it; otherwise it would use null fields.
        initType();
        initTVMark();
        initTVNotation();
        initTVWindowsClose();
        initListViewBookMarks();
        initListViewAnnotation();

        return root;
    }

    /**
     * Sets up the underline list; it has no swipe menu, so underlines can only be opened from
     * here, not deleted.
     */
    private void initListViewAnnotation() {
        adapterAnnotation = new AdapterAnnotation(getActivity());
        listViewAnnotation.setAdapter(adapterAnnotation);

        // Click on an underline. The position is read from underLineENList in VerticalEN mode and
        // from underLineList in every other mode, the list the adapter shows. The reader jumps to
        // the entry and the sheet closes.
        listViewAnnotation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                UnderLine underLine;
                if (ActivityMain.getInstance().novelReadProgress.getScanMode() != NovelReadProgress.ScanMode_VerticalEN) {
                    underLine = ActivityMain.getInstance().
                            underLineList.get(position);
                } else {
                    underLine = ActivityMain.getInstance().
                            underLineENList.get(position);
                }
                ActivityMain.getInstance().selectAnnotation(underLine);
                dismiss();

            }
        });


    }

    /**
     * Sets up the bookmark list with a one-item swipe menu for delete, a tap handler that opens
     * the bookmark, and a swipe listener.
     */
    private void initListViewBookMarks() {
        adapterBookMarks = new AdapterBookMark(getActivity());

        // The creator adds exactly one item to each row's menu, a 60dp-wide delete button, so that
        // item always arrives as index 0 in the click listener.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.parseColor("#c6403d")));
                // set item width
                deleteItem.setWidth(ScreenUtils.dp2px(60.0F));
                // set a icon
                deleteItem.setIcon(R.drawable.ieileen_bookmark_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        listViewBookMarks.setAdapter(adapterBookMarks);
        listViewBookMarks.setMenuCreator(creator);
        // Runs when the delete button of a swiped row is tapped; position indexes the same list
        // the adapter is showing in the current scan mode.
        listViewBookMarks.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the only menu item the creator adds, so it is the only case handled.
                switch (index) {
                    case 0:
                        // In VerticalEN mode the bookmark is removed, then all lists are saved to
                        // preferences and the user record.
                        if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalEN) {
                            ActivityMain.getInstance().bookMarkENList.remove(position);
                            ActivityMain.getInstance().updateUnderLine();
                            ActivityMain.getInstance().collectionButton.setBackgroundResource(R.drawable.ieileen_marksgray);
                            adapterBookMarks.notifyDataSetChanged();
                        } else {
                            // The entry is removed before serializing, so the JSON written below
                            // no longer holds the deleted bookmark.
                            ActivityMain.getInstance().bookMarkList.remove(position);
                            // The whole remaining bookMarkList is turned into one JSON string with
                            // the app's Gson setup and sent to the user record under the
                            // iEileen_TYM_BookMark key.
                            Gson gson = Utils.createMideVoGson();
                            String result = gson.toJson(ActivityMain.getInstance().bookMarkList);
                            AvosUserUtils.update("iEileen_TYM_BookMark", result);
                            // The same JSON is stored in the activity's preferences under the same
                            // key, so local and remote copies match after the delete.
                            SharedPreferences.Editor editor = ActivityMain.getInstance().sharedPreferences.edit();
                            editor.putString("iEileen_TYM_BookMark", result);
                            // commit writes synchronously on this thread and returns only after
                            // the preferences are saved.
                            editor.commit();
                            // After any delete, in either branch, the activity's bookmark button
                            // is reset to the gray image.
                            ActivityMain.getInstance().collectionButton.setBackgroundResource(R.drawable.ieileen_marksgray);
                            // getCount reads the list size straight from the activity, so this
                            // call makes the list drop the removed row.
                            adapterBookMarks.notifyDataSetChanged();
                        }
                        break;

                }
            }
        });

        listViewBookMarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The position is read from bookMarkENList in VerticalEN mode and from
                // bookMarkList in every other mode, the list the adapter shows. The reader jumps
                // to the bookmark and the sheet closes.
                BookMark bookMark;
                if (ActivityMain.getInstance().novelReadProgress.getScanMode() != NovelReadProgress.ScanMode_VerticalEN) {
                    bookMark = ActivityMain.getInstance().
                            bookMarkList.get(position);
                } else {
                    bookMark = ActivityMain.getInstance().
                            bookMarkENList.get(position);
                }
                ActivityMain.getInstance().selectBookMark(bookMark);
                dismiss();

            }
        });


        // Both swipe callbacks are left empty; swiping only opens the delete menu.
        listViewBookMarks.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // swipe start
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });

    }

    /**
     * Redraws the tab headers and panels for the stored tab: the chosen header gets the
     * highlighted image with white text, the other the gray image with dark text. If the stored
     * value matches neither constant, nothing changes and the layout's defaults remain.
     */
    private void initType() {
        if (ActivityMain.getInstance().getUnderLineFragmentType() == TYPE_BOOKMARKS) {
            tv_mark.setBackgroundResource(R.drawable.ieileen_annotation_mark_left);
            tv_notation.setBackgroundResource(R.drawable.ieileen_annotation_mark_gray_right);
            ll_mark.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden panel's space, so the sheet's height
            // does not change when switching tabs.
            ll_notation.setVisibility(View.INVISIBLE);
            tv_mark.setTextColor(Color.parseColor("#FFFFFF"));
            tv_notation.setTextColor(Color.parseColor("#272621"));
        } else if (ActivityMain.getInstance().getUnderLineFragmentType() == TYPE_UNDERLINE) {
            tv_mark.setBackgroundResource(R.drawable.ieileen_annotation_mark_gray_left);
            tv_notation.setBackgroundResource(R.drawable.ieileen_annotation_mark_right);
            ll_mark.setVisibility(View.INVISIBLE);
            ll_notation.setVisibility(View.VISIBLE);
            tv_mark.setTextColor(Color.parseColor("#272621"));
            tv_notation.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * The close label just dismisses the sheet; nothing is saved here.
     */
    private void initTVWindowsClose() {
        tv_windows_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Tapping the underline header stores TYPE_UNDERLINE on the activity and redraws through
     * initType; the lists themselves are not reloaded.
     */
    private void initTVNotation() {
        tv_notation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityMain.getInstance().setUnderLineFragmentType(TYPE_UNDERLINE);
                initType();
            }
        });
    }

    /**
     * Tapping the bookmark header stores TYPE_BOOKMARKS and redraws, the mirror of initTVNotation.
     */
    private void initTVMark() {
        tv_mark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityMain.getInstance().setUnderLineFragmentType(TYPE_BOOKMARKS);
                initType();
            }
        });
    }


    /**
     * setStyle must run here, before onCreateDialog builds the dialog, so the frameless style and
     * theme apply to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.IEileenStyle);
    }

    /**
     * Shapes the dialog window into a full-width sheet as tall as its content, anchored to the
     * bottom, with a custom enter and exit animation.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.common_alpha);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A tap outside the sheet cancels it, just as the close label does.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        dialog.getWindow().setWindowAnimations(R.style.marshalDialogStyle);
        return dialog;
    }

    /**
     * Lists underlines from ActivityMain: underLineENList in VerticalEN mode, underLineList in
     * every other mode. It keeps no copy, so each call sees the activity's current list.
     */
    public class AdapterAnnotation extends BaseAdapter {

        public Context context;

        public AdapterAnnotation(Context context) {
            super();
            this.context = context;
        }

        /**
         * The row count follows the scan mode at the time of each call; e.g. in VerticalEN mode
         * with 3 English and 5 other underlines it returns 3.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalEN) {
                count = ActivityMain.getInstance().underLineENList.size();
            } else {
                count = ActivityMain.getInstance().underLineList.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            Object item = null;
            if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalEN) {
                item = ActivityMain.getInstance().underLineENList.get(
                        position);
            } else {
                item = ActivityMain.getInstance().underLineList.get(
                        position);
            }

            return item;
        }

        /**
         * The row id is the position itself, since entries carry no id used here.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds or reuses a row and fills it from the activity's list for the current mode.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            ViewHolder mViewHolder = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            // A recycled row already holds its ViewHolder in its tag, so the findViewById lookups
            // run only when a new row is inflated.
            if (convertView != null) {
                v = convertView;
                mViewHolder = (ViewHolder) v.getTag();
            } else {
                v = View.inflate(context,
                        R.layout.marshal_listview_notation, null);
                mViewHolder = new ViewHolder();
                mViewHolder.tv_item_notation = (TextView) v
                        .findViewById(R.id.tv_item_notation);
                mViewHolder.tv_item_annotationword = (TextView) v
                        .findViewById(R.id.tv_item_annotationword);
                mViewHolder.tv_item_page = (TextView) v
                        .findViewById(R.id.tv_item_page);
                mViewHolder.tv_item_date = (TextView) v
                        .findViewById(R.id.tv_item_date);
                v.setTag(mViewHolder);
            }

            // In VerticalCH mode the row shows the underlined letters, date and chapter from
            // underLineList; the VerticalEN branch below does the same from underLineENList.
            if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalCH) {
                mViewHolder.tv_item_notation
                        .setText(ActivityMain.getInstance().underLineList.get(position).getLetters());
                mViewHolder.tv_item_date.setText(ActivityMain.getInstance().underLineList.get(position).getDate());
                mViewHolder.tv_item_page.setText(ActivityMain.getInstance().underLineList.get(position).getChapter());
                // Only the first note is shown; a null or empty note list clears the field so a
                // recycled row does not keep a previous note.
                if (ActivityMain.getInstance().underLineList.size() != 0) {
                    List<UnderLine.Note> noteList = ActivityMain.getInstance().underLineList.get(position).getNotes();
                    if (noteList != null && noteList.size() > 0) {
                        // The note text is shown after the "注:" label, e.g. a note "abc" is shown
                        // as 注:abc.
                        mViewHolder.tv_item_annotationword.setText("注:" + noteList.get(0).getNote());
                    } else {
                        mViewHolder.tv_item_annotationword.setText("");
                    }
                }
            } else if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalEN) {
                mViewHolder.tv_item_notation
                        .setText(ActivityMain.getInstance().underLineENList.get(position).getLetters());
                mViewHolder.tv_item_date.setText(ActivityMain.getInstance().underLineENList.get(position).getDate());
                mViewHolder.tv_item_page.setText(ActivityMain.getInstance().underLineENList.get(position).getChapter());
                if (ActivityMain.getInstance().underLineENList.size() != 0) {
                    List<UnderLine.Note> noteList = ActivityMain.getInstance().underLineENList.get(position).getNotes();
                    if (noteList != null && noteList.size() > 0) {
                        mViewHolder.tv_item_annotationword.setText("注:" + noteList.get(0).getNote());
                    } else {
                        mViewHolder.tv_item_annotationword.setText("");
                    }
                }
            }


            return v;

        }

        /**
         * Caches the row's views so recycled rows skip the lookups; only the four text views are
         * assigned in getView.
         */
        class ViewHolder {

            TextView tv_item_notation;
            TextView tv_item_annotationword;
            TextView tv_item_page;
            TextView tv_item_date;

            ImageView iv_item_edit;
            ImageView iv_item_share;
            ImageView iv_item_delete;


        }


    }

    /**
     * Lists bookmarks from ActivityMain: bookMarkENList in VerticalEN mode, bookMarkList in every
     * other mode, read live on each call like AdapterAnnotation.
     */
    public class AdapterBookMark extends BaseAdapter {


        public Context context;

        public AdapterBookMark(Context context) {
            super();
            this.context = context;
        }

        /**
         * In VerticalEN mode it counts bookMarkENList, otherwise bookMarkList; it must agree with
         * the list used by the click and delete handlers, which pick by the same test.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalEN) {
                count = ActivityMain.getInstance().bookMarkENList.size();
            } else {
                count = ActivityMain.getInstance().bookMarkList.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            Object item = null;
            if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalEN) {
                item = ActivityMain.getInstance().bookMarkENList.get(
                        position);
            } else {
                item = ActivityMain.getInstance().bookMarkList.get(
                        position);
            }

            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds or reuses a bookmark row from marshal_item_for_listview_note and fills its text,
         * date and chapter.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            ViewHolder mViewHolder = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            if (convertView != null) {
                v = convertView;
                mViewHolder = (ViewHolder) v.getTag();
            } else {
                v = View.inflate(context,
                        R.layout.marshal_item_for_listview_note, null);
                mViewHolder = new ViewHolder();

                mViewHolder.bookmarks_page = (TextView) v
                        .findViewById(R.id.bookmarks_page);
                mViewHolder.bookmarks_text = (TextView) v
                        .findViewById(R.id.bookmarks_text);
                mViewHolder.bookmarks_date = (TextView) v
                        .findViewById(R.id.bookmarks_date);
                v.setTag(mViewHolder);
            }


            // The row shows the bookmark's beginning letters, its date and its chapter, from
            // bookMarkList in VerticalCH mode and from bookMarkENList in VerticalEN mode.
            if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalCH) {
                mViewHolder.bookmarks_text
                        .setText(ActivityMain.getInstance().bookMarkList.get(position).getBeginLetters());
                mViewHolder.bookmarks_date.setText(ActivityMain.getInstance().bookMarkList.get(position).getDate());
                mViewHolder.bookmarks_page.setText(ActivityMain.getInstance().bookMarkList.get(position).getChapter());

            } else if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalEN) {
                mViewHolder.bookmarks_text
                        .setText(ActivityMain.getInstance().bookMarkENList.get(position).getBeginLetters());
                mViewHolder.bookmarks_date.setText(ActivityMain.getInstance().bookMarkENList.get(position).getDate());
                mViewHolder.bookmarks_page.setText(ActivityMain.getInstance().bookMarkENList.get(position).getChapter());
            }


            return v;

        }

        /**
         * Caches a bookmark row's views; getView assigns only the three bookmarks_ text views.
         */
        class ViewHolder {
            TextView bookmarks_text, bookmarks_page, bookmarks_date;
            TextView tv_name;


        }


    }
}
