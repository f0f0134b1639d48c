/*
 * Sets up process-wide services when the app starts and holds state that activities share through
 * the static instance: a Volley request queue, image-loader display options, a download manager,
 * the current user, a font and one looping background-music player. onCreate runs in a fixed
 * order: game SDK, instance assignment, queue and font, download folder and manager, SD-card cache
 * folders, image loader, cloud analytics and push, then a background user sync. Activities call
 * startBackMusic, pauseBackMusic and stopBackMusic on the shared instance. The start and pause
 * paths fade the volume through an animator, and stopBackMusic cancels the latest fade. Two
 * services are started once, when the first online-config payload arrives.
 */
package com.midevo.ieileen.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Environment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVOnlineConfigureListener;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.midevo.ieileen.app.common.model.JsonObjectBaseAuthRequest;
import com.midevo.ieileen.app.common.model.MediaPlayerVolume;
import com.midevo.ieileen.app.common.model.User;
import com.midevo.ieileen.app.common.service.DownloadPicIntentService;
import com.midevo.ieileen.app.common.service.UpdateAdvertisementService;
import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.IDCreator;
import com.midevo.ieileen.app.common.utils.UserUtils;
import com.midevo.ieileen.app.startup.StartupActivity;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.talrodex.download.DownloadConfig;
import com.talrodex.download.DownloadManager;
import com.talrodex.download.DownloadTask;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class IEileenApplication extends Application{

    /**
     * Created in onCreate and null before it runs; syncServerUserInfo passes this same queue to
     * the user-info request.
     */
    public static RequestQueue mQueue;
    /**
     * Built in onCreate and also installed as the image loader's default, so any load that passes
     * no options gets the same disk-only, fade-in settings.
     */
    public static DisplayImageOptions defaultOptions;

    /**
     * Guards the online-config callback so the two services start only on its first call in this
     * process.
     */
    private boolean isFirst = true;

    // 初始化DownloadManager
    private DownloadManager downloadManager;

    /**
     * Stays null until the sync thread or setUser assigns it; the sync thread writes it off the
     * main thread.
     */
    private User user;

    /**
     * Assigned in onCreate just after the game SDK setup; getInstance returns null before that.
     */
    private static IEileenApplication instance;

    // 背景音乐
    private MediaPlayer backMediaPlayer;

    // the latest volume fade, cancelled when stopBackMusic releases the player
    private ObjectAnimator volumeAnimator;

    /**
     * Loaded once from assets in onCreate and handed out to every caller, so screens share one
     * Typeface instead of reading the font file again.
     */
    private Typeface typeFaceSiYuan;

    public static IEileenApplication getInstance() {
        return instance;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_MI_APP_ID");
        appInfo.setAppKey("YOUR_MI_APP_KEY");
        MiCommplatform.Init(this, appInfo);

        // Must come before the font load below, which reaches the assets through getInstance().
        instance = this;
        mQueue = Volley.newRequestQueue(this);

        typeFaceSiYuan  = Typeface
                .createFromAsset(getInstance().getAssets(),
                        "fonts/SourceHanSansCN-Normal.otf");

        // 下载管理器初始化
        initDownload();

        // Ensures the app's SD-card folder exists before the cache folder below is created with
        // mkdir, which does not create missing parent folders.
        File temp = new File(App.SDCARD_PATH);
        if (!temp.exists()) {
            new File(App.SDCARD_PATH).mkdirs();
        }

        File temp1 = new File(App.SDCARD_PATH);
        temp1.mkdirs();

        // Folder handed to the image loader's disk cache below.
        File thumbPath = new File(App.SDCARD_PATH + "cache");
        if (!thumbPath.exists()) {
            thumbPath.mkdir();
        }
        //Create global configuration and initialize ImageLoader with this configuration

        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();
        // Disk-only caching with MD5-hashed file names; LIFO processing loads the most recently
        // requested images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .writeDebugLogs()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCache(new UnlimitedDiscCache(thumbPath))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(defaultOptions)
                .diskCacheSize(200)
                .build();
        // Must run before any ImageLoader display call elsewhere in the app.
        ImageLoader.getInstance().init(config);


        // 初始化AVOSCloud并开启崩溃报告
        AVOSCloud.initialize(this,
                "YOUR_AVOS_APP_ID",
                "YOUR_AVOS_APP_KEY");
        AVAnalytics.enableCrashReport(this, true);


        // Saves this device's installation record asynchronously; only on success is the
        // installation id copied into the user record through AvosUserUtils, and a failed save
        // does nothing.
        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            public void done(AVException e) {
                if (e == null) {
                    String installationId = AVInstallation.getCurrentInstallation().getInstallationId();
                    // 保存installationId
                    AvosUserUtils.update("installationId", installationId);
                }
            }
        });

        // Push notifications open StartupActivity by default.
        PushService.setDefaultPushCallback(this, StartupActivity.class);

        // Runs on its own thread, so onCreate returns before the user is loaded and getCurrentUser
        // may still return null.
        syncServerUserInfo();



        //在线配置回调 onDataReceived
        AVAnalytics.setOnlineConfigureListener(new AVOnlineConfigureListener() {
            @Override
            public void onDataReceived(JSONObject jsonObject) {
                // Any later call does nothing, because the flag is cleared here after the two
                // services are started.
                if(isFirst){
                    startService(new Intent(IEileenApplication.this,
                            UpdateAdvertisementService.class));
                    startService(new Intent(IEileenApplication.this,
                            DownloadPicIntentService.class));
                    isFirst=false;
                }
            }
        });
    }


    //下载文件管理器
    /**
     * 初始化下载器
     */
    private void initDownload() {
        // Configured only here, from onCreate; getDownloadManager returns null if called before
        // that.
        downloadManager = DownloadManager.getInstance();
        DownloadConfig.Builder builder = new DownloadConfig.Builder(this);

        // 保存文件的地址
        String savePath;
        // Prefers public external storage when it is mounted; otherwise it falls back to the app's
        // folder under the data directory, e.g. /data/data/<package>/download.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            savePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + File.separator + "download";
        } else {
            savePath = Environment.getDataDirectory().getAbsolutePath()
                    + File.separator + "data" + File.separator
                    + getPackageName() + File.separator + "download";
        }

        File f = new File(savePath);
        // A failed folder creation throws out of onCreate, so the process stops instead of running
        // without a download folder.
        if (!f.isDirectory()) {
            if (!f.mkdirs()) {
                throw new IllegalAccessError(" cannot create download folder");
            }
        }
        builder.setDownloadSavePath(savePath);
        // 最大下载线程
        builder.setMaxDownloadThread(3);
        builder.setDownloadTaskIDCreator(new IDCreator());

        // The save path set here is the manager's default; a task can carry its own path, as the
        // tasks in getDownloadList do.
        downloadManager.init(builder.build());
    }





    //用户信息
    public User getCurrentUser() {
        return user;
    }

    /**
     * Replaces the cached user; the sync thread may later overwrite it with the copy it reads from
     * XML.
     */
    public void setUser(User user) {
        this.user = user;
    }



    //下载任务
    public HashMap<String, DownloadTask> getDownloadList(){
        // Both packages use fixed URLs. Each call builds new task objects, so state set on a
        // returned task is not kept for the next call.
        String url1 = "http://media.download.example/pack/iEileen/android/img_pack/Lust_v1.1.1.zip";
        String url2 = "http://media.download.example/pack/iEileen/android/img_pack/tanLust_v1.1.1.zip";

        DownloadTask downloadTask1 = new DownloadTask();
        downloadTask1.setName("manuscript1");
        downloadTask1.setId("task1");
        downloadTask1.setUrl(url1);
        downloadTask1.setDownloadSavePath(App.SDCARD_PATH + "download1");

        DownloadTask downloadTask2 = new DownloadTask();
        downloadTask2.setName("manuscript2");
        downloadTask2.setId("task2");
        downloadTask2.setUrl(url2);
        downloadTask2.setDownloadSavePath(App.SDCARD_PATH + "download2");

        // Keys match each task's id, so callers can look a task up by the id they read from it.
        HashMap<String, DownloadTask> hashMap = new HashMap<String, DownloadTask>();

        hashMap.put("task1", downloadTask1);
        hashMap.put("task2", downloadTask2);

        return hashMap;
    }


    /**
     * Null before the first startBackMusic and after stopBackMusic releases the player.
     */
    public MediaPlayer getMpMediaPlayer() {
        return backMediaPlayer;
    }

    /**
     * Creates the player lazily from the raw resource. Only if it is not already playing does it
     * start it, with a 2-second fade from silence to full volume; calling it while music plays
     * does nothing. A paused player is resumed, not recreated.
     */
    public void startBackMusic() {
        if (backMediaPlayer == null) {
            backMediaPlayer = MediaPlayer.create(this, R.raw.back);
        }

        if (!backMediaPlayer.isPlaying()) {
            // Restarting on completion loops the track; any failure there is only printed.
            backMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    try {
                        backMediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            backMediaPlayer.start();
            // The animator sets the wrapper's volume property from 0 to 1 on each frame, which is
            // how the player's volume rises.
            MediaPlayerVolume mediaPlayerVolume = new MediaPlayerVolume(backMediaPlayer);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mediaPlayerVolume, "volume", 0, 1);
            objectAnimator.setDuration(2000);
            objectAnimator.start();
            // Kept so that stopBackMusic can cancel this fade.
            volumeAnimator = objectAnimator;
        }
    }

    /**
     * Fades the volume from 1 to 0 over 3 seconds and pauses only when the fade ends, so the track
     * keeps playing quietly until then. It does nothing if there is no player or the player is not
     * playing.
     */
    public void pauseBackMusic() {
        if (backMediaPlayer != null && backMediaPlayer.isPlaying()) {
            MediaPlayerVolume mediaPlayerVolume = new MediaPlayerVolume(backMediaPlayer);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mediaPlayerVolume, "volume", 1, 0);
            objectAnimator.setDuration(3000);
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // stopBackMusic releases the player, nulls this field and cancels the fade,
                    // which ends it here too.
                    if (backMediaPlayer != null)
                        backMediaPlayer.pause();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            objectAnimator.start();
            // Replaces any earlier fade reference, so stopBackMusic cancels only this latest fade.
            volumeAnimator = objectAnimator;
        }
    }

    /**
     * Releases and discards the player only while it is playing; a paused player is kept, so a
     * later startBackMusic resumes it. After a release, startBackMusic creates a new player.
     */
    public void stopBackMusic() {
        if (backMediaPlayer != null && backMediaPlayer.isPlaying()) {

            backMediaPlayer.release();

            // Must be nulled before the cancel below, because cancelling fires the fade's end
            // callback, and that callback checks this field.
            backMediaPlayer = null;
            volumeAnimator.cancel();
        }
    }

    public Typeface getTypeFaceSiYuan() {
        return typeFaceSiYuan;
    }

    /**
     * Loads the saved user from local XML on a new thread. When the user id is not empty, it asks
     * the server through the shared queue to refresh that user. On success, the XML copy is read
     * again into the field and the cloud user is logged in with its id and phone. The start,
     * listener, fail and end callbacks do nothing, and all callbacks return null.
     */
    private void syncServerUserInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                user = UserUtils.getUserInfoFromXml(IEileenApplication.this);
                // An empty id skips the server request, leaving the field holding the XML copy.
                if (!"".equals(user.getUserid())) {
                    UserUtils.updateUserInfoFromService(IEileenApplication.this,
                            mQueue, user.getUserid(), new UserUtils.Listener() {

                                @Override
                                public JsonObjectBaseAuthRequest onSuccess() {
                                    // Reloads the user from XML rather than taking it from the
                                    // response.
                                    user = UserUtils.getUserInfoFromXml(getApplicationContext());
                                    AvosUserUtils.loginAvosUser(user.getUserid(), "DEFAULT_PASSWORD_PLACEHOLDER", user.getPhone());
                                    return null;
                                }

                                @Override
                                public JsonObjectBaseAuthRequest onStart() {
                                    return null;
                                }

                                @Override
                                public JsonObjectBaseAuthRequest onListener() {
                                    return null;
                                }

                                @Override
                                public JsonObjectBaseAuthRequest onFail() {
                                    return null;
                                }

                                @Override
                                public JsonObjectBaseAuthRequest onEnd() {
                                    return null;
                                }
                            });
                }
            }
        }).start();
    }

    /**
     * Reports whether the process named after this package is at foreground importance, and
     * returns false when the system gives no process list.
     */
    public boolean isAppOnForeground() {
        boolean result = false;
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager)
                getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return result;

        for (ActivityManager.RunningAppProcessInfo appProcess: appProcesses ){
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                result = true;
                break ;
            }
        }

        return result;
    }
}
