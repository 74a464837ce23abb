// Stand-in for the FileBox library's core, which no registry here serves: only the members the
// app calls. It really downloads the requested URL with OkHttp into the app's own storage.
package com.lyrebirdstudio.fileboxlib.core

import android.content.Context
import io.reactivex.Flowable
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request

class FileBoxConfig private constructor(val directoryName: String) {
    companion object {
        @JvmStatic
        fun createDefault() = FileBoxConfig("filebox")
    }
}

class FileBoxRequest(val url: String)

class FileBoxRecord(val url: String, val readableFilePath: String)

sealed class FileBoxResponse {
    class Complete(val record: FileBoxRecord) : FileBoxResponse()
    class Error(val throwable: Throwable) : FileBoxResponse()
}

class FileBoxProvider private constructor(private val directory: File) {

    fun get(request: FileBoxRequest): Flowable<FileBoxResponse> = Flowable.fromCallable {
        try {
            val response = client.newCall(Request.Builder().url(request.url).build()).execute()
            response.use {
                if (!it.isSuccessful) throw java.io.IOException("HTTP " + it.code())
                directory.mkdirs()
                val file = File(directory, request.url.hashCode().toUInt().toString() + "_" +
                        request.url.substringAfterLast('/').substringBefore('?'))
                file.outputStream().use { out -> it.body()!!.byteStream().copyTo(out) }
                FileBoxResponse.Complete(FileBoxRecord(request.url, file.absolutePath))
            }
        } catch (e: Exception) {
            FileBoxResponse.Error(e)
        }
    }

    companion object {
        private val client = OkHttpClient()

        @JvmStatic
        fun newInstance(context: Context, config: FileBoxConfig) =
            FileBoxProvider(File(context.filesDir, config.directoryName))
    }
}
