package android.support.v4.d;

import android.content.Context;
import android.net.Uri;

class g extends a {
    private Context a;
    private Uri b_3;

    /**
     * Every child g records this node as its parent and shares the same Context.
     */
    g(a parent, Context context, Uri uri) {
        super(parent);
        this.a = context;
        this.b_3 = uri;
    }

    @Override
    public a a(String name) {
        Uri result = c.a(this.a, this.b_3, name);
        // A null result is passed through instead of being wrapped.
        return result != null ? new g(this, this.a, result) : null;
    }

    @Override
    public Uri a() {
        return this.b_3;
    }

    @Override
    public String b() {
        return b.a(this.a, this.b_3);
    }

    @Override
    public boolean c() {
        return b.b(this.a, this.b_3);
    }

    @Override
    public a[] d() {
        // The array is sized from result.length, and each Uri is wrapped as a child g in the same
        // order.
        Uri[] result = c.a(this.a, this.b_3);
        a[] resultFiles = new a[result.length];
        for (int i = 0; i < result.length; i++) {
            resultFiles[i] = new g(this, this.a, result[i]);
        }
        return resultFiles;
    }
}
