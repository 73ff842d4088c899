package android.support.v4.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

/**
 * Each node keeps the parent passed at construction in the field parent.
 */
public abstract class DocumentFile {
    private final DocumentFile parent;

    public abstract DocumentFile createDirectory(String name);

    public abstract String getName();

    public abstract Uri getUri();

    public abstract boolean delete();

    public abstract DocumentFile[] listFiles();

    DocumentFile(DocumentFile parent) {
        this.parent = parent;
    }

    /**
     * Linear scan of listFiles(). It returns the first child whose getName() equals fileName, or
     * null if none match. fileName must not be null.
     */
    public DocumentFile findFile(String fileName) {
        for (DocumentFile child : listFiles()) {
            if (fileName.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns null below API 21, so callers must check the result.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        if (Build.VERSION.SDK_INT >= 21) {
            return new TreeDocumentFile(null, context,
                    DocumentsContractApi21.prepareTreeUri(treeUri));
        }
        return null;
    }
}
