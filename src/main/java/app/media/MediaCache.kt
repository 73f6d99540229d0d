/*
 * Downloads a sight's images, audio, language video and 360-hotspot videos into a per-sight
 * directory under the app's files dir, and answers whether those files are present. preloadSight
 * drives the downloads: images go through Glide and are re-encoded to disk by saveBitmap, while
 * audio and video are streamed byte for byte. Every file path is built by getFilePath, so the
 * names used when saving must match those checked by isSightCached and resolveSource. Audio and
 * video downloads first replace the process-wide default Authenticator.
 */
package app.media

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.MimeTypeMap
import app.common.nullIfBlank
import app.config.AuthHelper
import app.model.Sight
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Authenticator
import java.net.PasswordAuthentication
import java.net.URL
import java.util.concurrent.ExecutionException

object MediaCache {

	private const val CACHE_DIR_NAME = ".cache"
	private const val SIGHTS_DIR_NAME = "sights"

	/**
	 * Answers every authentication challenge with the same fixed user name and password;
	 * downloadVideo installs it as the default.
	 */
	class FallbackCacheAuthenticator : Authenticator() {
		override fun getPasswordAuthentication(): PasswordAuthentication = PasswordAuthentication("<username>", "<password>".toCharArray())
	}

	/**
	 * Installed by downloadAudio; since Authenticator.setDefault is process-wide, the download
	 * that ran last decides which credentials later URL connections get.
	 */
	class CacheAuthenticator : Authenticator() {
		override fun getPasswordAuthentication(): PasswordAuthentication = PasswordAuthentication("<username>", "<password>".toCharArray())
	}

	/**
	 * The language code is used verbatim, e.g. "de" gives "de_audio.mp3".
	 */
	fun getAudioFileName(language: String): String {
		return "${language}_audio.mp3"
	}

	/**
	 * For sightId 7 this yields "<filesDir>/.cache/sights/7"; the directory is not created here.
	 */
	private fun getSightDir(context: Context, sightId: Int): String {
		return context.filesDir.toString() + "/" + CACHE_DIR_NAME + "/" + SIGHTS_DIR_NAME + "/" + sightId
	}

	/**
	 * Returns filename with cache directory path
	 */
	fun getFilePath(context: Context, sightId: Int, filename: String): String {
		return getSightDir(context, sightId) + "/" + filename
	}

	/**
	 * A hotspot id "h1" gives "h1_image360-hotspot-video.mp4", so hotspots sharing an id share one
	 * file.
	 */
	fun getHotspotVideoName(hotspotId: String): String {
		return hotspotId + "_image360-hotspot-video" + ".mp4"
	}

	fun getVideoFileName(language: String): String {
		return language + "_video" + ".mp4"
	}

	private fun fileExists(filePath: String): Boolean {
		val file = File(filePath)
		return file.exists()
	}

	fun hasHotspotVideo(context: Context, sightId: Int, hotspotId: String): Boolean {
		val filePath = getFilePath(context, sightId, getHotspotVideoName(hotspotId))
		return fileExists(filePath)
	}

	fun hasVideo(context: Context, sightId: Int, videoLanguage: String): Boolean {
		val filePath = getFilePath(context, sightId, getVideoFileName(videoLanguage))
		return fileExists(filePath)
	}

	/**
	 * Download all relevant files of a sight and save them to disk.
	 *
	 * @param context is the Context
	 * @param sight is the Sight
	 * @param language is the language of the audio and video files
	 * @return boolean for successful/failed cache
	 */
	@JvmStatic
	fun preloadSight(context: Context, sight: Sight, language: String): Boolean {
		// Turns false on any failed item, but the remaining items are still attempted, so one call
		// fetches as much as it can.
		var isCached = true

		// Missing or blank URLs are skipped and do not count as a failure.
		val baseImage = sight.baseImage.url.nullIfBlank()
		if (baseImage != null)
			if (!downloadImage(context, sight, baseImage, "baseImage")) isCached = false

		val overlayImage = sight.getOverlayImage()?.url.nullIfBlank()
		if (overlayImage != null)
			if (!downloadImage(context, sight, overlayImage, "overlayImage")) isCached = false

		val thumbnail = sight.thumbnail
		if (thumbnail != null) {
			val thumbnailUrl = thumbnail.nullIfBlank()
			if (thumbnailUrl != null)
				if (!downloadImage(context, sight, thumbnailUrl, "thumbnail")) isCached = false
		}

		if (sight.hasAudio(language)) {
			if (!downloadAudio(context, sight, language)) isCached = false
		}

		if (sight.hasVideo(language)) {
			if (!downloadVideo(context, sight.sightId,
					sight.getVideoUrl(language), getVideoFileName(language))) isCached = false
		}

		// Covers the 360 image itself, saved as "image360", plus one video file per video hotspot.
		if (sight.image360 != null) {
			if (!downloadImage(context, sight, sight.image360.url, "image360")) isCached = false

			sight.image360.getVideoHotspots().forEach { hotspot ->
				val videoId = hotspot.id
				if (!downloadVideo(context, sight.sightId,
						hotspot.url,
						getHotspotVideoName(videoId))) isCached = false
			}
		}

		return isCached
	}

	private fun downloadAudio(context: Context, sight: Sight, language: String): Boolean {
		Authenticator.setDefault(CacheAuthenticator())

		var isCached = true
		var input: InputStream? = null
		var outputStream: FileOutputStream? = null
		try {
			val url = URL(sight.getAudioUrl(language))
			val urlConnection = url.openConnection()
			urlConnection.connect()
			input = BufferedInputStream(url.openStream(), 8192)

			val outputPath = getFilePath(context, sight.sightId, getAudioFileName(language))

			// The sight directory is created first when no image download has made it yet.
			File(outputPath).parentFile?.mkdirs()
			outputStream = FileOutputStream(outputPath)

			var bytes = ByteArray(1024)
			var count: Int
			// read fills up to 1024 bytes and count holds how many arrived; -1 marks end of
			// stream, and only count bytes are written so the last short chunk is not padded.
			while (input.read(bytes).also { count = it } != -1) {
				outputStream.write(bytes, 0, count)
			}

			outputStream.flush()

		} catch (e: Exception) {
			isCached = false
		} finally {
			// Each stream is closed in its own try so a failure closing the input still lets the
			// output close.
			try {
				input?.close()
			} catch (ignored: IOException) {
			}
			try {
				outputStream?.close()
			} catch (ignored: IOException) {
			}
		}

		return isCached
	}

	/**
	 * Takes the URL and target name directly so it serves both language videos and hotspot videos;
	 * an existing file is overwritten.
	 */
	private fun downloadVideo(context: Context, sightId: Int, urlString: String, fileName: String): Boolean {

		Authenticator.setDefault(FallbackCacheAuthenticator())

		var isCached = true
		var input: InputStream? = null
		var output: FileOutputStream? = null
		try {
			val url = URL(urlString)
			val urlConnection = url.openConnection()
			urlConnection.connect()
			input = BufferedInputStream(url.openStream(), 8192)

			val outputPath = getFilePath(context, sightId, fileName)
			File(outputPath).parentFile?.mkdirs()
			output = FileOutputStream(outputPath)

			val data = ByteArray(1024)

			var byteCount: Int
			while (input.read(data).also { byteCount = it } != -1) {
				output.write(data, 0, byteCount)
			}

			output.flush()

		} catch (e: Exception) {
			isCached = false
		} finally {
			try {
				input?.close()
			} catch (ignored: IOException) {
			}
			try {
				output?.close()
			} catch (ignored: IOException) {
			}
		}

		return isCached
	}

	private fun downloadImage(context: Context, sight: Sight, imageUrl: String, fileName: String): Boolean {
		// Images already on disk are not fetched again, whereas audio and video are rewritten on
		// every preload.
		if (hasFile(context, sight.sightId, fileName))
			return true

		// The extension is read from the URL, e.g. "photo.png" gives "png"; only an extension
		// ending in "png" (any case) selects PNG, everything else, including no extension, selects
		// JPEG.
		val ext: String = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(imageUrl)).toString())
		val request = Glide.with(context)
			.asBitmap()
			.apply(RequestOptions()
				.signature(ObjectKey(sight.rank))
			)
			.load(AuthHelper.createRequest(imageUrl))
			.submit()
		try {
			// get blocks the calling thread until Glide delivers the bitmap; interruption or a
			// load failure ends in false.
			val bitmap = request.get()
			saveBitmap(context, sight.sightId, fileName, ext.endsWith("png", true), bitmap)
			return true
		} catch (e: InterruptedException) {
			e.printStackTrace()
		} catch (e: ExecutionException) {
			e.printStackTrace()
		}

		return false
	}

	/**
	 * Files are written without an extension under names like "baseImage"; PNG ignores the quality
	 * argument, JPEG uses 90.
	 */
	private fun saveBitmap(context: Context, sightId: Int, fileName: String, isPng: Boolean, bitmap: Bitmap) {

		val path = getSightDir(context, sightId)
		val dir = File(path)
		if (dir.exists() || dir.mkdirs()) {

			val file = File(dir, fileName)

			try {
				val fOut: OutputStream = FileOutputStream(file)
				if (isPng) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, fOut)
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut)
				}
				fOut.close()
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * Returns the appropriate Glide Source.
	 *
	 * If the file is cached return its file URI.
	 * Otherwise return a request for the remote url.
	 */
	fun resolveSource(
		context: Context,
		sightId: Int,
		remoteUrl: String,
		cacheFileName: String
	): Any {
		val filePath = getFilePath(context, sightId, cacheFileName)
		val file = File(filePath)

		// Either form is passed to Glide's load; cacheFileName must match the name used when
		// saving, such as "thumbnail" or an audio file name.
		return if (file.exists()) Uri.fromFile(file)
		else AuthHelper.createRequest(remoteUrl)
	}

	private fun hasFile(context: Context, sightId: Int, fileName: String): Boolean {
		val file = File(getFilePath(context, sightId, fileName))
		return file.exists()
	}

	/**
	 * Checks only that files exist under the same names preloadSight writes, returning false at
	 * the first missing one.
	 */
	fun isSightCached(context: Context, sight: Sight, language: String): Boolean {
		if (sight.hasBaseImage()) {
			if (!File(getFilePath(context, sight.sightId, "baseImage")).exists()) return false
		}

		if (sight.hasOverlayImage()) {
			if (!File(getFilePath(context, sight.sightId, "overlayImage")).exists()) return false
		}

		if (sight.hasThumbnail()) {
			if (!File(getFilePath(context, sight.sightId, "thumbnail")).exists()) return false
		}

		if (sight.hasAudio(language)) {
			if (!File(getFilePath(context, sight.sightId, getAudioFileName(language))).exists()) return false
		}

		// When the language has a video the answer comes from hasOfflineData alone, and hotspot
		// files are not checked in that branch.
		if (sight.hasVideo(language)) {
			return sight.hasOfflineData(context, language)
		} else if (sight.image360 != null) {
			// hotspot videos of a 360 image are stored as separate files
			for (hotspot in sight.image360.getVideoHotspots()) {
				val videoId = hotspot.id
				if (!File(getFilePath(context, sight.sightId, getHotspotVideoName(videoId))).exists())
					return false
			}
		}

		return true
	}

	/**
	 * Removes the whole sight directory, so files for every language go at once.
	 */
	fun deleteSight(context: Context, id: Int) {
		val filePath = getSightDir(context, id)
		File(filePath).deleteRecursively()
	}

}
