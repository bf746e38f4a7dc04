/*
 * Holds a link's span from firstItem to lastItem, its type, 0 on construction, and its url and id,
 * which callers assign directly.
 */
package unnamed;

import multime.MultiME;

public class PageLink
{
		public int firstItem;
		public int lastItem;
		public int type;
		public String url;
		public String id;

		public PageLink(int firstItem, int lastItem)
		{
				type=0;
				this.firstItem=firstItem;
				this.lastItem=lastItem;
		}

    static {
	MultiME.classLoaded("bf");
	
	}

	public static void staticClinitSuperClone()
	{	
			 
			MultiME.classLoaded("bf");
	}
	public static void staticSuperCleaningRoutine()
	{
	}
}
