package com.talvitro.tingseek.video

import com.talvitro.tingseek.audio.MediaCache
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** 逐句原版音频：经共享音频缓存并行取到本地文件。 */
suspend fun CoroutineScope.nativeFiles(urls: List<String>): List<File> =
    urls.map { url -> async(Dispatchers.IO) { MediaCache.materializedFile(url) } }
        .awaitAll()
