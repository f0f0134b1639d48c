/*
 * Shows a horizontal list of photo groups under a rotating banner of content images, and puts a
 * one-time download of an image pack in front of that list. onCreateView finds the views, starts a
 * Handler loop that cross-fades the banner, then calls initDownloadView. initDownloadView uses a
 * static downloading flag and a version stored through DBHelper to choose between the download
 * controls and building the list. The DownloadListener drives the progress UI, and on success a
 * background thread unzips the pack and hands a callback back through the Handler so database and
 * view updates run on the main thread. hide, show and alphaViewToFull fade the root view, and
 * onHiddenChanged animates the current PhotoFragment's images back into their list item.
 */
package com.midevo.ieileen.app.gallery.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.midevo.ieileen.app.App;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.model.HandlerCallBack;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.common.widget.MyToast;
import com.midevo.ieileen.app.gallery.photofragment.PhotoFragment;
import com.midevo.ieileen.app.gallery.widget.GalleryView;
import com.midevo.ieileen.app.gallery.widget.HorizontalListView;
import com.midevo.ieileen.app.gallery.widget.PhotoListAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;
import com.talrodex.download.DownloadListener;
import com.talrodex.download.DownloadManager;
import com.talrodex.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoListFragment extends Fragment {

    private View root;
    private HorizontalListView listView;
    private View homeBtn;

    /**
     * Banner drawables cycled by switchContent; the index into this array wraps modulo its length.
     */
    public static int[] CONTENT_ID = new int[]{R.drawable.gallery_photolist_content1, R.drawable.gallery_photolist_content2, R.drawable.gallery_photolist_content3, R.drawable.gallery_photolist_content4};
    /**
     * Index into CONTENT_ID of the image most recently faded in, advanced by switchContent.
     */
    private int currentContentPosition = 0;
    /**
     * Two stacked banner views; switchContent reads the first view's alpha to decide which view
     * gets the next image and which one fades out.
     */
    private ImageView contentImageView1;
    private ImageView contentImageView2;

    private PhotoListAdapter photoListAdapter;
    private PhotoListAdapter.OnPhotoGroupSelectListener onPhotoGroupSelectListener;

    /**
     * Set through setCurrentPhotoFragment; while non-null, showing this fragment again runs the
     * transfer animation from that fragment's images.
     */
    private PhotoFragment currentPhotoFragment;

    private int scrollX;


    /**
     * Overwritten on every onCreateView, so getInstance returns the most recently created view's
     * fragment.
     */
    private static PhotoListFragment instance;


    private View downloadLayout;
    private ProgressBar progressBar;
    private TextView tvCancel;
    private TextView tvStart;
    private LinearLayout llDownload;

    /**
     * Static so it outlives a recreated fragment; set true on each progress update and false on
     * pause, cancel, failure and after unzip, then read by initDownloadView to decide whether to
     * re-attach to a running download.
     */
    private static boolean isDownloading = false;
    /**
     * One shared task built in the static block, used by start, cancel, unzip and the lookup by id
     * "gallery".
     */
    private static DownloadTask downloadTask;

    private DBHelper dbHelper;

    private Handler handler;

    private DownloadManager downloadManager;
    private DownloadListener downloadListener;

    //action
    public static final int ACTION_UNZIP_ING = 1;
    public static final int ACTION_UNZIP_FAIL = 2;
    public static final int ACTION_UNZIP_SUCCESS = 3;
    /**
     * Posted by the Handler to itself to keep the banner rotating; the other three actions come
     * from the unzip thread.
     */
    public static final int ACTION_SWITCH_CONTENT = 4;

    /**
     * Compared with the version stored under key "1"; when they are equal the download controls
     * are hidden and the list is built directly.
     */
    private String appVersion = "1.1.1";


    // shared download task for the gallery image pack
    static
    {


        // The archive is saved under App.SDCARD_PATH plus "download", which is the path unzipping
        // reads later.
        String url = "http://media.example/pack/iEileen/android/img_pack/gallery_v1.1.1.zip";
        downloadTask = new DownloadTask();
        downloadTask.setName("gallery");
        downloadTask.setId("gallery");
        downloadTask.setUrl(url);
        downloadTask.setDownloadSavePath(App.SDCARD_PATH + "download");

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Set before any other work, so getInstance already sees this fragment while its views are
        // being set up.
        instance = this;


        root = inflater.inflate(R.layout.gallery_photolist, null);

        listView = (HorizontalListView) root.findViewById(R.id.listView);
        homeBtn = root.findViewById(R.id.homeBtn);
        contentImageView1 = (ImageView) root.findViewById(R.id.contentImageView1);
        contentImageView2 = (ImageView) root.findViewById(R.id.contentImageView2);

        downloadLayout = root.findViewById(R.id.downloadLayout);
        llDownload = (LinearLayout) root.findViewById(R.id.ll_test_download);
        progressBar = (ProgressBar) root.findViewById(R.id.pb_test_download);
        tvCancel = (TextView) root.findViewById(R.id.tv_test_download_cancel);
        tvStart = (TextView) root.findViewById(R.id.tv_test_download_start);

        dbHelper = DBHelper.getInstance(getActivity());
        downloadManager = IEileenApplication.getInstance().getDownloadManager();
        // Created on the main thread, so messages sent from the unzip thread run their callbacks
        // where views may be touched.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ACTION_UNZIP_ING:
                        MyToast.showToast(IEileenApplication.getInstance(), "正在为您解压相册 ，请稍候", Toast.LENGTH_SHORT, 0);
                        break;
                    case ACTION_UNZIP_FAIL:
                        // Both the fail and the success case only run the HandlerCallBack carried
                        // in msg.obj; the outcome-specific work lives in the callbacks built in
                        // onDownloadSuccessed.
                        HandlerCallBack callBack = (HandlerCallBack) msg.obj;
                        if(callBack != null){
                            callBack.callBack();
                        }
                        break;
                    case ACTION_UNZIP_SUCCESS:
                        callBack = (HandlerCallBack) msg.obj;
                        if(callBack != null){
                            callBack.callBack();
                        }
                        break;
                    case ACTION_SWITCH_CONTENT:
                        // The loop re-posts only while the fragment has an activity; once it is
                        // detached no new message is sent and the rotation stops.
                        if (PhotoListFragment.this.getActivity() != null) {
                            switchContent();
                            handler.sendEmptyMessageDelayed(ACTION_SWITCH_CONTENT, 6000);
                        }
                        break;
                    default:
                        break;
                }
            };
        };
        // The first switch comes after 7 seconds, and each later one 6 seconds after the previous.
        handler.sendEmptyMessageDelayed(ACTION_SWITCH_CONTENT, 7000);

        // Runs after every findViewById above, because initDownloadView sets these views'
        // visibility and may build the list straight away.
        initView();
        initDownloadView();

        return root;
    }


    public void initView()
    {
        initContentImageView2();
        initHomeBtn();
    }

    private void initContentImageView2()
    {
        // Only the second view is made transparent here; its alpha, together with the first
        // view's, drives the branch choice in switchContent.
        contentImageView2.setAlpha(0.0f);
    }

    private void initHomeBtn()
    {
        homeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishes the hosting activity through its static instance rather than through
                // getActivity.
                PhotoInfoActivity.getInstance().finish();
            }
        });
    }

    private void initDownloadView(){
        downloadListener = new DownloadListener() {
            @Override
            public void onDownloadStart(DownloadTask task) {
                MyToast.showToast(IEileenApplication.getInstance(), "开始下载", Toast.LENGTH_SHORT, 0);
                tvStart.setVisibility(View.GONE);
                llDownload.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDownloadUpdated(DownloadTask task, long finishedSize, long trafficSpeed) {
                isDownloading = true;
                // Max and progress are the task's long sizes cast to int and are reset on every
                // update, so the bar follows the manager's reported totals.
                progressBar.setMax((int)task.getDownloadTotalSize());
                progressBar.setProgress((int) finishedSize);
            }

            @Override
            public void onDownloadPaused(DownloadTask task) {
                isDownloading = false;
            }

            @Override
            public void onDownloadResumed(DownloadTask task) {

            }

            @Override
            public void onDownloadSuccessed(DownloadTask task) {
                // Unzipping runs on a new thread; the handler first shows the extracting toast,
                // and the thread then posts exactly one success or failure message.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(ACTION_UNZIP_ING);
                        // mkdir creates only the last path level, and only when App.SDCARD_PATH
                        // does not exist yet.
                        File dirPath = new File(App.SDCARD_PATH);
                        if(!dirPath.exists()){
                            dirPath.mkdir();
                        }
                        // The boolean result from FileUtil.unzipFile alone chooses which callback
                        // is posted.
                        if(FileUtil.unzipFile(App.SDCARD_PATH, downloadTask.getDownloadSavePath())){
                            handler.obtainMessage(ACTION_UNZIP_SUCCESS, new HandlerCallBack() {
                                @Override
                                public void callBack() {
                                    // Storing appVersion under key "1" makes the next
                                    // initDownloadView find matching versions and skip the
                                    // download screen.
                                    dbHelper.updateDownloadGalleryInfoVersion("1", appVersion);
                                    MyToast.showToast(IEileenApplication.getInstance(), "解压相册成功", Toast.LENGTH_SHORT, 0);
                                    isDownloading = false;
                                    // The database write and the flag reset happen even when
                                    // detached; view changes and list building need an attached
                                    // activity.
                                    if(PhotoListFragment.this.getActivity() != null){
                                        downloadLayout.setVisibility(View.GONE);
                                        // The activity must fill photoGroupList before
                                        // initListView hands it to the adapter, and then the info
                                        // fragment loads its images.
                                        PhotoInfoActivity.getInstance().initPhotoGroupList();
                                        initListView();
                                        PhotoInfoFragment.getInstance().initImages();
                                    }
                                }
                            }).sendToTarget();
                        }else{
                            handler.obtainMessage(ACTION_UNZIP_FAIL, new HandlerCallBack() {
                                @Override
                                public void callBack() {
                                    MyToast.showToast(IEileenApplication.getInstance(), "解压相册失败，请重新下载", R.drawable.xx, 0);
                                    isDownloading = false;
                                    if(PhotoListFragment.this.getActivity() != null){
                                        llDownload.setVisibility(View.GONE);
                                        tvStart.setVisibility(View.VISIBLE);
                                    }
                                }
                            }).sendToTarget();

                        }

                    }
                }).start();

            }

            @Override
            public void onDownloadCanceled(DownloadTask task) {
                isDownloading = false;
            }

            @Override
            public void onDownloadFailed(DownloadTask task) {
                isDownloading = false;
                // Failure swaps the progress row back to the start button so the user can download
                // again.
                if(PhotoListFragment.this.getActivity() != null){
                    llDownload.setVisibility(View.GONE);
                    tvStart.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDownloadRetry(DownloadTask task) {

            }
        };
        // Queues the shared task with this fragment's listener; progress then arrives through
        // onDownloadUpdated.
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyToast.showToast(getActivity(), "正在获取服务器数据，请稍等...", Toast.LENGTH_SHORT, 0);
                downloadManager.addDownloadTask(downloadTask, downloadListener);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controls switch back right away instead of waiting for onDownloadCanceled,
                // which only clears the flag.
                downloadManager.cancelDownload(downloadTask);
                llDownload.setVisibility(View.GONE);
                tvStart.setVisibility(View.VISIBLE);
            }
        });
        // A download that is still running is re-bound to this fragment's listener by looking up
        // the task by id "gallery", so progress updates reach the views of this new fragment.
        if(isDownloading){
            llDownload.setVisibility(View.VISIBLE);
            tvStart.setVisibility(View.GONE);
            downloadManager.updateDownloadTaskListener(downloadManager.findDownloadTaskById("gallery"), downloadListener);
        }else{
            String dbVersion = dbHelper.getDownloadGalleryInfoVersion("1");
            if(appVersion.equals(dbVersion)){
                llDownload.setVisibility(View.GONE);
                tvStart.setVisibility(View.GONE);
            }else{
                llDownload.setVisibility(View.GONE);
                tvStart.setVisibility(View.VISIBLE);
            }
        }
        // This second pass also sets the outer download layout; with a stored version equal to
        // appVersion, the layout is hidden and the group list and adapter are built.
        if(isDownloading){
            downloadLayout.setVisibility(View.VISIBLE);
            llDownload.setVisibility(View.VISIBLE);
            tvStart.setVisibility(View.GONE);
        }else{
            String dbVersion = dbHelper.getDownloadGalleryInfoVersion("1");
            if(appVersion.equals(dbVersion)){
                downloadLayout.setVisibility(View.GONE);
                PhotoInfoActivity.getInstance().initPhotoGroupList();
                initListView();
                // Posted to run after layout, when the list has children and can scroll to and
                // focus the activity's current group.
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        PhotoInfoFragment.getInstance().initImages();
                        listView.requestFocusFromTouch();
                        listView.setSelection(PhotoInfoActivity.getInstance().getGroupPosition());
                        listView.requestFocus();
                    }
                });

            }else{
                downloadLayout.setVisibility(View.VISIBLE);
                llDownload.setVisibility(View.GONE);
                tvStart.setVisibility(View.VISIBLE);
            }

        }

    }

    private void initListView(){
        // The select listener is copied into the adapter here, so setOnPhotoGroupSelectListener
        // has to be called before the list is built to reach this adapter.
        photoListAdapter = new PhotoListAdapter(getActivity(), PhotoInfoActivity.getInstance().photoGroupList);
        photoListAdapter.setOnPhotoGroupSelectListener(onPhotoGroupSelectListener);
        listView.setAdapter(photoListAdapter);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Only becoming visible starts the transfer animation; hiding does nothing extra.
        if (!hidden)
        {
            doTransferFromAnimation();
        }
    }

    private void doTransferFromAnimation(){

        if(currentPhotoFragment != null){
            GalleryView currentGalleryView = null;
            final List<GalleryView.TransferAnimationListener> transferAnimationListenerList = new ArrayList<>();
            // One listener per PhotoFragment image: its start hides the real image so only the
            // animated copy shows, and its end shows it again.
            for(int i=0;i<currentPhotoFragment.getImageViewList().size();i++){
                final int position = i;
                GalleryView.TransferAnimationListener transferAnimationListener = new GalleryView.TransferAnimationListener() {
                    @Override
                    public void onAnimationStart() {
                        currentPhotoFragment.getImageViewList().get(position).setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationEnd() {
                        // Checked before this image is made visible, so every end callback that
                        // fires while image 0 is still hidden, image 0's own included, calls
                        // reset.
                        if(currentPhotoFragment.getImageViewList().get(0).getVisibility() == View.INVISIBLE){
                            currentPhotoFragment.reset();
                        }
                        currentPhotoFragment.getImageViewList().get(position).setVisibility(View.VISIBLE);
                    }
                };
                transferAnimationListenerList.add(transferAnimationListener);
            }
            // Searches only the children currently laid out for the GalleryView whose group
            // matches the activity's current group.
            for(int i=0;i<listView.getChildCount();i++){
                View view = listView.getChildAt(i);
                if(view instanceof GalleryView){
                    GalleryView galleryView = (GalleryView) view;
                    if(galleryView.getGroupPosition() == PhotoInfoActivity.getInstance().getGroupPosition() && currentPhotoFragment != null){
                        currentGalleryView = galleryView;
                        break;
                    }
                }
            }
            // The matching item is not on screen, so the list scrolls to it and repeats the search
            // after layout; if it is still not found, no animation runs.
            if(currentGalleryView == null){
                listView.setSelection(PhotoInfoActivity.getInstance().getGroupPosition());
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        for(int i=0;i<listView.getChildCount();i++){
                            View view = listView.getChildAt(i);
                            if(view instanceof GalleryView){
                                final GalleryView finalGalleryView = (GalleryView) view;
                                    if(finalGalleryView.getGroupPosition() == PhotoInfoActivity.getInstance().getGroupPosition()){
                                        finalGalleryView.doTransferFromAnimation(currentPhotoFragment.getImageViewLocationList(), transferAnimationListenerList, 700);
                                        break;
                                    }
                            }

                        }
                    }
                });
                return;
            }

            final GalleryView finalGalleryView = currentGalleryView;
            // Posted even when the item was found, so the animation starts after any pending
            // layout pass.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    finalGalleryView.doTransferFromAnimation(currentPhotoFragment.getImageViewLocationList(), transferAnimationListenerList, 700);
                }
            });

        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Analytics page tracking is paired by name in onResume and onPause.
        MobclickAgent.onPageStart("PhotoListFragment");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("PhotoListFragment");
    }

    public void setOnPhotoGroupSelectListener(PhotoListAdapter.OnPhotoGroupSelectListener onPhotoGroupSelectListener)
    {
        this.onPhotoGroupSelectListener = onPhotoGroupSelectListener;
    }

    public void setCurrentPhotoFragment(PhotoFragment currentPhotoFragment)
    {
        this.currentPhotoFragment = currentPhotoFragment;
    }


    public void switchContent()
    {
        // Example: with currentContentPosition 3 and four drawables, next is (3 + 1) % 4 = 0.
        final int nextContentPosition = (currentContentPosition + 1) % CONTENT_ID.length;

        // A transparent first view means the second view is showing, so the next image goes into
        // the first; fade-in starts only from fade-out's end, so the two fades run one after the
        // other, 500 ms each here and 1000 ms each in the other branch.
        if (contentImageView1.getAlpha() == 0.0f)
        {
            contentImageView1.setImageResource(CONTENT_ID[nextContentPosition]);
            final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(contentImageView2, "alpha", 1f, 0f);
            final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(contentImageView1, "alpha", 0f, 1f);
            fadeOut.setDuration(500);
            fadeIn.setDuration(500);

            fadeOut.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {

                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    fadeIn.start();
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }
            });

            fadeOut.start();
        }
        else
        {
            contentImageView2.setImageResource(CONTENT_ID[nextContentPosition]);
            final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(contentImageView1, "alpha", 1f, 0f);
            final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(contentImageView2, "alpha", 0f, 1f);
            fadeOut.setDuration(1000);
            fadeIn.setDuration(1000);
            fadeOut.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {

                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    fadeIn.start();
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }
            });
            fadeOut.start();
        }
        // The index advances at once, before the animations have finished.
        currentContentPosition = nextContentPosition;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    public void setAlpha(float alpha)
    {
        root.setAlpha(alpha);
    }

    public static PhotoListFragment getInstance()
    {
        return instance;
    }

    public void hide(final FragmentTransaction ft)
    {
        float currentAlpha = root.getAlpha();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(root, "alpha", currentAlpha, 0.0F);
        // The duration scales with the current alpha, so the fade speed stays the same: at alpha
        // 0.6 it lasts 300 ms.
        objectAnimator.setDuration((long) (500.0f * currentAlpha));
        objectAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {

            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // The hide is committed only after the fade ends, so the fragment stays on screen
                // while it fades out.
                ft.hide(PhotoListFragment.this).commit();
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });
        objectAnimator.start();
    }

    public void show(final FragmentTransaction ft)
    {
        // Alpha is zeroed before the commit so the fragment never appears at full opacity before
        // fading in; once the transaction runs, onHiddenChanged(false) starts the transfer
        // animation.
        root.setAlpha(0.0f);
        ft.show(PhotoListFragment.this).commit();

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(root, "alpha", 0.0F, 1.0F);
        objectAnimator.setDuration(500);
        objectAnimator.start();

    }

    public void alphaViewToFull(){
        // A 200 ms fade from the current alpha to fully opaque, for example after setAlpha left
        // the root partly transparent.
        float currentAlpha = root.getAlpha();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(root, "alpha", currentAlpha, 1.0F);
        objectAnimator.setDuration(200);
        objectAnimator.start();
    }

}
