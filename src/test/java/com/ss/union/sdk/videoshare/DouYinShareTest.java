/*
 * Tests DouYinShareManager.startShare with a plain Activity as the caller. A share that fails a
 * check before the request (app not installed, empty path list, storage permission, missing file)
 * reports onFail with its errno, shows a toast and starts nothing. A share that passes starts the
 * request, whose answer arrives as a started BdEntryActivity that the test builds; the entry
 * reports to the callback, starts the back class and finishes. The stay-in-app broadcast path
 * reports success early, and the later answer then only closes the entry. Results are collected
 * into two lists per test instance, and setUp clears the manager's singleton field so that no
 * session carries over between tests.
 */
package com.ss.union.sdk.videoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.example.carson_ho.webview_demo.MainActivityWebkit;
import com.ss.union.sdk.videoshare.activity.BdEntryActivity;
import com.ss.union.sdk.videoshare.callback.DouYinShareCallback;
import com.ss.union.sdk.videoshare.dto.DouYinShareDTO;
import com.ss.union.sdk.videoshare.result.DouYinShareResult;
import com.xgm.jjqxtx.dy.TestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DouYinShareManager.startShare: the checks before the request, and the request answered at the
 * share BdEntryActivity, which returns to the game's activity.
 */
@RunWith(RobolectricTestRunner.class)
public class DouYinShareTest {
    /**
     * A new test instance is created per test method, so these lists start empty in each test.
     */
    private final List<DouYinShareResult> succeeded = new ArrayList<>();
    private final List<DouYinShareResult> failed = new ArrayList<>();
    private final DouYinShareCallback callback = new DouYinShareCallback() {
        @Override
        public void onSuc(DouYinShareResult result) {
            succeeded.add(result);
        }

        @Override
        public void onFail(DouYinShareResult result) {
            failed.add(result);
        }
    };
    private Activity game;
    private File video;
    private File missing;

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void setUp() throws Exception {
        // one share session per JVM otherwise: start without one
        TestSupport.field(DouYinShareManager.class, "instance").set(null, null);
        // A plain Activity is enough as the caller; the back class is named separately in share.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        video = new File(game.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // A small non-empty file, so the file-exists check passes; the test never reads its
            // contents.
            out.write(new byte[]{0, 0, 0, 24});
        }
        // Never created, so it fails the exists check.
        missing = new File(game.getCacheDir(), "gone.mp4");
    }

    @Test
    public void sharedFilesAreAnsweredAtTheEntryAndTheGameComesBack() throws Exception {
        TestSupport.installDouyin();
        grantStorage();

        share(DouYinShareDTO.Type.VIDEO, video.getPath());
        BdEntryActivity entry = followAnswer();
        assertTrue("Douyin calls it from its own package", entry.getPackageManager().getActivityInfo(entry.getComponentName(), 0).exported);
        assertEquals(1, succeeded.size());
        assertEquals(0, succeeded.get(0).getErrNo());
        assertTrue(failed.isEmpty());
        // The entry starts the back class and finishes, returning the user to the game screen.
        assertReturnedToGame(entry);

        // the stand-in refuses a request naming a file that is gone (the check passes on the first)
        share(DouYinShareDTO.Type.IMAGE, video.getPath(), missing.getPath());
        entry = followAnswer();
        assertEquals(1, failed.size());
        assertEquals(-1, failed.get(0).getErrNo());
        assertEquals("分享失败，错误码：-1", failed.get(0).getErrMsg());
        assertEquals("分享失败，错误码：-1", ShadowToast.getTextOfLatestToast());
        assertEquals(1, succeeded.size());
        assertReturnedToGame(entry);
    }

    @Test
    public void checksBeforeTheRequestRefuseWithTheirErrno() {
        share(DouYinShareDTO.Type.VIDEO, video.getPath());
        assertEquals("您好，您还未安装抖音，请安装后重试", failed.get(0).getErrMsg());
        assertEquals("您好，您还未安装抖音，请安装后重试", ShadowToast.getTextOfLatestToast());

        TestSupport.installDouyin();
        // Each call here fails on a different check: an empty list gives -1003, a video without
        // storage permission gives -1005, and after the grant a missing file gives -1004.
        share(DouYinShareDTO.Type.VIDEO);
        share(DouYinShareDTO.Type.VIDEO, video.getPath());
        grantStorage();
        share(DouYinShareDTO.Type.IMAGE, missing.getPath());

        List<Integer> errnos = new ArrayList<>();
        for (DouYinShareResult result : failed) {
            errnos.add(result.getErrNo());
        }
        assertEquals(Arrays.asList(-1001, -1003, -1005, -1004), errnos);
        stayInDouyin(); // a refused share is over: nothing listens for it any more
        assertTrue(succeeded.isEmpty());
        // None of the refused shares started an activity.
        assertNull("no request went out", shadowOf(game).peekNextStartedActivity());
    }

    @Test
    public void stayingInDouyinSucceedsOnceAndTheLaterAnswerOnlyClosesTheEntry() {
        TestSupport.installDouyin();
        grantStorage();
        share(DouYinShareDTO.Type.VIDEO, video.getPath());
        // Staying in the app before any answer counts as a success, flagged with stayInDouYin.
        stayInDouyin();
        assertTrue(succeeded.get(0).stayInDouYin);
        // The later answer only finishes the entry and does not call the callback a second time.
        assertTrue(followAnswer().isFinishing());
        assertEquals(1, succeeded.size());
    }

    private void stayInDouyin() {
        // The action the manager listens for; idling the main looper delivers the broadcast before
        // the test goes on.
        game.sendBroadcast(new Intent("com.aweme.opensdk.action.stay.in.dy"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void share(DouYinShareDTO.Type type, String... paths) {
        DouYinShareDTO dto = new DouYinShareDTO();
        dto.activity = game;
        dto.type = type;
        dto.pathList = new ArrayList<>(Arrays.asList(paths));
        dto.backClassName = MainActivityWebkit.class.getName();
        // The callback fields receive the outcome, whether a check fails at once or the answer
        // comes later.
        DouYinShareManager.getInstance().startShare(callback, dto);
    }

    /** The stand-in answers at once by starting the share entry activity; builds it. */
    private BdEntryActivity followAnswer() {
        // getNextStartedActivity consumes the intent, so each answer is followed once.
        Intent answer = shadowOf(game).getNextStartedActivity();
        assertEquals(BdEntryActivity.class.getName(), answer.getComponent().getClassName());
        return Robolectric.buildActivity(BdEntryActivity.class, answer).setup().get();
    }

    private static void assertReturnedToGame(BdEntryActivity entry) {
        Intent back = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivityWebkit.class.getName(), back.getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    private void grantStorage() {
        // Both read and write storage are granted, and the storage check passes only after this
        // call.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
