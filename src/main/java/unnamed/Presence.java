/*
 * Plain record of a name, address, type and the active and unread flags. The four-argument
 * constructor leaves unread false, the Java default for boolean fields; the static block and
 * staticClinitSuperClone both call MultiME.classLoaded.
 */
package unnamed;

import multime.MultiME;

public class Presence
{
		public String name;
		public String address;
		public boolean unread;
		public boolean active;
		public int type;
		
		public Presence(boolean active, boolean unread, String name, int type, String address)
		{
				this.active=active;
				this.name=name;
				this.type=type;
				this.address=address;
				this.unread=unread;
		}
		public Presence(boolean active,String name, int type, String address)
		{
				this.active=active;
				this.name=name;
				this.type=type;
				this.address=address;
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
