/*
 * Decodes the given image bytes off the main thread into a downscaled bitmap and shows it centred
 * in a rounded box 200 dp high. produceState starts at null and restarts its work whenever the
 * bytes change, so nothing is drawn while decoding runs or after it fails. The two file constants
 * cap the decoded bitmap's longer edge and pixel count.
 */
package eu.welbevan.provenienz.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Zeigt das geprüfte Bild als Vorschau; ohne dekodierbares Bild wird nichts gezeigt. */
@Composable
fun Bildvorschau(bytes: ByteArray, modifier: Modifier = Modifier) {
    // Vorschau im Hintergrund verkleinert dekodieren; jeder Fehler ergibt keine Vorschau.
    val bild =
        produceState<Bitmap?>(null, bytes) {
                // Decoding runs on Dispatchers.Default, and when the bytes change the running
                // producer is cancelled and a new one starts.
                value =
                    withContext(Dispatchers.Default) {
                        // runCatching turns any thrown error into a failure, which getOrNull maps
                        // to null, the same result as an unreadable image.
                        runCatching {
                                // 1) Original-Abmessungen ohne Dekodieren lesen.
                                val grenzen =
                                    BitmapFactory.Options().apply { inJustDecodeBounds = true }
                                BitmapFactory.decodeByteArray(
                                    bytes,
                                    0,
                                    bytes.size,
                                    grenzen,
                                )
                                // With inJustDecodeBounds set, only the header is read, and
                                // non-positive sizes mean it could not be read.
                                if (grenzen.outWidth <= 0 || grenzen.outHeight <= 0) {
                                    return@runCatching null
                                }

                                // 2) Abtastfaktor verdoppeln, bis die längere Kante und die
                                // Pixelzahl innerhalb der Grenzen liegen.
                                var abtasten = 1
                                // For example, a 4000×3000 image has an edge of 4000 > 1200 at
                                // factor 1 and 2000 > 1200 at factor 2. At factor 4 the edge is
                                // 1000 and the pixel count is 1000×750 = 750000, so 4 is used. The
                                // width is widened to Long so the product cannot overflow Int.
                                while (
                                    Math.max(grenzen.outWidth, grenzen.outHeight) / abtasten >
                                        VORSCHAU_MAX_KANTE ||
                                        (grenzen.outWidth.toLong() / abtasten) *
                                            (grenzen.outHeight / abtasten) > VORSCHAU_MAX_PIXEL
                                ) {
                                    abtasten *= 2
                                }

                                // This second pass decodes the pixels, and it may itself return
                                // null, which leaves no preview.
                                BitmapFactory
                                    .decodeByteArray(
                                        bytes,
                                        0,
                                        bytes.size,
                                        BitmapFactory.Options().apply { inSampleSize = abtasten },
                                    )
                            }.getOrNull()
                    }
            }.value

    val b = bild ?: return
    Box(
        modifier = modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            bitmap = b.asImageBitmap(),
            contentDescription = "Geprüftes Bild",
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.Fit,
        )
    }
}

// Grenzen der Vorschau: längere Kante und Pixelzahl des dekodierten Bildes.
private const val VORSCHAU_MAX_KANTE = 1200
private const val VORSCHAU_MAX_PIXEL = 1_000_000L
