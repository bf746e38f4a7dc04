package unnamed;

import multime.MultiME;

public class Presence
{
		public String name;
		public String address;
		public boolean unread;
		public boolean active;
		public int type;
		
		public Presence(boolean a, boolean u, String na, int ty, String addr)
		{
				active=a;
				name=na;
				type=ty;
				address=addr;
				unread=u;
		}
		public Presence(boolean a,String na, int ty, String addr)
		{
				active=a;
				name=na;
				type=ty;
				address=addr;
		}
		
    static {
	MultiME.classLoaded("be");
	
	}

	public static void staticClinitSuperClone()
	{	
			
			MultiME.classLoaded("be");
	}
	public static void staticSuperCleaningRoutine()
	{
	}
}
