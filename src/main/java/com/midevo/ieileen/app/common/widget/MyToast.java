/*
 * Builds and shows custom centred toasts from the toast layout. The message goes into its text
 * view, an image appears only for a non-zero drawable id, and the title overloads also show a
 * title when one is given. Each call creates a new Toast, shows it at once and returns it, so the
 * caller can cancel it later. The resource-id overloads only turn ids into strings and pass them
 * on to the CharSequence versions.
 */
package com.midevo.ieileen.app.common.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midevo.ieileen.app.R;

public class MyToast {

    /**
     * Private and empty, so the class is used only through its static methods.
     */
    private MyToast(Context context) {
    }


    public static Toast showToast(Context context, CharSequence text, int imgRes, int duration) {
        Toast toast = null;
        if (context == null) {
            return toast;
        }

        toast = new Toast(context);
        LinearLayout v = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.toast, null);
        //设置toast显示在屏幕中的位置
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView tv = (TextView) v.findViewById(R.id.tv_toast);
        tv.setText(text);
        // A drawable id of 0 means no image, and the image view keeps the visibility the layout
        // gives it.
        if (imgRes != 0) {
            ImageView iv = (ImageView) v.findViewById(R.id.img_toast);
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(imgRes);
        }
        toast.setView(v);
        toast.setDuration(duration);
        toast.show();

        return toast;
    }


    public static Toast showToast(Context context, int textRes, int imgRes, int duration) {
        String text = context.getResources().getString(textRes);
        return showToast(context, text, imgRes, duration);

    }

    public static Toast showToast(Context context, CharSequence title, CharSequence text, int imgRes, int duration) {

        Toast toast = new Toast(context);
        LinearLayout v = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.toast, null);
        //设置toast显示在屏幕中的位置
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView tv = (TextView) v.findViewById(R.id.tv_toast);
        tv.setText(text);
        if (imgRes != 0) {
            ImageView iv = (ImageView) v.findViewById(R.id.img_toast);
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(imgRes);
        }

        // A null or empty title leaves the title view as the layout defines it, so an empty string
        // gives a toast with text only.
        if (title != null && title.length() > 0) {
            TextView tv1 = (TextView) v.findViewById(R.id.tv_title);
            tv1.setVisibility(View.VISIBLE);
            tv1.setText(title);
        }
        toast.setView(v);
        toast.setDuration(duration);
        toast.show();
        return toast;
    }

    public static Toast showToast(Context context, int titleRes, int textRes, int imgRes, int duration) {
        String strTitle = context.getResources().getString(titleRes);
        String strText = context.getResources().getString(textRes);
        return showToast(context, strTitle, strText, imgRes, duration);
    }
}
