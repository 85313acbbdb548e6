/*
 * Captures one photo through the device's camera app and turns it into a one-page A4 PDF. onCreate
 * gives the camera intent a FileProvider content URI for photo_file in the cache directory.
 * onActivityResult reads that same file back with iText when the result is RESULT_OK and writes a
 * time-named PDF into EUGeneralClass.DocumentsFolder. The activity finishes after any camera
 * result, so each launch makes at most one scan.
 */
package com.obmetra.globle.documentscanner

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.itextpdf.text.Document
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.pdf.PdfWriter
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The scanner: one camera photo, fit to an A4 page, saved as a PDF in Documents/<app_name>. */
class AppScanActivity : AppCompatActivity() {
    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, AppScanActivity::class.java))
        }
    }

    /**
     * Set in onCreate and read in onActivityResult; the fixed name means each scan overwrites the
     * previous photo.
     */
    lateinit var photo_file: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photo_file = File(cacheDir, "photo.jpg")
        // The camera app writes the full-size image to this URI; the authority must match the
        // app's declared FileProvider.
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
            MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.provider", photo_file)
        )
        try {
            // If no app handles ACTION_IMAGE_CAPTURE, the catch below closes the activity after a
            // toast.
            startActivityForResult(cameraIntent, 1)
        } catch (exception: ActivityNotFoundException) {
            Toast.makeText(this, "No camera app found", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            val folder = EUGeneralClass.DocumentsFolder(this)
            folder.mkdirs()
            // Locale.US keeps the digits ASCII on any device. Two saves in the same second get the
            // same name, and FileOutputStream replaces the earlier file.
            val pdf_name = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".pdf"
            val document = Document(PageSize.A4, 0f, 0f, 0f, 0f)
            PdfWriter.getInstance(document, FileOutputStream(File(folder, pdf_name)))
            document.open()
            val image = Image.getInstance(photo_file.absolutePath)
            // Keeps the aspect ratio. For a 40x60 photo the scale is min(595/40, 842/60) ≈ 14.03,
            // giving about 561x842 points.
            image.scaleToFit(PageSize.A4)
            document.add(image)
            // Closing writes out the PDF; without it the file stays incomplete.
            document.close()
            Toast.makeText(this, "Saved $pdf_name", Toast.LENGTH_LONG).show()
        }
        // Also runs on cancel, so nothing is saved then.
        finish()
    }
}
