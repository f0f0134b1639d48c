/*
 * Lets the user write a question or pick one of the suggested questions loaded from the cloud,
 * then passes it to `DivinationMainFragment5` in a bundle. While the text box is empty, the
 * suggestion list and its tip are shown and Complete is greyed out and not clickable. Once text is
 * entered, the list is hidden and Complete becomes clickable. Tapping a suggestion adds one to
 * that cloud object's "clicks" field in the background and copies its text into the box, which
 * triggers the same switch. Cancel pops the back stack.
 */
package com.midevo.ieileen.app.divination.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FindCallback;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.common.utils.ViewHolder;
import com.midevo.ieileen.app.common.widget.MyToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 占卜->问卜界面
 */
public class DivinationStartFragment extends BaseFragment {
    private View view;
    private EditText etQuestion;
    private TextView tvCancel;
    private TextView tvComplete;
    private ListView lvQuestions;
    /**
     * Filled in the same order as the fetched cloud objects, so one position indexes both this
     * list and `avObjects`.
     */
    private List<String> questions;
    private TextView tvQuestionTip;
    private TextView tvTip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view =
                inflater.inflate(R.layout.fragment_divination_start, null);
        initView();

        return view;
    }

    private void initView() {
        tvQuestionTip =
                (TextView) view
                        .findViewById(R.id.tv_divination_start_question_tip);
        tvTip = (TextView) view.findViewById(R.id.tv_divination_start_tip);
        tvCancel = (TextView) view.findViewById(R.id.tv_divination_start_cancle);
        tvComplete =
                (TextView) view.findViewById(R.id.tv_divination_start_complete);
        etQuestion =
                (EditText) view.findViewById(R.id.et_divination_start_question);
        lvQuestions =
                (ListView) view
                        .findViewById(R.id.lv_divination_start_questions);
        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops the most recent back stack entry, which for this screen is the transaction
                // that opened it, such as "mydivi" from the divinations list.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Complete starts grey and unclickable. The text watcher below switches it between this
        // state and an enabled one.
        tvComplete.setTextColor(Color.GRAY);
        tvComplete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String question = etQuestion.getText().toString();
                // Empty text still gets a toast here as a second guard, in addition to the
                // clickable switch.
                if (TextUtils.isEmpty(question)) {
                    MyToast.showToast(getActivity(), "请输入问题", Toast.LENGTH_SHORT,
                            0);
                } else {
                    // 隐藏输入法

                    Utils.hideSoftInput(getActivity());

                    // The typed or picked question is passed under the key "question".
                    DivinationMainFragment5 fragment = new DivinationMainFragment5();
                    Bundle bundle = new Bundle();
                    bundle.putString("question", question);
                    fragment.setArguments(bundle);

                    // Added to the back stack under "start", so Back from the next screen returns
                    // here with the text box as the system restores it.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.frgment_main_content, fragment)
                            .addToBackStack("start").commit();
                }
            }
        });
        // Must come after `setOnClickListener`, because on Android setting a click listener makes
        // the view clickable again.
        tvComplete.setClickable(false);
        questions = new ArrayList<>();
        AvosUserUtils.getDivinationQuestion(new FindCallback<AVObject>() {

            @Override
            public void done(final List<AVObject> avObjects, AVException e) {
                // On an error nothing is shown, and the suggestion list stays empty.
                if (e == null) {
                    for (final AVObject object : avObjects) {
                        questions.add(object.getString("content"));

                        // A new adapter is set after each question is added. All of them read the
                        // shared `questions` list, so the one set last covers every fetched
                        // question.
                        lvQuestions.setAdapter(new BaseAdapter() {

                            @Override
                            public int getCount() {
                                return questions.size();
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
                            public View getView(final int position,
                                    View convertView, ViewGroup parent) {
                                if (convertView == null) {
                                    convertView =
                                            LayoutInflater
                                                    .from(getActivity())
                                                    .inflate(
                                                            R.layout.ll_divination_start_item,
                                                            null);
                                }
                                TextView tv =
                                        ViewHolder
                                                .get(convertView,
                                                        R.id.tv_divination_start_item_content);

                                tv.setText(questions.get(position));
                                convertView.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // count the click on the question that was tapped
                                        AVObject clicked = avObjects.get(position);
                                        // The "clicks" counter is raised locally and saved
                                        // asynchronously. The save result is not checked.
                                        clicked.increment("clicks");
                                        clicked.saveInBackground();
                                        // Setting the text fires `afterTextChanged`, which hides
                                        // the suggestions and enables Complete. The selection call
                                        // then puts the cursor at the end of the text.
                                        etQuestion.setText(questions
                                                .get(position));
                                        etQuestion.setSelection(etQuestion
                                                .length());
                                    }

                                });
                                return convertView;
                            }

                        });
                    }
                }
            }

        });
        etQuestion.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Reads the text from the box itself rather than from `s`. Empty text shows the
                // suggestions and their tip again and disables Complete. INVISIBLE hides the list
                // but keeps its space in the layout.
                if (TextUtils
                        .isEmpty(DivinationStartFragment.this.etQuestion
                                .getText().toString())) {
                    lvQuestions.setVisibility(View.VISIBLE);
                    tvQuestionTip.setVisibility(View.VISIBLE);
                    tvTip.setVisibility(View.GONE);
                    tvComplete.setTextColor(Color.parseColor("#cccccc"));
                    tvComplete.setClickable(false);
                } else {
                    lvQuestions.setVisibility(View.INVISIBLE);
                    tvQuestionTip.setVisibility(View.GONE);
                    tvTip.setVisibility(View.VISIBLE);
                    tvComplete.setTextColor(Color.rgb(78, 54, 52));
                    tvComplete.setClickable(true);
                }
            }
        });
    }
}
