package org.prx.playerhater;

public final class R {
    public static final class bool {
        public static final int zzz_ph_audiofocus = 2131165189;
        public static final int zzz_ph_exp_notification = 2131165191;
        public static final int zzz_ph_lockscreen = 2131165190;
        public static final int zzz_ph_notification = 2131165187;
        public static final int zzz_ph_touch_notification = 2131165188;
    }

    public static final class drawable {
        public static final int zzz_ph_bt_back = 2130837681;
        public static final int zzz_ph_bt_back_disabled = 2130837682;
        public static final int zzz_ph_bt_back_enabled = 2130837683;
        public static final int zzz_ph_bt_pause = 2130837684;
        public static final int zzz_ph_bt_pause_disabled = 2130837685;
        public static final int zzz_ph_bt_pause_enabled = 2130837686;
        public static final int zzz_ph_bt_play = 2130837687;
        public static final int zzz_ph_bt_play_disabled = 2130837688;
        public static final int zzz_ph_bt_play_enabled = 2130837689;
        public static final int zzz_ph_bt_skip = 2130837690;
        public static final int zzz_ph_bt_skip_disabled = 2130837691;
        public static final int zzz_ph_bt_skip_enabled = 2130837692;
        public static final int zzz_ph_bt_stop = 2130837693;
        public static final int zzz_ph_ic_notification = 2130837694;
    }

    public static final class id {
        public static final int zzz_ph_back_button = 2131493009;
        public static final int zzz_ph_notification_image = 2131493003;
        public static final int zzz_ph_notification_text = 2131493008;
        public static final int zzz_ph_notification_title = 2131493007;
        public static final int zzz_ph_play_pause_button = 2131493006;
        public static final int zzz_ph_skip_button = 2131493005;
        public static final int zzz_ph_stop_button = 2131493004;
    }

    public static final class layout {
        public static final int zzz_ph_hc_notification = 2130903095;
        public static final int zzz_ph_jbb_notification = 2130903096;
    }

    public static final class string {
        public static final int zzz_ph_album_art = 2131099718;
        public static final int zzz_ph_back = 2131099719;
        public static final int zzz_ph_skip = 2131099720;
        public static final int zzz_ph_stop = 2131099721;
        public static final int zzz_ph_toggle_play = 2131099722;
    }

    public static final class xml {
        public static final int zzz_ph_config_defaults = 2131034114;
    }
}
