package stubs.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import com.cgutman.adblib.TvShell;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for what the TV comes with, which Robolectric lacks: the apps that stubs/tv/apps.txt
 * lists (the first the stock Home, which is the TV's set Home), the video decoders of the media
 * codec list, a 4K display with HDR10 and HLG, the audio outputs, and the ADB daemon (TvShell) whose
 * Home commands the package manager follows. The start calls install() and adb(), and so do the
 * tests that need them (Robolectric resets the device for each test).
 */
public final class Device {
    private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    /** The resource id of every app's banner. */
    private static final int BANNER = 0x7f010001;

    private Device() {}

    /** Installs the apps, decoders, display and audio outputs, and sets the stock Home as the TV's Home. */
    public static void install() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        List<String[]> apps = apps();
        for (String[] listed : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = listed[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = listed[0];
            info.applicationInfo.nonLocalizedLabel = listed[2];
            info.applicationInfo.banner = BANNER;
            packages.installPackage(info);
            GradientDrawable banner = new GradientDrawable();
            banner.setColor(Color.parseColor(listed[1]));
            banner.setSize(320, 180);
            packages.addDrawableResolution(listed[0], BANNER, banner);
            ComponentName main = new ComponentName(listed[0], listed[0] + ".MainActivity");
            packages.addActivityIfNotPresent(main).nonLocalizedLabel = listed[2];
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            if (listed == apps.get(0)) {
                filter.addCategory(Intent.CATEGORY_HOME);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
            } else {
                filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            }
            packages.addIntentFilterForActivity(main, filter);
            for (String answered : listed.length > 3 ? listed[3].split(" ") : new String[0]) {
                Uri link = Uri.parse(answered);
                filter = new IntentFilter(link.getScheme() != null ? Intent.ACTION_VIEW : answered);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                if (link.getScheme() != null) {
                    filter.addCategory(Intent.CATEGORY_BROWSABLE);
                    filter.addDataScheme(link.getScheme());
                    if (link.getHost() != null) filter.addDataAuthority(link.getHost(), null);
                } else {
                    // A settings action, also for one app (a package: link).
                    IntentFilter forApp = new IntentFilter(filter);
                    forApp.addDataScheme("package");
                    packages.addIntentFilterForActivity(main, forApp);
                }
                packages.addIntentFilterForActivity(main, filter);
            }
        }
        setHome(stock());

        // Hardware H.264, HEVC and VP9 decoders up to 2160p, and a software H.264 one up to 1080p.
        ShadowMediaCodecList.addCodec(decoder("c2.tv.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, 2160,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel52));
        ShadowMediaCodecList.addCodec(decoder("c2.tv.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, 2160,
                CodecProfileLevel.HEVCProfileMain10, CodecProfileLevel.HEVCMainTierLevel51));
        ShadowMediaCodecList.addCodec(decoder("c2.tv.vp9.decoder", MediaFormat.MIMETYPE_VIDEO_VP9, 2160,
                CodecProfileLevel.VP9Profile2, CodecProfileLevel.VP9Level51));
        ShadowMediaCodecList.addCodec(decoder("c2.android.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, 1080,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel42));
        // A 4K panel that runs the UI at 1920x1080 and offers a 3840x2160 mode.
        Display.Mode mode = ShadowDisplay.getDefaultDisplay().getMode();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode,
                ShadowDisplayManager.ModeBuilder.modeBuilder(mode.getModeId() + 1).setWidth(3840).setHeight(2160)
                        .setRefreshRate(mode.getRefreshRate()).build());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 400f, 0.05f,
                Display.HdrCapabilities.HDR_TYPE_HDR10, Display.HdrCapabilities.HDR_TYPE_HLG);
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(Arrays.asList(
                output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 1, "TV speakers"),
                output(AudioDeviceInfo.TYPE_HDMI_ARC, 2, "Soundbar")));
    }

    /**
     * The TV's ADB daemon on 127.0.0.1 at this port, with network debugging on: its
     * Home is the stock one, and the package manager follows the Home that its commands set.
     */
    public static TvShell adb(int port) throws IOException {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        List<String> homes = new ArrayList<>();
        for (ResolveInfo home : packages.queryIntentActivities(HOME, 0)) {
            homes.add(new ComponentName(home.activityInfo.packageName, home.activityInfo.name).flattenToShortString());
        }
        String stock = stock();
        homes.remove(stock);
        TvShell shell = new TvShell(port, false, stock, homes.toArray(new String[0]));
        Handler main = new Handler(Looper.getMainLooper());
        shell.resolves = home -> main.post(() -> setHome(home));
        return shell;
    }

    /** The lines of stubs/tv/apps.txt: package, banner colour, label, what the app answers. */
    private static List<String[]> apps() throws IOException {
        List<String[]> apps = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/tv/apps.txt"))) {
            if (!line.startsWith("#")) apps.add(line.trim().split("\\s{2,}"));
        }
        return apps;
    }

    /** The stock Home activity, the first app's. */
    private static String stock() throws IOException {
        return apps().get(0)[0] + "/.MainActivity";
    }

    /** Makes the package manager resolve Home to this activity, as the Home settings do. */
    private static void setHome(String component) {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        for (ResolveInfo home : packages.queryIntentActivities(HOME, 0)) {
            packages.clearPackagePreferredActivities(home.activityInfo.packageName);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                ComponentName.unflattenFromString(component));
    }

    /** A video decoder up to the height in 16:9, at the profile and level; "c2.android." ones are software. */
    private static MediaCodecInfo decoder(String name, String mime, int height, int profile, int level) {
        boolean software = name.startsWith("c2.android.");
        CodecProfileLevel supported = new CodecProfileLevel();
        supported.profile = profile;
        supported.level = level;
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setIsVendor(!software).setIsSoftwareOnly(software).setIsHardwareAccelerated(!software)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, height * 16 / 9, height))
                        .setProfileLevels(new CodecProfileLevel[] {supported})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build();
    }

    /** An audio output with its own id and product name, as the TV lists them. */
    private static AudioDeviceInfo output(int type, int id, String name) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mName", name);
        return device;
    }
}
