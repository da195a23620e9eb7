/*
 * Orders exporter frames by ascending timeMs, so earlier frames sort first.
 */
package com.talvitro.tingseek.video

class FrameTimeComparator : Comparator<VideoExporter.Frame> {
    override fun compare(a: VideoExporter.Frame, b: VideoExporter.Frame): Int = a.timeMs.compareTo(b.timeMs)
}
