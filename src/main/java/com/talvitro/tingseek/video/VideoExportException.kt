package com.talvitro.tingseek.video

/** 可直接展示给用户的导出错误。 */
class VideoExportException(message: String) : Exception(message)
