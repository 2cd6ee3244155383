package com.cleversolutions.ads.targetad

import com.cleversolutions.stubs.LocalServer
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

private val files = mapOf("icon" to "icon.png", "promo" to "promo.png", "video" to "video.mp4", "playable" to "page.html")

/**
 * A kit JSON whose named contents are files of a local content host: an 8x8 PNG for the images,
 * a few bytes for the video and a short page.
 */
fun contentKit(vararg contents: String): JSONObject {
    val dir = Files.createTempDirectory("target-content").toFile()
    ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", File(dir, "icon.png"))
    File(dir, "icon.png").copyTo(File(dir, "promo.png"))
    File(dir, "video.mp4").writeBytes(ByteArray(64))
    File(dir, "page.html").writeText("<html><body>Play</body></html>")
    val root = LocalServer(dir).root
    val kit = JSONObject().put("alias", "com.example.promoted").put("title", "Promoted App")
    contents.forEach { kit.put(it, root + files[it]) }
    return kit
}
