package androidx.recyclerview;

public final class R {

	private R() {
	}

	public static final class attr {

		private attr() {
		}

		public static int fastScrollEnabled = 0x7f02000c;
		public static int fastScrollHorizontalThumbDrawable = 0x7f02000d;
		public static int fastScrollHorizontalTrackDrawable = 0x7f02000e;
		public static int fastScrollVerticalThumbDrawable = 0x7f02000f;
		public static int fastScrollVerticalTrackDrawable = 0x7f020010;
		public static int layoutManager = 0x7f020024;
		public static int recyclerViewStyle = 0x7f02002e;
		public static int reverseLayout = 0x7f020034;
		public static int spanCount = 0x7f020048;
		public static int stackFromEnd = 0x7f020049;

	}

	public static final class dimen {

		private dimen() {
		}

		public static int fastscroll_default_thickness = 0x7f04002f;
		public static int fastscroll_margin = 0x7f040030;
		public static int fastscroll_minimum_range = 0x7f040031;
		public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f040032;
		public static int item_touch_helper_swipe_escape_max_velocity = 0x7f040033;
		public static int item_touch_helper_swipe_escape_velocity = 0x7f040034;

	}

	public static final class id {

		private id() {
		}

		public static int item_touch_helper_previous_elevation = 0x7f070076;

	}

	public static final class styleable {

		private styleable() {
		}

		public static int[] RecyclerView = {android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, 0x7f02000c, 0x7f02000d, 0x7f02000e, 0x7f02000f, 0x7f020010, 0x7f020024, 0x7f020034, 0x7f020048, 0x7f020049};
		public static int RecyclerView_android_orientation = 0;
		public static int RecyclerView_android_clipToPadding = 1;
		public static int RecyclerView_android_descendantFocusability = 2;
		public static int RecyclerView_fastScrollEnabled = 3;
		public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
		public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
		public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
		public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
		public static int RecyclerView_layoutManager = 8;
		public static int RecyclerView_reverseLayout = 9;
		public static int RecyclerView_spanCount = 10;
		public static int RecyclerView_stackFromEnd = 11;

	}

}
