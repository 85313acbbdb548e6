/*
 * Lists the PDFs in the documents folder, newest first, and opens a tapped one in an outside
 * viewer through a FileProvider URI.
 */
package com.obmetra.globle.documentscanner

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

class PDFListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_list)
        // When the folder is missing, listFiles gives null and orEmpty turns it into an empty
        // list. The filter is case-sensitive, so "note.txt" and ".PDF" names are left out.
        val pdf_files = EUGeneralClass.DocumentsFolder(this).listFiles { file -> file.name.endsWith(".pdf") }.orEmpty().sortedByDescending { it.lastModified() }
        val list_pdf = findViewById<ListView>(R.id.list_pdf)
        // The list shows this view whenever the adapter has zero items.
        list_pdf.emptyView = findViewById(R.id.txt_empty)
        list_pdf.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, pdf_files.map { it.name })
        // The list is built once in onCreate and not refreshed. position indexes pdf_files because
        // the adapter holds names in the same order.
        list_pdf.setOnItemClickListener { _, _, position, _ ->
            val pdf_uri = FileProvider.getUriForFile(this, "$packageName.provider", pdf_files[position])
            try {
                startActivity(
                    Intent(Intent.ACTION_VIEW).setDataAndType(pdf_uri, "application/pdf")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            } catch (exception: ActivityNotFoundException) {
                Toast.makeText(this, "No PDF viewer found", Toast.LENGTH_LONG).show()
            }
        }
    }
}
