/*
 * Shows one intro page: an image and a WordView text bitmap, both chosen by resource ids in the
 * arguments. The host starts the WordView animation later through startAnimation, with or without
 * a listener.
 */
package com.midevo.ieileen.app.divination.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.divination.widget.WordView;
import com.nineoldandroids.animation.Animator;

public class PageFragment extends Fragment {


    private WordView wordView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Both keys must be set through setArguments; without arguments getArguments returns null
        // and the next line throws.
        Bundle bundle = getArguments();
        int imgResId = bundle.getInt("imgResId");
        int textResId = bundle.getInt("textResId");

        View view = inflater.inflate(R.layout.fragment_page, container, false);
        wordView = (WordView) view.findViewById(R.id.divination_startup_text);
        // The text is decoded to a Bitmap for WordView instead of being set as an image resource.
        wordView.setBitmap(BitmapFactory.decodeResource(getResources(), textResId));
        ImageView img = (ImageView) view.findViewById(R.id.img_divination_startup_img);
        img.setImageResource(imgResId);

        return view;
    }

    /**
     * Only valid after onCreateView has assigned wordView.
     */
    public void startAnimation(){
        wordView.startAnim();
    }

    public void startAnimation(Animator.AnimatorListener listener){
        wordView.startAnim(listener);
    }


}
