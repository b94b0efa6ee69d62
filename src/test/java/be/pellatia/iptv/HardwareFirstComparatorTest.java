/*
 * Sorts four codec entries, alternating hardware and software, with HardwareFirstComparator and
 * checks that the hardware entries come first and that each group keeps its original order.
 */
package be.pellatia.iptv;

import static org.junit.Assert.assertEquals;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HardwareFirstComparatorTest {
    private static MediaCodecInfo codec(String name, boolean softwareOnly) {
        // Each entry is either hardware accelerated or software only, never both; the remaining
        // flags stay false.
        return MediaCodecInfo.newInstance(name, "video/avc", "video/avc", null, !softwareOnly, softwareOnly, false, false, false);
    }

    @Test
    public void hardwareCodecsComeFirstInTheirOrder() {
        List<MediaCodecInfo> codecs = new ArrayList<>(Arrays.asList(
                codec("hw1", false), codec("sw1", true), codec("hw2", false), codec("sw2", true)));
        codecs.sort(new HardwareFirstComparator());
        List<String> names = new ArrayList<>();
        for (MediaCodecInfo c : codecs) names.add(c.name);
        assertEquals(Arrays.asList("hw1", "hw2", "sw1", "sw2"), names);
    }
}
