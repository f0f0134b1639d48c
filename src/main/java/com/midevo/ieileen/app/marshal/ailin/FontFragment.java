/*
 * A dialog anchored to the bottom of the screen that lets the reader pick one of three font sizes,
 * switch between Chinese and English vertical scan modes, and set screen brightness. Each control
 * writes directly into shared state on ActivityMain, either the static novelReadProgress or the
 * instance font type. It then asks ActivityMain to rebuild content through resetContent, passing
 * true for language changes and false for font changes. onCreate sets the frameless style,
 * onCreateDialog shapes the window, and onCreateView binds the views, syncs their states from
 * ActivityMain and then attaches listeners.
 */
package com.midevo.ieileen.app.marshal.ailin;

import android.app.Dialog;
import android.content.ContentResolver;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.marshal.model.BigPageInfo;
import com.midevo.ieileen.app.marshal.model.FontType;
import com.midevo.ieileen.app.marshal.model.NovelReadProgress;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class FontFragment extends DialogFragment {

	private Button ivFont_small;
	private Button ivFont_middle;
	private Button ivFont_big;
	private SeekBar brightnessSeekBar;
	private Button chineseText;
	private Button englishText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.marshal_dlg_menu_two, null);
		ivFont_small = (Button) view.findViewById(R.id.ivfont_small);
		ivFont_middle = (Button) view.findViewById(R.id.ivfont_middle);
		ivFont_big = (Button) view.findViewById(R.id.ivfont_big);

		brightnessSeekBar = (SeekBar) view.findViewById(R.id.brightnessSeekBar);
		chineseText = (Button) view.findViewById(R.id.chineseText);
		englishText = (Button) view.findViewById(R.id.englishText);

		// This must run after chineseText and englishText are found. It also writes the scan mode
		// back to novelReadProgress, here storing the value it just read.
		selectedOneLanguage(ActivityMain.novelReadProgress.getScanMode());
		
		// Reads the current pager item and bigPageInfoList from ActivityMain, so both must already
		// be populated when the dialog opens.
		refreshTextType();
		
		initIvFontSmall();
		initIvFontMiddle();
		initIvFontBig();

		initBrightnessSeekBar();
		initChineseText();
		initEnglishText();
		
		return view;
	}

	private void initChineseText() {
		chineseText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedOneLanguage(NovelReadProgress.ScanMode_VerticalCH);
				ActivityMain.getInstance().resetContent(true);
			}
		});
	}

	private void initEnglishText() {
		englishText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ActivityMain.getInstance(), "YMtranslate");
				// Translation is only available before the analysis pages
				if (ActivityMain.getInstance().marshalViewPager.getCurrentItem() < ActivityMain.getInstance().analysePosition) {
					// The analytics event above is logged on every tap. When the current item is
					// at or past analysePosition, nothing else happens.
					selectedOneLanguage(NovelReadProgress.ScanMode_VerticalEN);
					ActivityMain.getInstance().resetContent(true);
				}
			}
		});
	}

	/**
	 * Stores the mode and marks exactly one language button. Any value other than
	 * ScanMode_VerticalCH selects the English button.
	 */
	public void selectedOneLanguage(int scanMode) {
		ActivityMain.novelReadProgress.setScanMode(scanMode);
		if (scanMode == NovelReadProgress.ScanMode_VerticalCH) {
			chineseText.setSelected(true);
			englishText.setSelected(false);
		} else {
			englishText.setSelected(true);
			chineseText.setSelected(false);
		}
	}

	public void initBrightnessSeekBar() {
		// The 255 maximum matches the 0–255 range of SCREEN_BRIGHTNESS, so progress maps one to
		// one onto the system value.
		brightnessSeekBar.setMax(255);

		ContentResolver resolver = ActivityMain.getInstance()
				.getContentResolver();

		// Falls back to 255 when the setting cannot be read, so the bar then starts at full.
		int defaultbrightness = Settings.System.getInt(resolver,
				Settings.System.SCREEN_BRIGHTNESS, 255);

		brightnessSeekBar.setProgress(defaultbrightness);

		brightnessSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						ContentResolver resolver = ActivityMain.getInstance()
								.getContentResolver();
						int brightness = brightnessSeekBar.getProgress();

						// Changes the device-wide setting, not only this app's window.
						Settings.System.putInt(resolver,
								Settings.System.SCREEN_BRIGHTNESS, brightness);
						WindowManager.LayoutParams wl = ActivityMain
								.getInstance().getWindow().getAttributes();

						// Apply the brightness value to the reading window
						float windowBrightness = (float) brightness / 255;
						// Progress 0 gives 0.0 and fails the check, so the window keeps its
						// previous screenBrightness. Progress 128 gives about 0.502, which is
						// applied.
						if (windowBrightness > 0 && windowBrightness <= 1) {
							wl.screenBrightness = windowBrightness;
						}

						ActivityMain.getInstance().getWindow()
								.setAttributes(wl);
					}
				});
	}

	/**
	 * Each of the three font buttons follows the same pattern: it logs an analytics event, stores
	 * the font type, and resets content without the language flag.
	 */
	private void initIvFontBig() {
		ivFont_big.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "YMwordbig");
				selectOneFontType(FontType.Big);
				ActivityMain.getInstance().resetContent(false);
			}
		});
	}

	private void initIvFontMiddle() {
		ivFont_middle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "YMwordmid");
				selectOneFontType(FontType.Middle);
				ActivityMain.getInstance().resetContent(false);
			}
		});
	}

	private void initIvFontSmall() {
		ivFont_small.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "YMwordsmall");
				selectOneFontType(FontType.Small);
				ActivityMain.getInstance().resetContent(false);
			}
		});
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the default dialog frame and applies the app's own theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.IEileenStyle);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.common_alpha);
        // Full width and content height; together with BOTTOM gravity below, this makes the panel
        // sit along the bottom edge.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Tapping outside the panel dismisses it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        dialog.getWindow().setWindowAnimations(R.style.marshalDialogStyle);
        return dialog;
    }


	public void refreshTextType() {
		ArrayList<BigPageInfo> bigPageInfoList = ActivityMain.bigPageInfoList;
		// Only text pages change the enabled state. On any other page type the language buttons
		// keep whatever state they already had.
		if (bigPageInfoList.get(
				ActivityMain.getInstance().marshalViewPager.getCurrentItem())
				.getPageType() == BigPageInfo.PAGETYPE_TEXT) {
			bigPageInfoList = ActivityMain.bigPageInfoList;
			// Language switching is disabled on analysis text pages
			if (bigPageInfoList.get(
					ActivityMain.getInstance().marshalViewPager
							.getCurrentItem()).getTextType() == BigPageInfo.TEXTTYPE_ANALYSE) {
				// Analysis pages grey out and disable both language buttons.
				chineseText.setTextColor(Color.parseColor("#8d8b8c"));
				englishText.setTextColor(Color.parseColor("#8d8b8c"));
				chineseText.setEnabled(false);
				englishText.setEnabled(false);
			} else {
				chineseText.setTextColor(Color.parseColor("#323427"));
				englishText.setTextColor(Color.parseColor("#323427"));
				chineseText.setEnabled(true);
				englishText.setEnabled(true);
			}
		}
		// Re-applies the current font and scan mode so the selected buttons match ActivityMain.
		// Both calls also write the same values back.
		selectOneFontType(ActivityMain.getInstance().getFontType());
		selectedOneLanguage(ActivityMain.novelReadProgress.getScanMode());
	}

	/**
	 * The type is stored first and then read back from ActivityMain.fontType. If that field holds
	 * none of the three types, no button's selection changes.
	 */
	private void selectOneFontType(FontType fontType) {
		ActivityMain.getInstance().setFontType(fontType);

		if (ActivityMain.getInstance().fontType == FontType.Big) {
			ivFont_middle.setSelected(false);
			ivFont_small.setSelected(false);
			ivFont_big.setSelected(true);
		} else if (ActivityMain.getInstance().fontType == FontType.Middle) {
			ivFont_middle.setSelected(true);
			ivFont_small.setSelected(false);
			ivFont_big.setSelected(false);
		} else if (ActivityMain.getInstance().fontType == FontType.Small) {
			ivFont_middle.setSelected(false);
			ivFont_small.setSelected(true);
			ivFont_big.setSelected(false);
		}
	}
}
