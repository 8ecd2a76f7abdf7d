package com.pelnoren.edgepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/** Each catalog key doing its work, the screenshot, and the previous app with split screen. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    private final Context c = Phone.app();
    private ServiceController<EdgeA11yService> a11y;

    @Before
    public void allow() {
        Phone.allowNotifications();
    }

    @After
    public void disconnect() {
        if (a11y != null) a11y.destroy();
    }

    private Intent started() {
        return shadowOf(Phone.app()).getNextStartedActivity();
    }

    @Test
    public void soundKeysWorkThroughAudioManager() {
        AudioManager am = c.getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(Actions.run(c, "volume_up"));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(Actions.run(c, "volume_down"));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        Actions.run(c, "mute");
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        Actions.run(c, "mute");
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        Actions.run(c, "media_play");
        Actions.run(c, "media_next");
        Actions.run(c, "media_prev");
        List<KeyEvent> keys = shadowOf(am).getDispatchedMediaKeyEvents();
        assertEquals(6, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(2).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PREVIOUS, keys.get(4).getKeyCode());
    }

    @Test
    public void torchTogglesTheCameraWithAFlash() {
        assertFalse(Actions.run(c, "torch"));
        assertTrue(Phone.notices().contains("没有闪光灯："));

        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(flash)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cm = c.getSystemService(CameraManager.class);
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cm).addCamera("1", flash);
        assertTrue(Actions.run(c, "torch"));
        assertTrue(shadowOf(cm).getTorchMode("1"));
        Actions.run(c, "torch");
        assertFalse(shadowOf(cm).getTorchMode("1"));
    }

    @Test
    public void appAndSystemKeysStartTheirIntents() {
        Phone.install("com.example.mail", "邮件");
        assertTrue(Actions.run(c, ActionCatalog.openAppValue("com.example.mail", "邮件")));
        Intent open = started();
        assertEquals("com.example.mail", open.getComponent().getPackageName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Actions.run(c, "search");
        assertEquals(Intent.ACTION_WEB_SEARCH, started().getAction());
        Actions.run(c, "assist");
        assertEquals(Intent.ACTION_ASSIST, started().getAction());
        Actions.run(c, "system_settings");
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
    }

    @Test
    public void previousAppAndSplitScreenFollowTheWindowHistory() {
        Phone.install("com.example.mail", "邮件");
        Phone.install("com.example.maps", "地图");
        a11y = Phone.connectA11y();
        Phone.front(a11y.get(), "com.example.mail");
        Phone.front(a11y.get(), "com.pelnoren.edgepad");
        Phone.front(a11y.get(), "com.example.maps");
        Phone.front(a11y.get(), "com.example.maps");
        assertEquals("com.example.mail", EdgeA11yService.previousPackage());

        assertTrue(Actions.run(c, "previous_app"));
        assertEquals("com.example.mail", started().getComponent().getPackageName());
        assertTrue(Actions.run(c, "split_screen"));
        Intent split = started();
        assertEquals("com.example.mail", split.getComponent().getPackageName());
        assertTrue((split.getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) != 0);
    }

    @Test
    public void failuresAndUnknownKeysPostANotification() {
        assertTrue(Actions.run(c, "none"));
        assertTrue(Phone.notices().isEmpty());
        assertFalse(Actions.run(c, "teleport"));
        assertTrue(Phone.notices().contains("没绑定动作：teleport"));
        assertFalse(Actions.run(c, "open_app"));
        assertTrue(Phone.notices().contains("没选应用：这个手势绑定的是「打开应用」，但还没选具体应用"));
        assertFalse(Actions.run(c, ActionCatalog.openAppValue("com.example.gone", "没了")));
        assertTrue(Phone.notices().contains("打不开：找不到 com.example.gone"));
        assertNull(started());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {PhoneScreen.class, PhoneScreen.Gpu.class})
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void screenshotIsSavedOnlyWithTheServiceConnected() {
        assertFalse(Actions.run(c, "screenshot"));
        assertEquals(Arrays.asList("截屏失败：无障碍服务没开"), Phone.notices());

        a11y = Phone.connectA11y();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shadowOf(c.getContentResolver()).registerOutputStreamSupplier(
                android.net.Uri.parse("content://media/external/images/media/1"), () -> png);
        assertTrue(Actions.run(c, "screenshot"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(Phone.notices().contains("已截屏：已存到相册 Pictures/边触"));
        assertEquals("Pictures/边触", shadowOf(c.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(android.provider.MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals('P', png.toByteArray()[1]);
    }
}
