/*
 * Shows a fullscreen dialog for viewing, adding and editing text notes attached to an UnderLine.
 * Call setUnderLine before initDialog, which inflates the layout, wires the listeners, shows the
 * dialog and builds the list adapter. The dialog switches between a list state (word header,
 * notes, append button) and an input state (edit box, save button). isEdit decides whether save
 * appends a note or replaces the one at editPosition, and isClose decides whether close returns to
 * the list or dismisses. Every save passes the change to ActivityMain.updateUnderLine and redraws
 * the current pager page.
 */
package com.midevo.ieileen.app.marshal.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.marshal.adapter.AnnotationtextAdapter;
import com.midevo.ieileen.app.marshal.ailin.ActivityMain;
import com.midevo.ieileen.app.marshal.avosModel.UnderLine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AnnotationDialog {
	Dialog dialog;
	Context context;
	TextView tv_close, tv_append, tv_save, tv_addtext;
	TextView tv_word;
	public ActivityMain activityMain = new ActivityMain();
	/**
	 * Static, so every instance shares it; each save stores the pager's current item here.
	 */
	public static int savedPageIndex;
	EditText tv_addedit;
	View et_view;
	ListView tv_annotation;
	RelativeLayout tv_wordlayout;
	/**
	 * Static and shared; holds the edit box text at the last save, in both add and edit mode.
	 */
	public static String et_addString;
	public String annotationstr = "";
	InputMethodManager imm;
	public UnderLine underLine;
	public List<UnderLine.Note> notes;
	AnnotationtextAdapter adapterannotationtext;
	/**
	 * editPosition is used only while isEdit is 1.
	 */
	private int isEdit = 0;// 0 add; 1 edit;
	private int editPosition;
	/**
	 * True while the list state shows, so close dismisses the dialog. It is false in the input
	 * state, so close returns to the list instead.
	 */
	private boolean isClose = true;
	SimpleDateFormat sdf;

	public AnnotationDialog(Context context) {
		// The input manager comes from ActivityMain.getInstance(), not from the given context.
		imm = (InputMethodManager) ActivityMain.getInstance().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Year-month-day format, applied to the underline's date when an edited note is saved.
		sdf=new SimpleDateFormat("yyyy-MM-dd");
		this.context = context;
		dialog = new Dialog(context, R.style.Dialog_Fullscreen);
		dialog.setOnCancelListener(onCancelListener);
		
	}

	/**
	 * Cancelling only dismisses; isEdit and isClose keep their values for the next initDialog.
	 */
	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();

		}
	};

	public UnderLine getUnderLine() {
		return underLine;
	}

	public void setUnderLine(UnderLine underLine) {
		this.underLine = underLine;
	}

	/**
	 * 初始化界面信息
	 */
	public void initDialog() {

		// Needs underLine to be set first; its letters are shown in tv_word.
		annotationstr = underLine.getLetters();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.marshal_myprogressbar, null);
		dialog.setContentView(view);
		tv_wordlayout = (RelativeLayout) view.findViewById(R.id.tv_wordlayout);
		// The word header and the list appear only when at least one note exists. With no notes,
		// isClose still starts true, so close dismisses at once.
		if (underLine.getNotes() != null && underLine.getNotes().size() > 0) {
			tv_wordlayout.setVisibility(View.VISIBLE);
		} else {
			tv_wordlayout.setVisibility(View.GONE);

		}

		tv_close = (TextView) view.findViewById(R.id.tv_close);
		tv_close.setText("关闭");
		tv_save = (TextView) view.findViewById(R.id.tv_save);
		// Save starts disabled and grey; the text watcher below enables it and switches its colour
		// whenever the edit box is non-empty.
		tv_save.setEnabled(false);
		tv_save.setTextColor(Color.parseColor("#A09A8E"));

		tv_addtext = (TextView) view.findViewById(R.id.tv_addtext);
		tv_append = (TextView) view.findViewById(R.id.tv_append);
		tv_addedit = (EditText) view.findViewById(R.id.tv_addedit);
		tv_addedit.setTypeface(IEileenApplication.getInstance()
				.getTypeFaceSiYuan());
		tv_addedit.setIncludeFontPadding(false);

		tv_annotation = (ListView) view.findViewById(R.id.tv_annotation);
		tv_annotation.setVisibility(View.GONE);

		tv_word = (TextView) view.findViewById(R.id.tv_word);
		tv_word.setTextColor(Color.parseColor("#595959"));
		tv_word.setText(annotationstr);

		if (underLine.getNotes() != null && underLine.getNotes().size() > 0) {
			tv_annotation.setVisibility(View.VISIBLE);
			tv_append.setVisibility(View.VISIBLE);
			tv_addedit.setVisibility(View.GONE);
			tv_save.setVisibility(View.GONE);
			tv_addtext.setText("批注");
			tv_close.setText("关闭");
		}
		tv_word.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tv_word.setCursorVisible(true);

			}
		});

		tv_addedit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (tv_addedit.getText().toString().length() != 0) {
					tv_save.setEnabled(true);
					tv_save.setTextColor(Color.parseColor("#10787E"));
				} else {
					tv_save.setEnabled(false);
					tv_save.setTextColor(Color.parseColor("#A09A8E"));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		tv_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tv_addedit.setVisibility(View.GONE);
				tv_save.setVisibility(View.GONE);
				tv_wordlayout.setVisibility(View.VISIBLE);
				tv_append.setVisibility(View.VISIBLE);
				tv_annotation.setVisibility(View.VISIBLE);
				tv_addtext.setText("批注");
				tv_close.setText("关闭");

				// Recorded on every save, whether adding or editing.
				savedPageIndex=ActivityMain.marshalViewPager.getCurrentItem();
				softInput(false);
				et_addString = tv_addedit.getText().toString();
				Utils.createMideVoGson();
				
				// Edit mode replaces the text of note editPosition and stamps the underline's
				// date. Add mode appends, and creates and attaches the list if notes is null.
				if (isEdit == 1) {
					notes=underLine.getNotes();
					// editPosition comes from the adapter's edit callback. The list is changed in
					// place, so underLine sees the new text without a setNotes call.
					notes.get(editPosition).setNote( tv_addedit.getText().toString());
					underLine.setDate(sdf.format(new Date()));
					adapterannotationtext.notifyDataSetChanged();

				} else {
					notes = underLine.getNotes();
					if (notes != null) {
						UnderLine.Note note=new UnderLine.Note();
						note.setNote(et_addString);
						notes.add(note);
						adapterannotationtext.notifyDataSetChanged();
					} else {
						notes = new ArrayList<UnderLine.Note>();
						UnderLine.Note note=new UnderLine.Note();
						note.setNote(et_addString);
						notes.add(note);
						underLine.setNotes(notes);
						adapterannotationtext.notifyDataSetChanged();
					}
				}
				
				// Hands the updated underline to ActivityMain, then returns to add mode so the
				// next save appends.
				ActivityMain.getInstance().updateUnderLine();
				isEdit = 0;
				// Redraws the current pager page so it shows the changed notes.
				ActivityMain.getInstance().marshalViewPagerAdapter.findViewFromObject(ActivityMain.marshalViewPager.getCurrentItem()).invalidate();
			}
		});

		tv_append.setClickable(true);
		tv_append.setFocusable(true);
		tv_append.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches to the input state with an empty box and save disabled. isClose false
				// makes close return to the list rather than dismiss; isEdit is left as is, which
				// is 0 after any save or close.
				tv_annotation.setVisibility(View.GONE);
				tv_wordlayout.setVisibility(View.GONE);
				tv_append.setVisibility(View.GONE);
				tv_addedit.setVisibility(View.VISIBLE);
				tv_save.setVisibility(View.VISIBLE);
				tv_addedit.setText("");
				tv_addedit.setFocusable(true);
				tv_save.setEnabled(false);
				tv_save.setTextColor(Color.parseColor("#A09A8E"));
				softInput(true);
				isClose = false;
			}
		});
		tv_close.setClickable(true);
		tv_close.setFocusable(true);
		tv_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				softInput(false);
				// In the input state, close returns to the list and drops the typed text; in the
				// list state it dismisses the dialog.
				if (!isClose) {
					tv_addedit.setVisibility(View.GONE);
					tv_save.setVisibility(View.GONE);
					tv_wordlayout.setVisibility(View.VISIBLE);
					tv_append.setVisibility(View.VISIBLE);
					tv_annotation.setVisibility(View.VISIBLE);
					tv_addtext.setText("批注");
					isClose = true;
					// A cancelled edit leaves add mode, so the next append adds a note.
					isEdit = 0;

				} else {
					closeDialog();

				}
				// Runs in both branches and redraws the current page.
				ActivityMain.getInstance().marshalViewPagerAdapter.findViewFromObject(ActivityMain.marshalViewPager.getCurrentItem()).invalidate();

			}
		});

		dialog.show();

		tv_addedit.setFocusable(true);

		// Posting defers the keyboard request until the edit box's queue runs after the dialog is
		// shown.
		tv_addedit.post(new Runnable() {

			@Override
			public void run() {
				softInput(true);

			}
		});
		// The adapter reads notes from underLine, and the save handler refreshes it with
		// notifyDataSetChanged.
		adapterannotationtext = new AnnotationtextAdapter(ActivityMain.getInstance(),underLine, R.layout.marshal_add_annotation);

		adapterannotationtext
				.setOnEditListener(new AnnotationtextAdapter.OnEditListener() {

					@Override
					public void onItemClick(int position) {

						tv_annotation.setVisibility(View.GONE);
						tv_wordlayout.setVisibility(View.GONE);
						tv_append.setVisibility(View.GONE);
						tv_addedit.setVisibility(View.VISIBLE);
						tv_save.setVisibility(View.VISIBLE);
						tv_close.setText("取消");
						editPosition = position;

						tv_addedit.setText(underLine.getNotes().get(position).getNote());
						tv_addedit.setFocusable(true);
						softInput(true);
						tv_addtext.setText("添加批注");

						isEdit = 1;
						isClose = false;
						if (tv_addedit.getText().toString().length() != 0) {
							tv_save.setEnabled(true);
							tv_save.setTextColor(Color.parseColor("#10787E"));
						} else {
							tv_save.setEnabled(false);
							tv_save.setTextColor(Color.parseColor("#A09A8E"));
						}
					}
				});

		tv_annotation.setAdapter(adapterannotationtext);
		// isOpen is one flag for all rows and flips on every tap. When it is 1 the tapped row's
		// edit and delete controls show, and when it is 0 they hide, whichever row was opened
		// before.
		tv_annotation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			RelativeLayout edit, delete, share;
			TextView timeText;
			int isOpen = 1;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				delete = (RelativeLayout) view.findViewById(R.id.delete);
				edit = (RelativeLayout) view.findViewById(R.id.edit);
				timeText = (TextView) view.findViewById(R.id.timeText);
				if (isOpen == 1) {
					delete.setVisibility(View.VISIBLE);
					edit.setVisibility(View.VISIBLE);
					timeText.setVisibility(View.INVISIBLE);
					isOpen = 0;
				} else {
					delete.setVisibility(View.INVISIBLE);
					edit.setVisibility(View.INVISIBLE);
					timeText.setVisibility(View.VISIBLE);
					isOpen = 1;
				}
			}
		});

		// Any focus change, gained or lost, moves the cursor to the start and makes save visible.
		tv_addedit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				tv_addedit.setSelection(0);
				tv_save.setVisibility(View.VISIBLE);
			}
		});

	}

	public void closeDialog() {
		dialog.dismiss();
	}

	/**
	 * Shows or hides the keyboard for tv_addedit, using the manager obtained in the constructor.
	 */
	public void softInput(boolean show) {
		if (show)
			imm.showSoftInput(tv_addedit, 0);
		else {
			imm.hideSoftInputFromWindow(tv_addedit.getWindowToken(), 0);
		}
	}
}
