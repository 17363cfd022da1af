// Stand-in for the support library's android.support.v4.util.LruCache (repackaged under teltevik.):
// hands on to the platform's android.util.LruCache.
package teltevik.android.support.v4.util;

public class LruCache<K, V> extends android.util.LruCache<K, V> {

	public LruCache(int maxSize) {
		super(maxSize);
	}
}
