/*
 * Defines the shared vocabulary of a text message protocol as compile-time constants: integer app
 * identifiers, short string codes for commands, query and info types, device types and per-feature
 * actions, and message sizes, ASCII control bytes and separator strings. It has no methods or
 * state. Other code compares or concatenates these values to build and read messages. Many strings
 * repeat across groups and even within one group ("+", "-" and several letters), so a code only
 * means something alongside the group it is read against.
 */
package pt.teixeira;

public class BlueServer
{
	/* App names */
	public static final int APP_NAME_NONE = 0x0;
	/**
	 * The lite and pro variants of each product take consecutive values, running from 0x1 to 0xA,
	 * with zero above meaning no app.
	 */
	public static final int APP_NAME_BLUE_MOUSE_LITE = 0x1;
	public static final int APP_NAME_BLUE_MOUSE_PRO = 0x2;
	public static final int APP_NAME_BLUE_PAD_LITE = 0x3;
	public static final int APP_NAME_BLUE_PAD_PRO = 0x4;
	public static final int APP_NAME_BLUE_KEYBOARD_LITE  = 0x5;
	public static final int APP_NAME_BLUE_KEYBOARD_PRO = 0x6;
	public static final int APP_NAME_BLUE_PLAYER_LITE = 0x7;
	public static final int APP_NAME_BLUE_PLAYER_PRO = 0x8;
	public static final int APP_NAME_BLUE_PRESENT_LITE = 0x9;
	public static final int APP_NAME_BLUE_PRESENT_PRO = 0xA;
	
	/**
	 * Key string whose text is identical to the constant's own name; nothing in this class ties it
	 * to a value type.
	 */
	public static final String EXTRA_APP_NAME = "EXTRA_APP_NAME"; 
	
	/* Commands */
	public class Command
	{
		/**
		 * All thirteen command codes are distinct single characters, so one character is enough to
		 * tell them apart.
		 */
		public static final String CLEAR_TO_SEND = "R";
		public static final String DRAW_ON_SCREEN = "D";
		public static final String MOUSE_MOVE = "M";
		public static final String BUTTON_CLICK = "C";
		public static final String PAD_MOVE = "P";	
		public static final String FLING_GESTURE = "F";
		public static final String ZOOM = "Z";
		public static final String KEY_PRESS = "K";	
		public static final String QUERY_OR_INFO = "Q";
		public static final String CONNECT_BLUESERVER = "B";	
		public static final String POWER_POINT = "A";	
		public static final String MEDIA_PLAYER = "S";	
		public static final String PICTURE_VIEW = "V";	
	}
	
	/* Message size */
	public static final int MESSAGE_SIZE_DATA_CLIENT = 10;
	public static final int MESSAGE_SIZE_INFO_SERVER = 4; // smaller than "MESSAGE_SIZE_DATA_CLIENT"
	
	/* ASCII */
	public class AsciiValue
	{
		public static final byte NULL = 0x00;

		/**
		 * 0x02 and 0x03 are the standard ASCII start-of-text and end-of-text control codes; these
		 * are bytes, unlike the String codes elsewhere in the class.
		 */
		public static final byte STX = 0x02;
		public static final byte ETX = 0x03;
		public static final byte FS  = 0x22;
	}
	
	public static final String CHARACTER_FILE_SEPARATOR = "~";
	/**
	 * The Java literal holds two characters, a backslash and an asterisk; passed as a regular
	 * expression, for example to String.split, it matches one literal asterisk, but inserted as
	 * plain text it contributes both characters.
	 */
	public static final String CHARACTER_STRING_SEPARATOR = "\\*";
	
	/**
	 * Queries and infos share one namespace: the digits 0 to 9 and the letters A to P are each
	 * used exactly once across all 26 constants below, so a single character identifies the type
	 * without any group prefix.
	 */
	public class QueryOrInfoType
	{
		/* Queries */
		public static final String QUERY_SERVER_PERMISSON = "0";
		public static final String QUERY_CLIENT_CONNECTION = "1";
		/**
		 * "2" is skipped among the queries because INFO_SERVER_DISCONNECTED below holds it.
		 */
		public static final String QUERY_ROOT_FOLDERS = "3";
		public static final String QUERY_SUB_FOLDERS = "4";		
		
		/* Media Info */
		//MUSIC
		public static final String INFO_TRACK_TIME_NOW_STARTED  = "K";	 // this tells client that time now info will come
		public static final String INFO_TRACK_TIME_NOW_ENDED = "L";	 // this marks the end of time now transmition
		
		public static final String INFO_TRACK_INFO_STARTED  = "M";	 // this tells client that track info will come
		public static final String INFO_TRACK_INFO_ENDED = "N";	 // this marks the end of track info transmition
		
		//POWERPOINT SLIDES INFO
		public static final String INFO_SLIDES_NOTES_STARTED = "D";
		public static final String INFO_SLIDES_NOTES_ENDED = "E";
		public static final String INFO_SLIDES_COMMENTS_STARTED = "F";
		public static final String INFO_SLIDES_COMMENTS_ENDED = "G";
		
		/**
		 * Unlike the other STARTED and ENDED pairs, this group also has a middle NEXT marker,
		 * giving three codes.
		 */
		public static final String INFO_SLIDES_STREAM_STARTED = "5";
		public static final String INFO_SLIDES_STREAM_NEXT = "6";
		public static final String INFO_SLIDES_STREAM_ENDED = "7";
		
		public static final String INFO_SLIDE_COUNT_STARTED = "8";
		public static final String INFO_SLIDE_COUNT_ENDED = "9";
		
		public static final String INFO_AUTO_SLIDE_CHANGE_STARTED = "A";
		public static final String INFO_AUTO_SLIDE_CHANGE_ENDED = "B";
		/**
		 * This marker has no ENDED partner, unlike the two groups above it.
		 */
		public static final String INFO_AUTO_SHOW_FINISHED = "C";
		
		/* Others */
		public static final String INFO_SERVER_DISCONNECTED = "2";
		
		//MEDIAPLAYER
		public static final String INFO_MEDIA_PLAYER_STATE_STARTED = "O";	 
		public static final String INFO_MEDIA_PLAYER_STATE_ENDED = "P";	 
		
		/* File transfer*/
		public static final String INFO_FILE_FINISHED_TRANSFER = "H";
		public static final String INFO_FILE_NOT_EXIST = "I";
		public static final String INFO_FILE_LOAD_FAIL = "J";
	}
	
	/**
	 * Device codes are fixed two-digit strings, "00" to "07" plus "99", unlike the
	 * single-character codes in the other groups.
	 */
	public class DeviceType
	{
		public static final String NONE = "00";
		public static final String MOUSE_FLOAT = "01";			
		public static final String MOUSE_PAD = "02";
		public static final String MOUSE_COMBINED = "03";
		public static final String KEYBOARD_CONTROL = "04";
		public static final String MEDIA_CONTROL = "05";
		public static final String PRESENTATION_CONTROL = "06";
		public static final String PICTURE_VIEW_CONTROL = "07";
		public static final String ALL_IN_ONE = "99";
	}
	
	public class Action
	{		
		public class Mouse
		{
			/**
			 * Within Mouse, "+" serves as both MOVE_POSITIVE and BUTTON_UP and "-" as both
			 * MOVE_NEGATIVE and BUTTON_DOWN, so these strings alone cannot tell a move direction
			 * from a button state.
			 */
			public static final String MOVE_POSITIVE = "+";
			public static final String MOVE_NEGATIVE = "-";				
			
			public static final String LEFT_CLICK  = "L";
			public static final String MIDDLE_CLICK  = "M";
			public static final String RIGHT_CLICK = "R";
			
			public static final String BUTTON_DOWN = "-";
			public static final String BUTTON_UP = "+";	
		}
		
		public class WindowsOS
		{
			public static final String ZOOM_IN = "+";
			public static final String ZOOM_OUT = "-";
		}
		
		public class Keyboard
		{
			/**
			 * Navigation keys use letters; "D", "L" and "R" here coincide with codes in Mouse and
			 * Command, so they are only unambiguous within the keyboard group.
			 */
			public static final String KEYCODE_BACKSPACE = "B";
			public static final String KEYCODE_TAB = "T";
			public static final String KEYCODE_ENTER = "E";
			public static final String KEYCODE_HELP = "H";
			public static final String KEYCODE_HOME = "O";
			public static final String KEYCODE_END = "N";
			
			public static final String KEYCODE_PAGE_UP = "P";
			public static final String KEYCODE_PAGE_DOWN = "G";
			
			/* Arrows */
			public static final String KEYCODE_ARROW_UP = "U";
			public static final String KEYCODE_ARROW_DOWN = "D";
			public static final String KEYCODE_ARROW_LEFT = "L";
			public static final String KEYCODE_ARROW_RIGHT = "R";
			
			/* Windows Control */
			public static final String KEYCODE_LAUNCH_MAIL = "1";
			public static final String KEYCODE_LAUNCH_WEB = "0";
			public static final String KEYCODE_LOCK_STATION = "2";
			public static final String KEYCODE_SHUT_DOWN = "3";
			public static final String KEYCODE_VOLUME_MUTE = "4";
			public static final String KEYCODE_VOLUME_DOWN = "5";
			public static final String KEYCODE_VOLUME_UP = "6";
			public static final String KEYCODE_LAUNCH_FACEBOOK = "7";
			public static final String KEYCODE_LAUNCH_TWITTER = "8";
			
			/* Char Type */
			public static final String CHAR_TYPE_NORMAL = "!";
			public static final String CHAR_TYPE_SPECIAL = "?";
			
			/* Key Press Type */
			public static final String KEY_DOWN = "-";
			public static final String KEY_UP = "+";
		}
		
		public class Connection
		{
			public static final String GO_ONLINE = "+";
			public static final String G0_OFFLINE = "-";
		}
		
		/**
		 * The pairs of "+" and "-" below repeat the same two strings for four settings (full
		 * screen, auto start, direction, mute), so the two strings alone cannot tell those
		 * settings apart.
		 */
		public class MediaPlayer
		{
			public static final String SET_MEDIA_URL = "F";
			
			public static final String GET_ROOT_FOLDER = "C";
			public static final String GET_SUB_FOLDER = "D";
			public static final String GET_PARENT_FOLDER = "E";
			
			/**
			 * Playback actions use the digits 0 to 9, each once, while folder and mode actions use
			 * the letters C to I, so no two action selectors in this group share a string.
			 */
			public static final String VOLUME_MUTE = "0";
			public static final String VOLUME_DOWN = "1";
			public static final String VOLUME_UP = "2";			
			public static final String MEDIA_NEXT = "3";
			public static final String MEDIA_PREVIOUS = "4";			
			public static final String MEDIA_STOP = "5";
			public static final String MEDIA_PLAY = "6";
			public static final String MEDIA_PAUSE = "7";
			public static final String PLAYLIST_ITEM_SELECTED = "8";
			
			public static final String CHANGE_TIME = "9";
			
			public static final String SET_FULL_SCREEN_MODE = "G";
			public static final String FULL_SCREEN_ON = "+";
			public static final String FULL_SCREEN_OFF = "-";
			
			public static final String GET_PLAYLIST_INFO = "I";
			
			public static final String SET_AUTO_START_MODE = "H";
			public static final String AUTO_START_ON = "+";
			public static final String AUTO_START_OFF = "-";
			public static final String DIRECTION_CW = "+";
			public static final String DIRECTION_CCW = "-";
			
			public static final String MUTE_ON = "+";
			public static final String MUTE_OFF = "-";
		}
		
		/**
		 * Digits 0 to 9 each appear once across open, close, slide and folder actions; the letters
		 * A to F, H, L and Z and the "+" and "-" pointer codes are likewise unique within this
		 * group.
		 */
		public class PowerPoint
		{
			public static final String SET_FILE_PATH = "F";
			
			public static final String GET_ROOT_FOLDER = "7";
			public static final String GET_SUB_FOLDER = "8";
			public static final String GET_PARENT_FOLDER = "9";
			public static final String IS_SPECIAL_POINTER = "-";
			public static final String IS_NORMAL_POINTER = "+";
			
			public static final String INK_CLEAR = "E";
			
			public static final String POINTER_TYPE = "D";		
			public static final String OPEN_PP = "1";
			public static final String START_SLIDE_SHOW = "2";
			public static final String NEXT_SLIDE_ACTION = "3";	
			public static final String PREVIOUS_SLIDE_ACTION = "4";	
			public static final String STOP_SLIDE_SHOW = "5";
			public static final String CLOSE_PP = "0";		
			
			public static final String DEMO_MODE = "Z";	
			public static final String POINTER_VISIBLE_STATE = "C";		
			public static final String GO_TO_SLIDE = "6";
			
			public static final String GET_NEXT_STREAM = "B";		
			public static final String GET_SLIDES_STREAM = "A";	
			
			public static final String SET_PICTURE_QUALITY_HIGH = "H";		
			public static final String SET_PICTURE_QUALITY_LOW = "L";
		}
	}		
}
