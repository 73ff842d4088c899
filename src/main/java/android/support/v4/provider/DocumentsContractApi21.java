package android.support.v4.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;

/**
 * Walks a document tree through DocumentsContract.
 */
class DocumentsContractApi21 {

    /**
     * The Uri of the tree's root document.
     */
    static Uri prepareTreeUri(Uri treeUri) {
        return DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));
    }

    /**
     * Creates a folder named name inside dir; null when it cannot be made.
     */
    static Uri createDirectory(Context context, Uri dir, String name) {
        try {
            return DocumentsContract.createDocument(context.getContentResolver(), dir,
                    DocumentsContract.Document.MIME_TYPE_DIR, name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The Uris of dir's children, in the order the provider lists them.
     */
    static Uri[] listFiles(Context context, Uri dir) {
        ArrayList<Uri> children = new ArrayList<Uri>();
        Cursor cursor = null;
        try {
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(dir,
                    DocumentsContract.getDocumentId(dir));
            cursor = context.getContentResolver().query(childrenUri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                children.add(DocumentsContract.buildDocumentUriUsingTree(dir, cursor.getString(0)));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return children.toArray(new Uri[children.size()]);
    }
}
