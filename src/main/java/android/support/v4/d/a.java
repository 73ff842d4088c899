package android.support.v4.d;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

/**
 * Each node keeps the parent passed at construction in the field a.
 */
public abstract class a {
    private final a a;

    public abstract a a(String name);

    public abstract String b();

    public abstract Uri a();

    public abstract boolean c();

    public abstract a[] d();

    a(a parent) {
        this.a = parent;
    }

    /**
     * Linear scan of d(). It returns the first child whose b() equals fileName, or null if none
     * match. fileName must not be null.
     */
    public a b(String fileName) {
        for (a child : d()) {
            if (fileName.equals(child.b())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns null below API 21, so callers must check the result.
     */
    public static a a(Context context, Uri treeUri) {
        if (Build.VERSION.SDK_INT >= 21) {
            return new g(null, context, c.a(treeUri));
        }
        return null;
    }
}
