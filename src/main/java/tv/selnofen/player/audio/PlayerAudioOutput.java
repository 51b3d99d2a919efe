/*
 * Lists the device's audio outputs and turns each one into a short display label.
 */
package tv.selnofen.player.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PlayerAudioOutput {
    private PlayerAudioOutput() {}

    public static List<AudioDeviceInfo> devices(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A missing audio service, or a RuntimeException from the query, yields an empty list
        // instead of an error.
        if (manager == null) return Collections.emptyList();
        try {
            return Arrays.asList(manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
        } catch (RuntimeException ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Groups device types into a kind such as Speaker or HDMI; any type not listed falls back to
     * Audio output.
     */
    public static String label(AudioDeviceInfo device) {
        String kind;
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                kind = "Speaker";
                break;
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                kind = "Headphones";
                break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                kind = "Bluetooth";
                break;
            case AudioDeviceInfo.TYPE_HDMI:
            case AudioDeviceInfo.TYPE_HDMI_ARC:
        case AudioDeviceInfo.TYPE_HDMI_EARC:
                kind = "HDMI";
                break;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                kind = "USB";
                break;

            default:
                kind = "Audio output";
        }
        String name = String.valueOf(device.getProductName());
        // An HDMI device named TV gives "HDMI · TV"; an empty name leaves just the kind.
        return name.isEmpty() ? kind : kind + " · " + name;
    }
}
