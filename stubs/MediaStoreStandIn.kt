// Stand-in for Android's MediaStore downloads provider (authority "media"), which Robolectric
// lacks. It keeps each inserted file under external storage at its relative path and answers the
// Downloads insert, open and query the app makes. Register it with
// Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").
package app.elnelin.retreatalarm.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, " +
            "relative_path TEXT, mime_type TEXT, _data TEXT, _size INTEGER)")
        return true
    }

    /**
     * In this stub, every insert goes into the downloads table and returns a Downloads URI,
     * whatever collection uri names. MediaStore instead inserts into the collection, such as
     * audio, video, images or downloads, that the uri names.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: ContentValues())
        val rel = (v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: Environment.DIRECTORY_DOWNLOADS)
            .trimEnd('/') + "/"
        val name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file"
        val dir = File(Environment.getExternalStorageDirectory(), rel).apply { mkdirs() }
        // Like MediaStore, a taken name gets " (n)" before its extension.
        var file = File(dir, name)
        var n = 1
        while (file.exists()) {
            file = File(dir, name.substringBeforeLast('.') + " (${n++})" +
                (if ('.' in name) "." + name.substringAfterLast('.') else ""))
        }
        file.createNewFile()
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, rel)
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        v.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        v.put(MediaStore.MediaColumns.SIZE, 0)
        val id = db.insert("downloads", null, v)
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        sizes()
        val id = idOf(uri)
        return if (id == null) {
            db.query("downloads", projection, selection, selectionArgs, null, null, sortOrder)
        } else {
            db.query("downloads", projection, "_id = ?", arrayOf(id.toString()), null, null, null)
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = idOf(uri)?.let { pathOf(it) } ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = idOf(uri)?.let { id ->
        db.rawQuery("SELECT mime_type FROM downloads WHERE _id = ?", arrayOf(id.toString())).use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        idOf(uri)?.let { db.update("downloads", values, "_id = ?", arrayOf(it.toString())) } ?: 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        idOf(uri)?.let { id ->
            pathOf(id)?.let { File(it).delete() }
            db.delete("downloads", "_id = ?", arrayOf(id.toString()))
        } ?: 0

    private fun idOf(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    private fun pathOf(id: Long): String? =
        db.rawQuery("SELECT _data FROM downloads WHERE _id = ?", arrayOf(id.toString())).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    // Sizes follow the files, which the app writes through openFile.
    private fun sizes() {
        db.rawQuery("SELECT _id, _data FROM downloads", null).use { c ->
            while (c.moveToNext()) {
                db.execSQL("UPDATE downloads SET _size = ? WHERE _id = ?",
                    arrayOf<Any>(File(c.getString(1)).length(), c.getLong(0)))
            }
        }
    }
}
