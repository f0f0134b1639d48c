/*
 * A dialog without a title bar that shows one string in a TextView and closes when that text is
 * tapped; setText must be called before the view is created, since onCreateView reads the field
 * once.
 */
package com.midevo.ieileen.app.marshal.ailin.originaltext;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midevo.ieileen.app.R;

/**
 * 原文/注释: shows the original text ("yw" marker) or the annotation ("xx" marker) of an analysis
 * page. A tap closes it.
 */
public class OriginTextFragment extends DialogFragment {

    /**
     * Kept only in this field, not in arguments or saved state, so the view shows whatever setText
     * last stored when onCreateView runs.
     */
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.marshal_origin_text, container, false);
        TextView textView = (TextView) view.findViewById(R.id.tv_origin_text);
        textView.setText(text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
