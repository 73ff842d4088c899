/*
 * Serves a real folder as a document tree. register stores the folder in a static field and
 * installs the provider. query tells a single-document request from a children request by counting
 * the Uri's path segments, and call handles the create and delete requests that DocumentsContract
 * and DocumentFile send through the resolver. Document ids map to files by dropping the "root"
 * prefix, so "root/Download" is the folder's Download entry and "root" is the folder itself.
 */
package com.valvorio.mobileoptimizerlite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

/**
 * A storage tree for tests: the documents of one real folder, their ids being paths below "root".
 * Robolectric queries providers in the form that DocumentsProvider refuses, so this answers the
 * documents contract as a plain provider.
 */
public class FolderDocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "com.valvorio.test.documents";
    /**
     * Shared by every instance and call; register must set it before any query, and a later
     * register replaces it.
     */
    static File folder;

    /** Serves root and returns the Uri of its tree. */
    public static Uri register(File root) {
        folder = root;
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    private static File file(String documentId) {
        // Removes the four characters of "root" and resolves the rest against the folder, so
        // "root/Download/game.apk" becomes folder/Download/game.apk.
        return new File(folder, documentId.substring("root".length()));
    }

    private static void add(MatrixCursor cursor, String documentId) {
        // RowBuilder.add by column name skips columns absent from the projection, and columns
        // never set stay null.
        cursor.newRow().add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId)
                .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file(documentId).getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<String> path = uri.getPathSegments();
        String documentId = path.get(3);
        if (path.size() == 5) {
            String[] names = file(documentId).list();
            // list() returns null for a missing folder or a plain file, which leaves the cursor
            // empty.
            for (String name : names == null ? new String[0] : names) {
                add(cursor, documentId + "/" + name);
            }
        } else if (file(documentId).exists()) {
            // A missing document gives an empty cursor rather than a row.
            add(cursor, documentId);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri document = extras.getParcelable(DocumentsContract.EXTRA_URI);
        Bundle out = new Bundle();
        if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
            // The target arrives as EXTRA_URI in the extras; a failed delete throws, so the caller
            // sees the request fail.
            if (!file(DocumentsContract.getDocumentId(document)).delete()) {
                throw new IllegalStateException("not deleted");
            }
        } else if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
            // The new document is made as a directory named by the display name under the given
            // parent, and its Uri is returned in EXTRA_URI so the caller can address it.
            String documentId = DocumentsContract.getDocumentId(document) + "/"
                    + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            if (!file(documentId).mkdir()) {
                throw new IllegalStateException("not created");
            }
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(document, documentId));
        }
        // Any other method gets an empty bundle.
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
