package unnamed

import android.content.Context
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieResult
import com.airbnb.lottie.utils.Utils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream

/** Lottie's network file kinds; Lottie 6.0's own enum has no GZIP (same ordinals otherwise). */
enum class FileExtension(val extension: String) { JSON(".json"), ZIP(".zip"), GZIP(".gz") }

/** The shared fetcher and cache that CompositionLoadTask kind 0 creates once. */
object Registry {
    @JvmField var networkFetcher: NetworkFetcher? = null
    @JvmField var networkCache: NetworkCache? = null
}

class CacheDirProvider(private val context: Context) {
    val cacheDir get() = File(context.cacheDir, "lottie_network_cache")
}

/** Downloaded files, one per url, named by url and extension; a download is written to a temp file first. */
class NetworkCache(private val provider: CacheDirProvider) {
    private fun file(url: String, ext: FileExtension, temp: Boolean) = File(provider.cacheDir.apply { mkdirs() },
        "lottie_cache_" + url.replace("\\W+".toRegex(), "") + (if (temp) ".temp" else "") + ext.extension)

    /**
     * Kinds are tried in JSON, ZIP, GZIP order. Temp files are never returned, so a download that
     * failed is not used.
     */
    fun getCachedFile(url: String): File? = FileExtension.values().map { file(url, it, false) }.firstOrNull { it.exists() }

    fun writeTempFile(url: String, input: InputStream, ext: FileExtension): File =
        file(url, ext, true).apply { outputStream().use { input.copyTo(it) } }

    /**
     * renameTo returns false when the rename fails.
     */
    fun renameTempFile(url: String, ext: FileExtension) = file(url, ext, true).renameTo(file(url, ext, false))
}

class NetworkFetcher(@JvmField val cache: NetworkCache) {
    /** Parses a download by content type; with a cache key it goes through a temp file that is kept only on success. */
    fun fromStream(context: Context, url: String, input: InputStream, contentType: String?, cacheKey: String?): LottieResult<LottieComposition> {
        // "gzip" must be tested before "zip", since it contains "zip". Otherwise
        // "application/gzip" would be read as ZIP.
        val ext = when {
            contentType == null -> FileExtension.JSON
            "gzip" in contentType -> FileExtension.GZIP
            "zip" in contentType -> FileExtension.ZIP
            else -> FileExtension.JSON
        }
        // With a cache key, the whole download is written to the temp file first and parsed from
        // there.
        val source = if (cacheKey == null) input else FileInputStream(cache.writeTempFile(url, input, ext))
        val result = when (ext) {
            FileExtension.ZIP -> LottieCompositionFactory.fromZipStreamSync(context, ZipInputStream(source), cacheKey)
            FileExtension.GZIP -> fromGzipStream(source, cacheKey)
            else -> LottieCompositionFactory.fromJsonInputStreamSync(source, cacheKey)
        }
        // A failed parse leaves only the temp file, which getCachedFile ignores.
        if (cacheKey != null && result.value != null) cache.renameTempFile(url, ext)
        return result
    }

    companion object {
        /** Parses gzipped JSON; a stream whose gzip header can't be read is closed and its error returned. */
        @JvmStatic
        fun fromGzipStream(source: InputStream, cacheKey: String?): LottieResult<LottieComposition> = try {
            LottieCompositionFactory.fromJsonInputStreamSync(GZIPInputStream(source), cacheKey)
        } catch (e: IOException) {
            // A bad header becomes a failed result instead of an exception.
            Utils.closeQuietly(source)
            LottieResult(e)
        }
    }
}

object FetchHelper {
    @JvmStatic
    fun openConnection(url: String) = FetchResult((URL(url).openConnection() as HttpURLConnection).apply { connect() })
}

class FetchResult(@JvmField val connection: HttpURLConnection) {
    fun errorMessage() = "Unable to fetch ${connection.url}. Failed with ${connection.responseCode}"

    @Throws(IOException::class)
    fun close() = connection.disconnect()
}
