package pt.taltero.adlabdealer.utils;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

/**
 * One Picasso for the app's ad photos and avatar, with a memory cache of a quarter of the heap
 * (Picasso's own default is about a seventh).
 */
public enum PicassoBigCache {
	INSTANCE;

	private Picasso picasso;

	public synchronized Picasso getPicassoBigCache(Context context) {
		if (picasso == null)
			picasso = new Picasso.Builder(context.getApplicationContext())
					.memoryCache(new LruCache((int) (Runtime.getRuntime().maxMemory() / 4)))
					.build();
		return picasso;
	}
}
