package com.fenrevio.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int ic_launcher_background = 2131034183;
        public static int widget_accent = 2131034220;
        public static int widget_background = 2131034221;
        public static int widget_divider = 2131034222;
        public static int widget_empty_text_color = 2131034223;
        public static int widget_item_background = 2131034224;
        public static int widget_text_color = 2131034225;
        public static int widget_title_color = 2131034226;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_check = 2131165300;
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_launcher_monochrome = 2131165303;
        public static int ic_stat_notification = 2131165304;
        public static int ic_widget_add = 2131165306;
        public static int ic_widget_refresh = 2131165307;
        public static int logot = 2131165309;
        public static int noti_brand = 2131165310;
        public static int schedule_widget_bg = 2131165324;
        public static int splash = 2131165325;
        public static int widget_background = 2131165329;
        public static int widget_badge_bg = 2131165330;
        public static int widget_bg_frosted = 2131165331;
        public static int widget_bg_glass = 2131165332;
        public static int widget_bg_opaque = 2131165333;
        public static int widget_bg_translucent = 2131165334;
        public static int widget_button_bg = 2131165335;
        public static int widget_clickable_bg = 2131165336;
        public static int widget_item_bg = 2131165337;
        public static int widget_row_clickable_bg = 2131165338;
        public static int widget_tab_active = 2131165339;
        public static int widget_tab_inactive = 2131165340;

        private drawable() {
        }
    }

    public static final class id {
        public static int brand_logo = 2131230789;
        public static int btn_add = 2131230795;
        public static int btn_refresh = 2131230796;
        public static int course_text = 2131230809;
        public static int date_text = 2131230813;
        public static int day_text = 2131230814;
        public static int empty_view = 2131230821;
        public static int left_header_cluster = 2131230842;
        public static int room_text = 2131230867;
        public static int schedule_list = 2131230868;
        public static int section_text = 2131230883;
        public static int tab_container = 2131230901;
        public static int tab_loading = 2131230902;
        public static int tab_loading_text = 2131230903;
        public static int tab_schedule = 2131230904;
        public static int tab_tasks = 2131230905;
        public static int task_check = 2131230919;
        public static int task_due = 2131230920;
        public static int task_item_root = 2131230921;
        public static int task_list = 2131230922;
        public static int task_title = 2131230923;
        public static int time_text = 2131230930;
        public static int unified_list = 2131230937;
        public static int widget_header = 2131230948;
        public static int widget_item_root = 2131230949;
        public static int widget_root = 2131230950;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int schedule_widget = 2131427370;
        public static int schedule_widget_item = 2131427371;
        public static int unified_widget = 2131427377;
        public static int widget_layout = 2131427378;
        public static int widget_task_item = 2131427379;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623991;
        public static int gcm_defaultSenderId = 2131623996;
        public static int google_api_key = 2131623997;
        public static int google_app_id = 2131623998;
        public static int google_crash_reporting_api_key = 2131623999;
        public static int google_storage_bucket = 2131624000;
        public static int package_name = 2131624002;
        public static int project_id = 2131624003;
        public static int title_activity_main = 2131624006;
        public static int widget_description = 2131624007;
        public static int widget_schedule_description = 2131624008;
        public static int widget_schedule_label = 2131624009;
        public static int widget_tasks_label = 2131624010;
        public static int widget_unified_description = 2131624011;
        public static int widget_unified_label = 2131624012;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int schedule_widget_info = 2131820547;
        public static int unified_widget_info = 2131820548;
        public static int widget_info = 2131820549;

        private xml() {
        }
    }
}
