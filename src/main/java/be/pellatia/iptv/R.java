package be.pellatia.iptv;

public final class R {

	private R() {
	}

	public static final class color {

		private color() {
		}

		public static int bg = 0x7f030002;

	}

	public static final class dimen {

		private dimen() {
		}

		public static int banner_start = 0x7f040000;
		public static int ctl_btn = 0x7f040008;
		public static int ctl_gap = 0x7f040009;
		public static int ctl_play = 0x7f04000a;
		public static int ctl_time = 0x7f04000b;
		public static int safe_h = 0x7f040044;
		public static int safe_v = 0x7f040045;
		public static int tool_btn = 0x7f040046;

	}

	public static final class drawable {

		private drawable() {
		}

		public static int banner = 0x7f050000;
		public static int btn_bg = 0x7f050001;
		public static int ctl_scrim = 0x7f050002;
		public static int ic_aspect = 0x7f050054;
		public static int ic_audio = 0x7f050055;
		public static int ic_back = 0x7f050056;
		public static int ic_cc = 0x7f050057;
		public static int ic_ctl_ffwd = 0x7f050058;
		public static int ic_ctl_next = 0x7f050059;
		public static int ic_ctl_play = 0x7f05005a;
		public static int ic_ctl_prev = 0x7f05005b;
		public static int ic_ctl_rew = 0x7f05005c;
		public static int ic_info = 0x7f05005d;
		public static int ic_list = 0x7f05005e;
		public static int ic_pip = 0x7f05005f;
		public static int ic_rotate = 0x7f050060;

	}

	public static final class id {

		private id() {
		}

		public static int banner = 0x7f07002a;
		public static int btn_audio = 0x7f07002d;
		public static int btn_back = 0x7f07002e;
		public static int btn_channels = 0x7f07002f;
		public static int btn_format = 0x7f070030;
		public static int btn_info = 0x7f070031;
		public static int btn_pip = 0x7f070032;
		public static int btn_rotate = 0x7f070033;
		public static int btn_subs = 0x7f070034;
		public static int message = 0x7f07007b;
		public static int player_view = 0x7f070084;
		public static int stats = 0x7f070089;
		public static int tools = 0x7f07009e;

	}

	public static final class layout {

		private layout() {
		}

		public static int activity_player = 0x7f090000;
		public static int exio_player_control = 0x7f090002;

	}

	public static final class mipmap {

		private mipmap() {
		}

		public static int ic_launcher = 0x7f0a0000;

	}

	public static final class string {

		private string() {
		}

		public static int app_name = 0x7f0c0000;

	}

	public static final class style {

		private style() {
		}

		public static int AppTheme = 0x7f0d0000;
		public static int PlayerTheme = 0x7f0d0021;

	}

}
