package com.valvorio.mobileoptimizerlite;

import android.content.ContentResolver;
import android.provider.MediaStore;

import java.io.File;

/**
 * Removes files that File.delete() could not remove, through the MediaStore files table row for
 * their path.
 */
public class DeleteErrorListener {
    private ContentResolver contentResolver;

    public DeleteErrorListener(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * Deletes the MediaStore row for the file's path, which also removes the file; true when the
     * file is gone.
     */
    public boolean deleteFile(File file) {
        try {
            contentResolver.delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        } catch (Exception e) {
        }
        return !file.exists();
    }
}
