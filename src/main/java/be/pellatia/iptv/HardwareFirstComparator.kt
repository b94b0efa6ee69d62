package be.pellatia.iptv

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import kotlin.comparisons.compareValues

/**
 * Codecs of the same kind compare equal, so a stable sort keeps their order.
 */
class HardwareFirstComparator : Comparator<MediaCodecInfo> {
    // Sort key is 1 for codecs that are not software-only, 0 otherwise; ascending order.
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo): Int =
        compareValues(if (a.softwareOnly) 0 else 1, if (b.softwareOnly) 0 else 1)
}
