package com.midevo.ieileen.app.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.model.Advertisement;
import com.midevo.ieileen.app.common.utils.DBHelper;

/**
 * Shows the stored image of the advertisement named by the extra "advName" and counts the showing.
 * A tap on the image opens its link in the browser; the close control just closes.
 */
public class AdvertisementActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement);

        String advName = getIntent().getStringExtra("advName");
        DBHelper dbHelper = DBHelper.getInstance(this);
        final Advertisement advertisement = dbHelper.getAdvertisementByName(advName);
        // Counted once per showing, not again when the activity is re-created.
        if (savedInstanceState == null) {
            dbHelper.updateAdvertisementPlayTimes(advName);
        }

        ImageView imgAdvertisement = (ImageView) findViewById(R.id.img_advertisement);
        byte[] image = advertisement.getImage();
        if (image != null) {
            imgAdvertisement.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        }
        imgAdvertisement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String linkUrl = advertisement.getLinkUrl();
                if (!TextUtils.isEmpty(linkUrl)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
                    finish();
                }
            }
        });

        findViewById(R.id.tv_advertisement_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
