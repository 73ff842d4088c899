package android.support.v4.provider;

import android.content.Context;
import android.net.Uri;

class TreeDocumentFile extends DocumentFile {
    private Context context;
    private Uri uri;

    /**
     * Every child TreeDocumentFile records this node as its parent and shares the same Context.
     */
    TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public DocumentFile createDirectory(String name) {
        Uri result = DocumentsContractApi21.createDirectory(this.context, this.uri, name);
        // A null result is passed through instead of being wrapped.
        return result != null ? new TreeDocumentFile(this, this.context, result) : null;
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    @Override
    public String getName() {
        return DocumentsContractApi19.getName(this.context, this.uri);
    }

    @Override
    public boolean delete() {
        return DocumentsContractApi19.delete(this.context, this.uri);
    }

    @Override
    public DocumentFile[] listFiles() {
        // The array is sized from result.length, and each Uri is wrapped as a child
        // TreeDocumentFile in the same order.
        Uri[] result = DocumentsContractApi21.listFiles(this.context, this.uri);
        DocumentFile[] resultFiles = new DocumentFile[result.length];
        for (int i = 0; i < result.length; i++) {
            resultFiles[i] = new TreeDocumentFile(this, this.context, result[i]);
        }
        return resultFiles;
    }
}
