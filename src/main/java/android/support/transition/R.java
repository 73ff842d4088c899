package android.support.transition;

public final class R {
    public static final class id {
        public static final int action0 = 2131230726;
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int async = 2131230766;
        public static final int blocking = 2131230773;
        public static final int cancel_action = 2131230781;
        public static final int chronometer = 2131230788;
        public static final int end_padder = 2131230820;
        public static final int forever = 2131230833;
        public static final int ghost_view = 2131230836;
        public static final int icon = 2131230841;
        public static final int icon_group = 2131230844;
        public static final int info = 2131230857;
        public static final int italic = 2131230859;
        public static final int line1 = 2131230875;
        public static final int line3 = 2131230876;
        public static final int media_actions = 2131230890;
        public static final int normal = 2131230909;
        public static final int notification_background = 2131230910;
        public static final int notification_main_column = 2131230911;
        public static final int notification_main_column_container = 2131230912;
        public static final int parent_matrix = 2131230917;
        public static final int right_icon = 2131230933;
        public static final int right_side = 2131230935;
        public static final int save_image_matrix = 2131230944;
        public static final int save_non_transition_alpha = 2131230945;
        public static final int save_scale_type = 2131230946;
        public static final int status_bar_latest_event_content = 2131230982;
        public static final int text = 2131230990;
        public static final int text2 = 2131230991;
        public static final int time = 2131231022;
        public static final int title = 2131231026;
        public static final int transition_current_scene = 2131231035;
        public static final int transition_layout_save = 2131231036;
        public static final int transition_position = 2131231037;
        public static final int transition_scene_layoutid_cache = 2131231038;
        public static final int transition_transform = 2131231039;
    }
}
