package com.ellatix.fqmusic.utils

import com.google.gson.reflect.TypeToken

class DownloadManagerLoadTasksType1 : TypeToken<List<DownloadManager.DownloadTask>>()
