/*
 * Uploads a local file to a URL over HTTP and reports progress events and the final response to
 * the caller. upload builds an OkHttp request whose body is wrapped so every chunk written reports
 * its byte counts to emitProgress, which throttles them into "progress" events. executeRequest
 * then enqueues the call and suspends until the callback resolves it. The in-flight Call and the
 * cancelled flag are shared between upload, cancel and the callbacks. Cancelling, whether directly
 * or through coroutine cancellation, aborts the call so the failure callback reports a
 * cancellation instead of a network error.
 */
package expo.modules.filesystem

import expo.modules.kotlin.sharedobjects.SharedObject
import kotlinx.coroutines.suspendCancellableCoroutine
import network.HttpClientFactory
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import storage.StorageFile
import upload.UploadCancelledException
import upload.UploadException
import upload.createMultipartBody
import upload.createRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration.Companion.milliseconds

internal class FileSystemUploadTask : SharedObject() {
  /**
   * Set by cancel, possibly from another thread, and read by onFailure to tell a deliberate abort
   * from a network error.
   */
  @Volatile
  private var cancelled = false
  @Volatile
  private var call: Call? = null
  private var lastEmitMillis: Long = 0
  private val throttleMillis = 100.milliseconds

  suspend fun upload(url: String, file: FileSystemFile, options: UploadTaskOptions): UploadTaskResult {
    cancelled = false
    val request = buildRequest(url, file, options)
    return executeRequest(request)
  }

  fun cancel() {
    cancelled = true
    call?.cancel()
  }

  /**
   * Called when the shared object is released; aborts any in-flight upload.
   */
  override fun sharedObjectDidRelease() {
    cancel()
  }

  private fun buildRequest(url: String, file: FileSystemFile, options: UploadTaskOptions): Request {
    val requestFile = file.file
    // Fails before any call is created, so a missing file never reaches the network.
    if (!requestFile.exists()) {
      throw UploadException("File does not exist")
    }

    val body: RequestBody = when (options.uploadType) {
      UploadType.BINARY_CONTENT -> createBinaryBody(requestFile)
      UploadType.MULTIPART -> ProgressRequestBody(createMultipartBody(requestFile, options)) { bytesWritten, totalBytes ->
        emitProgress(bytesWritten, totalBytes)
      }
    }

    return Request.Builder()
      .url(url)
      .apply {
        // addHeader appends rather than replaces, so repeated names are all sent.
        options.headers?.forEach { (key, value) -> addHeader(key, value) }
      }
      .method(options.httpMethod, body)
      .build()
  }

  private fun createBinaryBody(file: StorageFile): RequestBody {
    val requestBody = createRequestBody(file, null)
    return ProgressRequestBody(requestBody) { bytesWritten, totalBytes ->
      emitProgress(bytesWritten, totalBytes)
    }
  }

  private fun emitProgress(bytesWritten: Long, totalBytes: Long) {
    val now = System.currentTimeMillis()
    // Limits events to one per 100 ms, but the final chunk always passes: last emit at 1000 ms,
    // 500 of 1000 bytes at 1050 ms is skipped, 1000 of 1000 at 1060 ms is emitted.
    if (now - lastEmitMillis < throttleMillis.inWholeMilliseconds && bytesWritten != totalBytes) {
      return
    }
    lastEmitMillis = now
    emit(
      "progress",
      mapOf(
        "bytesSent" to bytesWritten,
        "totalBytes" to totalBytes
      )
    )
  }

  private suspend fun executeRequest(request: Request): UploadTaskResult = suspendCancellableCoroutine { continuation ->
    // Ensures the continuation is resumed only once
    val resumed = AtomicBoolean(false)

    fun resumeOnce(result: UploadTaskResult) {
      // Guards against a second resume, for example a response read failure after a result was
      // already delivered.
      if (resumed.compareAndSet(false, true)) {
        continuation.resume(result)
      }
    }

    fun resumeWithErrorOnce(error: Exception) {
      if (resumed.compareAndSet(false, true)) {
        continuation.resumeWithException(error)
      }
    }

    // Stored so cancel can abort it while the request is running; a cancel that came before it was
    // stored is applied here.
    call = client.newCall(request)
    if (cancelled) call?.cancel()
    call?.enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        // cancel aborts the call, which makes OkHttp report an IOException here, so the flag turns
        // it into UploadCancelledException.
        if (cancelled) {
          resumeWithErrorOnce(UploadCancelledException())
          return
        }
        resumeWithErrorOnce(UploadException(e.message ?: "Upload failed"))
      }

      override fun onResponse(call: Call, response: Response) {
        try {
          val body = response.body?.string() ?: ""
          val result = UploadTaskResult().apply {
            this.body = body
            status = response.code
            // Only the first value of each header is kept; a header sent twice loses its second
            // value.
            headers = response.headers.toMultimap().mapValues { it.value.firstOrNull() ?: "" }
          }
          resumeOnce(result)
        } catch (e: Exception) {
          resumeWithErrorOnce(UploadException(e.message ?: "Failed to read response"))
        }
      }
    })

    // Coroutine cancellation reuses cancel, so the aborted call resolves through onFailure, which
    // the resumed guard then ignores.
    continuation.invokeOnCancellation {
      cancel()
    }
  }

  companion object {
    /**
     * One client with 60 s connect, read and write timeouts is shared by every upload task.
     */
    private val client = HttpClientFactory.createClientBuilder()
      .connectTimeout(60, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .writeTimeout(60, TimeUnit.SECONDS)
      .build()
  }
}
