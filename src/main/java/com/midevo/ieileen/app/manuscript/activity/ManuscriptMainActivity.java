/*
 * Shows a swipeable row of manuscript pages, each with a scaled cover image, a title and a
 * description. Page 0 always opens directly; every later page must be downloaded and unpacked
 * before it can be opened. instantiateItem sets each page's buttons from the login state, the
 * shared download flags and the version stored through DBHelper, and onResume recomputes the same
 * state for pages that already exist by finding their views through string tags. DownloadManager
 * callbacks drive the progress bar, and a worker thread unzips the finished archive. That thread
 * then posts a HandlerCallBack through the main-thread handler, so view changes and the version
 * write run on the UI thread.
 */
package com.midevo.ieileen.app.manuscript.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.midevo.ieileen.app.App;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.LoginMainActivity;
import com.midevo.ieileen.app.common.model.CirclePageIndicator;
import com.midevo.ieileen.app.common.model.HandlerCallBack;
import com.midevo.ieileen.app.common.utils.AdvertisementUtils;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.common.utils.UserUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.common.widget.MyToast;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.talrodex.download.DownloadListener;
import com.talrodex.download.DownloadManager;
import com.talrodex.download.DownloadTask;

import java.io.File;
import java.util.HashMap;

/**
 * Hosts the pager and its adapter; the adapter is an inner class so its listeners can reach the
 * handler, dbHelper, downloadManager and the static download flags.
 */
public class ManuscriptMainActivity extends Activity {
    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    private ManuscriptViewPagerAdapter adapter;
    /**
     * imgFileNames, titles and contents are parallel arrays indexed by page position. getCount
     * uses only imgFileNames.length, so the other two must hold at least as many entries.
     */
    private String[] imgFileNames;
    private String[] titles;
    private String[] contents;
    /**
     * Display width in pixels, read once in onCreate and used to scale each cover image.
     */
    private int screenWidth;
    private Typeface typeface;
    private TextView tvBack;
    /**
     * Created in onCreate on the main thread, so the callbacks it runs for message 3 may touch
     * views even when the message is sent from the unzip thread.
     */
    private Handler handler;

    private DownloadManager downloadManager;
    /**
     * Holds one in-progress flag per downloadable page: page i (counting from 1) uses index i - 1,
     * so pages 1 and 2 have slots. It is static, so it outlives a single activity instance and
     * lets a recreated page know a download is still running.
     */
    public static boolean[] isDownloadings = {
            false, false
    };

    private DBHelper dbHelper;
    /**
     * This initial empty map is replaced in initDownloadTask by the application's shared task
     * list, keyed "task" + position.
     */
    private HashMap<String, DownloadTask> downloadTasks = new HashMap<String, DownloadTask>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manuscript_main);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 1 is sent by the unzip thread before extraction starts. Message 3
                // carries a HandlerCallBack holding the view updates for success or failure.
                switch (msg.what) {
                    case 1:
                        MyToast.showToast(ManuscriptMainActivity.this, "正在为您解压手稿 ，请稍候", 0, Toast.LENGTH_SHORT);
                        break;
                    case 2:
                        MyToast.showToast(ManuscriptMainActivity.this, "解压手稿失败 ，请重新下载", 0, Toast.LENGTH_SHORT);
                        break;
                    case 3:
                        // run the callback posted by the unzip thread
                        HandlerCallBack callBack = (HandlerCallBack) msg.obj;
                        if (callBack != null) {
                            callBack.callBack();
                        }
                        break;
                    default:
                        break;
                }

            }
        };
        // dbHelper and downloadManager are set before the adapter is attached, because page
        // creation reads both.
        dbHelper = DBHelper.getInstance(this);
        downloadManager = ((IEileenApplication)getApplication()).getDownloadManager();

        // Swaps in the application-level task map before any page looks up its task.
        initDownloadTask();

        AdvertisementUtils.initAdvertisement(this, "Manuscript");

        // Uses the default display width at creation time; the adapter subtracts 30 pixels from it
        // when scaling covers.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        typeface = Typeface.createFromAsset(getAssets(), "fonts/SourceHanSansCN-Normal.otf");
        imgFileNames = getResources().getStringArray(R.array.manuscript_img_file_names);
        titles = getResources().getStringArray(R.array.manuscript_titles);
        contents = getResources().getStringArray(R.array.manuscript_contents);
        mPager = (ViewPager) findViewById(R.id.viewpager_manuscript);
        // Keeps up to three pages on each side alive. With only a few pages, this leaves every
        // page instantiated, so onResume can find their views by tag.
        mPager.setOffscreenPageLimit(3);
        adapter = new ManuscriptViewPagerAdapter(this, imgFileNames, titles, contents);
        mPager.setAdapter(adapter);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator_viewpager_manuscript);
        // The indicator follows the pager's current page once it is bound to it.
        mIndicator.setViewPager(mPager);

        tvBack = (TextView) findViewById(R.id.tv_manuscript_main_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }

    /**
     * Takes the map owned by the application rather than a local one, so tasks started here stay
     * reachable after the activity is destroyed.
     */
    private void initDownloadTask() {
        downloadTasks = ((IEileenApplication) getApplication()).getDownloadList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AVAnalytics.trackAppOpened(getIntent());
    }

    @Override
    protected void onResume() {
        // Runs again after returning from login or from a manuscript. It refreshes pages that
        // already exist, because instantiateItem only sets their state when they are first built.
        super.onResume();
        MobclickAgent.onResume(this);
        StatService.onResume(this);

        boolean isLogin = UserUtils.isLogined(this);
        // Starts at 1 because page 0 needs neither login nor download. findViewWithTag returns
        // null for pages not currently instantiated, which is why every view is checked before
        // use.
        for (int i = 1; i < adapter.getCount(); i++) {
            final View tvLogin = mPager.findViewWithTag("tvLogin" + i);
            final View llContent = mPager.findViewWithTag("llContent" + i);
            final View tvStart = mPager.findViewWithTag("tvStart" + i);
            final View llDownload = mPager.findViewWithTag("llDownload" + i);
            // Page i reads flag i - 1. For example, page 2 reads isDownloadings[1].
            boolean isDownloading = isDownloadings[i - 1];

            if (isLogin) {
                if (tvLogin != null)
                    tvLogin.setVisibility(View.GONE);
                // The version is stored as text keyed by the page number, e.g. "2" for page 2.
                String versionName = dbHelper.getDownloadManuscriptInfoVersion(i + "");
                // "1.1.1" is the value written after a successful unzip, so matching it means the
                // content is already unpacked. The page becomes clickable, and both the start
                // button and the progress row are hidden.
                if (versionName.equals("1.1.1")) {

                    if (llContent != null) {
                        llContent.setClickable(true);
                    }

                    if (tvStart != null) {
                        tvStart.setVisibility(View.GONE);
                    }

                    if (llDownload != null) {
                        llDownload.setVisibility(View.GONE);
                    }
                } else {

                    if (llContent != null) {
                        llContent.setClickable(false);
                    }

                    // Not yet unpacked: a running download shows the progress row, otherwise the
                    // start button is shown so the user can begin one.
                    if (isDownloading) {
                        if (tvStart != null) {
                            tvStart.setVisibility(View.GONE);
                        }

                        if (llDownload != null) {
                            llDownload.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (tvStart != null) {
                            tvStart.setVisibility(View.VISIBLE);
                        }

                        if (llDownload != null) {
                            llDownload.setVisibility(View.GONE);
                        }
                    }

                }

            } else {
                // Logged out, the page is never clickable. A running download still shows
                // progress; only an idle page shows the login prompt.
                if (llContent != null) {
                    llContent.setClickable(false);
                }
                if (isDownloading) {
                    if (tvStart != null) {
                        tvStart.setVisibility(View.GONE);
                    }

                    if (llDownload != null) {
                        llDownload.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tvLogin != null)
                        tvLogin.setVisibility(View.VISIBLE);

                    if (tvStart != null) {
                        tvStart.setVisibility(View.GONE);
                    }

                    if (llDownload != null) {
                        llDownload.setVisibility(View.GONE);
                    }
                }

            }

        }
    }

    /**
     * Pairs with the onResume calls so both analytics services see the session end.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        StatService.onPause(this);
    }

    /**
     * Builds each page view on demand, wires its download, cancel, login and open actions, and
     * tags its views with names ending in the position so onResume can find them later.
     */
    class ManuscriptViewPagerAdapter extends PagerAdapter {

        private Context context;
        private String[] imgFileNames;
        private String[] contents;
        private String[] titles;

        public ManuscriptViewPagerAdapter(Context context, String[] imgFileNames,
                                          String[] titles, String[] contents) {
            this.context = context;
            this.imgFileNames = imgFileNames;
            this.titles = titles;
            this.contents = contents;

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // instantiateItem returns the root view itself as the page key, so identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public int getCount() {

            return imgFileNames.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The key is the root view added in instantiateItem, so removing it undoes that add.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflated without a parent; the root is added to the container only after all its
            // state is set.
            View view = LayoutInflater.from(context).inflate(
                    R.layout.manuscript_pager_item, null);
            final RelativeLayout item = (RelativeLayout) view;
            ImageView imageView = (ImageView) view.findViewById(R.id.img_manuscript_item);
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_manuscript_tile);
            TextView tvContent = (TextView) view.findViewById(R.id.tv_manuscript_content);
            final TextView tvLogin = (TextView) view.findViewById(R.id.tv_manuscript_main_login);
            // Tags such as "tvLogin2" are the names onResume searches for; the prefix and position
            // must stay in step with it.
            tvLogin.setTag("tvLogin" + position);

            final LinearLayout llDownload = (LinearLayout) view.findViewById(R.id.ll_manuscript_download);
            llDownload.setTag("llDownload" + position);

            final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb_manuscript_download);
            pb.setTag("pb" + position);
            final TextView tvStart = (TextView) view.findViewById(R.id.tv_manuscript_download_start);
            tvStart.setTag("tvStart" + position);

            // The task is looked up once, when the page is built, and captured by the listeners
            // below. A page built before its task exists in the map holds null here.
            final DownloadTask downloadTask = downloadTasks.get("task" + position);
            tvStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the download tap as an analytics event and shows a waiting toast
                    // before the task is queued.
                    MobclickAgent.onEvent(ManuscriptMainActivity.this, "downloadManuscript");
                    MyToast.showToast(ManuscriptMainActivity.this, "正在获取服务器数据，请稍等...", 0, Toast.LENGTH_SHORT);
                    downloadManager.addDownloadTask(downloadTask, new DownloadListener() {
                        @Override
                        public void onDownloadStart(DownloadTask task) {
                            MyToast.showToast(ManuscriptMainActivity.this, "开始下载", 0, Toast.LENGTH_SHORT);
                            tvLogin.setVisibility(View.GONE);
                            item.setClickable(false);
                            tvStart.setVisibility(View.GONE);
                            llDownload.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onDownloadResumed(DownloadTask task) {

                        }

                        @Override
                        public void onDownloadUpdated(DownloadTask task, long finishedSize,
                                                      long trafficSpeed) {
                            // The in-progress flag is set on each progress update rather than at
                            // start, so it turns true only once bytes arrive.
                            isDownloadings[position - 1] = true;
                            // Sizes are cast to int for the progress bar. Maximum and progress use
                            // the same cast, so the bar fills in proportion; e.g. 5,000,000 of
                            // 10,000,000 bytes shows half.
                            pb.setMax((int) task.getDownloadTotalSize());
                            pb.setProgress((int) finishedSize);
                        }

                        @Override
                        public void onDownloadSuccessed(DownloadTask task) {
                            // Unzipping runs off the main thread. Each view change is sent back as
                            // message 3, because views must be updated on the thread that created
                            // them.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // send message to notify the main thread
                                    // to show unzip file tip
                                    handler.sendEmptyMessage(1);
                                    // mkdir creates only the last folder level, so App.SDCARD_PATH
                                    // must already exist for this to succeed.
                                    File path = new File(App.SDCARD_PATH + "manuscript/");
                                    if (!path.exists()) {
                                        path.mkdir();
                                    }
                                    // The boolean result decides which callback is posted: the
                                    // success path marks the page as unpacked, the failure path
                                    // offers the download again.
                                    boolean res = FileUtil.unzipFile(App.SDCARD_PATH
                                                    + "manuscript/",
                                            downloadTask.getDownloadSavePath());
                                    if (res) {
                                        handler.obtainMessage(3, new HandlerCallBack() {
                                            @Override
                                            public void callBack() {
                                                // This version write is what onResume and
                                                // instantiateItem later compare against "1.1.1" to
                                                // treat the page as unpacked.
                                                dbHelper.updateDownloadManuscriptInfoVersion(position + "",
                                                        "1.1.1");
                                                llDownload.setVisibility(View.GONE);
                                                pb.setMax((int) downloadTask
                                                        .getDownloadTotalSize());
                                                pb.setProgress((int) downloadTask
                                                        .getDownloadFinishedSize());
                                                tvStart.setVisibility(View.GONE);
                                                boolean isLogin = UserUtils
                                                        .isLogined(ManuscriptMainActivity.this);
                                                // Unpacked content still opens only for a logged-in
                                                // user; otherwise the login prompt is shown instead.
                                                if (isLogin) {
                                                    item.setClickable(true);
                                                } else {
                                                    item.setClickable(false);
                                                    tvLogin.setVisibility(View.VISIBLE);
                                                }
                                                // Clearing the flag lets later page rebuilds and
                                                // onResume fall through to the version check.
                                                isDownloadings[position - 1] = false;
                                                // The downloaded archive is deleted once its
                                                // contents are extracted.
                                                Utils.deleteAll(new File(downloadTask
                                                        .getDownloadSavePath()));
                                                MyToast.showToast(ManuscriptMainActivity.this, "解压成功", 0, Toast.LENGTH_SHORT);
                                            }
                                        }).sendToTarget();

                                    } else {
                                        // On unzip failure, the page returns to the not-downloaded
                                        // state with the start button visible.
                                        handler.obtainMessage(3, new HandlerCallBack() {
                                            @Override
                                            public void callBack() {
                                                llDownload.setVisibility(View.GONE);
                                                tvStart.setVisibility(View.VISIBLE);
                                                item.setClickable(false);
                                                isDownloadings[position - 1] = false;
                                                MyToast.showToast(ManuscriptMainActivity.this, "解压手稿失败，请重新下载",
                                                        R.drawable.xx, Toast.LENGTH_SHORT);
                                            }
                                        }).sendToTarget();

                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onDownloadRetry(DownloadTask task) {

                        }

                        @Override
                        public void onDownloadPaused(DownloadTask task) {
                            // Pause and cancel only clear the flag; the views are left as they are
                            // until onResume or a page rebuild recomputes them.
                            isDownloadings[position - 1] = false;
                        }

                        @Override
                        public void onDownloadFailed(DownloadTask task) {
                            // On a failed download, the flag is cleared and the start button
                            // returns so the user can retry.
                            isDownloadings[position - 1] = false;
                            llDownload.setVisibility(View.GONE);
                            tvStart.setVisibility(View.VISIBLE);
                            MyToast.showToast(context, "下载手稿失败，请重试", R.drawable.xx, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onDownloadCanceled(DownloadTask task) {
                            isDownloadings[position - 1] = false;
                        }
                    });
                }
            });

            TextView tvCancel = (TextView) view.findViewById(R.id.tv_manuscript_download_cancel);
            tvCancel.setTag("tvCancel" + position);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Page 0 has no task. Other pages cancel the task the manager knows by id
                    // "task" + position, then restore the start button.
                    if (position != 0) {
                        downloadManager.cancelDownload(downloadManager
                                .findDownloadTaskById("task" + position));
                        llDownload.setVisibility(View.GONE);
                        tvStart.setVisibility(View.VISIBLE);
                    }

                }
            });

            // A cover image present on the SD card is preferred; otherwise the bundled asset of
            // the same name is used.
            Bitmap bitmap;
            String imgFileName = imgFileNames[position];
            if (FileUtil.isExists(imgFileName)) {
                bitmap = BitmapUtils.createBitmapFromSDCard(context, imgFileName);
            } else {
                bitmap = BitmapUtils.createBitmapFromAssert(context, imgFileName);
            }
            // Scales the cover to the screen width minus 30 pixels. For example, a 720-pixel
            // screen and a 1380-pixel-wide image give 690 / 1380 = 0.5, and the same factor on
            // both axes keeps the aspect ratio.
            float scale = (float) (screenWidth - 30) / (float) bitmap.getWidth();
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // createBitmap with the matrix returns a scaled copy; the true flag applies filtering
            // while scaling.
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            imageView.setImageBitmap(scaledBitmap);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);


            tvTitle.setTypeface(typeface);
            tvContent.setTypeface(typeface);
            tvTitle.setText(titles[position]);
            tvContent.setText(contents[position]);

            // Setting a click listener also makes the view clickable, so the setClickable calls
            // further down must come after this line to decide whether the page can actually be
            // opened.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ManuscriptMainActivity.this,
                            ManuscriptInfoActivity.class);
                    // The page position is passed as manuscriptType for ManuscriptInfoActivity to
                    // read.
                    intent.putExtra("manuscriptType", position);
                    startActivity(intent);
                }
            });

            tvLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(ManuscriptMainActivity.this, "Manclicklogin");
                    startActivity(new Intent(ManuscriptMainActivity.this, LoginMainActivity.class));
                }
            });

            // check whether the manuscript is downloaded
            if (position == 0) {
                tvLogin.setVisibility(View.GONE);
                item.setClickable(true);
                llDownload.setVisibility(View.GONE);
                tvStart.setVisibility(View.GONE);
            } else {
                // check if the manuscript package is using downloading before
                if (isDownloadings[position - 1]) {
                    boolean isLogin = UserUtils.isLogined(ManuscriptMainActivity.this);
                    if (isLogin) {
                        item.setClickable(false);
                        tvLogin.setVisibility(View.GONE);
                        llDownload.setVisibility(View.VISIBLE);
                        tvStart.setVisibility(View.GONE);

                        // The task is looked up through the manager by its id.
                        // updateDownloadTaskListener then replaces its listener, so later
                        // callbacks reach this page's newly inflated views instead of the old
                        // ones.
                        DownloadTask task = downloadManager.findDownloadTaskById("task"
                                + position);
                        downloadManager.updateDownloadTaskListener(task, new DownloadListener() {
                            @Override
                            public void onDownloadStart(DownloadTask task) {
                                MyToast.showToast(ManuscriptMainActivity.this, "开始下载", 0, Toast.LENGTH_SHORT);
                                tvStart.setVisibility(View.GONE);
                                llDownload.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onDownloadResumed(DownloadTask task) {
                            }

                            @Override
                            public void onDownloadUpdated(DownloadTask task, long finishedSize,
                                                          long trafficSpeed) {
                                // Same progress handling as in the start-button listener: the flag
                                // stays true and the bar tracks bytes received.
                                isDownloadings[position - 1] = true;
                                pb.setMax((int) task.getDownloadTotalSize());
                                pb.setProgress((int) finishedSize);
                            }

                            @Override
                            public void onDownloadSuccessed(DownloadTask task) {
                                // Mirrors the unzip flow used for a fresh download: message 1
                                // first, then message 3 carrying the success or failure callback.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.sendEmptyMessage(1);
                                        File path = new File(App.SDCARD_PATH + "manuscript/");
                                        if (!path.exists()) {
                                            path.mkdir();
                                        }
                                        boolean res = FileUtil.unzipFile(App.SDCARD_PATH
                                                        + "manuscript/",
                                                downloadTask.getDownloadSavePath());
                                        if (res) {
                                            handler.obtainMessage(3, new HandlerCallBack() {
                                                @Override
                                                public void callBack() {
                                                    // Marks the page as unpacked so later checks treat
                                                    // it as ready.
                                                    dbHelper.updateDownloadManuscriptInfoVersion(
                                                            position + "",
                                                            "1.1.1");
                                                    llDownload.setVisibility(View.GONE);
                                                    pb.setMax((int) downloadTask
                                                            .getDownloadTotalSize());
                                                    pb.setProgress((int) downloadTask
                                                            .getDownloadFinishedSize());
                                                    tvStart.setVisibility(View.GONE);
                                                    boolean isLogin = UserUtils
                                                            .isLogined(ManuscriptMainActivity.this);
                                                    if (isLogin) {
                                                        item.setClickable(true);
                                                    } else {
                                                        item.setClickable(false);
                                                        tvLogin.setVisibility(View.VISIBLE);
                                                    }
                                                    // The flag is cleared before the toast and before
                                                    // the archive is removed.
                                                    isDownloadings[position - 1] = false;
                                                    MyToast.showToast(ManuscriptMainActivity.this, "解压手稿成功", 0, Toast.LENGTH_SHORT);
                                                    Utils.deleteAll(new File(downloadTask
                                                            .getDownloadSavePath()));
                                                }
                                            }).sendToTarget();
                                        } else {
                                            handler.obtainMessage(3, new HandlerCallBack() {
                                                @Override
                                                public void callBack() {
                                                    // On unzip failure, the page returns to the
                                                    // start-button state.
                                                    llDownload.setVisibility(View.GONE);
                                                    tvStart.setVisibility(View.VISIBLE);
                                                    item.setClickable(false);
                                                    isDownloadings[position - 1] = false;
                                                    MyToast.showToast(ManuscriptMainActivity.this,
                                                            "解压手稿失败，请重新下载", R.drawable.xx, Toast.LENGTH_SHORT);
                                                }
                                            }).sendToTarget();

                                        }

                                    }
                                }).start();


                            }

                            @Override
                            public void onDownloadRetry(DownloadTask task) {

                            }

                            @Override
                            public void onDownloadPaused(DownloadTask task) {
                                // As in the other listener, pause and cancel only clear the flag.
                                isDownloadings[position - 1] = false;
                            }

                            @Override
                            public void onDownloadFailed(DownloadTask task) {
                                isDownloadings[position - 1] = false;
                                llDownload.setVisibility(View.GONE);
                                tvStart.setVisibility(View.VISIBLE);
                                MyToast.showToast(context, "下载手稿失败，请重试", R.drawable.xx, Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onDownloadCanceled(DownloadTask task) {
                                isDownloadings[position - 1] = false;
                            }
                        });
                    } else {
                        // Logged out with a download running, this path shows only the login
                        // prompt and does not reattach a listener.
                        item.setClickable(false);
                        tvLogin.setVisibility(View.VISIBLE);
                        llDownload.setVisibility(View.GONE);
                        tvStart.setVisibility(View.GONE);
                    }

                } else {
                    // With no download running, the stored version decides between an openable
                    // page and a start button. A logged-out user sees only the login prompt.
                    boolean isLogin = UserUtils.isLogined(ManuscriptMainActivity.this);
                    if (isLogin) {
                        String versionName = dbHelper.getDownloadManuscriptInfoVersion(position
                                + "");
                        if (versionName.equals("1.1.1")) {
                            item.setClickable(true);
                            llDownload.setVisibility(View.GONE);
                            tvLogin.setVisibility(View.GONE);
                            tvStart.setVisibility(View.GONE);
                        } else {
                            item.setClickable(false);
                            tvLogin.setVisibility(View.GONE);
                            llDownload.setVisibility(View.GONE);
                            tvStart.setVisibility(View.VISIBLE);
                        }
                    } else {
                        item.setClickable(false);
                        tvLogin.setVisibility(View.VISIBLE);
                        llDownload.setVisibility(View.GONE);
                        tvStart.setVisibility(View.GONE);
                    }

                }
            }

            // The root is tagged last, as "llContent" + position, which is the name onResume uses
            // to toggle clickability.
            item.setTag("llContent" + position);
            // Added to the container before being returned, as PagerAdapter requires for the key
            // returned here.
            container.addView(item);

            return item;
        }

    }
}
