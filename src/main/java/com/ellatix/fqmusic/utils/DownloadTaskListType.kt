/*
 * Gives Gson the element type of a List of DownloadManager.DownloadTask, which a plain class
 * literal cannot carry.
 */
package com.ellatix.fqmusic.utils

import com.google.gson.reflect.TypeToken

class DownloadTaskListType : TypeToken<List<DownloadManager.DownloadTask>>()
