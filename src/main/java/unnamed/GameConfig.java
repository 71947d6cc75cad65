/*
 * Holds static settings shared across the program: the channel tag and server port, record and
 * file names derived from the channel, the configuration resource names, two dialog button
 * descriptors, position offset tables, a frame width and a list of system property names.
 */
package unnamed;

public class GameConfig {
	public static CacheHandle stateMain;

	public static CacheHandle stateSub;
	public static CacheHandle stateExtra;

	public static String channel = "bridetra";
	public static int serverPort = 50001;

	public static String userFileName;
	public static String resourcePrefix;
	public static String resVersionFile;
	public static String cltResFile;
	public static String bufResFile;
	public static String cfgFile;

	static {
		// Static fields initialize in textual order, so channel is already set here, and every
		// derived name follows it; for example, resVersionFile becomes channel +
		// "_android_3_xxol_resver".
		userFileName = channel + "_xxol_user";
		resourcePrefix = channel + "_android_3_";
		resVersionFile = resourcePrefix + "xxol_resver";
		cltResFile = resourcePrefix + "xxol_cltres";
		bufResFile = resourcePrefix + "xxol_bufres";
		cfgFile = resourcePrefix + "xxol_cfg";

	}

	public static final byte[] keyCodes = { 40, 41, 42, 43, 63, 119, 120 };

	public static final String[] configFileNames = new String[] {
			"xxol_config", "actionInfo.ini", "aniInfo.ini", "roleInfo.ini",
			"transdoor.ani", "quest_arrow.ani", "selector.ani",
			"newFightUI.umm", "pro.ini", "newFightUT.utm", "user",
			"ui_face.ani", "ui_skill.ani", "die_hero.as",
			"moster_comatk.as", "ui_loadtime.ani", "cursor.ani",
			"shadow.ani", "buf_16.ani", "stringList.ini",
			"agreement.ini" };

	public static final Descriptor backButton = new Descriptor("返回", 2, 1);
	public static final Descriptor okButton = new Descriptor("确定", 4, 1);

	/**
	 * Row n holds n+1 x,y pairs spaced 32 apart and centred on 0; for example, row 1 is (-32,0)
	 * and (32,0).
	 */
	public static int[][] moveOffsets = { { 0, 0 },
			{ -32, 0, 32, 0 },
			{ -32, 0, 0, 0, 32, 0 } };
	
	public static final int[] directionOffsets = { 10, -32,
			48, 0, -10, 32,
			-48, 0 };
	
	public static int frameWidth = 320;

	public static final String[] imeiKeys = { "com.nokia.mid.imei",
			"com.siemens.IMEI", "com.samsung.imei",
			"com.sonyericsson.imei", "IMEI",
			"com.motorola.IMEI", "system.imei",
			"com.lg.imei" };
}
