/*
 * Caches pages and images by key and runs a thread that refreshes the displayed page. open takes a
 * cached page from findPage, or installs an unready PageEntry and asks engine to fetch it;
 * storePage later parses the fetched bytes into tokens, lays them out and caches the page. cache
 * maps keys to PageEntry or CacheEntry objects, while cacheKeys lists keys in order of last use
 * through open and fetchNextImage; trimCache evicts from its front once it holds more than 100.
 * history keeps visited keys for goBack. run refreshes the renderer every 500 ms while a page is
 * shown and not stopped, and otherwise waits for open's notify.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.Renderer;
import com.quavovia.Roshan.UiUtil;

import multime.MultiME;

public final class PageCache extends Thread {
	public Vector history;
	private Renderer renderer;
	private com.quavovia.Roshan.Engine engine;

	/**
	 * Layout metrics shared through static fields; the constructor sets them and
	 * staticSuperCleaningRoutine zeroes them.
	 */
	public static int lineHeight;
	public static int contentWidth;	
	public static int contentHeight;	
	public static int visibleRows;
	public static int scrollStep;
	public static int pageSize;
	public static int rowHeight;
	public static int margin;
	
	private Hashtable cache;
	private Vector cacheKeys;
	
	public Vector prefetchUrls;	
	public PageEntry current;		
	public boolean busy;
	public boolean navigatedBack;

	static {
		MultiME.classLoaded("j");
	}

	public PageCache(Renderer renderer, com.quavovia.Roshan.Engine engine) {
		// Leaves a 4-pixel margin on each side.
		contentWidth = (Renderer.screenWidth - 4 - 4);	
		contentHeight = (Renderer.screenHeight - Renderer.titleBarHeight - 4);	
		
		rowHeight = Renderer.font.getHeight() + 2;
		lineHeight = rowHeight;
		// Integer division first: contentHeight 300 gives pageSize 180 and scrollStep 120.
		pageSize = (contentHeight / 5) * 3;
		scrollStep = (contentHeight / 5) * 2;
		// Rows that fit below one reserved line: contentHeight 300 and rowHeight 16 give (300 -
		// 16) / 16 = 17.
		visibleRows = (contentHeight - lineHeight) / rowHeight;
		margin = 28;
		
		history = new Vector();
		cache = new Hashtable();
		cacheKeys = new Vector();
		prefetchUrls = new Vector();
		this.renderer = renderer;
		this.engine = engine;
		// Starts the thread last, after every field run reads has been assigned.
		start();
	}	
	
	private boolean hasPage() {
		return current != null ? current.ready : false;
	}

	public final synchronized CacheEntry getImage() {		
		return hasPage() ? current.image : null;
	}	

	public final String[] getLinks() {
		return hasPage() ? current.getLinks() : null;
	}

	public final synchronized int getPageCount() {
		// Reports one page while no page is ready.
		return hasPage() ? current.getPageCount() : 1;
	}

	public final synchronized void handleLink(String link) {
		if (hasPage()) {
			current.openLink(link);
		}
	}

	public final boolean paint(Graphics g) {
		if (current != null)
			current.paint(g);
			
		return true;
	}

	public final String getTitle() {
		if (current != null && current.title != null)
			return current.title;			
		else			
			return UiUtil.getStringResource(193);
	}

	public final synchronized void refresh() {
		if (hasPage()) 
			current.refresh();			
	}

	public final synchronized void cancelLoad() {
		if (current != null && !current.stopped) {
			// An unready page has its fetch stopped by the engine. A ready page is marked stopped,
			// which ends run's refreshing, and its image and prefetch queues are emptied.
			if (!current.ready) {
				
				com.quavovia.Roshan.Engine.stopPageFetch(current.url, current.tag, 206, 0, this);
				
			} else {
				current.stopped = true;
				current.imagesDone = true;
				current.pendingImages.removeAllElements();
				prefetchUrls.removeAllElements();
			}
		}
	}

	public final synchronized void reloadPage() {		
		if (current != null) {
			// Dropping the cached copy makes open's findPage miss, so open requests the page
			// again.
			String key = cacheKey(current.url, current.tag);
			
				if (cache.containsKey(key)) 
					cache.remove(key);
			
			open(current.url, current.tag, false, true);
		}
	}
	
	private synchronized void cachePage(PageEntry page) {
		// Replaces any page under the same key, then trims. It does not touch cacheKeys.
		String key = cacheKey(page.url, page.tag);		
		if (cache.containsKey(key))
			cache.remove(key);
		
		cache.put(key, page);
		trimCache();
	}
	
	private synchronized void cacheEntry(CacheEntry entry, String url) {		
		// Images are keyed by their raw URL.
		if (cache.containsKey(url))
			cache.remove(url);
		
		cache.put(url, entry);
		trimCache();
	}
	
	public final synchronized CacheEntry getCached(String url) {
		if (cache.containsKey(url)) {
			CacheEntry entry = (CacheEntry) cache.get(url);
			// An expiry of -1 never expires. Otherwise the entry is valid only while the expiry is
			// in the future, and an expired entry is removed from both cache and cacheKeys.
			if (entry.expires == -1 || entry.expires > System.currentTimeMillis())
				return (CacheEntry) cache.get(url);
			else {
				cache.remove(url);
				updateCacheKeys(url, false);
			}			
		}
		
		return null;
	}
	
	private synchronized PageEntry findPage(String url, String tag, boolean aboutToOpen) {			
		String key = cacheKey(url, tag);		
		if (cache.containsKey(key)) {
			PageEntry entry = (PageEntry) cache.get(key);
			if (aboutToOpen) {
				// Only when opening are expired pages, or pages with expiry 0, dropped; otherwise
				// the page is restored. Lookups without aboutToOpen return the page even if
				// expired.
				if (entry.expires == 0 || (entry.expires < System.currentTimeMillis())) {
					cache.remove(key);
					updateCacheKeys(key, false);
					return null;
				} else {
					entry.restore();
				}
			}
			
			return entry;
		}
		
		return null;
	}
	
	public final synchronized void cacheImage(String url, long expires, byte[] bytes) {		
		// A null or undecodable image is still cached as an entry, so getCached finds it and
		// fetchNextImage will not fetch that URL again.
		Image image = null; 
		if (bytes != null) {			
			try {
				image = Image.createImage(bytes, 0, bytes.length);
			} catch (Exception ex) {
				image = null;				
			}					
		}
		
		// -1 means the entry never expires
		long expiresAt = -1;
		// expires is relative: 60000 stores now + 60000; -1 is kept as never expiring.
		if (expires != -1) 
			expiresAt = System.currentTimeMillis() + expires;
					
		CacheEntry entry = new CacheEntry(image, expiresAt);
		cacheEntry(entry, url);
	}
	
	private static String cacheKey(String url, String tag) {
		// A tagged page key is "P", the URL, a space and the tag; an untagged page uses the bare
		// URL, the same form as image keys.
		if (tag != null)
			return "P" + url + " " + tag;
		else 
			return url;
	}
	
	public final synchronized void storePage(String url, String tag, byte[] data, long expires) {
		// data and current must be non-null, since both are dereferenced.
		ByteArrayInputStream is = new ByteArrayInputStream(data, 0, data.length);
		Vector tokens = UiUtil.readTokens(new InputStreamReader(is));

		// Bytes for a page other than the current one are laid out and cached without changing
		// current; bytes for the current page update it in place.
		if (!cacheKey(url, tag).equals(cacheKey(current.url, current.tag))) {
			PageEntry page = new PageEntry(renderer, this, url, tag);			
			page.expires = System.currentTimeMillis() + expires;
			page.tokens = tokens;
			page.layout(Renderer.layoutGraphics);
			cachePage(page);
		} else {
			current.expires = System.currentTimeMillis() + expires;			
			current.tokens = tokens;
			current.layout(Renderer.layoutGraphics);			
			cachePage(current);
		}		
		
		renderer.onPageChanged();
	}
	
	public final void open(String url, String tag, boolean backKeyPressed, boolean outdatedCheck) {		
		if (!backKeyPressed) {
			// Each new navigation starts an empty prefetch list.
			prefetchUrls = null; 
			prefetchUrls = new Vector();

			PageEntry page = findPage(url, tag, outdatedCheck);
						
			// A cached page is shown at once, and image fetching and prefetch collection start
			// from its tokens.
			if (page != null) {
				current = page;
				renderer.onPageChanged();
				fetchNextImage();
				collectPrefetch();
			} else {
				// A placeholder that is not ready makes hasPage false until storePage fills it.
				current = new PageEntry(renderer, this, url, tag);				
				engine.request(1, url, tag, null, this);
			}
			
			synchronized (this) {
				try {
					// Wakes run so it can resume refreshing the new page.
					notify();
				} catch (Exception ex) { }
			}			
			
			String key = cacheKey(url, tag);
			// Adds the key unless it equals the last one, so reopening the same page adds no
			// duplicate.
			if (history.size() != 0) {
				if (!key.equals(history.lastElement().toString()))
					history.addElement(key);
			} else	
				history.addElement(key);
						
		} else {			
			// Going back only checks the cache under a null tag, requests the page if it is
			// missing and records the result in navigatedBack; current and history are left as
			// they are.
			if (findPage(url, null, outdatedCheck) == null) {
				engine.request(1, url, null, null, this);
				navigatedBack = false;				
			} else {
				navigatedBack = true;				
			}
		}
		
		// Both branches move the key to the most-recent end of cacheKeys.
		updateCacheKeys(cacheKey(url, tag), true);
	}

	public final void run() {
		for (;;) {
			
			// While a page is displayed and not stopped, refresh(128) runs every 500 ms; otherwise
			// the thread waits with no timeout until notified.
			if (Renderer.state == Renderer.PAGE && current != null && !current.stopped) {
				try {
					Thread.sleep(500);
				} catch (Exception ex) { }
				
				renderer.refresh(128);										
					
			} else {
				synchronized (this) {
					try {
						wait();
					} catch (Exception ex) { }
				}			
			}			
		}
	}

	private synchronized void collectPrefetch() {
		Vector quotedStrings;
		for (int i = 0; i < current.tokens.size(); i++) {
			String token = (String) current.tokens.elementAt(i);
			if (token.startsWith("<prefetch")) {
				quotedStrings = UiUtil.parseQuotedAttributes(token);
				for (int j = 0; j < quotedStrings.size(); j ++) {
					String attribute = (String) quotedStrings.elementAt(j);
					if (attribute.toLowerCase().startsWith("url=")) {						
						// Drops the 'url="' prefix and the last character: 'url="a.png"' yields
						// 'a.png'.
						prefetchUrls.addElement(attribute.substring(5, attribute.length() - 1));
					}
				}
			}			
		}		
	}
	
	private synchronized void updateCacheKeys(String key, boolean add) {
		// Removes the first match and, when adding, appends the key, so each key appears once with
		// the most recent last.
		for (int i = 0; i < cacheKeys.size(); i++) {
			if (cacheKeys.elementAt(i).equals(key)) {
				cacheKeys.removeElementAt(i);
				break;
			}
		}
		
		if (add)
			cacheKeys.addElement(key);
	}
	
	private synchronized void trimCache() {
		// Evicts the oldest keys, removing their cache entries too.
		while (cacheKeys.size() > 100) {
			String key = (String) cacheKeys.firstElement();
			if (cache.containsKey(key))
				cache.remove(key);
			cacheKeys.removeElementAt(0);
		}
	}
		
	public final synchronized boolean fetchNextImage() {				
		// Cached images are dequeued and marked as recently used. At the first uncached URL it
		// starts a fetch unless request 922 is pending, in which case the URL stays queued, and it
		// returns true either way. It returns false after setting imagesDone once the queue is
		// empty.
		while (current.pendingImages.size() > 0) {			
			String url = current.pendingImages.firstElement().toString(); 
			if (getCached(url) != null) {
				current.pendingImages.removeElement(current.pendingImages.firstElement());
				updateCacheKeys(url, true);
			} else {
				if (!engine.isPending((short) 922)) {
					engine.fetchImage(url, this);
					current.pendingImages.removeElement(current.pendingImages.firstElement());
				}
				updateCacheKeys(url, true);
				return true;				
			}			
		}
		
		current.imagesDone = true;
		return false;
	}
	
	public final synchronized void pageDown() {
		if (hasPage())
			current.pageDown();
	}
	
	public final synchronized void pageUp() {
		if (hasPage())
			current.pageUp();			
	}
	
	public final synchronized void scrollDown() {
		if (hasPage())
			current.scrollDown();			
	}
	
	public final synchronized void scrollUp() {
		if (hasPage())
			current.scrollUp();			
	}
	
	public final String goBack() {
		// Drops the current key and returns the one before it without opening it; with fewer than
		// two entries nothing changes and null is returned.
		synchronized (history) {
			if (history.size() > 1) {
				history.removeElementAt(history.size() - 1);
				return history.lastElement().toString();
			} 
			
			return null;			
		}		
	}

	public static void staticClinitSuperClone() {
		// Repeats the static initializer's call.
		MultiME.classLoaded("j");
	}

	public static void staticSuperCleaningRoutine() {
		lineHeight = 0;
		contentWidth = 0;
		contentHeight = 0;
		visibleRows = 0;
		scrollStep = 0;
		pageSize = 0;
		rowHeight = 0;
		margin = 0;
	}
}
