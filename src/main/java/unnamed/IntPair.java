package unnamed;

import multime.MultiME;

public class IntPair
{
		public int width;
		public int height;
		public int index;
		public String label;
		public String caption;

		public IntPair(int w, int h)
		{
				index=0;
				width=w;
				height=h;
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
