/*
 * Static holder for session settings. update replaces the private snapshot with the given type,
 * subtype and timeout plus the current public sessionId, and clear sets that snapshot to null.
 */
package app.session.state;

public class SessionSettings 
{
	
	public static byte typeCode;
	public static byte subtypeCode;
	public static String sessionId;
	public static int timeout;
	public static byte flags;
	private static SettingsValues current = new SettingsValues();
	
	
	public static void clear() 
	{
		current = null;
	}
	
	public static void update(byte newTypeCode, byte newSubtypeCode, int newTimeout) 
	{
		// sessionId is read from the static field, so it keeps whatever value was last assigned
		// there.
		current = new SettingsValues(newTypeCode, newSubtypeCode, sessionId, newTimeout);		
	}

	static class SettingsValues 
	{
		private byte typeCode;
		private byte subtypeCode;
		private String sessionId;
		private int timeout;

		public SettingsValues() 
		{}
		
		public SettingsValues(byte typeCode, byte subtypeCode, String sessionId, int timeout) {
			this.typeCode = typeCode;
			this.subtypeCode = subtypeCode;
			this.sessionId = sessionId;
			this.timeout = timeout;
		}

	}
	
	
	


}
