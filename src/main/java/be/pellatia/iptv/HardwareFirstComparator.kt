package be.pellatia.iptv

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import kotlin.comparisons.compareValues

/**
 * Codecs of the same kind compare equal, so a stable sort keeps their order.
 */
class HardwareFirstComparator : Comparator<MediaCodecInfo> {
    // Sort key is 0 for codecs that are not software-only, 1 otherwise; ascending order.
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo): Int =
        compareValues(if (a.softwareOnly) 1 else 0, if (b.softwareOnly) 1 else 0)
}
